/*
 * Calls Icon's static helpers with condition text, codes and icon addresses and compares the file
 * names, descriptions and flags they return, then checks the description one Icon builds from a
 * set image address. Matching ignores case, as the mixed-case inputs show. Null, or for
 * descriptions the empty string, is the expected answer for text the mapping does not know.
 */
package com.solriria.weatherhere.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How condition text, codes and icon addresses map to the bundled icon names. */
@RunWith(RobolectricTestRunner.class)
public class IconNamesTest {

    @Test
    public void conditionTextGivesDayOrNightIconsExceptForSpecialCodes() {
        assertEquals("ovc.png", Icon.iconFromDescription("OVERCAST"));
        assertEquals("sct.png", Icon.iconFromDescription("Partly Cloudy"));
        // The phrase as a whole is not known, so no icon comes back.
        assertNull(Icon.iconFromDescription("Sunny and pleasant"));

        // True picks the day file; false gives the night one, named with an n in front.
        assertEquals("rain.png", Icon.iconFromText("Rain", true));
        assertEquals("nrain.png", Icon.iconFromText("rain", false));
        assertEquals("haze.png", Icon.iconFromText("haze", false)); // no night form
        // Tornado has the same file either way.
        assertEquals("tornado.png", Icon.iconFromText("TORNADO", true));
        assertNull(Icon.iconFromText("meteor shower", true));
        // "ts_warn" is not a standard code though "skc" is.
        assertFalse(Icon.isStandardCode("ts_warn"));
        assertTrue(Icon.isStandardCode("skc"));

        // A known abbreviation is spelled out; unknown text gives the empty string, not null.
        assertEquals("Light snow", Icon.descriptionOfText("LT SNOW"));
        assertEquals("", Icon.descriptionOfText("meteor shower"));
    }

    @Test
    public void iconAddressesSplitIntoCodesAndCoverage() {
        String split = "https://api.weather.gov/icons/land/night/tsra,40/ra,70?size=medium";
        // What follows the day or night segment, up to the query string, comes back; the older
        // image address below gives null.
        assertEquals("tsra,40/ra,70", Icon.extractPath(split));
        assertTrue(Icon.hasNestedPath(split));
        assertTrue(Icon.isNight(split));
        assertEquals("sct", Icon.extractPath("https://api.weather.gov/icons/land/day/sct?size=medium"));
        assertNull(Icon.extractPath("https://forecast.weather.gov/newimages/medium/sct.png"));
        // A single code with coverage has no slash, so it is not nested.
        assertFalse(Icon.hasNestedPath("https://api.weather.gov/icons/land/day/sct,20?size=medium"));

        assertEquals("tsra", Icon.beforeComma("tsra,40"));
        // The part after the comma is trimmed; an empty part or no comma gives null.
        assertEquals("40", Icon.afterComma("tsra, 40"));
        assertNull(Icon.afterComma("tsra,"));
        assertNull(Icon.afterComma("tsra"));

        // A .png address is loaded directly; an icon path with a size query is not.
        assertTrue(Icon.isDirectImage("https://forecast.weather.gov/newimages/medium/nra70.png"));
        assertFalse(Icon.isDirectImage("https://api.weather.gov/icons/land/day/sct?size=medium"));
    }

    @Test
    public void aWindyIconIsDescribedAsWindy() {
        Icon icon = new Icon();
        // The wind_ prefix adds "and windy" to the bkn description.
        icon.setUrl("https://forecast.weather.gov/newimages/medium/wind_bkn.png");
        assertEquals("Mostly cloudy and windy", icon.getDescription());
    }
}
