/*
 * Runs SyncAlertsWorker through the test WorkManager and checks two things. First, how it brings
 * the server's registration for this token in line with the saved alerting places. Second, when it
 * keeps or cancels the daily periodic work. Places are saved by index into the "locations"
 * preferences, and server registrations are made beforehand with AlertRegistrar, so the worker
 * finds both sides already set.
 */
package com.solriria.weatherhere.alerts;

import static com.solriria.weatherhere.FixtureServer.exactly;
import static org.junit.Assert.assertEquals;

import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.location.LocationService;
import com.solriria.weatherhere.model.WLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyncAlertsWorkerTest {
    private final FixtureServer server = FixtureServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's push token, one of its own for each test: the stand-in alert server keeps what it is sent. */
    private final String token = "tok" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        // Committed so the worker finds the token when it builds its /register request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alertsToken", token).commit();
        // made here, as the app makes it long before the daily sync: its first start waits on a WorkManager
        // query, which the test WorkManager's one synchronous executor can't answer from inside a worker
        LocationService.getInstance(app);
    }

    private void savePlaces(WLocation... places) {
        // Each place is saved under its array index, so argument order sets the saved order.
        SharedPreferences.Editor editor = app.getSharedPreferences("locations", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < places.length; i++)
            places[i].save(editor, i);
        editor.commit();
    }

    private static WLocation place(double lat, double lon, String name, boolean alerting) {
        WLocation place = new WLocation(lat, lon, name, "", "");
        place.setAlerting(alerting);
        return place;
    }

    /**
     * Waits only for the enqueue. The test WorkManager's synchronous executor has already run the
     * work when its state is read, which is why the tests expect SUCCEEDED rather than ENQUEUED.
     */
    private WorkInfo.State runWorker() throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncAlertsWorker.class).build();
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
    }

    private List<WorkInfo> dailySync() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("SyncAlertsWorker").get();
    }

    @Test
    public void syncPostsAlertingPlacesTheServerLacksAndDeletesOnesItHasExtra() throws Exception {
        // Home and Work alert, and Cabin does not.
        savePlaces(place(40.1, -75.2, "Home", true), place(39.9, -75.1, "Work", true), place(41, -76, "Cabin", false));
        // The server starts with Home, which matches a saved alerting place, autoLocation, and
        // SavedOld, which matches no saved place.
        for (Location registered : new Location[]{place(40.1, -75.2, "Home", true).getLocation(),
                GeoLocator.createNamedLocation(45, -70, "autoLocation"), GeoLocator.createNamedLocation(38.5, -77, "SavedOld")})
            AlertRegistrar.sendLocationRequestWithFlags(app, "post", registered, true, true);
        // Clearing leaves only the worker's own requests to be counted.
        server.hits.clear();

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        // The DELETE is awaited on its own, apart from the worker's result.
        RunApp.waitFor(() -> server.hits("^DELETE ").size() == 1);

        // The registration for this token is read exactly once.
        assertEquals(1, server.uris(exactly("/register?token=" + token)).size());
        // Only Work is posted, since Home is already registered, and it is posted with notify
        // false.
        assertEquals(1, server.hits("^POST ").size());
        JsonObject post = JsonParser.parseString(server.hits("^POST ").get(0).body).getAsJsonObject();
        assertEquals("Work", post.get("name").getAsString());
        assertEquals(false, post.get("notify").getAsBoolean());
        JsonObject delete = JsonParser.parseString(server.hits("^DELETE ").get(0).body).getAsJsonObject();
        // Registered here as "SavedOld", it is deleted under the name "Old".
        assertEquals("Old", delete.get("name").getAsString());
        // Its latitude, 38.5, confirms the delete is for that location.
        assertEquals(38.5, delete.getAsJsonObject("location").get("latitude").getAsDouble(), 0);
        // Afterwards the server lists Home, autoLocation and Work; autoLocation stays even though
        // no saved place carries that name.
        assertEquals("[\"Home\",\"autoLocation\",\"Work\"]", names(AlertRegistrar.fetchRegistration(app)));
    }

    /**
     * Reduces the registration to a JSON array of its names, in the order the server returned
     * them.
     */
    private static String names(JsonArray registration) {
        JsonArray names = new JsonArray();
        for (JsonElement place : registration)
            names.add(place.getAsJsonObject().get("name"));
        return names.toString();
    }

    @Test
    public void dailySyncIsDroppedOnlyWhenTheServerSaysNothingIsRegisteredAndNothingAlerts() throws Exception {
        savePlaces(place(41, -76, "Cabin", false));
        // Only non-alerting Cabin is saved; setSync enqueues the daily work anyway.
        SyncAlertsWorker.companion.setSync(app);
        assertEquals(WorkInfo.State.ENQUEUED, dailySync().get(0).getState());
        // The repeat interval is 24 hours.
        assertEquals(TimeUnit.HOURS.toMillis(24), dailySync().get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        // the server can't be read: nothing is known, so the sync stays
        server.on(exactly("/register?token=" + token), 500, "");
        // With the registration read answered by a 500, the sync stays enqueued.
        runWorker();
        assertEquals(WorkInfo.State.ENQUEUED, dailySync().get(0).getState());

        // Once the canned answer is removed, the server reports nothing registered for this fresh
        // token. With no saved place alerting, the sync is cancelled.
        server.off(exactly("/register?token=" + token));
        runWorker();
        assertEquals(WorkInfo.State.CANCELLED, dailySync().get(0).getState());
        // Each worker run reads the registration once.
        assertEquals(2, server.hits(" /register").size());
    }
}
