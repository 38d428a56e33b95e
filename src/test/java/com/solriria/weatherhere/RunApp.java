package com.solriria.weatherhere;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solriria.weatherhere.free.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would, under Robolectric, with the stand-in weather service as the Internet:
 * WeatherApplication (TestWeatherApplication points its hosts at the stand-in), then WeatherActivity with the
 * device at a position, lets the first load finish and prints the screen.
 * mvn -q test-compile exec:java [-Dexec.args="latitude,longitude"]   (default: Philadelphia)
 */
public class RunApp {
    static final String DEFAULT_POSITION = "39.9526,-75.1652";

    public static void main(String[] args) throws Exception {
        System.setProperty("standin.position", args.length > 0 ? args[0] : DEFAULT_POSITION);
        // Same settings as surefire's argLine; android-all sits on the test class path (scope provided).
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("robolectric.dependency.dir") == null) {
            File jar = new File(Class.forName("android.app.Activity").getProtectionDomain().getCodeSource().getLocation().toURI());
            System.setProperty("robolectric.dependency.dir", jar.getParent());
        }
        KeepJvmAliveListener.install(); // else Crashlytics System.exit(1)s on any uncaught background exception
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads: exec:java would wait forever
    }

    /** Starts WeatherActivity with the device at latitude,longitude and waits for its first load. */
    static ActivityController<WeatherActivity> start(String position) throws InterruptedException {
        String[] latLon = position.split(",");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StandIn.placeDevice(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        // done when the status says "Updated ..." and the refresh button has stopped spinning
        TextView status = controller.get().findViewById(R.id.statusText);
        View refresh = controller.get().findViewById(R.id.refreshButton);
        long end = System.currentTimeMillis() + 30000;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end
                && (!status.getText().toString().startsWith("Updated ") || refresh.getAnimation() != null));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The texts on the screen, one shown TextView a line, indented by depth. */
    static void print(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(indent).append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + (v instanceof TextView ? "" : " "), out);
        }
    }

    /** The "app session": not a test (surefire's default includes don't match it). */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            ActivityController<WeatherActivity> controller = start(System.getProperty("standin.position", DEFAULT_POSITION));
            StringBuilder screen = new StringBuilder();
            print(controller.get().getWindow().getDecorView(), "", screen);
            System.out.println(screen);
            controller.pause().stop().destroy();
        }
    }
}
