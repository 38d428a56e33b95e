package com.solriria.weatherhere;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solriria.weatherhere.free.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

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
 * WeatherApplication (TestWeatherApplication points its hosts at FixtureServer, which passes what has no fixture on
 * to the stand-in), then WeatherActivity with the device at a position, lets the first load finish and prints the
 * screen. Its helpers (start, waitFor, settle, fetch, periods, screen) serve the tests.
 * mvn -q test-compile exec:java [-Dposition=latitude,longitude]   (default: Philadelphia)
 */
public class RunApp {
    static final String DEFAULT_POSITION = "39.9526,-75.1652";
    static final Duration STEP = Duration.ofMillis(200);

    public static void main(String[] args) throws Exception {
        System.setProperty("standin.position", args.length > 0 ? args[0] : System.getProperty("position", DEFAULT_POSITION));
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
    public static ActivityController<WeatherActivity> start(String position) throws InterruptedException {
        ActivityController<WeatherActivity> controller = launch(position);
        waitFor(() -> loaded(controller.get()));
        return controller;
    }

    /** Starts WeatherActivity with the device at latitude,longitude and runs it, its clock moving, until done holds. */
    public static ActivityController<WeatherActivity> start(String position, Predicate<WeatherActivity> done) throws InterruptedException {
        ActivityController<WeatherActivity> controller = launch(position);
        waitFor(STEP, () -> done.test(controller.get()));
        return controller;
    }

    private static ActivityController<WeatherActivity> launch(String position) {
        String[] latLon = position.split(",");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StandIn.placeDevice(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
        return Robolectric.buildActivity(WeatherActivity.class).setup();
    }

    /** A load is done when the status says "Updated ..." and the refresh button has stopped spinning. */
    public static boolean loaded(WeatherActivity activity) {
        TextView status = activity.findViewById(R.id.statusText);
        View refresh = activity.findViewById(R.id.refreshButton);
        return status.getText().toString().startsWith("Updated ") && refresh.getAnimation() == null;
    }

    /** Runs the main looper until done holds (or 30 s pass); returns done's last answer. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        return waitFor(Duration.ZERO, done);
    }

    /** Runs the main looper, moving its clock on by step each round (delayed work runs), until done holds (or 30 s pass). */
    public static boolean waitFor(Duration step, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        boolean ok;
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            if (step.isZero())
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            else
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ok || done.getAsBoolean(); // done once true is not asked again: it may take what it found
    }

    /** Runs the main looper for a moment, for work that leaves no sign to wait for. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static JSONObject fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The stand-in's forecast periods for a position, as the app asks for them. */
    public static JSONArray periods(String position) throws Exception {
        JSONObject points = fetch(StandIn.server().baseUrl() + "/points/" + position);
        return fetch(points.getJSONObject("properties").getString("forecast")).getJSONObject("properties").getJSONArray("periods");
    }

    /** The texts on the screen under root (see print). */
    public static String screen(View root) {
        StringBuilder out = new StringBuilder();
        print(root, "", out);
        return out.toString();
    }

    /** The texts on the screen, one shown TextView a line, indented by depth. */
    public static void print(View v, String indent, StringBuilder out) {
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
