/*
 * Tests WeatherActivity's main screen under Robolectric. The tests cover tab switching and the
 * stored last tab, the units popup, refresh and cancel, opening a place from geo, shared-text and
 * widget intents, overflow menu items with and without a place, back with the drawer open,
 * recreation, sidebar mode, refresh on resume, and the tide page. Most tests start through
 * RunApp.start at Philadelphia and compare the screen text with RunApp.periods for the same place.
 * startWith instead grants location permission and places the device at Philadelphia, so an intent
 * that names no usable place falls back there. Each test tears down its controller with pause,
 * stop and destroy.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.settings.SettingsActivity;
import com.solriria.weatherhere.util.CustomDrawerLayout;
import com.solriria.weatherhere.util.WebViewActivity;

import app.forecast.loader.NwsUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String PHILADELPHIA = "39.9526,-75.1652";
    private static final String DENVER = "39.7392,-104.9903";

    /** Lets a drawer's open/close animation run to its end (Robolectric draws nothing, so it is stepped here). */
    private static void settle(androidx.drawerlayout.widget.DrawerLayout drawer) {
        // Forty steps of 50 ms give two seconds of main-looper time. computeScroll after each step
        // moves the drawer's scroller on, so it ends fully open or closed.
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private static SharedPreferences prefs() {
        // The app's default shared preferences, written directly by the tests to stand for choices
        // made in settings.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Fragment fragment(WeatherActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static long celsius(int fahrenheit) {
        // The subtraction and multiply by 5 stay in integers, and dividing by 9.0 keeps the
        // fraction before rounding. For example, 41 °F gives 45 / 9.0 = 5.0, so 5.
        return Math.round((fahrenheit - 32) * 5 / 9.0);
    }

    @Test
    public void tabsUnitsPopupAndRefreshCancel() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start(PHILADELPHIA);
        WeatherActivity activity = controller.get();
        View refresh = activity.findViewById(R.id.refreshButton);

        activity.findViewById(R.id.hourlyTab).performClick();
        RunApp.waitFor(() -> true);
        assertTrue(fragment(activity, "hourly").isVisible());
        assertFalse(fragment(activity, "forecast").isVisible());
        // Choosing a tab stores its name under "lastTab".
        assertEquals("Hourly", prefs().getString("lastTab", null));
        activity.findViewById(R.id.forecastTab).performClick();
        RunApp.waitFor(() -> true);
        assertTrue(fragment(activity, "forecast").isVisible());
        assertFalse(fragment(activity, "hourly").isVisible());

        // units popup: Celsius
        activity.findViewById(R.id.unitsButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the popup's click listener with the Celsius item directly, as a tap on that menu
        // row would.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.unitCelsius));
        assertEquals("Celsius", prefs().getString("tempUnits", null));
        // The choice lands both in the "tempUnits" preference and in the shared Units instance.
        assertEquals(Units.TemperatureUnit.CELSIUS, Units.getInstance().temperatureUnit);
        // opened again, the popup checks the chosen unit in its Temperature submenu
        activity.findViewById(R.id.unitsButton).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.unitCelsius).isChecked());

        // refresh starts a load (spinning); pressing again cancels it
        refresh.performClick();
        // A running animation on the refresh button marks a load in progress, and a second press
        // during the load clears it and leaves "No Content" on screen.
        assertNotNull(refresh.getAnimation());
        refresh.performClick();
        assertNull(refresh.getAnimation());
        assertTrue(RunApp.screen(activity.getWindow().getDecorView()).contains("No Content"));

        // the next refresh loads the forecast again, now in Celsius
        refresh.performClick();
        RunApp.waitFor(() -> RunApp.loaded(activity));
        String text = RunApp.screen(activity.getWindow().getDecorView());
        JSONObject today = RunApp.periods(PHILADELPHIA).getJSONObject(0);
        // Today's period temperature is converted to Celsius, so a match shows the reload used the
        // new unit.
        assertTrue(today + " in\n" + text, text.contains(celsius(today.getInt("temperature")) + "°"));
        controller.pause().stop().destroy();
    }

    private static ActivityController<WeatherActivity> startWith(Intent intent) throws Exception {
        // Permissions are granted and the device placed before setup, so an intent without a
        // usable place can fall back to the device's location.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String[] device = PHILADELPHIA.split(",");
        StandIn.placeDevice(Double.parseDouble(device[0]), Double.parseDouble(device[1]));
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class, intent).setup();
        RunApp.waitFor(() -> RunApp.loaded(controller.get()));
        return controller;
    }

    @Test
    public void geoViewAndSharedTextOpenThatPlace() throws Exception {
        JSONObject denverToday = RunApp.periods(DENVER).getJSONObject(0);
        // The geo URI's own coordinates are 0,0, so the asserted Denver position must come from
        // its lat and lon query.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?lat=39.7392&lon=-104.9903"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, DENVER);
        // Both the view intent and the shared text should end at Denver, with Denver's first
        // period on screen.
        for (Intent intent : new Intent[]{view, send}) {
            ActivityController<WeatherActivity> controller = startWith(intent);
            WeatherActivity activity = controller.get();
            assertEquals(39.7392, activity.getLocation().getLatitude(), 1e-4);
            assertEquals(-104.9903, activity.getLocation().getLongitude(), 1e-4);
            String text = RunApp.screen(activity.getWindow().getDecorView());
            assertTrue(text, text.contains(denverToday.getInt("temperature") + "°"));
            assertTrue(text, text.contains(denverToday.getString("shortForecast")));
            controller.pause().stop().destroy();
        }

        // text that holds no coordinates: a toast, and the device's place is located instead
        ActivityController<WeatherActivity> controller = startWith(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you soon"));
        // Unreadable shared text leads to a toast, and then to the device's Philadelphia position.
        assertEquals("Couldn't recognize shared location", ShadowToast.getTextOfLatestToast());
        assertEquals(39.9526, controller.get().getLocation().getLatitude(), 1e-3);
        controller.pause().stop().destroy();
    }

    @Test
    public void aWidgetTapOpensItsSavedPlaceAndRefreshesTheWidget() throws Exception {
        android.location.Location home = com.solriria.weatherhere.location.GeoLocator.createNamedLocation(39.7392, -104.9903, "SavedHome");
        // Extras as a widget tap sends them: the saved location, a widget id of 7 and the widget's
        // layout.
        ActivityController<WeatherActivity> controller = startWith(new Intent().putExtra("widgetLocation", home)
                .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 7).putExtra("layoutId", R.layout.widget_wide));
        WeatherActivity activity = controller.get();
        // The location was created with the name "SavedHome", and the label is asserted as "Home".
        assertEquals("Home", ((android.widget.TextView) activity.findViewById(R.id.locationName)).getText().toString());
        String text = RunApp.screen(activity.getWindow().getDecorView());
        assertTrue(text, text.contains(RunApp.periods(DENVER).getJSONObject(0).getInt("temperature") + "°"));
        // The pending job's id is derived from the widget id 7, and its "fromUser" extra must be
        // true.
        android.app.job.JobInfo job = activity.getSystemService(android.app.job.JobScheduler.class).getPendingJob(-43 - 7);
        assertTrue(job != null && job.getExtras().getBoolean("fromUser"));
        controller.pause().stop().destroy();
    }

    @Test
    public void overflowItemsOpenSettingsShareAndWebPages() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start(PHILADELPHIA);
        WeatherActivity activity = controller.get();
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(activity);

        // Menu choices are sent straight through onOptionsItemSelected with a RoboMenuItem,
        // without opening the overflow popup.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuShare));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share action opens a chooser that wraps the ACTION_SEND intent carrying the text and
        // the subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the default forecast URL for the current place, and the subject names
        // that place.
        assertEquals(NwsUrls.defaultForecastUrl(activity.getLocation()), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Weather for Philadelphia, PA", share.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuNoaaStandard));
        Intent page = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(NwsUrls.pointMapUrl(activity.getLocation()), page.getStringExtra("url"));

        // the overflow shows the web page items the settings turned on
        prefs().edit().putBoolean("noaaStandard", true).commit();
        activity.overflow(activity.findViewById(R.id.refreshButton));
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menuNoaaStandard));
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menuNoaaHourly));
        controller.pause().stop().destroy();
    }

    @Test
    public void pageItemsWithoutAPlace() throws Exception {
        // no location permission: the app has no place yet
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        WeatherActivity activity = controller.get();
        assertNull(activity.getLocation());
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(activity);
        // Cleared so that the null checks below show these items started no page.
        shadow.clearNextStartedActivities();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuShare));
        RunApp.waitFor(() -> true);
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("textDialog");
        assertTrue(dialog.getArguments().getString("text").startsWith("You need to find a location"));
        // Dismissed so that each later lookup by "textDialog" finds a dialog raised by the next
        // item.
        dialog.dismissNow();
        assertNull(shadow.getNextStartedActivity());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuNoaaHourly)); // needs a place: an error, no page
        RunApp.waitFor(() -> true);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("textDialog"));
        assertNull(shadow.getNextStartedActivity());
        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("textDialog")).dismissNow();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuNoaaTidePredictions)); // so do the tides
        RunApp.waitFor(() -> true);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("textDialog"));

        // Without a place, the standard item opens the general site with a message rather than
        // raising an error.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuNoaaStandard)); // falls back to the general page
        Intent page = shadow.getNextStartedActivity();
        assertEquals("https://www.weather.gov", page.getStringExtra("url"));
        assertEquals("No location, showing default NOAA page", page.getStringExtra("msg"));
        controller.pause().stop().destroy();
    }

    @Test
    public void backClosesTheDrawerFirstThenLeaves() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start(PHILADELPHIA);
        WeatherActivity activity = controller.get();
        CustomDrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        View sidebar = activity.findViewById(R.id.sidebar);
        // On this screen width the automatic mode slides, so the drawer overlays the content.
        assertFalse(drawer.isDualPaneMode());
        drawer.openDrawer(sidebar, false);
        // The first back press only closes the drawer, and the activity keeps running; the second
        // back press finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(sidebar));
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void recreateKeepsPlaceTabAndTexts() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start(PHILADELPHIA);
        android.widget.TextView statusText = controller.get().findViewById(R.id.statusText);
        String forecastStatus = statusText.getText().toString();
        controller.get().findViewById(R.id.hourlyTab).performClick();
        // the Hourly tab's own "Updated" time (no weekday) replaces the forecast's once its data is in
        RunApp.waitFor(() -> statusText.getText().toString().startsWith("Updated ") && !statusText.getText().toString().equals(forecastStatus));
        String status = statusText.getText().toString();
        // After recreation, the place, the status text and the Hourly tab must all survive.
        controller.recreate();
        RunApp.waitFor(() -> true);
        WeatherActivity activity = controller.get();
        assertEquals("Philadelphia, PA", ((android.widget.TextView) activity.findViewById(R.id.locationName)).getText().toString());
        assertEquals(status, ((android.widget.TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertEquals(39.9526, activity.getLocation().getLatitude(), 1e-4);
        assertTrue(fragment(activity, "hourly").isVisible());
        assertFalse(fragment(activity, "forecast").isVisible());
        controller.pause().stop().destroy();
    }

    @Test
    public void sidebarModeFollowsTheSetting() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start(PHILADELPHIA);
        WeatherActivity activity = controller.get();
        CustomDrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        View sidebar = activity.findViewById(R.id.sidebar);
        assertFalse(drawer.isDualPaneMode()); // auto on a phone-wide screen: slide
        prefs().edit().putString("sidebarMode", "sidebarDual").commit();
        // Simulates returning from settings, which is when the activity reapplies "sidebarMode".
        activity.onActivityResult(0, Activity.RESULT_OK, null); // back from settings
        settle(drawer);
        assertTrue(drawer.isDualPaneMode());
        // Dual-pane mode keeps the sidebar open, and slide mode closes it again.
        assertTrue(drawer.isDrawerOpen(sidebar));
        prefs().edit().putString("sidebarMode", "sidebarSlide").commit();
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        settle(drawer);
        assertFalse(drawer.isDualPaneMode());
        assertFalse(drawer.isDrawerOpen(sidebar));
        controller.pause().stop().destroy();
    }

    @Test
    public void resumeUpdatesOnlyStaleData() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start(PHILADELPHIA);
        View refresh = controller.get().findViewById(R.id.refreshButton);
        // Data just loaded counts as fresh, so resuming starts no load.
        controller.pause().resume().postResume(); // fresh data (30 minutes by default)
        assertNull(refresh.getAnimation());
        // With "0" no load starts on resume. The short sleeps let a little time pass between
        // resumes.
        prefs().edit().putString("autoUpdate", "0").commit(); // never
        Thread.sleep(20);
        controller.pause().resume().postResume();
        assertNull(refresh.getAnimation());
        prefs().edit().putString("autoUpdate", "10").commit();
        Thread.sleep(20);
        // With "10", the same resume starts a load, and the wait below lets that load finish
        // before teardown.
        controller.pause().resume().postResume();
        assertNotNull(refresh.getAnimation());
        RunApp.waitFor(() -> RunApp.loaded(controller.get()));
        controller.pause().stop().destroy();
    }

    @Test
    public void tidePredictionsOpenTheNearestTideStationsPage() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start(PHILADELPHIA);
        WeatherActivity activity = controller.get();
        Intent[] page = new Intent[1];
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuNoaaTidePredictions));
        // The lambda stores the started intent in the array, so the wait can end on it and it can
        // be checked afterwards.
        assertTrue(RunApp.waitFor(() -> (page[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null));
        // Rewrites the nearby-stations URL from the tides API host to the test server, so the test
        // reads the same station list the app got and takes its first entry.
        String nearest = RunApp.fetch(NwsUrls.tideStationsNearbyUrl(activity.getLocation()).replace(NwsUrls.tidesApiHost, StandIn.server().baseUrl()))
                .getJSONArray("stationList").getJSONObject(0).getString("stationId");
        assertEquals("8545240", nearest); // Philadelphia's own station
        assertEquals(WebViewActivity.class.getName(), page[0].getComponent().getClassName());
        assertEquals(NwsUrls.tidePredictionPageUrl(nearest), page[0].getStringExtra("url"));
        controller.pause().stop().destroy();
    }
}
