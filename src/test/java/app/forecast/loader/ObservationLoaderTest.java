/*
 * Tests ObservationLoader's paths for current conditions. It parses the api.weather.gov
 * latest-observation JSON, the current_obs XML through a DOM Document, and decoded METAR text,
 * each into a Station whose Observations name the source in getStationId. It also checks the
 * recency rule, the order in which mergeStationInfo tries sources against routes registered on
 * FixtureServer, the Synoptic-first loader, and the per-area station choice kept in
 * SharedPreferences. One test changes the default time zone, so the zone is kept per instance and
 * put back after each test.
 */
package app.forecast.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/** Current conditions: the three observation sources, their unit rules, the staleness rule and the fallback order. */
@RunWith(RobolectricTestRunner.class)
public class ObservationLoaderTest {
    private static final long HOUR = 3600 * 1000L;
    /**
     * Captured when the test instance is made, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        // Puts back the zone that the METAR test changes.
        TimeZone.setDefault(zone);
    }

    /**
     * The provider string is kept on the Location. The saved-station test uses "SavedHome" to get
     * a separate entry from "gps" at the same coordinates.
     */
    private static Location at(double latitude, double longitude, String provider) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * ISO-8601 in UTC, the form the observation JSON carries.
     */
    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Takes Object so the text null can be passed, which writes a JSON null value.
     */
    private static String value(String unit, Object value) {
        return "{\"unitCode\":\"" + unit + "\",\"value\":" + value + "}";
    }

    private static String latest(long millis, String temperature, String wind) {
        // GeoJSON puts longitude first, which is why the station reads latitude 39.87 and
        // longitude -75.23.
        return "{\"geometry\":{\"coordinates\":[-75.23,39.87]},\"properties\":{\"timestamp\":\"" + iso(millis) + "\",\"temperature\":" + temperature
                + ",\"textDescription\":\"Light Rain\",\"icon\":\"https://h/icons/land/day/rain?size=medium\",\"windSpeed\":" + wind
                + ",\"windDirection\":" + value("wmoUnit:degree_(angle)", 180) + ",\"windGust\":" + value("wmoUnit:km_h-1", "null")
                + ",\"relativeHumidity\":" + value("wmoUnit:percent", 89.4) + ",\"dewpoint\":" + value("wmoUnit:degC", 5)
                + ",\"windChill\":" + value("wmoUnit:degC", "null") + ",\"barometricPressure\":" + value("wmoUnit:Pa", 101320)
                + ",\"visibility\":" + value("wmoUnit:m", 1609.344) + ",\"elevation\":" + value("wmoUnit:m", 10) + "}}";
    }

    private static String currentObsXml(long millis) {
        // Formatted in the default time zone with a numeric offset, so parsing gives back the same
        // instant in any zone.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return "<?xml version=\"1.0\"?><current_observation><location>Philadelphia International Airport, PA</location>"
                + "<station_id>KPHL</station_id><latitude>39.87</latitude><longitude>-75.23</longitude>"
                + "<observation_time_rfc822>" + rfc822.format(new Date(millis)) + "</observation_time_rfc822><weather>Light Rain</weather>"
                + "<temp_f>45.0</temp_f><relative_humidity>89</relative_humidity><wind_degrees>180</wind_degrees><wind_mph>6.9</wind_mph>"
                + "<wind_gust_mph>15.0</wind_gust_mph><pressure_in>30.01</pressure_in><dewpoint_f>42.1</dewpoint_f><windchill_f>41</windchill_f>"
                + "<visibility_mi>10.00</visibility_mi><icon_url_base>https://h/images/wtf/small/</icon_url_base><icon_url_name>ra.png</icon_url_name>"
                + "</current_observation>";
    }

