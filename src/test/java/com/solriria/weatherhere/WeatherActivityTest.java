/*
 * Opens the main activity at a Philadelphia point and checks that the screen text shows the three
 * tabs, the place name and the first six forecast periods that the service returns for that same
 * point.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    @Test
    public void opensWithThreeTabsAndTheForecastDaysTheServiceComputed() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start("39.9526,-75.1652");
        String text = RunApp.screen(controller.get().getWindow().getDecorView());

        for (String tab : new String[]{"Forecast", "Hourly", "Maps"})
            assertTrue(tab + " in\n" + text, text.contains(tab + "\n"));
        assertTrue(text, text.contains("Philadelphia, PA"));

        JSONArray periods = RunApp.periods("39.9526,-75.1652");
        for (int i = 0; i < 6; i++) {
            JSONObject period = periods.getJSONObject(i);
            // Every period's temperature must appear with a degree sign. Names are checked only
            // for the first period and for daytime ones, and a tab or a name must end a line,
            // which is why a newline is appended.
            assertTrue(period + " in\n" + text, text.contains(period.getInt("temperature") + "°"));
            if (i == 0 || period.getBoolean("isDaytime"))
                assertTrue(period.getString("name") + " in\n" + text, text.contains(period.getString("name") + "\n"));
        }
        controller.pause().stop().destroy();
    }
}
