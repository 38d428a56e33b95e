/*
 * Builds GeoJSON feature collections of station readings and checks the hourly Hours that
 * HistoricalLoader.loadHistorical makes of them. Each reading is stamped in UTC at an offset back
 * from one instant. The tests cover unit conversion, two readings sharing an hour, empty hours and
 * the look-back window in hours given as the second argument. They also cover readings dated ahead
 * of the device clock and inputs that give null.
 */
package app.forecast.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solriria.weatherhere.model.Hours;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Station observations as the Hourly tab's history: units, hourly slots, gaps and bad input. */
@RunWith(RobolectricTestRunner.class)
public class HistoricalLoaderTest {
    /**
     * Expected arrays use NaN for empty slots; assertArrayEquals counts NaN as equal to NaN.
     */
    private static final double NaN = Double.NaN;
    /**
     * Read once per test instance, so every feature in a test is placed relative to the same
     * instant.
     */
    private final long now = System.currentTimeMillis();

    private static String value(String key, String unit, double value) {
        return ",\"" + key + "\":{\"unitCode\":\"" + unit + "\",\"value\":" + value + "}";
    }

    private String feature(double minutesAgo, String values) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Minutes become milliseconds, so 10 gives a time 600000 ms before now and -90 gives one
        // 90 minutes after it.
        return "{\"properties\":{\"timestamp\":\"" + f.format(new Date(now - (long) (minutesAgo * 60000))) + "\"" + values + "}}";
    }

    private static String features(String... features) {
        return "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", features) + "]}";
    }

    @Test
    public void convertsEachUnitAndFillsHourlySlotsOldestFirst() {
        String data = features(
                // newest hour: two readings; the first fills the slot, the second only its gaps, the larger precipitation is kept
                feature(10, value("temperature", "wmoUnit:degC", 0) + value("windSpeed", "wmoUnit:km_h-1", 16.09344)
                        + value("precipitationLastHour", "wmoUnit:mm", 2.54)),
                feature(40, value("temperature", "wmoUnit:degC", 5) + value("dewpoint", "unit:degC", -10)
                        + value("relativeHumidity", "wmoUnit:percent", 70.4) + value("windGust", "wmoUnit:m_s-1", 10)
                        + value("windDirection", "wmoUnit:degree_(angle)", 270) + value("barometricPressure", "wmoUnit:Pa", 101325)
                        + value("precipitationLastHour", "unit:mm", 2.54)),
                // two hours earlier, an hour with no reading between
                feature(150, value("temperature", "unit:degC", 10) + value("windSpeed", "unit:m_s-1", 10)),
                // older than the window of 6 hours
                feature(60 * 7, value("temperature", "wmoUnit:degC", 20)));
        Hours hours = HistoricalLoader.loadHistorical(data, 6, 0);

        assertEquals(3, hours.totalCount());
        // Oldest first: 10 °C at 150 minutes gives 50 °F, and the hour between stays NaN. The
        // newest hour keeps 32 °F from its first reading of 0 °C, not 41 °F from the second
        // reading.
        assertArrayEquals(new double[]{50, NaN, 32}, hours.getTemperatures(), 1e-9);
        assertArrayEquals(new double[]{NaN, NaN, 14}, hours.getDewPoints(), 1e-9);
        assertArrayEquals(new double[]{NaN, NaN, 70}, hours.getHumidities(), 0);
        // 10 m/s gives 22.369 mph in the oldest slot, and 16.09344 km/h gives 10 mph in the
        // newest.
        assertArrayEquals(new double[]{22.369, NaN, 10}, hours.getWindSpeeds(), 1e-3);
        assertArrayEquals(new double[]{NaN, NaN, 22.369}, hours.getWindGusts(), 1e-3);
        // Wind direction is read back through getAirQualities.
        assertArrayEquals(new double[]{NaN, NaN, 270}, hours.getAirQualities(), 0);
        // 101325 Pa comes out as 29.92 inHg.
        assertArrayEquals(new double[]{NaN, NaN, 29.92}, hours.getPressures(), 0.005);
        // Hours without a reading hold 0 here rather than NaN; 2.54 mm is 0.1 in.
        assertArrayEquals(new double[]{0, 0, 0.1}, hours.getPrecipAmounts(), 1e-6);
    }

    @Test
    public void aReadingAheadOfTheDeviceClockIsSkipped() {
        Hours hours = HistoricalLoader.loadHistorical(features(feature(-90, value("temperature", "wmoUnit:degC", 0)),
                feature(30, value("temperature", "wmoUnit:degC", 10))), 6, 0);
        assertArrayEquals(new double[]{50}, hours.getTemperatures(), 1e-9);
    }

    @Test
    public void nothingInTheWindowOrBadInputGivesNoHistory() {
        // Each of these inputs gives null rather than an empty Hours.
        assertNull(HistoricalLoader.loadHistorical(null, 6, 0));
        assertNull(HistoricalLoader.loadHistorical("not json", 6, 0));
        assertNull(HistoricalLoader.loadHistorical(features(), 6, 0));
        assertNull(HistoricalLoader.loadHistorical(features(feature(60 * 7, value("temperature", "wmoUnit:degC", 20))), 6, 0));
        // one feature without a time stamp spoils the whole load
        assertNull(HistoricalLoader.loadHistorical(features(feature(10, ""), "{\"properties\":{}}"), 6, 0));
    }
}
