/*
 * Robolectric checks of the static readers that turn the weather service's JSON and HTML answers
 * into Forecast, Hazard and Period objects. Tests feed strings built by small helpers and check
 * the fields these readers set or the boolean they return for bad input. NwsUrls.apiHost and
 * forecastHost are static and are overwritten so that built URLs can be predicted. The hosts
 * captured when the test object is built are put back after each test.
 */
package app.forecast.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;
import com.solriria.weatherhere.model.Period;
import com.solriria.weatherhere.model.Units;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The readers of the weather service's answers that the Forecast tab's cards are built from. */
@RunWith(RobolectricTestRunner.class)
public class ForecastParsersTest {
    /**
     * JUnit builds a new test object for each test, so these hold the hosts as they were before
     * the test ran.
     */
    private final String apiHost = NwsUrls.apiHost;
    private final String forecastHost = NwsUrls.forecastHost;

    @After
    public void restoreHosts() {
        NwsUrls.apiHost = apiHost;
        NwsUrls.forecastHost = forecastHost;
    }

    /**
     * Builds one forecast period as JSON. Its startTime always has the offset -05:00, and its icon
     * path holds "day" or "night".
     */
    private static String period(String name, boolean day, double temperature, String unit) {
        return "{\"name\":\"" + name + "\",\"isDaytime\":" + day + ",\"temperature\":" + temperature + ",\"temperatureUnit\":\"" + unit
                + "\",\"startTime\":\"2026-12-16T18:00:00-05:00\",\"shortForecast\":\"" + name + " sky\",\"icon\":\"https://h/icons/land/"
                + (day ? "day" : "night") + "/sct?size=medium\"}";
    }

    @Test
    public void gridPeriodsPairDaysWithNightsAndAFirstNightStandsAlone() {
        Forecast forecast = new Forecast();
        // The list opens with a night, followed by a day and its night.
        String json = "{\"properties\":{\"periods\":[" + period("Tonight", false, 5, "C") + "," + period("Thursday", true, 44, "F")
                + "," + period("Thursday Night", false, 32, "F") + "]}}";
        assertTrue(ForecastParser.loadPeriods(json, forecast));
        Units units = new Units();
        Day[] days = forecast.getDays();
        assertEquals(2, days.length);
        assertEquals("Tonight", days[0].getName());
        // A night with no day before it makes a day of its own with no high, shown as "--".
        assertEquals("--", days[0].getHighTemp(units));
        // 5 °C is converted to 41 °F, since 5 × 9/5 + 32 = 41.
        assertEquals("41", days[0].getLowTemp(units)); // 5 C
        assertEquals("Thursday", days[1].getName());
        assertEquals("Thursday Night", days[1].getNameNight());
        assertEquals("44", days[1].getHighTemp(units));
        assertEquals("32", days[1].getLowTemp(units));
        // The -05:00 offset of startTime becomes -5 × 3600 × 1000 = -18,000,000 ms.
        assertEquals(-5 * 3600 * 1000, forecast.getZoneOffset());

        assertFalse(ForecastParser.loadPeriods("{\"properties\":{\"periods\":[]}}", new Forecast()));
        // An answer without properties, such as an error status, is rejected.
        assertFalse(ForecastParser.loadPeriods("{\"status\":404}", new Forecast()));
    }

