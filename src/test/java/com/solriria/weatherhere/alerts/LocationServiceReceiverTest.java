/*
 * Sends broadcasts straight to LocationServiceReceiver and checks what each action starts. A
 * LOCATION_FOUND location is registered as "autoLocation" and sent to /update. A SERVICE_FAILURE
 * posts a notification whose tap asks for the location permissions, and DISABLE_SERVICE stops the
 * LocationService. Each test runs with the token "tok" and with notification permission granted.
 */
package com.solriria.weatherhere.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonParser;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.location.LocationService;
import com.solriria.weatherhere.util.PermissionRequestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceReceiverTest {
    private final FixtureServer server = FixtureServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A fixed token is enough here; the /update body starts with it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alertsToken", "tok").commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // serverUpdatesEnabled is a static field, so it is reset after each test to keep it from
        // carrying into later tests.
        WeatherApplication.serverUpdatesEnabled = false;
    }

    private void broadcast(String action, Intent intent) throws InterruptedException {
        // setClass addresses the receiver directly, and settle lets the work it starts run before
        // the test checks anything.
        app.sendBroadcast(intent.setClass(app, LocationServiceReceiver.class).setAction(action));
        RunApp.settle();
    }

    @Test
    public void aNewDevicePlaceIsRegisteredAndSentAsAnUpdate() throws Exception {
        // Turned on so that the found location is also sent to /update.
        WeatherApplication.serverUpdatesEnabled = true;
        Location here = new Location("fused");
        here.setLatitude(40.1);
        here.setLongitude(-75.2);
        broadcast("com.solriria.weatherhere.LOCATION_FOUND", new Intent().putExtra("location", here));
        // Both requests are awaited; their order is not checked, so each one is picked out by its
        // URI below.
        RunApp.waitFor(() -> server.hits(" /(register|update) ").size() == 2);

        FixtureServer.Hit update = server.hits.stream().filter(h -> h.uri.equals("/update")).findFirst().get();
        // The update body is the token, a newline, then latitude and longitude joined by a comma.
        assertEquals("tok\n40.1,-75.2", update.body);
        FixtureServer.Hit register = server.hits.stream().filter(h -> h.uri.equals("/register")).findFirst().get();
        assertEquals("autoLocation", JsonParser.parseString(register.body).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void aPermissionFailureAsksForPermissionsAndTheAnswerStartsOrStopsTheService() throws Exception {
        // A failure with reason 0 posts notification id 42 with a title about missing permissions.
        broadcast("com.solriria.weatherhere.SERVICE_FAILURE", new Intent().putExtra("EXTRA_SERVICE_FAILURE_REASON", 0));
        Notification notice = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
        assertEquals("Missing weather alert permissions", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Sending the content intent, as a tap would, starts PermissionRequestActivity asking for
        // all three permissions at once, with a DISABLE_SERVICE intent in its cancel extra.
        notice.contentIntent.send();
        RunApp.settle();
        Intent request = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION), Arrays.asList(request.getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED")));
        assertEquals("com.solriria.weatherhere.DISABLE_SERVICE",
                ((Intent) request.getParcelableExtra("EXTRA_CANCEL_INTENT")).getAction());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        PermissionRequestActivity asker = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        // new int[3] is three zeros, PERMISSION_GRANTED for each, so the grant starts the service.
        asker.onRequestPermissionsResult(42, request.getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED"), new int[3]);
        RunApp.settle();
        assertTrue(LocationService.getInstance(app).isListening());

        // The same DISABLE_SERVICE action, broadcast on its own, stops the service again.
        broadcast("com.solriria.weatherhere.DISABLE_SERVICE", new Intent());
        assertFalse(LocationService.getInstance(app).isListening());
    }
}
