/*
 * Drives the whole WeatherActivity under Robolectric, with both location providers on and location
 * permissions granted, to check the locate page's "still locating" dialog and when the locator
 * listens. Each test seeds a last-known fix or a live one on the shadow LocationManager and builds
 * the activity. Most tests then idle three seconds of main-looper time so the locator gives up and
 * the locate button shows. The dialog's message and buttons depend on how the seeded fix falls
 * short, by age or by precision. Accepting it, or a live fix, must end with the forecast named for
 * the fixture place.
 */
package com.solriria.weatherhere.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.free.R;

import dialog.NotificationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/** The locate page: the locator's fix shown on the main screen, and the "still locating" dialog. */
@RunWith(RobolectricTestRunner.class)
public class LocateFragmentTest {
    /**
     * One coordinate used for every fix, so each successful path ends on the same place name,
     * "Philadelphia, PA".
     */
    private static final double LAT = 39.9526, LON = -75.1652;
    /**
     * Set fresh in setUp for each test. Tests seed fixes through it, switch providers and inspect
     * listeners with it.
     */
    private ShadowLocationManager manager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow of the application's own LocationManager, the one the activity under test
        // reads from.
        manager = Shadows.shadowOf(app.getSystemService(LocationManager.class));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static Location fix(String provider, float accuracy, long ageMinutes) {
        Location location = new Location(provider);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setAccuracy(accuracy);
        // Back-dates the fix by ageMinutes; 60 minutes gives a time 3,600,000 ms before now, which
        // the dialog reports as "1 hour ago".
        location.setTime(System.currentTimeMillis() - ageMinutes * 60000);
        return location;
    }

    /** Starts the app, lets the locator time out and opens the "still locating" dialog from the locate button. */
    private static AlertDialog openStillLocating(WeatherActivity activity) {
        // Advances the main looper's clock by three seconds, which lets the locator time out and
        // the locate button appear.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View locateButton = activity.findViewById(R.id.locateLayout);
        assertEquals(View.VISIBLE, locateButton.getVisibility());
        locateButton.performClick();
        // Runs the click's posted work so the NotificationFragment is added before it is looked up
        // by its tag.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        NotificationFragment dialog = (NotificationFragment) activity.getSupportFragmentManager().findFragmentByTag("notification");
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Passes only when both the location name and a status line beginning "Updated " have
     * appeared, so a name set before the forecast loads is not enough.
     */
    private static boolean showsForecastFor(WeatherActivity activity, String name) throws InterruptedException {
        TextView status = activity.findViewById(R.id.statusText);
        return RunApp.waitFor(() -> name.equals(activity.getLocationName())
                && status.getText().toString().startsWith("Updated "));
    }

    @Test
    public void olderFixOfferedWhileStillLocatingLoadsTheForecast() throws Exception {
        // A precise (10 m) fix that is an hour old: the dialog should offer it as "older", not
        // "less precise".
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10, 60));
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        WeatherActivity activity = controller.get();
        AlertDialog dialog = openStillLocating(activity);
        String message = Shadows.shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("An older location is available, found 1 hour ago."));
        assertFalse(message, message.contains("less precise"));
        // With no less precise fix to offer, the neutral button is hidden and the positive button
        // carries the offer.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(showsForecastFor(activity, "Philadelphia, PA"));
        // Accepting the offer must also dismiss the dialog fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("notification"));
        controller.pause().stop().destroy();
    }

    @Test
    public void stillLocatingTellsOfProvidersOffAndOffersTheLessPreciseFix() throws Exception {
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Network fix that is current but accurate only to 10000 m, which is about 6.21 miles and
        // shows as "6.2 mi".
        manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10000, 0));
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        WeatherActivity activity = controller.get();
        AlertDialog dialog = openStillLocating(activity);
        String message = Shadows.shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("GPS is turned off."));
        assertTrue(message, message.contains(" location provider(s) turned off."));
        assertTrue(message, message.contains("A less precise location is available, accurate to 6.2 mi."));
        assertFalse(message, message.contains("older location"));
        // The reverse of the older-fix case: the positive button is hidden and the neutral button
        // accepts the less precise fix.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(showsForecastFor(activity, "Philadelphia, PA"));
        controller.pause().stop().destroy();
    }

    @Test
    public void locatingStopsWhileTheAppIsAwayAndResumesAfter() throws Exception {
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        WeatherActivity activity = controller.get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the timeout the locator is still registered for updates.
        assertFalse(manager.getLocationUpdateListeners().isEmpty());
        controller.pause().stop();
        // Pausing and stopping the activity must remove every update listener.
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
        controller.restart().resume();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 10, 0));
        assertTrue(showsForecastFor(activity, "Philadelphia, PA"));
        // Once the simulated fix is accepted, the listeners are removed again.
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
    }
}
