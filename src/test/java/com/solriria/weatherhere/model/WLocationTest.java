/*
 * Saves a WLocation under slot 2 of the "locations" preferences and loads it back, checking that
 * coordinates, description and alert flag survive and that an unwritten slot loads as null.
 */
package com.solriria.weatherhere.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WLocationTest {

    @Test
    public void savedLocationLoadsBackFromPreferences() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("locations", Context.MODE_PRIVATE);
        WLocation home = new WLocation(45.5, -122.25, "Portland", "Home", "");
        home.setAlerting(true);
        SharedPreferences.Editor editor = preferences.edit();
        home.save(editor, 2);
        // apply updates the in-memory preferences at once, so the load below sees the values
        // without waiting for the disk write.
        editor.apply();

        // The template carries only the coordinates; description and flag must come from the
        // stored values.
        WLocation loaded = WLocation.load(preferences, 2, new WLocation(45.5, -122.25, null, null, null));
        assertEquals(home, loaded);
        assertEquals("Home", loaded.getDescription());
        assertTrue(loaded.isAlerting());
        // Slot 3 was never written, so load returns null.
        assertNull(WLocation.load(preferences, 3, home));
    }
}
