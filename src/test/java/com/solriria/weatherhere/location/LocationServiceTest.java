/*
 * Exercises the background location used for weather alerts. LocationService is started and
 * stopped through AlertsFragment's companion, fixes are broadcast to its receiver, and the calls
 * it makes to a FixtureServer standing in for the alert server are read back. setUp stores the
 * alerts token "T1" that those calls carry and moves the clock forward so back-dated fixes stay
 * valid. A fix must beat 100 m accuracy, be newer than 48 minutes (80% of an hour) and lie at
 * least 100 m from the last one registered. A fix found offline waits in WorkManager until
 * connected. The final test drives the alerts LocationServiceReceiver's update, permission-result
 * and disable actions.
 */
package com.solriria.weatherhere.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;


import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.alerts.AlertsFragment;
import com.solriria.weatherhere.alerts.LocationServiceReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Background location for alerts: LocationService started and stopped as the alerts screen does, and its receivers. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FixtureServer push = FixtureServer.get();
    /**
     * serverUpdatesEnabled is static and shared across tests, so its value is saved here and
     * restored in tearDown.
     */
    private boolean oldServerUpdates;

    @Before
    public void setUp() throws Exception {
        oldServerUpdates = WeatherApplication.serverUpdatesEnabled;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alertsToken", "T1").commit();
        ShadowSystemClock.advanceBy(Duration.ofHours(2)); // room for fixes an hour old
    }

    @After
    public void tearDown() {
        WeatherApplication.serverUpdatesEnabled = oldServerUpdates;
    }

    /** "METHOD path body" of each call to the alert server's registrations and updates. */
    private List<String> calls() {
        List<String> calls = new ArrayList<>();
        // Keeps only hits whose text starts with a method, then "/register " or "/update ", so
        // other fixture traffic is ignored.
        for (FixtureServer.Hit hit : push.hits("^\\w+ /(register|update) "))
            calls.add(hit.toString());
        return calls;
    }

    private void grant(String... permissions) {
        Shadows.shadowOf(app).grantPermissions(permissions);
    }

    private void grantAll() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
    }

    private List<WorkInfo> work(String tag) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
    }

    private LocationService start() {
        // Idling runs the work the start posts to the main looper before the singleton is fetched
        // and checked.
        AlertsFragment.Companion.startLocationService(app, true, false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return LocationService.getInstance(app);
    }

    /** A fix as the system delivers it to the service's receiver; the number of places registered after it. */
    private int deliver(double lat, double lon, float accuracy, long ageMinutes) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMinutes * 60000);
        // Ages both the wall-clock time and the elapsed-realtime stamp, so either age check sees
        // the same age.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMinutes * 60000000000L);
        int before = calls().size();
        app.sendBroadcast(new Intent(app, LocationService.LocationServiceReceiver.class)
                .setAction("com.graniteapps.LocationService.LOCATION_FOUND")
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
        // Polls at most 30 times, 50 ms apart (about 1.5 s), and stops early once a new call
        // appears.
        for (int i = 0; i < 30 && calls().size() == before; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Returns the running total of calls in this test, not only the new ones; this is why
        // later asserts in one test expect 1, 1, 2.
        return calls().size();
    }

    private Notification permissionNote() {
        // The permission notification is looked up by the fixed id 42; null means none is posted.
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
    }

    @Test
    public void registersEachNewPlaceUntilStopped() throws Exception {
        grantAll();
        LocationService service = start();
        assertTrue(service.isListening());

        assertEquals(1, deliver(39.7392, -104.9903, 20, 0));
        String call = calls().get(0);
        assertTrue(call, call.startsWith("POST /register {\"token\":\"T1\",\"name\":\"autoLocation\","
                + "\"location\":{\"latitude\":39.7392,\"longitude\":-104.9903}"));
        assertEquals(39.7392, service.getLastLocation().getLatitude(), 0);
        // Registering a place also leaves work enqueued under the high-priority tag.
        assertEquals(WorkInfo.State.ENQUEUED, work("HIGH_PRIORITY_TAG").get(0).getState());

        // Stopping must cancel that work, clear the last location and leave no permission
        // notification behind.
        AlertsFragment.Companion.stopLocationService(app);
        assertFalse(service.isListening());
        assertNull(service.getLastLocation());
        assertEquals(WorkInfo.State.CANCELLED, work("HIGH_PRIORITY_TAG").get(0).getState());
        assertNull(permissionNote());
    }

    @Test
    public void missingPermissionsAreReportedAndOnlyLocationOnesStopTheService() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService service = start();
        assertFalse(service.isListening());
        // Fine location alone is not enough to listen, and the missing permissions are reported in
        // a notification.
        Notification note = permissionNote();
        assertEquals("Missing weather alert permissions", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Cleared so the next check sees only a notification posted by the second start.
        app.getSystemService(NotificationManager.class).cancelAll();

        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION); // activity recognition still missing
        service = start();
        assertTrue(service.isListening());
        // Activity recognition is still missing, so the notification returns, yet the service
        // listens and registers fixes.
        assertTrue(permissionNote() != null);
        assertEquals(1, deliver(39.7392, -104.9903, 20, 0));
    }

    @Test
    public void fixesMustBeAccurateRecentAndFarEnoughFromTheLast() throws Exception {
        grantAll();
        start();
        // The accuracy must be strictly below 100 m, so exactly 100 is rejected.
        assertEquals(0, deliver(39.7392, -104.9903, 100, 0)); // 100 m accuracy asked: not below it
        assertEquals(0, deliver(39.7392, -104.9903, 20, 49)); // older than 80% of the hour
        // 47 minutes old and 99 m accurate is just inside both limits, so this first accepted fix
        // registers.
        assertEquals(1, deliver(39.7392, -104.9903, 99, 47));
        assertEquals(1, deliver(39.7392, -104.9903, 20, 0)); // same place
        // 0.0004 degrees of latitude is about 44 m, under the 100 m needed to count as a new
        // place.
        assertEquals(1, deliver(39.7396, -104.9903, 20, 0)); // 44 m away: under 100 m
        // 0.0010 degrees of latitude is about 111 m, so this registers as the second call.
        assertEquals(2, deliver(39.7402, -104.9903, 20, 0)); // 111 m away
        assertTrue(calls().get(1), calls().get(1).contains("\"latitude\":39.7402"));
    }

    @Test
    public void fixFoundOfflineIsDeliveredOnceConnected() throws Exception {
        grantAll();
        start();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Removing the active network makes the next fix wait in WorkManager instead of reaching
        // the server.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, deliver(47.6062, -122.3321, 20, 0));
        WorkInfo held = work("DELAYED_UNTIL_CONNECTED_TAG").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, held.getState());

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        // Marking the held work's constraints as met runs it, and it sends exactly one call with
        // the held fix.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(held.getId());
        RunApp.waitFor(() -> calls().size() > 0);
        assertEquals(1, calls().size());
        assertTrue(calls().get(0), calls().get(0).contains("\"latitude\":47.6062,\"longitude\":-122.3321"));
    }

    @Test
    public void heldFixThatWentStaleEndsItsWork() throws Exception {
        grantAll();
        start();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        // Held while 47 minutes old, just inside the 48-minute limit.
        assertEquals(0, deliver(47.6062, -122.3321, 20, 47));
        WorkInfo held = work("DELAYED_UNTIL_CONNECTED_TAG").get(0);

        // Two more minutes makes the fix 49 minutes old when the work runs, so it finishes as
        // SUCCEEDED without calling the server.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2)); // now older than 80% of the hour
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(held.getId());
        RunApp.settle();
        assertEquals(WorkInfo.State.SUCCEEDED, work("DELAYED_UNTIL_CONNECTED_TAG").get(0).getState());
        assertEquals(0, calls().size());
    }

    @Test
    public void alertReceiverSendsUpdatesRestartsAndDisables() throws Exception {
        grantAll();
        // Enables server updates for this test only; tearDown restores the old value.
        WeatherApplication.serverUpdatesEnabled = true;
        Location location = GeoLocator.createLocation(39.7392, -104.9903);
        new LocationServiceReceiver().onReceive(app, new Intent("com.solriria.weatherhere.LOCATION_FOUND").putExtra("location", location));
        // One LOCATION_FOUND broadcast leads to two server calls, and one of them is the update
        // carrying the token and the coordinates.
        assertTrue(RunApp.waitFor(() -> calls().size() == 2));
        assertTrue(calls().toString(), calls().contains("POST /update T1\n39.7392,-104.9903"));

        new LocationServiceReceiver().onReceive(app, new Intent("com.solriria.weatherhere.PERMISSION_RESULT")
                .putExtra("EXTRA_PERMISSIONS_GRANTED", new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION})
                .putExtra("EXTRA_PERMISSIONS_DENIED", new String[0]));
        // Granting background location starts the service listening.
        assertTrue(LocationService.getInstance(app).isListening());
        new LocationServiceReceiver().onReceive(app, new Intent("com.solriria.weatherhere.DISABLE_SERVICE"));
        assertFalse(LocationService.getInstance(app).isListening());
        // After DISABLE_SERVICE, a result that only denies activity recognition leaves the service
        // stopped.
        new LocationServiceReceiver().onReceive(app, new Intent("com.solriria.weatherhere.PERMISSION_RESULT")
                .putExtra("EXTRA_PERMISSIONS_DENIED", new String[]{Manifest.permission.ACTIVITY_RECOGNITION}));
        assertFalse(LocationService.getInstance(app).isListening());
    }
}
