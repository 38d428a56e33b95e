/*
 * Exercises three parts of the app under Robolectric against the fixture server: the wear loader's
 * reply to the watch, the server note fetched through DownloadService and shown in a dialog, and
 * UpdateManager's flags and times carried across a Parcel. Services are built and started by hand
 * with ServiceController. The intents they start are then read back from the shadow application's
 * queues of started services and activities. A note's text is checked both end to end and by
 * handing crafted results straight to onActivityResult.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.util.DownloadService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * The prefix a note's text must start with to be shown at all: shownNote with plain "Hi"
     * returns null.
     */
    private static final String MARKER = "6ee2bfbf9d1074029d05045aa594b85894649fd2e091a5735d18bf09d7e1039e";
    /**
     * The failure case uses this server's on() to answer requests with a 500.
     */
    private final FixtureServer fixture = FixtureServer.get();

    /**
     * Drains the started-service queue, discarding intents for other classes, until one for
     * className turns up or the queue is empty (null). Discarded intents are consumed, so a later
     * call will not see them.
     */
    private static Intent nextService(String className) {
        Intent next;
        do {
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (next != null && !className.equals(next.getComponent().getClassName()));
        return next;
    }

    private static Intent wearLoad(Intent intent) throws InterruptedException {
        intent.setAction("com.solriria.weatherhere.WearLoaderService.WEARABLE_LOAD");
        // Starts the service with flags 0 and start id 1.
        ServiceController<WearLoaderService> controller = Robolectric.buildService(WearLoaderService.class, intent).create().startCommand(0, 1);
        // Waiting until the service has stopped itself ensures its reply to the watch is already
        // queued.
        RunApp.waitFor(() -> Shadows.shadowOf(controller.get()).isStoppedBySelf());
        return nextService(WearUpdateService.class.getName());
    }

    @Test
    public void wearLoadSendsTheForecastOrAnError() throws Exception {
        Intent sync = wearLoad(new Intent().putExtra("provider", "gps").putExtra("lat", 39.7392).putExtra("lon", -104.9903));
        assertEquals("com.solriria.weatherhere.SYNC_APP_WEARABLE", sync.getAction());
        Forecast forecast = sync.getParcelableExtra("forecast");
        JSONArray periods = RunApp.periods("39.7392,-104.9903");
        assertEquals(periods.getJSONObject(0).getString("name"), forecast.getDays()[0].getName());
        assertTrue(forecast.hasStation());
        assertEquals(39.7392, ((Location) sync.getParcelableExtra("location")).getLatitude(), 1e-3);

        // no position from the watch: the app's default place, under its saved name
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useDefaultLocation", true)
                .putString("defaultLat", "39.7392").putString("defaultLon", "-104.9903").putString("defaultName", "Home").commit();
        // An intent with no provider or coordinates makes the loader fall back to the saved
        // default place.
        sync = wearLoad(new Intent());
        assertEquals("com.solriria.weatherhere.SYNC_APP_WEARABLE", sync.getAction());
        // The location's provider is "Saved" followed by the saved name "Home".
        assertEquals("SavedHome", ((Location) sync.getParcelableExtra("location")).getProvider());

        // the service failing: the watch is told of the error
        fixture.on(".", 500, "");
        // With the fixture failing, the reply carries the error action instead of a forecast.
        sync = wearLoad(new Intent().putExtra("provider", "gps").putExtra("lat", 39.7392).putExtra("lon", -104.9903));
        assertEquals("com.solriria.weatherhere.SYNC_APP_WEARABLE_ERROR", sync.getAction());
    }

    /**
     * Feeds the note text straight to onActivityResult under request code 422, the same code the
     * PendingIntent below uses, and reads the text argument of any textDialog. It then dismisses
     * the dialog so the next call starts without one; null means no dialog was shown.
     */
    private static String shownNote(WeatherActivity activity, String text) throws InterruptedException {
        activity.onActivityResult(422, Activity.RESULT_OK, new Intent().putExtra("title", "Note").putExtra("text", text));
        // done is true at once, so waitFor skips its loop and idles the looper just once.
        RunApp.waitFor(() -> true);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("textDialog");
        String shown = dialog == null ? null : dialog.getArguments().getString("text");
        if (dialog != null)
            dialog.dismissNow();
        return shown;
    }

    @Test
    public void serverNoteIsFetchedAndShownForThisDeviceAndBuild() throws Exception {
        int build = WeatherApplication.versionCode;
        String note;
        try (java.io.InputStream in = new java.net.URL(StandIn.server().baseUrl() + "/weather/weather_note").openStream()) {
            note = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
        }

        ActivityController<WeatherActivity> controller = RunApp.start("39.9526,-75.1652");
        WeatherActivity activity = controller.get();
        // resuming asked for the note through DownloadService
        Intent download = nextService(DownloadService.class.getName());
        assertEquals(NotificationHelper.noteHost + "/weather/weather_note", download.getStringExtra("url"));
        // Robolectric has no activity results behind createPendingResult (it gives null): the service's answer is
        // caught on an activity PendingIntent here, and handed to the activity as Android would hand the result.
        download.putExtra("onResult", android.app.PendingIntent.getActivity(activity, 422,
                new Intent(activity, WeatherActivity.class).putExtra("title", "Notification"), android.app.PendingIntent.FLAG_MUTABLE));
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        Intent[] result = new Intent[1];
        // The one-slot array lets the lambda keep the activity intent it finds, since a second
        // poll would take the next one.
        RunApp.waitFor(() -> (result[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(note, result[0].getStringExtra("text").trim());
        activity.onActivityResult(422, Activity.RESULT_OK, result[0]);
        RunApp.waitFor(() -> true);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("textDialog");
        assertNotNull(dialog);
        // the server's note: its text and the sections for this build (1) and for Philadelphia
        assertEquals("build " + build, 1, build);
        assertEquals("Thanks for using Weather Here. Forecasts come from the National Weather Service.\n\n"
                + "This build redraws the hourly charts faster.\n\nThe Philadelphia radar (KDIX) is down for maintenance this week.", dialog.getArguments().getString("text"));
        dialog.dismissNow();
        service.destroy();

        // rules of the note text
        assertEquals("Hi", shownNote(activity, MARKER + " Hi "));
        // With build 1, "Hi[version 1]For this build[version 2]Other" keeps the untagged lead and
        // the build-1 section, joined by a blank line, and drops the build-2 section.
        assertEquals("Hi\n\nFor this build", shownNote(activity, MARKER + "Hi[version " + build + "]For this build[version " + (build + 1) + "]Other"));
        assertNull(shownNote(activity, "Hi")); // not marked as a note for this app
        // Text that is only whitespace after the marker shows no dialog.
        assertNull(shownNote(activity, MARKER + "   "));
        assertNull(shownNote(activity, MARKER + "[version " + (build + 1) + "]Other build")); // nothing for this build
        assertNull(shownNote(activity, MARKER + "Hi[location 39.95]Near you")); // a broken tag drops the note
        controller.pause().stop().destroy();
    }

    @Test
    public void updateTimesSurviveAParcelAndExpire() throws Exception {
        UpdateManager manager = new UpdateManager();
        // The second argument acts as a maximum age in milliseconds, as the 20 ms sleep below and
        // the 10 and 60000 checks show.
        assertFalse(manager.isExpired("forecast", 0)); // never updated
        manager.setFlag("forecast", true);
        manager.setFlag("hourly", true);
        manager.setFlag("hourly", false); // done loading; its time stays
        // Sleeping makes the hourly time older than 10 ms but far younger than 60000 ms.
        Thread.sleep(20);
        Parcel parcel = Parcel.obtain();
        manager.writeToParcel(parcel, 0);
        // The Parcel must be rewound to its start before it is read back.
        parcel.setDataPosition(0);
        UpdateManager copy = UpdateManager.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isFlagged("forecast"));
        assertFalse(copy.isFlagged("hourly"));
        // A key that was never set reads as not flagged.
        assertFalse(copy.isFlagged("maps"));
        assertTrue(copy.isExpired("hourly", 10));
        assertFalse(copy.isExpired("hourly", 60000));

    }
}
