/*
 * Checks the Hourly tab end to end under Robolectric, by comparing what its charts and list show
 * with the JSON and XML the test server returns for the same requests, which each test fetches
 * again itself. Each test starts the app at a fixed coordinate through RunApp, opens the tab, then
 * reads views and the server's recorded hits. It also uses those hits to tell which sources the
 * loaders asked. setUp pins the default zone to UTC, and tearDown puts back the zone, the remote
 * config defaults and the static grid switch, so the tests do not depend on their order. The
 * helpers row, at and degrees rebuild the text a list cell should hold from the raw grid values.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.hourly.HourlyAdapter;
import com.solriria.weatherhere.hourly.HourlyFragmentLoader;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.forecast.loader.HistoricalLoader;
import app.forecast.loader.NwsUrls;
import app.forecast.loader.ObservationLoader;

/** The Hourly tab against the stand-in: grid data drawn as charts and listed, history before it, the digital forecast without it. */
@RunWith(RobolectricTestRunner.class)
public class HourlyTabTest {
    /**
     * Both are "latitude,longitude" strings, the form RunApp.start takes and the form that follows
     * "/points/" in the server's paths.
     */
    private static final String POSITION = "39.9526,-75.1652", DENVER = "39.7392,-104.9903";
    /**
     * The server's hits and uris(pattern) record every path the app requested, and hold/release
     * delay answers to paths that match a pattern until released.
     */
    private final FixtureServer server = FixtureServer.get();
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        // Saved so that tearDown can restore the device's zone, since TimeZone.setDefault changes
        // it for the whole JVM.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // hour labels shift by the zone's offset now, not on the day
    }

    @After
    public void tearDown() throws InterruptedException {
        // The remote config defaults are emptied here too, and tearDown waits for that task, so a
        // later test does not start while the old defaults still apply.
        TimeZone.setDefault(deviceZone);
        // the remote config's defaults outlive the test's app, and the flag a test set through them stays set
        RunApp.waitFor(FirebaseRemoteConfig.getInstance().setDefaultsAsync(new HashMap<String, Object>())::isComplete);
        // A static switch on NwsUrls, so a value left set would change the next test's loads.
        NwsUrls.disableGridForecast = false;
    }

    /** Opens the Hourly tab of the started app and waits for its charts. */
    private static WeatherActivity openHourly(ActivityController<WeatherActivity> controller) throws InterruptedException {
        // The tab counts as loaded once the charts layout has at least one child, meaning that
        // data has been drawn. Callers then read labels, or switch to the list.
        WeatherActivity activity = controller.get();
        activity.findViewById(R.id.hourlyTab).performClick();
        ViewGroup charts = activity.findViewById(R.id.hourlyChartsLayout);
        RunApp.waitFor(() -> charts.getChildCount() > 0);
        return activity;
    }

    /**
     * Creates and binds a new holder directly, so any position can be checked whether or not the
     * RecyclerView has laid that row out.
     */
    private static HourlyAdapter.HourlyViewHolder row(RecyclerView list, int position) {
        HourlyAdapter adapter = (HourlyAdapter) list.getAdapter();
        HourlyAdapter.HourlyViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, position);
        return row;
    }

    /** A grid data layer's value for the hour starting at time (its runs are "start/PTnH"). */
    private static double at(JSONObject layer, long time) throws Exception {
        // Each entry's validTime is an ISO start and a duration, as in "start/PT3H". The entry is
        // taken when time falls in the half-open span from the start to the start plus three
        // hours. So an entry starting at hour h covers h, h+1 and h+2, and h+3 falls to the next
        // entry.
        JSONArray values = layer.getJSONArray("values");
        for (int i = 0; i < values.length(); i++) {
            // Splitting on "/PT" leaves the offset date-time in span[0] and a count such as "3H"
            // in span[1].
            String[] span = values.getJSONObject(i).getString("validTime").split("/PT");
            long from = OffsetDateTime.parse(span[0]).toInstant().toEpochMilli();
            if (time >= from && time < from + Long.parseLong(span[1].replace("H", "")) * 3600000L)
                return values.getJSONObject(i).getDouble("value");
        }
        // NaN when no entry covers time, which makes the matching assertion fail for that hour.
        return Double.NaN;
    }

    private static String degrees(double celsius) {
        // Rounds Fahrenheit from Celsius, the form the list's temperature and dew point cells
        // take; for example, 21.1 °C gives 69.98, which becomes "70°".
        return Math.round(celsius * 9 / 5 + 32) + "°";
    }

    @Test
    public void gridDataHoursAreDrawnAsChartsAndListedWithTheFiltersColumns() throws Exception {
        // Fetches the same point and grid data the app will ask for, so the expected values come
        // from the served data and not from literals.
        JSONObject points = RunApp.fetch(StandIn.server().baseUrl() + "/points/" + POSITION).getJSONObject("properties");
        JSONObject grid = RunApp.fetch(points.getString("forecastGridData")).getJSONObject("properties");
        ActivityController<WeatherActivity> controller = RunApp.start(POSITION);
        WeatherActivity activity = openHourly(controller);
        // The grid path is built from the point's office and grid indices. Finding it among the
        // hits, and no digitalDWML request, shows the hours came from grid data.
        String gridPath = "/gridpoints/" + points.getString("cwa") + "/" + points.getInt("gridX") + "," + points.getInt("gridY");
        assertTrue(server.hits.toString(), server.uris("").contains(gridPath));
        assertEquals(List.of(), server.uris("FcstType=digitalDWML"));
        // line chart (temperature, wind, precipitation chance) and bar chart (QPF)
        ViewGroup charts = activity.findViewById(R.id.hourlyChartsLayout);
        // Exactly two chart views: the line chart and the QPF bar chart.
        assertEquals(2, charts.getChildCount());
        assertTrue(charts.getChildAt(0) instanceof GraphicalView && charts.getChildAt(1) instanceof GraphicalView);
        // The current time cut down to the whole hour in milliseconds, so 10:37 becomes 10:00. The
        // first list row is expected to be that hour.
        long start = System.currentTimeMillis() / 3600000L * 3600000L;
        SimpleDateFormat day = new SimpleDateFormat("EEEE", Locale.US);
        // The weekday is formatted in the place's own zone, not the device's UTC, because the
        // label is expected in the place's zone.
        day.setTimeZone(TimeZone.getTimeZone(points.getString("timeZone")));
        assertEquals(day.format(new Date(start)), ((TextView) activity.findViewById(R.id.hourlyTimeLabel)).getText().toString());

        // filters: humidity on; then the list instead of the charts, a row an hour of the grid data
        ((CheckBox) activity.findViewById(R.id.hourly_filter_humidity)).performClick();
        activity.findViewById(R.id.hourly_toggle_layout).performClick();
        // Runs what the filter click and layout toggle posted to the main thread before the list
        // is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.hourly_list_recycler_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourly_list).getVisibility());
        // One row for each hour of seven days: 168 rows.
        assertEquals(7 * 24, list.getAdapter().getItemCount());
        SimpleDateFormat hour = new SimpleDateFormat("ha", Locale.US);
        hour.setTimeZone(day.getTimeZone());
        // The "ha" pattern gives, for example, "10AM", which is lowercased to "10am" to match the
        // row label.
        assertEquals(hour.format(new Date(start)).toLowerCase(Locale.US), row(list, 0).hourLabel.getText().toString());
        // Checks the first twelve hours against the grid layers, each looked up at that row's
        // hour.
        for (int i = 0; i < 12; i++) {
            long time = start + i * 3600000L;
            HourlyAdapter.HourlyViewHolder row = row(list, i);
            assertEquals("hour " + i, degrees(at(grid.getJSONObject("temperature"), time)), row.temperatureText.getText().toString());
            // The dew point and cloud cells are filled even while their columns are hidden, so
            // their text is checked before their visibility.
            assertEquals("hour " + i, degrees(at(grid.getJSONObject("dewpoint"), time)), row.dewPointText.getText().toString());
            assertEquals("hour " + i, Math.round(at(grid.getJSONObject("relativeHumidity"), time)) + "%", row.humidityText.getText().toString());
            assertEquals("hour " + i, Math.round(at(grid.getJSONObject("skyCover"), time)) + "%", row.cloudText.getText().toString());
            assertEquals("hour " + i, Math.round(at(grid.getJSONObject("probabilityOfPrecipitation"), time)) + "%", row.precipChanceText.getText().toString());
            // shown: the default filters plus humidity
            assertEquals(View.VISIBLE, row.temperatureText.getVisibility());
            assertEquals(View.VISIBLE, row.humidityText.getVisibility());
            assertEquals(View.GONE, row.cloudText.getVisibility());
            assertEquals(View.GONE, row.dewPointText.getVisibility());
        }
        // dew point on: its column shows
        activity.findViewById(R.id.hourly_filter_dew_point).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // A fresh bind after the dew point click shows its column, so binding reads the current
        // filter state.
        assertEquals(View.VISIBLE, row(list, 0).dewPointText.getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void includingHistoryPutsTheStationsObservationsBeforeTheForecastHours() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start(DENVER);
        WeatherActivity activity = openHourly(controller);
        // With the list showing, the history filter is switched on, and the wait below ends once
        // more rows than the 168 forecast hours exist.
        activity.findViewById(R.id.hourly_toggle_layout).performClick();
        activity.findViewById(R.id.hourly_filter_history).performClick();
        RecyclerView list = activity.findViewById(R.id.hourly_list_recycler_view);
        RunApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 7 * 24);

        // four days of the first station's hourly readings, oldest first, then the forecast hours
        List<String> asked = server.uris("^/stations/\\w+/observations\\?limit=96$");
        assertEquals(server.hits.toString(), 1, asked.size());
        JSONArray readings = RunApp.fetch(StandIn.server().baseUrl() + asked.get(0)).getJSONArray("features");
        // The 96 readings come before the 168 forecast rows, for 264 rows in all.
        assertEquals(96 + 7 * 24, list.getAdapter().getItemCount());
        for (int i : new int[]{0, 95}) {
            // Row i is checked against feature 95 - i, so the oldest reading is the last in the
            // feed. Row 0 matches features[95], and row 95 matches features[0].
            JSONObject reading = readings.getJSONObject(95 - i).getJSONObject("properties");
            HourlyAdapter.HourlyViewHolder row = row(list, i);
            assertEquals("row " + i, degrees(reading.getJSONObject("temperature").getDouble("value")), row.temperatureText.getText().toString());
            assertTrue("row " + i, row.pressureText.getText().toString().endsWith(" in"));
        }
        // Row 96, the first forecast hour, has no pressure text, while each history row checked
        // ends in " in".
        assertEquals("", row(list, 96).pressureText.getText().toString());
        // the rows either side of the join tinted
        for (int i = 94; i <= 97; i++) {
            // Reads each row's background colour. Only rows 95 and 96, the last reading and the
            // first forecast hour, carry the asserted tint, while rows 94 and 97 do not.
            int tint = ((android.graphics.drawable.ColorDrawable) row(list, i).rowView.getBackground()).getColor();
            assertEquals("row " + i, i == 95 || i == 96, tint == 0x40ffffff);
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void aSavedStationsObservationsInBeforeThePointDataWaitForItsZoneOffset() throws Exception {
        // A static flag, saved here and restored in finally so that it does not carry into other
        // tests even when an assertion fails.
        boolean systemHistory = HourlyFragmentLoader.useSystemHistory;
        HourlyFragmentLoader.useSystemHistory = true;
        try {
            // A bare Activity is enough because the loader is driven directly, without
            // WeatherActivity or its tab.
            Activity activity = Robolectric.buildActivity(Activity.class).create().get();
            Location denver = new Location("gps");
            denver.setLatitude(39.7392);
            denver.setLongitude(-104.9903);
            JSONObject points = RunApp.fetch(StandIn.server().baseUrl() + "/points/" + DENVER).getJSONObject("properties");
            String station = RunApp.fetch(points.getString("observationStations")).getJSONArray("features").getJSONObject(0)
                    .getJSONObject("properties").getString("stationIdentifier");
            // With a station saved for this location, the loader can ask for observations before
            // it has the point data, and that is the order this test forces.
            ObservationLoader.saveStationForLocation(station, denver, activity);
            HourlyFragmentLoader loader = new HourlyFragmentLoader();
            Runnable none = () -> { };
            loader.setOnForecastReadyCallback(none);
            loader.setOnStationFoundCallback(none);
            loader.setOnNoDataCallback(none);
            boolean[] loaded = {false};
            // Point requests are held, so the observations answer arrives first. The point data is
            // released only after settle has let the app act on the observations.
            server.hold("^/points/");
            loader.load(activity, () -> loaded[0] = true, none, denver);
            String observations = "^/stations/" + station + "/observations\\?";
            assertTrue(RunApp.waitFor(() -> !server.uris(observations).isEmpty()));
            RunApp.settle(); // the observations are in, the point data held
            server.release("^/points/");
            assertTrue(RunApp.waitFor(() -> loaded[0]));

            // the hours shifted by the device's offset less the place's, as when the point data comes first
            int offset = TimeZone.getDefault().getRawOffset() - TimeZone.getTimeZone(points.getString("timeZone")).getOffset(System.currentTimeMillis());
            // Downloads the same observations body again, so HistoricalLoader can build the
            // expected labels from exactly what the loader read.
            String data = new String(new java.net.URL(StandIn.server().baseUrl() + server.uris(observations).get(0)).openStream().readAllBytes(), StandardCharsets.UTF_8);
            assertArrayEquals(HistoricalLoader.loadHistorical(data, 72, offset).getHourLabels(), loader.getHours().getHourLabels());
        } finally {
            HourlyFragmentLoader.useSystemHistory = systemHistory;
        }
    }

    @Test
    public void aPlaceChosenWhileTheLastIsStillLoadingIsNotDisturbedByTheLastOnesAnswers() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start(DENVER);
        WeatherActivity activity = openHourly(controller);
        Location philadelphia = new Location("gps"), denver = new Location("gps");
        philadelphia.setLatitude(39.9526);
        philadelphia.setLongitude(-75.1652);
        denver.setLatitude(39.7392);
        denver.setLongitude(-104.9903);
        // The latitude prefixes tell the two places' point requests apart.
        String philadelphiaPoint = "^/points/39\\.95", denverPoint = "^/points/39\\.73";
        server.hold(philadelphiaPoint);
        activity.showLocation(philadelphia);
        assertTrue(RunApp.waitFor(() -> !server.uris(philadelphiaPoint).isEmpty()));
        // back to Denver: Philadelphia's point data answers while Denver's is held
        server.hold(denverPoint);
        // Hits are cleared before Denver is chosen, so the later waits and the digitalDWML check
        // see only requests made after the switch.
        server.hits.clear();
        activity.showLocation(denver);
        assertTrue(RunApp.waitFor(() -> !server.uris(denverPoint).isEmpty()));
        // Philadelphia's answer comes in while Denver's is still held, and settle lets any
        // handling of that answer run before Denver's is released.
        server.release(philadelphiaPoint);
        RunApp.settle();
        server.release(denverPoint);
        ViewGroup charts = activity.findViewById(R.id.hourlyChartsLayout);
        assertTrue(RunApp.waitFor(() -> charts.getChildCount() > 0 && RunApp.loaded(activity)));
        RunApp.settle();
        // Denver's hours from its grid data, and no error
        assertEquals(List.of(), server.uris("FcstType=digitalDWML"));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("textDialog"));
        controller.pause().stop().destroy();
    }

    @Test
    public void withGridDataBrokenTheDigitalForecastFillsTheHours() throws Exception {
        Map<String, Object> remote = new HashMap<>();
        // A remote config default that the test sets. The run shows grid requests going to a
        // /test_error/ path, and tearDown clears the default again.
        remote.put("test_error_api_grid", true);
        RunApp.waitFor(FirebaseRemoteConfig.getInstance().setDefaultsAsync(remote)::isComplete);
        ActivityController<WeatherActivity> controller = RunApp.start(DENVER);
        WeatherActivity activity = openHourly(controller);
        activity.findViewById(R.id.hourly_toggle_layout).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(server.hits.toString(), server.uris("").stream().anyMatch(r -> r.matches("/test_error/gridpoints/.*")));
        // Exactly one digital forecast request follows, and its body is fetched again below to
        // build the expected rows.
        List<String> asked = server.uris("^/MapClick\\.php\\?.*&FcstType=digitalDWML$");
        assertEquals(server.hits.toString(), 1, asked.size());
        String dwml = new String(new java.net.URL(StandIn.server().baseUrl() + asked.get(0)).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher temperatures = Pattern.compile("<temperature type=\"hourly\"[^>]*>(.*?)</temperature>").matcher(dwml);
        assertTrue(temperatures.find());
        // Splitting on "<value>" leaves whatever precedes the first value at index 0. For example,
        // "<value>50</value><value>49</value>" gives ["", "50", "49"], which is why the row count
        // is length - 1 and row i uses values[i + 1].
        String[] values = temperatures.group(1).replace("</value>", "").split("<value>");
        Matcher times = Pattern.compile("<start-valid-time>(.*?)</start-valid-time>").matcher(dwml);
        RecyclerView list = activity.findViewById(R.id.hourly_list_recycler_view);
        assertEquals(values.length - 1, list.getAdapter().getItemCount());
        // The first three start-valid-time entries in the document are matched with the first
        // three rows.
        for (int i = 0; i < 3 && times.find(); i++) {
            HourlyAdapter.HourlyViewHolder row = row(list, i);
            assertEquals("hour " + i, values[i + 1] + "°", row.temperatureText.getText().toString());
            // Each hour label is formatted in the offset carried by its time string, not in the
            // device's zone.
            assertEquals("hour " + i, DateTimeFormatter.ofPattern("ha", Locale.US).format(OffsetDateTime.parse(times.group(1))).toLowerCase(Locale.US),
                    row.hourLabel.getText().toString());
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void withNeitherGridDataNorDigitalForecastTheTabSaysTheForecastIsUnavailable() throws Exception {
        // London lies outside the covered areas: no point, and the digital forecast answers 404
        ActivityController<WeatherActivity> controller = RunApp.start("51.5074,-0.1278");
        WeatherActivity activity = controller.get();
        activity.findViewById(R.id.hourlyTab).performClick();
        // Waits for the error dialog rather than for charts, since no data is expected.
        RunApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("textDialog") != null);

        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("textDialog");
        StringBuilder text = new StringBuilder();
        // RunApp.print collects the dialog window's text into the builder, so it can be searched
        // for the title and the message.
        RunApp.print(dialog.getDialog().getWindow().getDecorView(), "", text);
        assertTrue(text.toString(), text.toString().contains("Download Error!"));
        assertTrue(text.toString(), text.toString().contains("The hourly forecast is currently unavailable for this location."));
        // One digital forecast attempt before the tab gives up.
        assertEquals(server.hits.toString(), 1, server.uris("^/MapClick\\.php\\?.*&FcstType=digitalDWML$").size());
        // The placeholder shows and the content stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourly_placeholder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hourly_content).getVisibility());
        controller.pause().stop().destroy();
    }
}