    /**
     * Decoded METAR text: Celsius with Fahrenheit in brackets, wind in knots, and the altimeter in
     * inches with millibars.
     */
    private static String decodedMetar(String time) {
        return "METAR for: KPHL (Philadelphia Intl, PA, US) observed at " + time + "\n"
                + "Temperature: 7.2 C (45 F)\nDewpoint: 1.1 C\nWinds: from 180 degrees at 5 knots\nVisibility: 10 or more sm\n"
                + "Altimeter: 30.01 inches Hg (1016.3 mb)\nClouds: few clouds at 25000 feet AGL\nText: KPHL 161854Z 18005KT 10SM FEW250 07/01 A3001\n";
    }

    @Test
    public void latestObservationJsonIsConvertedFromTheServicesMetricUnits() {
        long now = System.currentTimeMillis();
        // 7.5 °C gives 45.5 °F, and 16.09344 km/h gives 10 mph.
        Station station = ObservationLoader.parseApiWeatherJson(latest(now, value("wmoUnit:degC", 7.5), value("wmoUnit:km_h-1", 16.09344)));
        Observations o = station.getObservations();
        // getStationId holds the source label, not the station code.
        assertEquals("api.weather.gov", o.getStationId());
        assertEquals(45.5, o.getTemperature(), 1e-9);
        assertEquals(10, o.getWindSpeed(), 1e-6);
        // The gust is a JSON null, so no gust is set.
        assertFalse(o.hasWindGust());
        assertEquals(41, o.getDewpoint(), 1e-9);
        assertEquals(89, o.getRelativeHumidityRounded());
        assertEquals(180, o.getWindDirection(), 0);
        // 101320 Pa is 29.92 inHg.
        assertEquals(29.92, o.convertPressure(Double.NaN, new Units()), 0.001);
        // 1609.344 m is one statute mile, kept as 5280 feet, and the 10 m elevation becomes 32.81
        // feet.
        assertEquals(5280, o.getVisibility(), 1e-3);
        assertEquals(32.81, station.getElevation(), 0.01);
        assertEquals(39.87, station.getLatitude(), 0);
        assertEquals(-75.23, station.getLongitude(), 0);
        // Active because the time stamp is the current time.
        assertTrue(ObservationLoader.isActiveStation(station));

        // Fahrenheit passes as it is, metres a second become mph, an unexpected unit gives no value
        o = ObservationLoader.parseApiWeatherJson(latest(now, value("wmoUnit:degF", 45), value("wmoUnit:m_s-1", 10))).getObservations();
        assertEquals(45, o.getTemperature(), 1e-9);
        assertEquals(22.3694, o.getWindSpeed(), 1e-4);
        o = ObservationLoader.parseApiWeatherJson(latest(now, value("wmoUnit:K", 280), value("wmoUnit:knots", 5))).getObservations();
        assertFalse(o.hasTemperature());
        assertFalse(o.hasWindSpeed());

        assertNull(ObservationLoader.parseApiWeatherJson(null));
    }