    @Test
    public void pointsGiveOfficeGridZonesHazardPageAndPlace() {
        NwsUrls.apiHost = "http://api";
        NwsUrls.forecastHost = "http://fc";
        String place = "\"relativeLocation\":{\"properties\":{\"city\":\"Philadelphia\",\"state\":\"PA\",\"distance\":{\"value\":3218.688},"
                + "\"bearing\":{\"value\":44.6}}}";
        // The forecast, county and fire weather zones are given as full URLs under apiHost.
        String points = "{\"properties\":{\"cwa\":\"PHI\",\"gridX\":49,\"gridY\":75,\"forecastZone\":\"http://api/zones/forecast/PAZ071\","
                + "\"county\":\"http://api/zones/county/PAC101\",\"fireWeatherZone\":\"http://api/zones/fire/PAZ071\","
                + "\"timeZone\":\"America/New_York\",\"radarStation\":\"KDIX\"," + place + "}}";
        Forecast forecast = new Forecast();
        assertTrue(AddressFormatter.parseForecast(forecast, points));
        // The office code (cwa) is stored in lower case.
        assertEquals("phi", forecast.getForecastStation());
        assertEquals("49,75", forecast.getGridPosition());
        // The hazard page is built on forecastHost from the last path segment of each zone URL.
        assertEquals("http://fc/showsigwx.php?warnzone=PAZ071&warncounty=PAC101&firewxzone=PAZ071&", forecast.getOldHazardUrl());
        assertEquals("Philadelphia, PA", forecast.getNearestCity());
        assertEquals("PA", forecast.getState());
        assertEquals("America/New_York", forecast.getTimeZone());
        // 3218.688 m is 2 mi and a bearing of 44.6 rounds to 45°, followed by lines for the office
        // and the grid.
        assertEquals("2 mi at 45\u00b0 from Philadelphia, PA\nForecast office: PHI\nGrid: 49,75", AddressFormatter.formatDetails(points));

        // without a fire weather zone there is no hazard page; a name already set is kept
        Forecast partial = new Forecast();
        partial.setNearestCity("Home");
        // Removing the fire weather zone leaves no hazard page; the nearest city already set is
        // not replaced.
        assertTrue(AddressFormatter.parseForecast(partial, points.replace("\"fireWeatherZone\":\"http://api/zones/fire/PAZ071\",", "")));
        assertNull(partial.getOldHazardUrl());
        assertEquals("Home", partial.getNearestCity());

        assertFalse(AddressFormatter.parseForecast(new Forecast(), "{\"status\":404}"));
        // With no relative location there are no details to format, so the result is null.
        assertNull(AddressFormatter.format("{\"properties\":{}}"));
    }

    @Test
    public void productListsGiveTheNewestProductAndItsTextBecomesOutlookOrDiscussion() {
        NwsUrls.apiHost = "http://api";
        NwsUrls.forecastHost = "http://fc";
        // The first entry's id is taken and prefixed with apiHost plus "/products/".
        assertEquals("http://api/products/b-2", HazardParser.firstProductId("{\"@graph\":[{\"id\":\"b-2\"},{\"id\":\"a-1\"}]}"));
        assertNull(HazardParser.firstProductId("{\"@graph\":[]}"));
        assertNull(HazardParser.firstProductId("{\"status\":404}"));
        // Null input, an empty @graph and an error status all give null rather than an exception.
        assertNull(HazardParser.firstProductId(null));

        Hazard outlook = HazardParser.parseHazardOutlook("{\"productText\":\"HWO\\nNo hazardous weather is expected.\"}");
        assertEquals("Hazardous Weather Outlook", outlook.getTitle());
        // The product text is carried in the details field.
        assertTrue(outlook.getDetailsUrl(), outlook.getDetailsUrl().contains("No hazardous weather is expected."));
        // Text that is only blank gives no outlook.
        assertNull(HazardParser.parseHazardOutlook("{\"productText\":\"  \"}"));
        assertNull(HazardParser.parseHazardOutlook("{}"));

        Forecast forecast = new Forecast();
        assertTrue(ForecastDiscussion.loadDiscussionFromJson("{\"productText\":\"High pressure builds.\"}", forecast));
        assertEquals("High pressure builds.", forecast.getDiscussion());
        // An empty product text leaves the discussion unset and returns false.
        assertFalse(ForecastDiscussion.loadDiscussionFromJson("{\"productText\":\"\"}", forecast));
        assertFalse(ForecastDiscussion.loadDiscussionFromJson(null, forecast));

        // the alternate: the office's product page, its text in a pre block
        assertTrue(ForecastDiscussion.setDiscussionFromText("<html><pre class=\"glossaryProduct\">Rain moves in Friday.</pre></html>", forecast));
        assertEquals("Rain moves in Friday.", forecast.getDiscussion());
        // Text without a pre block is used whole.
        assertTrue(ForecastDiscussion.setDiscussionFromText("Plain product text.", forecast));
        assertEquals("Plain product text.", forecast.getDiscussion());
        // A pre block holding only a blank is rejected.
        assertFalse(ForecastDiscussion.setDiscussionFromText("<pre> </pre>", forecast));
        assertFalse(ForecastDiscussion.setDiscussionFromText(null, forecast));
    }

