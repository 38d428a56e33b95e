/*
 * Tests the saved-locations sidebar through a real WeatherActivity that RunApp starts at a fixed
 * point, with places written straight into the "locations" preferences before start. Each stored
 * entry is keyed "index,latitude,longitude" and holds its fields joined by SEP, so each test
 * checks both what the list shows and what the preferences hold afterwards. Helpers lay the
 * RecyclerView out by hand so rows exist, open a row's popup menu and fire one item, and find a
 * showing dialog by its fragment class. The controller is kept in a field so that tearDown can
 * shut down whichever activity a test started last.
 */
package com.solriria.weatherhere.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.model.WLocation;

import dialog.AddLocationDialog;
import dialog.RenameLocationDialog;
import dialog.TextDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The saved-locations sidebar of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationsFragmentTest {
    /**
     * The point RunApp.start opens at; the tests expect it to be named "Philadelphia, PA" and
     * saved under a key that ends in these same coordinates.
     */
    private static final String PHILADELPHIA = "39.9526,-75.1652";
    /**
     * Separator between a stored value's fields; v joins four fields with it, so each value it
     * builds holds three separators.
     */
    private static final String SEP = "<seperator>";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The store the sidebar reads its places from; seed writes here before start, so the fragment
     * finds them when it loads.
     */
    private final SharedPreferences saved = app.getSharedPreferences("locations", Context.MODE_PRIVATE);
    /**
     * Holds the default-place settings and the alerts token that the default and alerts tests read
     * and write.
     */
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<WeatherActivity> controller;
    private WeatherActivity activity;
    private LocationsFragment sidebar;
    private RecyclerView list;

    @After
    public void tearDown() {
        // Null when a test never called start, as in the importer test, so there is nothing to
        // shut down.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** A saved place's stored value. */
    private static String v(String name, String description, boolean alerting) {
        // Field order is name, description, a third field left empty here, then the alerts flag;
        // v("Camp", "by the lake", false) gives "Camp", SEP, "by the lake", SEP, SEP, "false".
        return name + SEP + description + SEP + SEP + alerting;
    }

    /**
     * Arguments come in key/value pairs; an odd count makes the last key read past the end of the
     * array.
     */
    private void seed(String... keysAndValues) {
        SharedPreferences.Editor editor = saved.edit();
        for (int i = 0; i < keysAndValues.length; i += 2)
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        // commit writes synchronously, so the values are in place before the activity starts and
        // reads them.
        editor.commit();
    }

    private void start() throws InterruptedException {
        controller = RunApp.start(PHILADELPHIA);
        activity = controller.get();
        sidebar = (LocationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locationsFragment);
        list = activity.findViewById(R.id.locationsList);
    }

    private LocationsArrayAdapter.ViewHolder row(int position) throws InterruptedException {
        // Called with a condition that is already true, so it serves only for what RunApp does
        // while waiting, before the rows are read.
        RunApp.waitFor(() -> true);
        // The explicit 1000 by 2000 measure and layout makes the RecyclerView bind its rows;
        // findViewHolderForAdapterPosition returns null for a position with no laid-out row, and
        // callers would then fail with a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return (LocationsArrayAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private String name(int position) throws InterruptedException {
        return row(position).getNameText().getText().toString();
    }

    /** Opens the row's menu and picks the item; returns the menu. */
    private PopupMenu pick(int position, int itemId) throws InterruptedException {
        // The menu button shows a PopupMenu; ShadowPopupMenu keeps the latest one, and its
        // listener is called directly with the item found by id, as a tap on it would.
        row(position).getMenuButton().performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        RunApp.waitFor(() -> true);
        return menu;
    }

    /**
     * Returns the dialog of the first fragment of the given class; when none is showing it throws
     * an AssertionError naming that class, which fails the test.
     */
    private AlertDialog dialogOf(Class<? extends DialogFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void savesThePlaceOnScreenAndShowsASavedOneWhenPicked() throws Exception {
        // The leading number in a key is the place's position in the list; the later saves, swaps
        // and limits all work through this prefix.
        seed("0,39.7392,-104.9903", v("Denver Home", "Mile high", false));
        start();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Denver Home", name(0));

        // The options handler is called directly with a fake menu item, without inflating the
        // toolbar menu.
        sidebar.onOptionsItemSelected(new RoboMenuItem(R.id.actionSaveLocation));
        assertEquals("Location saved", ShadowToast.getTextOfLatestToast());
        // The new place takes index 1, the one after the seeded index 0, so it shows as row 1 and
        // is stored under "1,39.9526,-75.1652".
        assertEquals("Philadelphia, PA", name(1));
        assertTrue(saved.getString("1,39.9526,-75.1652", "").startsWith("Philadelphia, PA" + SEP));
        // A second save of the same coordinates is refused with a toast and leaves the count at 2.
        sidebar.onOptionsItemSelected(new RoboMenuItem(R.id.actionSaveLocation));
        assertEquals("Location already saved", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());

        // Clicking a row makes it the current location; the wait holds until both the latitude has
        // changed and the status line reports a refreshed forecast.
        row(0).itemView.performClick();
        TextView status = activity.findViewById(R.id.statusText);
        assertTrue(RunApp.waitFor(() -> sidebar.getCurrentLocation().getLatitude() == 39.7392
                && status.getText().toString().startsWith("Updated ")));
        assertEquals(-104.9903, sidebar.getCurrentLocation().getLongitude(), 0);
        assertTrue(sidebar.getLocationAt(0).isActivated());
        assertFalse(sidebar.getLocationAt(1).isActivated());
    }

    @Test
    public void addDialogSavesThePlaceUnderTheTypedName() throws Exception {
        start();
        // The add dialog opens filled with the current place's name; confirming stores the typed
        // name under index 0 with an empty description and alerts off.
        sidebar.addLocation();
        RunApp.waitFor(() -> true);
        AlertDialog dialog = dialogOf(AddLocationDialog.class);
        EditText input = (EditText) Shadows.shadowOf(dialog).getView();
        assertEquals("Philadelphia, PA", input.getText().toString());
        input.setText("Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Home", name(0));
        assertEquals(v("Home", "", false), saved.getString("0,39.9526,-75.1652", null));
    }

    @Test
    public void renameReorderAndDetails() throws Exception {
        // The third place has an empty name, to check that the row falls back to its description.
        seed("0,40.0,-80.0", v("Camp", "by the lake", false),
                "1,41.0,-81.0", v("Office", "", false),
                "2,42.0,-82.0", v("", "Grandma's", false));
        start();
        assertEquals("Grandma's", name(2)); // no name: the description shows

        // Rename opens with the row's current name and rewrites only the name field of that key's
        // value.
        pick(1, R.id.actionRenameLocation);
        AlertDialog dialog = dialogOf(RenameLocationDialog.class);
        EditText input = (EditText) Shadows.shadowOf(dialog).getView();
        assertEquals("Office", input.getText().toString());
        input.setText("Work");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Work", name(1));
        assertEquals(v("Work", "", false), saved.getString("1,41.0,-81.0", null));

        // dragging the first row onto the second swaps them in the stored order
        new LocationsArrayAdapter.DragSwipeCallback().onMove(list, row(0), row(1));
        assertEquals("Work", name(0));
        // The two keys are rewritten with their index prefixes exchanged, not added to, so the
        // store still holds exactly three entries.
        assertTrue(saved.contains("0,41.0,-81.0"));
        assertTrue(saved.contains("1,40.0,-80.0"));
        assertTrue(saved.contains("2,42.0,-82.0"));
        assertEquals(3, saved.getAll().size());

        // After the swap row 1 is Camp, so the details show its name, coordinates and description
        // in this layout.
        pick(1, R.id.actionDetails);
        assertEquals("Name:\nCamp\n\nGPS:\nLatitude: 40.0\nLongitude: -80.0\n\nDetails:\nby the lake",
                Shadows.shadowOf(dialogOf(TextDialogFragment.class)).getMessage().toString());
    }

    @Test
    public void defaultPlaceOpensTheAppUntilCleared() throws Exception {
        seed("0,39.7392,-104.9903", v("Denver Home", "", false),
                "1,41.0,-81.0", v("Office", "", false));
        start();
        // The menu keeps the titles from when it was opened, so after setting row 1 as default its
        // item still reads "Set as Default".
        PopupMenu menu = pick(1, R.id.actionToggleDefault);
        assertEquals("Set as Default", menu.getMenu().getItem(1).getTitle().toString());
        pick(0, R.id.actionToggleDefault); // only one default at a time
        // Only row 0's check box shows, so the default moved off row 1.
        assertEquals(View.VISIBLE, row(0).getCheckBox().getVisibility());
        assertEquals(View.GONE, row(1).getCheckBox().getVisibility());
        // The default is kept twice: its index in the locations store, and its coordinates and
        // name in the default preferences, which the next start reads.
        assertEquals(0, saved.getInt("defaultLocationID", -1));
        assertTrue(defaults.getBoolean("useDefaultLocation", false));
        assertEquals("39.7392", defaults.getString("defaultLat", null));
        assertEquals("-104.9903", defaults.getString("defaultLon", null));
        assertEquals("Denver Home", defaults.getString("defaultName", null));
        // Destroying the activity before a second start acts as a fresh launch over the same
        // stored preferences; start replaces the controller field.
        controller.pause().stop().destroy();

        // the next start opens at the default place, not at the device
        start();
        assertEquals("Denver Home", activity.getLocationName());
        // Toggling on the default row clears everything: the flag turns false and the coordinates,
        // name and stored index are all removed.
        menu = pick(0, R.id.actionToggleDefault);
        assertEquals("Remove as Default", menu.getMenu().getItem(1).getTitle().toString());
        assertFalse(defaults.getBoolean("useDefaultLocation", true));
        assertFalse(defaults.contains("defaultLat") || defaults.contains("defaultName") || saved.contains("defaultLocationID"));
        assertEquals(View.GONE, row(0).getCheckBox().getVisibility());
    }

    @Test
    public void alertsToggleRegistersAndDropsThePlace() throws Exception {
        FixtureServer push = FixtureServer.get();
        // Registration sends this token, which the request body is checked for below.
        defaults.edit().putString("alertsToken", "T1").commit();
        seed("0,39.7392,-104.9903", v("Denver Home", "", false));
        start();
        // Turning alerts on sets the last field of the stored value to true and sends a POST; the
        // filter " /register " matches recorded calls that begin with the method and then this
        // path.
        pick(0, R.id.actionToggleAlerts);
        assertEquals(v("Denver Home", "", true), saved.getString("0,39.7392,-104.9903", null));
        assertTrue(RunApp.waitFor(() -> push.hits(" /register ").size() == 1));
        String call = push.hits(" /register ").get(0).toString();
        assertTrue(call, call.startsWith("POST /register {") && call.contains("\"token\":\"T1\"")
                && call.contains("\"name\":\"Denver Home\"") && call.contains("\"latitude\":39.7392"));
        // Toggling again stores false and sends a second call to the same path, this time a
        // DELETE.
        pick(0, R.id.actionToggleAlerts);
        assertEquals(v("Denver Home", "", false), saved.getString("0,39.7392,-104.9903", null));
        assertTrue(RunApp.waitFor(() -> push.hits(" /register ").size() == 2));
        assertTrue(push.hits.toString(), push.hits(" /register ").get(1).toString().startsWith("DELETE /register {"));
    }

    @Test
    public void exportedPlacesImportIntoAnotherInstall() throws Exception {
        seed("0,40.0,-80.0", v("Camp", "by the lake", false),
                "1,41.0,-81.0", v("Office", "", false));
        start();
        // Export first requests a permission with code 6; the grant is delivered by calling the
        // result callback directly, which then writes both places and reports the count.
        sidebar.onOptionsItemSelected(new RoboMenuItem(R.id.actionExportLocations));
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, request.requestCode);
        activity.onRequestPermissionsResult(6, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exported 2 locations to "));

        saved.edit().clear().commit(); // the other install has none yet
        // Read permission is granted up front, so the import runs without a permission request.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        sidebar.onOptionsItemSelected(new RoboMenuItem(R.id.actionImportLocations));
        // Both exported places come back under their first indexes with the same values.
        assertEquals("Added 2, already saved 0, failed 0", ShadowToast.getTextOfLatestToast());
        assertEquals("Office", name(1));
        assertEquals(v("Camp", "by the lake", false), saved.getString("0,40.0,-80.0", null));
    }

    @Test
    public void freeVersionKeepsThreePlaces() throws Exception {
        // Three seeded places already fill what the free version keeps.
        seed("0,40.0,-80.0", v("A", "", false), "1,41.0,-81.0", v("B", "", false),
                "2,42.0,-82.0", v("C", "", false));
        start();
        // A fourth save is refused: no row is added and no key appears under index 3.
        sidebar.onOptionsItemSelected(new RoboMenuItem(R.id.actionSaveLocation));
        assertEquals("Cannot save more locations in free version", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getItemCount());
        assertFalse(saved.contains("3,39.9526,-75.1652"));
    }

    @Test
    public void importerAddsNewPlacesUpToTheFreeLimit() {
        seed("0,39.7392,-104.9903", v("Denver Home", "", false));
        // Denver's repeat has the same coordinates under a new name, so it counts as already
        // saved; Seattle and Chicago take indexes 1 and 2; Philadelphia would make a fourth place
        // and fails, giving 2 added, 1 already saved and 1 failed.
        WLocation[] incoming = {
                new WLocation(39.7392, -104.9903, "Denver again", "", null),
                new WLocation(47.6062, -122.3321, "Seattle", "rainy", null),
                new WLocation(41.8781, -87.6298, "Chicago", "", null),
                new WLocation(39.9526, -75.1652, "Philadelphia", "", null)};
        Intent intent = new Intent(app, LocationsImporter.class).putExtra("locations", incoming);
        // setup runs the importer through its start, where it saves the places and finishes itself
        // with the result code and counts checked below, without needing the main screen.
        Activity importer = Robolectric.buildActivity(LocationsImporter.class, intent).setup().get();
        assertTrue(importer.isFinishing());
        Intent result = Shadows.shadowOf(importer).getResultIntent();
        assertEquals(1, Shadows.shadowOf(importer).getResultCode());
        assertEquals(2, result.getIntExtra("added", -1));
        assertEquals(1, result.getIntExtra("alreadyAdded", -1));
        assertEquals(1, result.getIntExtra("failed", -1));
        assertEquals("Cannot import more locations into free version", ShadowToast.getTextOfLatestToast());
        assertEquals(v("Seattle", "rainy", false), saved.getString("1,47.6062,-122.3321", null));
        assertTrue(saved.contains("2,41.8781,-87.6298"));
        // getSavedLocations reads the store directly, without any fragment.
        assertEquals(3, LocationsFragment.getSavedLocations(app).length);
    }
}