    @Test
    public void currentObsXmlIsReadThroughTheDomReader() throws Exception {
        // Whole minutes with no milliseconds let the round trip through the RFC 822 text match
        // exactly. Going 30 minutes back keeps the station active.
        long time = (System.currentTimeMillis() / 60000 - 30) * 60000;
        Station station = ObservationLoader.parseXmlStation(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(currentObsXml(time).getBytes(StandardCharsets.UTF_8))));
        Observations o = station.getObservations();
        assertEquals("XML Feed", o.getStationId());
        assertEquals("Philadelphia International Airport, PA", station.getName());
        assertEquals(39.87, station.getLatitude(), 0);
        // The RFC 822 time becomes the observation's time stamp string.
        assertEquals(time, weather.util.DateUtils.parseTimeStamp(o.getTimeStamp()).getTime());
        assertEquals(45, o.getTemperature(), 0);
        assertEquals("Light Rain", o.getText());
        // The icon URL is the base and the name joined.
        assertEquals("https://h/images/wtf/small/ra.png", o.getIcon().getUrl());
        assertEquals(6.9, o.getWindSpeed(), 0);
        assertEquals(15, o.getRoundedGust(new Units()));
        assertEquals(30.01, o.convertPressure(Double.NaN, new Units()), 1e-9);
        // 10.00 miles gives 52800 feet.
        assertEquals(52800, o.getVisibility(), 1e-6);
        assertTrue(ObservationLoader.isActiveStation(station));
        assertNull(ObservationLoader.parseXmlStation(null));
    }

    @Test
    public void decodedMetarGivesConditionsAndADayOrNightIcon() {
        // The day or night icon depends on local time, so the zone is fixed for this test and put
        // back in restore.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Location philadelphia = at(39.95, -75.17, "gps");
        Station station = ObservationLoader.parseAviationWeather(decodedMetar("1854 UTC 16 December 2026"), philadelphia);
        Observations o = station.getObservations();
        assertEquals("Aviation Weather", o.getStationId());
        assertEquals("Philadelphia Intl, PA, US", station.getName());
        assertEquals(45, o.getTemperature(), 0); // the Fahrenheit in brackets
        // 1.1 × 1.8 + 32 = 33.98 °F.
        assertEquals(33.98, o.getDewpoint(), 1e-9); // from Celsius
        // 5 knots times 1.15 gives 5.75 mph.
        assertEquals(5 * 1.15, o.getWindSpeed(), 1e-9);
        assertEquals(180, o.getWindDirection(), 0);
        // The millibar figure in brackets is divided by 33.864, giving about 30.01 inHg.
        assertEquals(1016.3 / 33.864, o.convertPressure(Double.NaN, new Units()), 0.01);
        assertEquals(52800, o.getVisibility(), 1e-6);
        // The sky condition comes from the Clouds line, with its first letter capitalised.
        assertEquals("Few clouds at 25000 feet AGL", o.getText());
        assertEquals(65, o.getRelativeHumidityRounded()); // from temperature and dewpoint
        assertEquals("few.png", o.getIcon().getUrl()); // 13:54 in Philadelphia
        assertEquals("nfew.png", ObservationLoader.parseAviationWeather(decodedMetar("0454 UTC 16 December 2026"), philadelphia)
                .getObservations().getIcon().getUrl()); // 23:54 the night before

        // Text without a METAR header, or null, gives null.
        assertNull(ObservationLoader.parseAviationWeather("No data", philadelphia));
        assertNull(ObservationLoader.parseAviationWeather(null, philadelphia));
    }

    @Test
    public void onlyObservationsFromTheLastTwoAndAHalfHoursCount() {
        long now = System.currentTimeMillis();
        // The cut-off lies between 149 and 151 minutes; a future time and null are not recent, and
        // a Station without observations is not active.
        assertTrue(ObservationLoader.isRecentDate(new Date(now - HOUR)));
        assertTrue(ObservationLoader.isRecentDate(new Date(now - 149 * 60000L)));
        assertFalse(ObservationLoader.isRecentDate(new Date(now - 151 * 60000L)));
        assertFalse(ObservationLoader.isRecentDate(new Date(now + HOUR)));
        assertFalse(ObservationLoader.isRecentDate(null));
        assertFalse(ObservationLoader.isActiveStation(new Station()));
    }

    @Test
    public void aStationsSourcesAreTriedInTurnUntilOneIsCurrent() throws Exception {
        long now = System.currentTimeMillis();
        // the stand-in serves every source of its stations; the fixtures break some
        FixtureServer.get()
                .on("/stations/KPHL/observations/latest", 200, latest(now - 5 * HOUR, value("wmoUnit:degC", 20), value("wmoUnit:km_h-1", 10)))
                .on("/stations/KPNE/observations/latest", 404, "{}")
                .on("/xml/current_obs/KPNE\\.xml", 500, "");
        Location here = at(39.95, -75.17, "gps");

        Station stale = station("KPHL");
        // The stale JSON reading is passed over and the XML feed is used, and getStationName then
        // holds the feed URL.
        ObservationLoader.mergeStationInfo(stale, here, false);
        assertEquals("XML Feed", stale.getObservations().getStationId());
        assertEquals(NwsUrls.currentObsXmlUrl("KPHL"), stale.getObservations().getStationName());
        assertTrue(ObservationLoader.isActiveStation(stale));

        Station onlyMetar = station("KPNE");
        // With both the JSON and the XML failing, the decoded METAR is used, and its URL becomes
        // the station name.
        ObservationLoader.mergeStationInfo(onlyMetar, here, false);
        assertEquals("Aviation Weather", onlyMetar.getObservations().getStationId());
        assertEquals(NwsUrls.metarUrl("KPNE", "decoded"), onlyMetar.getObservations().getStationName());

        Station current = station("KTTN");
        ObservationLoader.mergeStationInfo(current, here, false);
        // A current JSON reading is taken directly.
        assertEquals("api.weather.gov", current.getObservations().getStationId());
        assertEquals("KTTN", current.getId());
        assertTrue(current.hasDistance()); // from the observation's coordinates
    }

    @Test
    public void aSynopticReadingTakenAtNightGetsTheNightIcon() throws Exception {
        // the stand-in's answer for KPHL, read at 02:54 UTC on 2 May: 22:54 in Philadelphia
        String answer = new String(new java.net.URL(NwsUrls.synopticLatestUrl("KPHL")).openStream().readAllBytes(), StandardCharsets.UTF_8)
                .replaceAll("\"date_time\":\"[^\"]*\"", "\"date_time\":\"2026-05-02T02:54:00Z\"")
                .replaceAll("(\"weather_summary_value_1d\":\\{\"value\":)\"[^\"]*\"", "$1\"clear\"");
        FixtureServer.get().on("/v2/stations/latest", 200, answer);
        Station station = ObservationLoader.loadStationSynopticFirst("KPHL", at(39.95, -75.17, "gps"), false, false, false);
        assertEquals("Synoptic", station.getObservations().getStationId());
        // A clear sky at a night hour gives the night icon nskc.png.
        assertEquals("nskc.png", station.getObservations().getIcon().getUrl());
    }

    /**
     * Builds a Station carrying only its id, so mergeStationInfo has to load everything else.
     */
    private static Station station(String id) {
        Station station = new Station();
        station.setId(id);
        return station;
    }

    @Test
    public void aChosenStationIsRememberedForItsAreaOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ObservationLoader.saveStationForLocation("KPHL", at(39.95, -75.17, "gps"), context);
        assertEquals("KPHL", ObservationLoader.getSavedStationId(at(40.0, -75.2, "gps"), context)); // 6 km away
        assertNull(ObservationLoader.getSavedStationId(at(40.3, -75.17, "gps"), context)); // 39 km away

        // a new choice nearby replaces the old one
        ObservationLoader.saveStationForLocation("KPNE", at(40.0, -75.1, "gps"), context);
        assertEquals("KPNE", ObservationLoader.getSavedStationId(at(39.95, -75.17, "gps"), context));
        // Only one entry remains in the stationSettings preferences, so the nearby save replaced
        // the earlier one rather than adding a second.
        assertEquals(1, context.getSharedPreferences("stationSettings", 0).getAll().size());

        // a saved place keeps its own choice
        ObservationLoader.saveStationForLocation("KTTN", at(39.95, -75.17, "SavedHome"), context);
        assertEquals("KTTN", ObservationLoader.getSavedStationId(at(39.95, -75.17, "SavedHome"), context));
        // The SavedHome save leaves the gps choice at the same coordinates as it was.
        assertEquals("KPNE", ObservationLoader.getSavedStationId(at(39.95, -75.17, "gps"), context));
    }
}
