/*
 * Drives the alerts screen under Robolectric against FixtureServer, whose recorded hits the tests
 * match with regular expressions. Each test starts with two saved places: Home at index 0 with
 * alerting on, and Work at index 1 with alerting off. It also starts with a per-test push token in
 * the default preferences and with notification permission granted. A test builds an
 * AlertsActivity and reads the list through the rows helpers. It then checks the requests sent,
 * the preferences saved, the registration fetched back and the state of the unique
 * "SyncAlertsWorker" work. Permission prompts are answered by hand, by granting or denying in the
 * shadow application and delivering the result to the asking activity.
 */
package com.solriria.weatherhere.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonParser;

import app.alerts.model.Alert;
import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.location.LocationService;
import com.solriria.weatherhere.location.LocationsFragment;
import com.solriria.weatherhere.model.WLocation;
import com.solriria.weatherhere.util.PermissionRequestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {
    /**
     * The patterns used on its hits put the HTTP method at the start, as in "^POST ", and the path
     * after a space, as in " /list\\?".
     */
    private final FixtureServer server = FixtureServer.get();
    /**
     * Robolectric's application: preferences, permissions and the activities started by clicks are
     * all read back through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's push token, one of its own for each test: the stand-in alert server keeps what it is sent. */
    private final String token = "tok" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        // Written with commit() so the token is stored before the activity built in each test
        // reads preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alertsToken", token).commit();
        // Granted up front so switching a place on can register it at once; one test revokes it to
        // cover the request path.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SharedPreferences.Editor editor = app.getSharedPreferences("locations", Context.MODE_PRIVATE).edit();
        // Index order matters below: getSavedLocations(app)[1] is Work, and spinner position 1
        // picks Work.
        WLocation home = new WLocation(39.7392, -104.9903, "Home", "", "");
        home.setAlerting(true);
        home.save(editor, 0);
        new WLocation(39.9526, -75.1652, "Work", "", "").save(editor, 1);
        // Both places are committed together before any activity reads the "locations" file.
        editor.commit();
    }

    /**
     * Waits until the progress bar is no longer visible and the adapter has at least one item, so
     * a list still loading is not read as empty or partial.
     */
    private static String rows(FragmentActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.alertList);
        RunApp.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE
                && list.getAdapter().getItemCount() > 0);
        return rows(list);
    }

    /** The rows of a list as the user sees them: each row's shown texts, a row a line. */
    private static String rows(RecyclerView list) {
        // Each row's texts end with a newline, so a header row holding only "Work" reads "Work |
        // \n".
        StringBuilder out = new StringBuilder();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position rather than read from
            // on-screen children, so rows outside the visible area are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts(holder.itemView, out);
            out.append('\n');
        }
        return out.toString();
    }

    /** The shown texts under v, separated by " | ". */
    private static void texts(View v, StringBuilder out) {
        // A hidden view is skipped with all its children, so text in a gone or invisible view
        // never reaches the rows.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty texts add nothing, so a blank TextView leaves no stray " | " separator.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append(" | ");
        // Children are visited depth-first in child order, so texts come out in layout order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * get() blocks on the WorkManager future; the tests read entry 0 of the result as the daily
     * sync.
     */
    private List<WorkInfo> dailySync() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("SyncAlertsWorker").get();
    }

    @Test
    public void listsTheAlertsOfAlertingPlacesAndShowAllAddsTheOthers() throws Exception {
        // setup() takes the activity through create, start and resume, so the fragment starts
        // loading at once.
        FragmentActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        String rows = rows(activity);
        // At first only Home is listed: its header row, then one alert row. The regex leaves the
        // issue date and time loose.
        assertTrue(rows, rows.matches("Home \\| \nWind Advisory \\| Issued \\w+ \\d+ at [\\d:]+[AP]M Z by NWS BOU \\| "
                + "Areas affected: Denver area, CO \\| EXPECTED \\| MODERATE \\| \n"));
        // The list request carries Home's coordinates and a fips parameter, and it is sent exactly
        // once.
        assertEquals(1, server.hits(" /list\\?latitude=39.7392&longitude=-104.9903&fips=08031 ").size());

        // a tapped alert opens its details with the place it was listed for
        RecyclerView list = activity.findViewById(R.id.alertList);
        // Position 1 is the alert row, because position 0 is Home's header.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // getNextStartedActivity consumes the recorded intent, so this reads the screen started by
        // the click.
        Intent details = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(((Alert) details.getSerializableExtra("alert")).id.startsWith("urn:oid:"));
        // The longitude extra is a string equal to Home's longitude, so the alert is opened with
        // the place it was listed for.
        assertEquals("-104.9903", details.getStringExtra("longitude"));

        ((CompoundButton) activity.findViewById(R.id.showAll)).setChecked(true);
        // Turning show-all on loads Work as well; the count of four covers all of this test's fips
        // and list requests, Home's included.
        RunApp.waitFor(() -> server.hits(" /(fips|list)\\?").size() == 4);
        // Work has no alerts, so its header is followed by a single "No alerts" row at the end.
        assertTrue(rows(activity).endsWith("Work | \nNo alerts | \n"));
        // The choice is stored as "showAllLocations" in the "alerts" preferences file.
        assertTrue(app.getSharedPreferences("alerts", Context.MODE_PRIVATE).getBoolean("showAllLocations", false));
    }

    @Test
    public void downloadsAnsweringAfterTheListLeftTheScreenAreDropped() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        // The first load is awaited so that the show-all downloads start from a loaded list.
        rows(activity);
        ((CompoundButton) activity.findViewById(R.id.showAll)).setChecked(true);
        // Detaching takes the fragment's views off screen while the show-all downloads are still
        // in flight; commitNow applies it before the next step.
        activity.getSupportFragmentManager().beginTransaction()
                .detach(activity.getSupportFragmentManager().findFragmentById(R.id.alertsFragment)).commitNow();
        // The downloads still reach the server. settle then lets their answers arrive, and the
        // test passes if handling them after the detach throws nothing.
        assertTrue(RunApp.waitFor(() -> server.hits(" /(fips|list)\\?").size() == 4));
        RunApp.settle();
    }

    @Test
    public void placeSwitchSavesThePlaceAndRegistersOrRemovesIt() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        rows(activity);
        ((Spinner) activity.findViewById(R.id.locationSpinner)).setSelection(1);
        // Lets the selection be handled, so the place switch shows Work's state.
        RunApp.settle();
        CompoundButton placeSwitch = activity.findViewById(R.id.locationAlertSwitch);
        // Work starts with alerting off, so its switch is off.
        assertFalse(placeSwitch.isChecked());

        placeSwitch.setChecked(true);
        // Turning it on sends one POST naming Work.
        RunApp.waitFor(() -> server.hits("^POST ").size() == 1);
        // The alerting flag is also saved on the stored place, not only sent.
        assertTrue(LocationsFragment.getSavedLocations(app)[1].isAlerting());
        assertEquals("Work", JsonParser.parseString(server.hits("^POST ").get(0).body).getAsJsonObject().get("name").getAsString());
        // The registration read back for this token holds Work alone, with its name and
        // coordinates.
        assertEquals("[{\"name\":\"Work\",\"location\":{\"latitude\":39.9526,\"longitude\":-75.1652}}]",
                AlertRegistrar.fetchRegistration(app).toString());
        // Registering a place leaves the daily sync enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, dailySync().get(0).getState());
        // Work is now listed, with no alerts.
        assertTrue(rows(activity).endsWith("Work | \nNo alerts | \n"));

        placeSwitch.setChecked(false);
        // Turning it off sends one DELETE naming Work, clears the saved flag, empties the
        // registration and removes Work from the list.
        RunApp.waitFor(() -> server.hits("^DELETE ").size() == 1);
        assertFalse(LocationsFragment.getSavedLocations(app)[1].isAlerting());
        assertEquals("Work", JsonParser.parseString(server.hits("^DELETE ").get(0).body).getAsJsonObject().get("name").getAsString());
        assertEquals("[]", AlertRegistrar.fetchRegistration(app).toString());
        assertFalse(rows(activity).contains("Work"));
    }

    @Test
    public void withoutNotificationPermissionThePlaceIsRegisteredOnceAskedEvenIfRefused() throws Exception {
        // Revoked before the activity is built, overriding the grant made in setUp.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FragmentActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        rows(activity);
        ((Spinner) activity.findViewById(R.id.locationSpinner)).setSelection(1);
        RunApp.settle();
        ((CompoundButton) activity.findViewById(R.id.locationAlertSwitch)).setChecked(true);
        RunApp.settle();
        // Nothing is posted while the permission question is pending.
        assertEquals(0, server.hits("^POST ").size());

        // The activity asked for notification permission alone.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));
        // The refusal is delivered straight to the activity. Work is posted anyway, and a
        // "textDialog" is shown in the alerts fragment's parent manager.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        RunApp.waitFor(() -> server.hits("^POST ").size() == 1);
        assertEquals("Work", JsonParser.parseString(server.hits("^POST ").get(0).body).getAsJsonObject().get("name").getAsString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.alertsFragment)
                .getParentFragmentManager().findFragmentByTag("textDialog") != null);
    }

    @Test
    public void autoLocationSwitchStartsTheLocationServiceAndStopsItWithARemoval() throws Exception {
        // All three location-related permissions are granted, so switching auto location on raises
        // no request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        // With no saved places, Current Location is the first row.
        app.getSharedPreferences("locations", Context.MODE_PRIVATE).edit().clear().commit();
        FragmentActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        CompoundButton autoSwitch = activity.findViewById(R.id.autoLocationSwitch);

        autoSwitch.setChecked(true);
        RunApp.settle();
        // LocationService is read through getInstance(app); isListening shows the switch started
        // it.
        assertTrue(LocationService.getInstance(app).isListening());
        assertEquals(WorkInfo.State.ENQUEUED, dailySync().get(0).getState());
        // The device's own place is listed under "Current Location".
        assertTrue(rows(activity).startsWith("Current Location | \n"));

        autoSwitch.setChecked(false);
        // Turning it off removes the registration named "autoLocation", stops the service and
        // cancels the daily sync.
        RunApp.waitFor(() -> server.hits("^DELETE ").size() == 1);
        assertFalse(LocationService.getInstance(app).isListening());
        assertEquals("autoLocation", JsonParser.parseString(server.hits("^DELETE ").get(0).body).getAsJsonObject().get("name").getAsString());
        assertEquals(WorkInfo.State.CANCELLED, dailySync().get(0).getState());
    }

    @Test
    public void permissionsGrantedInRoundsStartTheLocationServiceAfterTheLast() throws Exception {
        // No location permissions are granted in this test, so switching auto location on must ask
        // for them through PermissionRequestActivity.
        FragmentActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        ((CompoundButton) activity.findViewById(R.id.autoLocationSwitch)).setChecked(true);
        // Two rounds: first fine and background location, then activity recognition.
        for (String[] round : new String[][]{{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                {Manifest.permission.ACTIVITY_RECOGNITION}}) {
            // Reading the next started activity consumes it, so the second pass of the loop sees
            // the second round's request.
            Intent request = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(Arrays.asList(round), Arrays.asList(request.getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED")));
            // The service stays off until every round has been granted.
            assertFalse(LocationService.getInstance(app).isListening());
            Shadows.shadowOf(app).grantPermissions(round);
            // The asking activity is built from the request intent and given an all-zero result
            // array, which is PERMISSION_GRANTED for each permission.
            Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get()
                    .onRequestPermissionsResult(42, round, new int[round.length]);
            // Lets the next round's request be started before the loop reads it.
            RunApp.settle();
        }
        assertTrue(LocationService.getInstance(app).isListening());
        // The switch is still on after both rounds.
        assertTrue(((CompoundButton) activity.findViewById(R.id.autoLocationSwitch)).isChecked());
    }

    @Test
    public void deniedLocationPermissionTurnsTheAutoLocationSwitchBackOff() throws Exception {
        // AlertsActivityDialog is looked up with the same view and fragment ids as AlertsActivity.
        FragmentActivity activity = Robolectric.buildActivity(AlertsActivityDialog.class).setup().get();
        CompoundButton autoSwitch = activity.findViewById(R.id.autoLocationSwitch);
        autoSwitch.setChecked(true);

        Intent request = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        // background location is asked for first, activity recognition in a later round
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(request.getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED")));

        PermissionRequestActivity asker = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        // Fine location is refused and background location is granted. A single refusal is enough
        // to turn the switch back off, keep the service stopped and show a "textDialog".
        asker.onRequestPermissionsResult(42, request.getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED"),
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        RunApp.settle();
        assertFalse(autoSwitch.isChecked());
        assertFalse(LocationService.getInstance(app).isListening());
        // The failure message lists the activity's fragments, to help find where the dialog went.
        assertTrue(activity.getSupportFragmentManager().getFragments().toString(),
                activity.getSupportFragmentManager().findFragmentById(R.id.alertsFragment)
                        .getParentFragmentManager().findFragmentByTag("textDialog") != null);
    }
}
