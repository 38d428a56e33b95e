/*
 * Runs HistoryLoader.load over small DWML documents built by two helpers. It checks what the
 * loader writes into a Forecast and which of its two callbacks fires. Every series points at the
 * three-entry hourly time layout, so the slot count and the day labels follow that layout. The
 * first test reads each series by tag and type attribute. The second shows that a document without
 * an hourly temperature series, or text that is not XML, ends in the failure callback and leaves
 * the Forecast without hours.
 */
package app.forecast.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hours;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The digital forecast (DWML) as the Hourly tab's fallback reads it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryLoaderTest {
    private static final double NaN = Double.NaN;

    /**
     * A null entry is written as an xsi:nil value, which the loader turns into NaN, as the 40,
     * NaN, 41 temperatures show.
     */
    private static String series(String tag, String type, String... values) {
        StringBuilder b = new StringBuilder("<" + tag + " type=\"" + type + "\" units=\"x\" time-layout=\"k-p1h-n3-1\"><name>n</name>");
        for (String v : values)
            b.append(v == null ? "<value xsi:nil=\"true\"/>" : "<value>" + v + "</value>");
        return b.append("</").append(tag).append(">").toString();
    }

    /**
     * The hourly start times run 22:00, 23:00 and then midnight, so the third slot falls on the
     * next day.
     */
    private static String dwml(String parameters) {
        return "<?xml version=\"1.0\"?><dwml xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><data>"
                + "<location><location-key>point1</location-key><description>Philadelphia, PA</description></location>"
                + "<time-layout><layout-key>k-p12h-n2-2</layout-key><start-valid-time>2026-01-05T06:00:00-05:00</start-valid-time>"
                + "<start-valid-time>2026-01-05T18:00:00-05:00</start-valid-time></time-layout>"
                + "<time-layout><layout-key>k-p1h-n3-1</layout-key><start-valid-time>2026-01-05T22:00:00-05:00</start-valid-time>"
                + "<start-valid-time>2026-01-05T23:00:00-05:00</start-valid-time><start-valid-time>2026-01-06T00:00:00-05:00</start-valid-time></time-layout>"
                + "<parameters applicable-location=\"point1\">" + parameters + "</parameters></data></dwml>";
    }

    @Test
    public void readsEachSeriesByTagAndTypeOverTheHourlyTimeLayout() {
        // Both temperature series share one tag, so the type attribute decides that "hourly" gives
        // temperatures and "dew point" gives dew points.
        String doc = dwml(series("temperature", "dew point", "30", "31", "32")
                + series("temperature", "hourly", "40", null, "41")
                + series("humidity", "relative", "60", "61", "62")
                + series("wind-speed", "sustained", "10", "11", "12")
                + series("wind-speed", "gust", "20", null, null)
                + series("direction", "wind", "180", "190", "200")
                + series("cloud-amount", "total", "50", "51", "52")
                + series("probability-of-precipitation", "floating", "10", "20")
                + series("hourly-qpf", "floating", "0.1", "0", "0.2"));
        Forecast forecast = new Forecast();
        // Counters record how often each callback runs.
        AtomicInteger loaded = new AtomicInteger(), failed = new AtomicInteger();
        HistoryLoader.load(forecast, doc, loaded::incrementAndGet, failed::incrementAndGet, false);

        assertEquals(1, loaded.get());
        assertEquals(0, failed.get());
        assertEquals("Philadelphia, PA", forecast.getNearestCity());
        Hours hours = forecast.getHours();
        assertEquals(3, hours.totalCount());
        // The first two start times fall on one day and the midnight one on the next, so the label
        // changes at the third slot.
        assertArrayEquals(new String[]{"Monday", "Monday", "Tuesday"}, hours.getDayLabels());
        assertArrayEquals(new double[]{40, NaN, 41}, hours.getTemperatures(), 0);
        assertArrayEquals(new double[]{30, 31, 32}, hours.getDewPoints(), 0);
        assertArrayEquals(new double[]{60, 61, 62}, hours.getHumidities(), 0);
        assertArrayEquals(new double[]{10, 11, 12}, hours.getWindSpeeds(), 0);
        assertArrayEquals(new double[]{20, NaN, NaN}, hours.getWindGusts(), 0);
        // The wind direction series is read back through getAirQualities.
        assertArrayEquals(new double[]{180, 190, 200}, hours.getAirQualities(), 0);
        assertArrayEquals(new double[]{50, 51, 52}, hours.getCloudCovers(), 0);
        // The probability series gives two values for three slots, so the last slot is NaN.
        assertArrayEquals(new double[]{10, 20, NaN}, hours.getPrecipChances(), 0); // past the last entry
        assertArrayEquals(new double[]{0.1, 0, 0.2}, hours.getPrecipAmounts(), 0);
        // The derived arrays are sized to the same three slots.
        assertEquals(3, hours.getAdjustedPrecip().length);
        assertEquals(3, hours.getFeelsLike().length);
    }

    @Test
    public void aDocumentWithoutHourlyTemperaturesOrNotXmlEndsInTheErrorCallback() {
        for (String doc : new String[]{dwml(series("temperature", "dew point", "30", "31", "32")), "<html>Service Unavailable", ""}) {
            Forecast forecast = new Forecast();
            AtomicInteger loaded = new AtomicInteger(), failed = new AtomicInteger();
            HistoryLoader.load(forecast, doc, loaded::incrementAndGet, failed::incrementAndGet, false);
            // The document is the assertion message, so a failure names which of the three inputs
            // it was.
            assertEquals(doc, 0, loaded.get());
            assertEquals(doc, 1, failed.get());
            assertFalse(forecast.hasHours());
        }
        // a place name already known is kept
        Forecast named = new Forecast();
        named.setNearestCity("Home");
        // The load still succeeds and gives hours, but the document's "Philadelphia, PA" does not
        // replace the city set beforehand.
        HistoryLoader.load(named, dwml(series("temperature", "hourly", "40", "41", "42")), () -> { }, () -> { }, false);
        assertEquals("Home", named.getNearestCity());
        assertTrue(named.hasHours());
    }
}
