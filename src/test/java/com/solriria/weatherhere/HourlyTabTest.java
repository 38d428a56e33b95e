package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.hourly.HourlyAdapter;

import org.achartengine.GraphicalView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The Hourly tab: grid data from the points answer, drawn as charts, then as a list with the filters' columns. */
@RunWith(RobolectricTestRunner.class)
public class HourlyTabTest {
    private static final String POSITION = "39.9526,-75.1652";
    private final FixtureServer server = FixtureServer.get();
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // hour labels shift by the zone's offset now, not on the day
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /** One layer of grid data: an hour each, values as given. */
    private static String layer(String unit, long start, double... values) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder b = new StringBuilder("{\"uom\":\"wmoUnit:" + unit + "\",\"values\":[");
        for (int i = 0; i < values.length; i++)
            b.append(i > 0 ? "," : "").append("{\"validTime\":\"").append(f.format(new Date(start + i * 3600000L)))
                    .append("/PT1H\",\"value\":").append(values[i]).append('}');
        return b.append("]}").toString();
    }

    private JSONObject points;
    private long start;
    private String gridPath;

    /** Serves four hours of grid data from this hour for the stand-in's grid cell at POSITION. */
    private void serveGrid() throws Exception {
        points = RunApp.fetch(StandIn.server().baseUrl() + "/points/" + POSITION).getJSONObject("properties");
        start = System.currentTimeMillis() / 3600000L * 3600000L;
        String grid = "{\"properties\":{"
                + "\"temperature\":" + layer("degC", start, 10, 20, 0, -5)
                + ",\"dewpoint\":" + layer("degC", start, 5, 5, 5, 5)
                + ",\"relativeHumidity\":" + layer("percent", start, 70, 71, 72, 73)
                + ",\"skyCover\":" + layer("percent", start, 20, 21, 22, 23)
                + ",\"windDirection\":" + layer("degree_(angle)", start, 225, 225, 90, 90)
                + ",\"windSpeed\":" + layer("km_h-1", start, 16.09344, 16.09344, 16.09344, 16.09344)
                + ",\"windGust\":" + layer("km_h-1", start, 32.18688, 32.18688, 16.09344, 16.09344)
                + ",\"probabilityOfPrecipitation\":" + layer("percent", start, 40, 41, 42, 43)
                + ",\"quantitativePrecipitation\":" + layer("mm", start, 2.54, 0, 2.54, 0)
                + "}}";
        gridPath = "/gridpoints/" + points.getString("cwa") + "/" + points.getInt("gridX") + "," + points.getInt("gridY");
        server.on(FixtureServer.exactly(gridPath), 200, grid);
    }

    @Test
    public void gridHoursAppearAsChartsAndAsListRowsWithEachQuantityInItsColumn() throws Exception {
        serveGrid();
        ActivityController<WeatherActivity> controller = RunApp.start(POSITION);
        WeatherActivity activity = controller.get();
        activity.findViewById(R.id.hourlyTab).performClick();
        ViewGroup charts = activity.findViewById(R.id.hourlyChartsLayout);
        RunApp.waitFor(() -> charts.getChildCount() > 0);

        assertTrue(server.hits.toString(), server.uris("").contains(gridPath));
        // line chart (temperature, wind, precipitation chance) and bar chart (QPF)
        assertEquals(2, charts.getChildCount());
        assertTrue(charts.getChildAt(0) instanceof GraphicalView && charts.getChildAt(1) instanceof GraphicalView);
        SimpleDateFormat day = new SimpleDateFormat("EEEE", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone(points.getString("timeZone")));
        assertEquals(day.format(new Date(start)), ((TextView) activity.findViewById(R.id.hourlyTimeLabel)).getText().toString());

        // filters: humidity on; then the list instead of the charts
        CheckBox humidity = activity.findViewById(R.id.hourly_filter_humidity);
        humidity.performClick();
        activity.findViewById(R.id.hourly_toggle_layout).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.hourly_list_recycler_view);
        HourlyAdapter adapter = (HourlyAdapter) list.getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourly_list).getVisibility());

        SimpleDateFormat hour = new SimpleDateFormat("ha", Locale.US);
        hour.setTimeZone(day.getTimeZone());
        String[][] expected = {
                // hour, temp, dew, wind, gust, pop, qpf, snow, humidity, clouds
                {hour.format(new Date(start)).toLowerCase(Locale.US), "50°", "41°", "SW 10 mph", "20 mph", "40%", "0.1 in", "0.0 in", "70%", "20%"},
                {null, "68°", "41°", "SW 10 mph", "20 mph", "41%", "0.0 in", "0.0 in", "71%", "21%"},
                {null, "32°", "41°", "E 10 mph", "", "42%", "0.1 in", "1.0 in", "72%", "22%"},
        };
        for (int i = 0; i < expected.length; i++) {
            HourlyAdapter.HourlyViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, i);
            String[] e = expected[i];
            if (e[0] != null)
                assertEquals(e[0], row.hourLabel.getText().toString());
            TextView[] cells = {row.temperatureText, row.dewPointText, row.windSpeedText, row.windGustsText, row.precipChanceText,
                    row.liquidPrecipText, row.snowText, row.humidityText, row.cloudText};
            for (int c = 0; c < cells.length; c++)
                assertEquals("row " + i + " column " + c, e[c + 1], cells[c].getText().toString());
            // shown: the default filters plus humidity
            assertEquals(View.VISIBLE, row.temperatureText.getVisibility());
            assertEquals(View.VISIBLE, row.humidityText.getVisibility());
            assertEquals(View.GONE, row.cloudText.getVisibility());
            assertEquals(View.GONE, row.dewPointText.getVisibility());
        }
        controller.pause().stop().destroy();
    }

    private static String observation(long time, double celsius, double pascals) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"properties\":{\"timestamp\":\"" + f.format(new Date(time)) + "\",\"temperature\":{\"unitCode\":\"wmoUnit:degC\",\"value\":"
                + celsius + "},\"barometricPressure\":{\"unitCode\":\"wmoUnit:Pa\",\"value\":" + pascals + "}}}";
    }

    @Test
    public void includingHistoryPutsTheStationsObservationsBeforeTheForecastHours() throws Exception {
        serveGrid();
        long now = System.currentTimeMillis();
        server.on("^/stations/\\w+/observations(\\?.*)?$", 200, "{\"features\":["
                + observation(now - 30 * 60000L, 0, 101325) + "," + observation(now - 90 * 60000L, -10, 101325) + "]}");
        ActivityController<WeatherActivity> controller = RunApp.start(POSITION);
        WeatherActivity activity = controller.get();
        activity.findViewById(R.id.hourlyTab).performClick();
        ViewGroup charts = activity.findViewById(R.id.hourlyChartsLayout);
        RunApp.waitFor(() -> charts.getChildCount() > 0);
        activity.findViewById(R.id.hourly_toggle_layout).performClick();
        activity.findViewById(R.id.hourly_filter_history).performClick();
        RecyclerView list = activity.findViewById(R.id.hourly_list_recycler_view);
        RunApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);

        assertTrue(server.hits.toString(), server.uris("").stream().anyMatch(r -> r.matches("/stations/\\w+/observations\\?limit=96")));
        HourlyAdapter adapter = (HourlyAdapter) list.getAdapter();
        assertEquals(6, adapter.getItemCount());
        // oldest first: two observed hours, then the four forecast hours; the rows either side of the join tinted
        String[][] expected = {{"14°", "29.92 in"}, {"32°", "29.92 in"}, {"50°", ""}, {"68°", ""}};
        for (int i = 0; i < expected.length; i++) {
            HourlyAdapter.HourlyViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, i);
            assertEquals("row " + i, expected[i][0], row.temperatureText.getText().toString());
            assertEquals("row " + i, expected[i][1], row.pressureText.getText().toString());
            int tint = ((android.graphics.drawable.ColorDrawable) row.rowView.getBackground()).getColor();
            assertEquals("row " + i, i == 1 || i == 2, tint == 0x40ffffff);
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutGridDataTheDigitalForecastFillsTheHours() throws Exception {
        serveGrid();
        server.on(FixtureServer.exactly(gridPath), 500, "");
        server.on(FixtureServer.exactly("/MapClick.php"), 200, "<?xml version=\"1.0\"?><dwml><data><location><description>Philadelphia, PA</description></location>"
                + "<time-layout><layout-key>k-p1h-n2-1</layout-key><start-valid-time>2026-01-05T22:00:00-05:00</start-valid-time>"
                + "<start-valid-time>2026-01-05T23:00:00-05:00</start-valid-time></time-layout><parameters>"
                + "<temperature type=\"hourly\" time-layout=\"k-p1h-n2-1\"><value>40</value><value>39</value></temperature>"
                + "<humidity type=\"relative\" time-layout=\"k-p1h-n2-1\"><value>60</value><value>65</value></humidity>"
                + "</parameters></data></dwml>");
        ActivityController<WeatherActivity> controller = RunApp.start(POSITION);
        WeatherActivity activity = controller.get();
        activity.findViewById(R.id.hourly_toggle_layout).performClick();
        activity.findViewById(R.id.hourlyTab).performClick();
        RecyclerView list = activity.findViewById(R.id.hourly_list_recycler_view);
        RunApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        assertTrue(server.hits.toString(), server.uris("").stream().anyMatch(r -> r.startsWith("/MapClick.php?") && r.endsWith("&FcstType=digitalDWML")));
        HourlyAdapter adapter = (HourlyAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        HourlyAdapter.HourlyViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("11pm", row.hourLabel.getText().toString());
        assertEquals("39°", row.temperatureText.getText().toString());
        assertEquals("65%", row.humidityText.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void withNeitherGridDataNorDigitalForecastTheTabSaysTheForecastIsUnavailable() throws Exception {
        serveGrid();
        server.on(FixtureServer.exactly(gridPath), 500, "");
        server.on(FixtureServer.exactly("/MapClick.php"), 404, "");
        ActivityController<WeatherActivity> controller = RunApp.start(POSITION);
        WeatherActivity activity = controller.get();
        activity.findViewById(R.id.hourlyTab).performClick();
        RunApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("textDialog") != null);

        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("textDialog");
        StringBuilder text = new StringBuilder();
        RunApp.print(dialog.getDialog().getWindow().getDecorView(), "", text);
        assertTrue(text.toString(), text.toString().contains("Download Error!"));
        assertTrue(text.toString(), text.toString().contains("The hourly forecast is currently unavailable for this location."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourly_placeholder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hourly_content).getVisibility());
        controller.pause().stop().destroy();
    }
}
