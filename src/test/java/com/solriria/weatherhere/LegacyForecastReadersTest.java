/*
 * Runs two hand-built legacy point forecasts, a JSON one and a DWML one, through
 * LegacyForecastLoader.loadInto, and checks the days and observations the Forecast ends up with.
 * read starts the loader and pumps the main looper until the completion callback fires, failing
 * after ten seconds. days flattens each day to "Name high/low" for easy comparison. The tests make
 * their variants by replacing exact substrings of the fixtures, so any edit to a fixture must keep
 * those substrings intact.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.forecast.loader.LegacyForecastLoader;

import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The legacy point forecast's two formats, as the fallback and the legacy path read them. */
@RunWith(RobolectricTestRunner.class)
public class LegacyForecastReadersTest {

    /**
     * Six periods that alternate High and Low, starting with a daytime "Today", each with a
     * temperature, weather text and icon link. The text and hazardUrl arrays are empty, and
     * currentobservation gives only a station id, a name and a temperature.
     */
    private static final String MAPCLICK_JSON = "{\"creationDate\":\"2026-12-16T15:00:00-05:00\",\"credit\":\"https://www.weather.gov/phi/\","
            + "\"location\":{\"wfo\":\"PHI\",\"areaDescription\":\"Center City Philadelphia PA\",\"elevation\":\"39\"},"
            + "\"time\":{\"startPeriodName\":[\"Today\",\"Tonight\",\"Thursday\",\"Thursday Night\",\"Friday\",\"Friday Night\"],"
            + "\"tempLabel\":[\"High\",\"Low\",\"High\",\"Low\",\"High\",\"Low\"]},"
            + "\"data\":{\"temperature\":[\"41\",\"30\",\"44\",\"32\",\"47\",\"35\"],"
            + "\"weather\":[\"Patchy Fog\",\"Mostly Clear\",\"Freezing Drizzle\",\"Cloudy\",\"Light Rain\",\"Rain\"],"
            + "\"iconLink\":[\"https://h/fg.png\",\"https://h/nfew.png\","
            + "\"https://h/fzra.png\",\"https://h/novc.png\","
            + "\"https://h/ra60.png\",\"https://h/nra70.png\"],"
            + "\"text\":[],\"hazardUrl\":[]},"
            + "\"currentobservation\":{\"id\":\"KPHL\",\"name\":\"Philadelphia International Airport\",\"Temp\":\"38\"}}";

    /**
     * One 12-hour layout of six periods carries the weather and icons. Two 24-hour layouts split
     * them into day starts, for the maximum series, and night starts, for the minimum series, so
     * each day pairs a maximum with the night that follows it.
     */
    private static final String DWML = "<?xml version=\"1.0\"?><dwml version=\"1.0\"><head><source><credit>https://www.weather.gov/phi</credit></source></head>"
            + "<data type=\"forecast\"><location><location-key>point1</location-key><description>Center City Philadelphia, PA</description>"
            + "<point latitude=\"39.95\" longitude=\"-75.17\"/><area-description>Center City Philadelphia PA</area-description><height>39</height></location>"
            + "<time-layout summarization=\"12hourly\"><layout-key>k-p12h-n6-1</layout-key>"
            + "<start-valid-time period-name=\"Today\">2026-12-16T06:00:00-05:00</start-valid-time>"
            + "<start-valid-time period-name=\"Tonight\">2026-12-16T18:00:00-05:00</start-valid-time>"
            + "<start-valid-time period-name=\"Thursday\">2026-12-17T06:00:00-05:00</start-valid-time>"
            + "<start-valid-time period-name=\"Thursday Night\">2026-12-17T18:00:00-05:00</start-valid-time>"
            + "<start-valid-time period-name=\"Friday\">2026-12-18T06:00:00-05:00</start-valid-time>"
            + "<start-valid-time period-name=\"Friday Night\">2026-12-18T18:00:00-05:00</start-valid-time></time-layout>"
            + "<time-layout summarization=\"12hourly\"><layout-key>k-p24h-n3-1</layout-key>"
            + "<start-valid-time period-name=\"Today\">2026-12-16T06:00:00-05:00</start-valid-time>"
            + "<start-valid-time period-name=\"Thursday\">2026-12-17T06:00:00-05:00</start-valid-time>"
            + "<start-valid-time period-name=\"Friday\">2026-12-18T06:00:00-05:00</start-valid-time></time-layout>"
            + "<time-layout summarization=\"12hourly\"><layout-key>k-p24h-n3-2</layout-key>"
            + "<start-valid-time period-name=\"Tonight\">2026-12-16T18:00:00-05:00</start-valid-time>"
            + "<start-valid-time period-name=\"Thursday Night\">2026-12-17T18:00:00-05:00</start-valid-time>"
            + "<start-valid-time period-name=\"Friday Night\">2026-12-18T18:00:00-05:00</start-valid-time></time-layout>"
            + "<parameters applicable-location=\"point1\">"
            + "<temperature type=\"maximum\" time-layout=\"k-p24h-n3-1\"><name>Daily Maximum Temperature</name><value>41</value><value>44</value><value>47</value></temperature>"
            + "<temperature type=\"minimum\" time-layout=\"k-p24h-n3-2\"><name>Daily Minimum Temperature</name><value>30</value><value>32</value><value>35</value></temperature>"
            + "<weather time-layout=\"k-p12h-n6-1\"><name>Weather Type, Coverage, Intensity</name>"
            + "<weather-conditions weather-summary=\"Patchy Fog\"/><weather-conditions weather-summary=\"Mostly Clear\"/>"
            + "<weather-conditions weather-summary=\"Freezing Drizzle\"/><weather-conditions weather-summary=\"Cloudy\"/>"
            + "<weather-conditions weather-summary=\"Light Rain\"/><weather-conditions weather-summary=\"Rain\"/></weather>"
            + "<conditions-icon type=\"forecast-NWS\" time-layout=\"k-p12h-n6-1\"><name>Conditions Icons</name>"
            + "<icon-link>https://h/fg.png</icon-link><icon-link>https://h/nfew.png</icon-link>"
            + "<icon-link>https://h/fzra.png</icon-link><icon-link>https://h/novc.png</icon-link>"
            + "<icon-link>https://h/ra60.png</icon-link><icon-link>https://h/nra70.png</icon-link></conditions-icon>"
            + "<wordedForecast time-layout=\"k-p12h-n6-1\" dataSource=\"phiNetcdf\"><name>Text Forecast</name></wordedForecast>"
            + "</parameters></data></dwml>";

