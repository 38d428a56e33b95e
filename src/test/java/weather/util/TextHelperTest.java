/*
 * Checks TextHelper's small parsers and GeoMath's distance. Text between markers comes back
 * trimmed, or null when the end marker is missing. A leading number is pulled out of text, and
 * reflow keeps a break after a short line. A geo query needs both lat and lon, and both must be
 * numeric.
 */
package weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies android.location.Location, which parseGeoLocation returns.
 */
@RunWith(RobolectricTestRunner.class)
public class TextHelperTest {

    @Test
    public void extractsTextBetweenMarkers() {
        assertEquals("Flood Watch", TextHelper.substringBetween("<b> Flood Watch </b>", "<b>", "</b>"));
        assertNull(TextHelper.substringBetween("<b>Flood Watch", "<b>", "</b>"));
        // The markers are searched only after "x", so "[1]" is skipped and the result is "2".
        assertEquals("2", TextHelper.substringBetweenAfter("[1] x [2]", "[", "]", "x"));
        assertEquals("12.5", TextHelper.parseNumber("12.5 in (approx)"));
        assertNull(TextHelper.parseNumber("calm"));
    }

    @Test
    public void reflowJoinsHardWrappedLinesOnly() {
        String wrapped = "Partly cloudy, with a low around 45. Light and variable wind\nbecoming south 5 mph.";
        assertEquals("Partly cloudy, with a low around 45. Light and variable wind becoming south 5 mph.",
                TextHelper.reflowText(wrapped));
        assertEquals("Short line\nnext", TextHelper.reflowText("Short line\nnext"));
    }

    @Test
    public void parsesGeoQueries() {
        Location location = TextHelper.parseGeoLocation("lat=40.1&lon=-75.2");
        assertEquals(40.1, location.getLatitude(), 1e-9);
        assertEquals(-75.2, location.getLongitude(), 1e-9);
        assertNull(TextHelper.parseGeoLocation("lat=north&lon=-75.2"));
        assertNull(TextHelper.parseGeoLocation("lon=-75.2"));
    }

    @Test
    public void greatCircleDistance() {
        // One degree of longitude on the equator is about 111.32 km.
        assertEquals(111.32, GeoMath.greatCircleDistanceKm(0, 0, 0, 1), 0.01);
        // New York to Philadelphia, about 130 km
        assertEquals(130, GeoMath.greatCircleDistanceKm(40.7128, -74.006, 39.9526, -75.1652), 2);
        // the same point, where rounding puts the cosine just above 1
        assertEquals(0, GeoMath.greatCircleDistanceKm(32.21, -110.97, 32.21, -110.97), 1e-9);
    }
}
