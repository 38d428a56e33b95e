/*
 * Exercises the widget update path under Robolectric and supplies helpers that
 * WidgetConfigurationTest also uses. Each test creates a widget in the shadow AppWidgetManager and
 * writes per-widget keys named "<id>.<key>" into the appWidget preferences. It then runs
 * WidgetUpdateService as a user refresh through update() and reads the resulting text from the
 * host's view. observedCelsius reads the same server the app fetches from, so a shown temperature
 * can be checked against the data. The other tests cover the app's default place, a missing
 * permission, an unconfigured widget, job scheduling by stored interval, and the offline cache and
 * retry list.
 */
package com.solriria.weatherhere.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.StandIn;
import com.solriria.weatherhere.free.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Denver as "lat,lon" text, used whole in /points/ URLs and split into the lat and lon strings
     * a widget saves.
     */
    static final String DENVER = "39.7392,-104.9903";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Mode 0 is MODE_PRIVATE; the tests read and write every widget setting here, under keys
     * prefixed with the widget id.
     */
    static SharedPreferences widgetPrefs() {
        return app().getSharedPreferences("appWidget", 0);
    }

    /** The temperature the stand-in observes now at the station nearest the position, in degrees C. */
    static double observedCelsius(String position) throws Exception {
        // Chains three requests: the points document gives the stations URL, the first entry in
        // that list's features gives the station identifier, and that station's latest observation
        // gives temperature.value.
        JSONObject points = RunApp.fetch(StandIn.server().baseUrl() + "/points/" + position);
        String stations = points.getJSONObject("properties").getString("observationStations");
        String id = RunApp.fetch(stations).getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("stationIdentifier");
        return RunApp.fetch(StandIn.server().baseUrl() + "/stations/" + id + "/observations/latest")
                .getJSONObject("properties").getJSONObject("temperature").getDouble("value");
    }

    /** True when shown is the observation read before or after the update (the stand-in's reading turns hourly). */
    static boolean near(double shown, double before, double after) {
        // A tolerance of 0.51 allows for a reading shown as a whole degree, e.g. 21.4 shown as 21
        // is off by 0.4, with a little slack above one half.
        return Math.abs(shown - before) <= 0.51 || Math.abs(shown - after) <= 0.51;
    }

    /** Runs WidgetUpdateService for a widget as its refresh button does, until the update has finished. */
    static WidgetUpdateService update(int widgetId, int layoutId, int width, int height) throws Exception {
        // The extras match those the scheduled jobs carry: widget id, layout, size, and fromUser,
        // which the periodic job leaves false.
        Intent intent = new Intent(app(), WidgetUpdateService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("layoutId", layoutId).putExtra("width", width).putExtra("height", height)
                .putExtra("fromUser", true);
        // startCommand(0, 1) passes no flags and start id 1. The update goes on after it returns,
        // so the helper then polls until the service has stopped itself.
        ServiceController<WidgetUpdateService> controller = Robolectric.buildService(WidgetUpdateService.class, intent).create().startCommand(0, 1);
        WidgetUpdateService service = controller.get();
        RunApp.waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
        return service;
    }

    /**
     * The cast requires the id to name a TextView inside the given widget view.
     */
    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void updateFillsTheWidgetForASavedPlace() throws Exception {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(WeatherAppWidgetProviderMedium.class, R.layout.widget_medium);
        String[] latLon = DENVER.split(",");
        // locationType "saved" tells the update to use this widget's stored lat, lon and name.
        // commit() writes synchronously, so the service sees the keys.
        widgetPrefs().edit().putString(id + ".locationType", "saved").putString(id + ".lat", latLon[0])
                .putString(id + ".lon", latLon[1]).putString(id + ".name", "Home")
                .putString(id + ".units", "Celsius").commit();

        // The observation is read both before and after the update, so the shown value may match
        // either reading.
        double before = observedCelsius(DENVER);
        update(id, R.layout.widget_medium, 80, 40);
        View view = widgets.getViewFor(id);
        assertEquals("Home", text(view, R.id.widget_location_name));
        String temp = text(view, R.id.widget_current_temp);
        // Strips the degree sign and parses the rest, e.g. "21°" gives 21.0. The message argument
        // shows the raw text if the check fails.
        assertTrue(temp, temp.endsWith("°") && near(Double.parseDouble(temp.replace("°", "")), before, observedCelsius(DENVER)));
        assertTrue(widgetPrefs().contains(id + ".lastUpdate"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_content).getVisibility());
    }

    @Test
    public void theAppsPlaceAndTheLocationRules() throws Exception {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(WeatherAppWidgetProviderMedium.class, R.layout.widget_medium);
        String[] latLon = DENVER.split(",");
        // The app-wide default place lives in the default preferences, not in appWidget. With
        // useDefaultLocation set, a widget set to useAppLocation is expected to show that place's
        // name, Office.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("useDefaultLocation", true)
                .putString("defaultLat", latLon[0]).putString("defaultLon", latLon[1]).putString("defaultName", "Office").commit();
        widgetPrefs().edit().putString(id + ".locationType", "useAppLocation").commit();
        update(id, R.layout.widget_medium, 80, 40);
        assertEquals("Office", text(widgets.getViewFor(id), R.id.widget_location_name));

        // located by the device without location permission: the medium widget says so, briefly
        int located = widgets.createWidget(WeatherAppWidgetProviderMedium.class, R.layout.widget_medium);
        // geoLocate asks for the device position. No permission is granted in this test, so the
        // name slot shows the permission message, which is also saved as lastLocationName.
        widgetPrefs().edit().putString(located + ".locationType", "geoLocate").commit();
        update(located, R.layout.widget_medium, 80, 40);
        assertEquals("No location Permission", text(widgets.getViewFor(located), R.id.widget_location_name));
        assertEquals("No location Permission", widgetPrefs().getString(located + ".lastLocationName", null));

        // never configured: nothing is loaded
        int unconfigured = widgets.createWidget(WeatherAppWidgetProviderSmall.class, R.layout.widget_small);
        // This widget has no locationType key, so the update is expected to write neither
        // lastUpdate nor lastLocationName.
        update(unconfigured, R.layout.widget_small, 40, 40);
        assertTrue(!widgetPrefs().contains(unconfigured + ".lastUpdate") && !widgetPrefs().contains(unconfigured + ".lastLocationName"));
    }

    @Test
    public void jobsAreScheduledForTheStoredInterval() {
        android.app.job.JobScheduler scheduler = app().getSystemService(android.app.job.JobScheduler.class);
        Intent widget = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)
                .putExtra("layoutId", R.layout.widget_wide).putExtra("width", 160).putExtra("height", 40);
        // scheduleJob reads the interval from "5.interval" in the appWidget preferences and copies
        // the layout and size from the widget intent into the job's extras.
        widgetPrefs().edit().putInt("5.interval", 3600000).commit();
        WidgetUpdateJobService.scheduleJob(widget, app());
        // Runs whatever scheduleJob posted to the main looper, so the immediate run has been
        // scheduled before the jobs are read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.job.JobInfo periodic = scheduler.getPendingJob(5);
        assertNotNull(periodic);
        assertEquals(3600000, periodic.getIntervalMillis());
        assertEquals(R.layout.widget_wide, periodic.getExtras().getInt("layoutId"));
        assertTrue(!periodic.getExtras().getBoolean("fromUser"));
        // the immediate one-shot run, through WidgetJobStarter, as the user's
        android.app.job.JobInfo now = scheduler.getPendingJob(-43 - 5);
        assertNotNull(now);
        assertTrue(now.getExtras().getBoolean("fromUser"));
        assertEquals(160, now.getExtras().getInt("width"));

        widgetPrefs().edit().putInt("5.interval", 0).commit(); // manual updates only
        WidgetUpdateJobService.scheduleJob(widget, app());
        // An interval of 0 is expected to remove the periodic job rather than schedule one.
        assertEquals(null, scheduler.getPendingJob(5));
    }

    @Test
    public void offlineTheWidgetShowsWhatItSavedOrAnError() throws Exception {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(WeatherAppWidgetProviderWide.class, R.layout.widget_wide);
        String[] latLon = DENVER.split(",");
        widgetPrefs().edit().putString(id + ".locationType", "saved").putString(id + ".lat", latLon[0])
                .putString(id + ".lon", latLon[1]).putString(id + ".name", "Home").commit();
        update(id, R.layout.widget_wide, 160, 40);
        // The temperature and wind text from this online update are kept, to compare with the
        // cached redraw below.
        String temp = text(widgets.getViewFor(id), R.id.widget_current_temp);
        String wind = text(widgets.getViewFor(id), R.id.widget_wind_speed);

        android.net.ConnectivityManager connectivity = app().getSystemService(android.net.ConnectivityManager.class);
        // With no active network, the app sees no connection.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // a fresh view: only what this update sets
        // loadFromSettings asks the service to redraw from what the last update saved instead of
        // fetching. This intent sets no fromUser extra.
        Intent cached = new Intent(app(), WidgetUpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("layoutId", R.layout.widget_wide).putExtra("width", 160).putExtra("height", 40)
                .putExtra("loadFromSettings", true);
        // The view is read straight after startCommand, without waiting for the service to stop,
        // so the cached redraw must be finished by then.
        Robolectric.buildService(WidgetUpdateService.class, cached).create().startCommand(0, 1);
        View view = widgets.getViewFor(id);
        assertEquals("Home", text(view, R.id.widget_location_name));
        assertEquals(temp, text(view, R.id.widget_current_temp));
        assertEquals(wind, text(view, R.id.widget_wind_speed));

        // A user refresh with no network is expected to show "Update Error" and to record the
        // widget in appWidgetRetryList, keyed by the id as text with the provider's class name as
        // the value.
        update(id, R.layout.widget_wide, 160, 40); // a refresh while offline
        assertEquals("Update Error", text(widgets.getViewFor(id), R.id.widget_location_name));
        assertEquals(WeatherAppWidgetProviderWide.class.getName(),
                app().getSharedPreferences("appWidgetRetryList", 0).getString(String.valueOf(id), null));
    }
}