    private static Forecast read(String data, boolean json) {
        Forecast forecast = new Forecast();
        AtomicBoolean done = new AtomicBoolean();
        // The last argument chooses the JSON reader (true) or the DWML reader (false).
        LegacyForecastLoader.loadInto(forecast, data, () -> done.set(true), json);
        // Pumps the main looper, where the completion callback appears to run, until the callback
        // sets done or ten seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end)
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Fails here if the loader never called back within the time allowed.
        assertTrue(done.get());
        return forecast;
    }

    private static List<String> days(Forecast forecast) {
        List<String> days = new ArrayList<>();
        Units units = new Units();
        for (Day day : forecast.getDays())
            days.add(day.getName() + " " + day.getHighTemp(units) + "/" + day.getLowTemp(units));
        return days;
    }

    @Test
    public void jsonStartingAtNightWithAMissingLastHighDropsThatDay() {
        // Shifts the feed to start at night: the period names, labels and temperatures each move
        // by one, and the final high becomes "M". The current observation gains wind, gust,
        // weather and visibility fields.
        String json = MAPCLICK_JSON
                .replace("[\"Today\",\"Tonight\",\"Thursday\",\"Thursday Night\",\"Friday\",\"Friday Night\"]",
                        "[\"Tonight\",\"Thursday\",\"Thursday Night\",\"Friday\",\"Friday Night\",\"Saturday\"]")
                .replace("[\"High\",\"Low\",\"High\",\"Low\",\"High\",\"Low\"]", "[\"Low\",\"High\",\"Low\",\"High\",\"Low\",\"High\"]")
                .replace("[\"41\",\"30\",\"44\",\"32\",\"47\",\"35\"]", "[\"30\",\"44\",\"32\",\"47\",\"35\",\"M\"]")
                .replace("\"Temp\":\"38\"", "\"Temp\":\"38\",\"Winds\":\"6G15 MPH\",\"Gust\":\"6G15 MPH\",\"Weather\":\"Fog/Mist\",\"Visibility\":\"0.25\"");
        Forecast forecast = read(json, true);
        // The first day has only a low, so it shows "--/30". Saturday's high is "M", so that day
        // is dropped, which leaves three days.
        assertEquals(List.of("Tonight --/30", "Thursday 44/32", "Friday 47/35"), days(forecast));
        // The feed gives these only through areaDescription "Center City Philadelphia PA" and the
        // credit link ending in "/phi/".
        assertEquals("Center City Philadelphia, PA", forecast.getNearestCity());
        assertEquals("PA", forecast.getState());
        assertEquals("phi", forecast.getForecastStation());

        Observations now = forecast.getObservations();
        // The observations carry the label "Forecast JSON" as their station id, while the station
        // object holds the KPHL id from currentobservation.
        assertEquals("Forecast JSON", now.getStationId());
        assertEquals("KPHL", forecast.getStation().getId());
        assertEquals(38, now.getTemperature(), 0);
        // "6G15 MPH" reads as a speed of 6 with a gust of 15.
        assertEquals(6, now.getWindSpeed(), 0);
        assertEquals(15, now.getRoundedGust(new Units()));
        assertEquals("fg.png", now.getIcon().getUrl()); // from the text, the feed giving no image
        // A visibility of 0.25 miles is 0.25 × 5280 = 1320 feet.
        assertEquals(1320, now.getVisibility(), 1e-9);
    }

    @Test
    public void dwmlSeriesLabelledTheWrongWayRoundAreSwapped() {
        // Swaps the two series' names through a temporary "MAX" in three replacements. Only the
        // <name> text changes; the type attributes, layouts and values stay as they were.
        String swapped = DWML.replace("Daily Maximum Temperature", "MAX")
                .replace("Daily Minimum Temperature", "Daily Maximum Temperature").replace("MAX", "Daily Minimum Temperature");
        List<String> expected = List.of("Today 41/30", "Thursday 44/32", "Friday 47/35");
        assertEquals(expected, days(read(DWML, false)));
        assertEquals(expected, days(read(swapped, false)));
        // Day 1 is Thursday, and its short description is the third 12-hour weather entry,
        // Thursday's daytime period.
        assertEquals("Freezing Drizzle", read(DWML, false).getDays()[1].getDescShort());
    }
}
