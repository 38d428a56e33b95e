/*
 * Checks how WLocation parses stored strings of older formats and what makes two locations equal.
 * Stored values pair a "lat,lon" string with fields joined by <seperator>, and the field count
 * decides where the alert flag sits. Identity and the coordinate key use the coordinates rounded
 * to six decimals, whatever the other constructor arguments.
 */
package com.solriria.weatherhere.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WLocationRulesTest {

    @Test
    public void storedValuesOfOlderFormatsParse() {
        // Two fields are name and description; with no flag field alerting is off.
        WLocation two = new WLocation("40.5,-80.25", "Camp<seperator>by the lake");
        assertEquals(40.5, two.getLatitude(), 0);
        assertEquals(-80.25, two.getLongitude(), 0);
        assertEquals("Camp", two.getName());
        assertEquals("by the lake", two.getDescription());
        assertFalse(two.isAlerting());
        assertTrue(new WLocation("40.5,-80.25", "Camp<seperator><seperator>true").isAlerting());
        // With four fields the flag is last and read without regard to case; the empty name falls
        // back to the description for display.
        WLocation four = new WLocation("40.5,-80.25", "<seperator>by the lake<seperator>trips<seperator>TRUE");
        assertTrue(four.isAlerting());
        assertEquals("by the lake", four.getDisplayName());
        // Empty name and description give "Unnamed".
        assertEquals("Unnamed", new WLocation("40.5,-80.25", "<seperator><seperator><seperator>false").getDisplayName());
    }

    @Test
    public void identityIsTheCoordinatesRoundedToSixDecimals() {
        WLocation a = new WLocation(40.1234567, -80.0000004, "A", null, null);
        // 40.1234567 rounds to 40.123457 and −80.0000004 to −80.0.
        assertEquals("40.123457,-80.0", a.getCoordinatesKey());
        // The display text rounds to three decimals.
        assertEquals("Lat 40.123, Lon -80.0", a.getCoordinatesText());
        // 40.1234574 also rounds to 40.123457, so the other fields don't matter; 40.123456 stays
        // apart.
        assertEquals(a, new WLocation(40.1234574, -80.0, "B", "other", "group"));
        assertNotEquals(a, new WLocation(40.123456, -80.0, "A", null, null));
        // The provider is "Saved" followed by the name.
        assertEquals("SavedA", a.getLocation().getProvider());
        assertEquals(40.123457, a.getLocation().getLatitude(), 0);
        // A null name is ignored, leaving "A".
        a.setName(null);
        a.setName(""); // the description: a name must differ from it
        assertEquals("A", a.getName());
    }
}