    /**
     * Builds one alert feature with a headline, a description and an area, and no instruction.
     */
    private static String alert(String event, String description) {
        return "{\"properties\":{\"event\":\"" + event + "\",\"headline\":\"" + event + " issued\",\"description\":\"" + description
                + "\",\"areaDesc\":\"Kent\"}}";
    }

    @Test
    public void alertsOfOneEventMergeUnderTheFirstAndBadAnswersFail() {
        Forecast forecast = new Forecast();
        // Two Flood Warnings with a Wind Advisory between them.
        String alerts = "{\"features\":[" + alert("Flood Warning", "River at 12 feet.") + "," + alert("Wind Advisory", "Gusts to 50.")
                + "," + alert("Flood Warning", "River at 10 feet.") + "]}";
        assertTrue(HazardsLoader.loadFromAlerts(forecast, alerts, true));
        Hazard[] hazards = forecast.getHazards();
        // Alerts with the same event merge, so three features give two hazards in order of first
        // appearance.
        assertEquals(2, hazards.length);
        assertEquals("Flood Warning", hazards[0].getTitle());
        assertEquals("Wind Advisory", hazards[1].getTitle());
        String flood = hazards[0].getDetailsUrl();
        // The details open with the first alert's headline, description and target area.
        assertTrue(flood, flood.startsWith("Flood Warning issued\n\nRiver at 12 feet.\n\nTARGET AREA... Kent"));
        // The later Flood Warning follows a PREVIOUS UPDATE marker placed after the first one's
        // text.
        assertTrue(flood, flood.indexOf("PREVIOUS UPDATE") < flood.indexOf("River at 10 feet."));
        assertTrue(flood, flood.indexOf("PREVIOUS UPDATE") > flood.indexOf("River at 12 feet."));

        // no features leaves the hazards; no list at all fails
        assertTrue(HazardsLoader.loadFromAlerts(forecast, "{\"features\":[]}", true));
        assertEquals(2, forecast.getHazards().length);
        assertFalse(HazardsLoader.loadFromAlerts(forecast, "{\"status\":500}", true));
        // An answer with no feature list, JSON or not, fails.
        assertFalse(HazardsLoader.loadFromAlerts(forecast, "<html>", true));

        Forecast plain = new Forecast();
        assertTrue(HazardsLoader.loadFromAlerts(plain, alerts, false));
        // With the flag false, the test expects this fixed message in place of the built details.
        assertEquals("Unexpected error getting hazard detail. Please notify developer", plain.getHazards()[1].getDetailsUrl());
    }

    @Test
    public void anAlertWithNoInstructionLeavesThatPartOut() {
        Forecast forecast = new Forecast();
        // Adds a JSON null instruction to the one alert.
        String alerts = "{\"features\":[" + alert("Flood Watch", "Rain of 2 inches.").replace("}}", ",\"instruction\":null}}") + "]}";
        assertTrue(HazardsLoader.loadFromAlerts(forecast, alerts, true));
        String details = forecast.getHazards()[0].getDetailsUrl();
        // The details read just as they would with no instruction key.
        assertTrue(details, details.startsWith("Flood Watch issued\n\nRain of 2 inches.\n\nTARGET AREA... Kent"));
    }

    @Test
    public void theHazardPageGivesOneHazardPerHeading() {
        Forecast forecast = new Forecast();
        // Each h3 heading with the pre block after it gives one hazard: the heading is the title
        // and the block's text is the details.
        assertTrue(HazardsLoader.loadFromHtml(forecast, "<h3>Dense Fog Advisory</h3><pre>Visibility a quarter mile.</pre>"
                + "<h3>Hazardous Weather Outlook</h3><pre>No hazards.</pre>", true));
        assertEquals(2, forecast.getHazards().length);
        assertEquals("Dense Fog Advisory", forecast.getHazards()[0].getTitle());
        assertEquals("Visibility a quarter mile.", forecast.getHazards()[0].getDetailsUrl());
        assertEquals("No hazards.", forecast.getHazards()[1].getDetailsUrl());

        Forecast none = new Forecast();
        // The "No Active Hazardous Weather Statements" heading gives no hazard, and a page without
        // headings still succeeds.
        assertTrue(HazardsLoader.loadFromHtml(none, "<h3>No Active Hazardous Weather Statements</h3>", true));
        assertTrue(HazardsLoader.loadFromHtml(none, "<html>nothing</html>", true));
        assertFalse(none.hasHazards());
    }

    @Test
    public void hourlyAndGridPeriodsComeInFahrenheitMphAndInchesPerHour() throws Exception {
        Period[] hourly = PeriodParser.parsePeriods(new JSONObject("{\"properties\":{\"periods\":[{\"startTime\":\"2026-12-16T18:00:00-05:00\","
                + "\"temperature\":10,\"temperatureUnit\":\"C\",\"windSpeed\":\"5 mph\",\"windDirection\":\"NW\",\"shortForecast\":\"Clear\"}]}}"));
        // 10 °C is converted to 50 °F; the wind texts are kept as given.
        assertEquals(50, hourly[0].temperature, 1e-9);
        assertEquals("5 mph", hourly[0].windSpeedText);
        assertEquals("NW", hourly[0].windDirectionText);

        // Each validTime is an ISO 8601 start and duration, and a value covers every hour of its
        // span.
        JSONObject grid = new JSONObject("{\"properties\":{"
                + "\"temperature\":{\"values\":[{\"validTime\":\"2026-12-16T12:00:00+00:00/PT2H\",\"value\":10},"
                + "{\"validTime\":\"2026-12-16T14:00:00+00:00/PT1H\",\"value\":12}]},"
                + "\"windSpeed\":{\"values\":[{\"validTime\":\"2026-12-16T12:00:00+00:00/PT3H\",\"value\":16.09344}]},"
                + "\"skyCover\":{\"values\":[{\"validTime\":\"2026-12-15T12:00:00+00:00/P1DT1H\",\"value\":80},"
                + "{\"validTime\":\"2026-12-16T13:00:00+00:00/PT2H\",\"value\":null}]},"
                + "\"quantitativePrecipitation\":{\"values\":[{\"validTime\":\"2026-12-16T12:00:00+00:00/PT3H\",\"value\":7.62}]}}}");
        Period[] periods = PeriodParser.parseGridPeriods(grid, "America/New_York");
        // Temperature spans 12:00 to 15:00 UTC, so three hourly periods are made.
        assertEquals(3, periods.length);
        // 12:00 UTC is shown as 07:00 in the New York zone.
        assertEquals("2026-12-16T07:00:00-05:00", periods[0].startTime);
        // 10 °C fills the two hours of the first span (50 °F), and 12 °C fills the third (53.6
        // °F).
        assertArrayEquals(new double[]{50, 50, 53.6}, new double[]{periods[0].temperature, periods[1].temperature, periods[2].temperature}, 1e-9);
        // 16.09344 km/h is 10 mph.
        assertEquals(10, periods[2].windSpeed, 1e-6);
        // The span from the 15th at 12:00 plus one day and one hour ends at 13:00 on the 16th, so
        // it covers only the first hour.
        assertEquals(80, periods[0].skyCover, 0); // a day and an hour from the 15th, 12:00
        // A null value gives NaN for its hours.
        assertTrue(Double.isNaN(periods[1].skyCover));
        // 7.62 mm is 0.3 in, spread over three hours as 0.1 in per hour.
        assertEquals(0.1, periods[1].precipAmount, 1e-4); // 7.62 mm over three hours
        // A field missing from the grid gives NaN.
        assertTrue(Double.isNaN(periods[0].dewpoint));
    }
}
