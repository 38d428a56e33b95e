package com.solriria.weatherhere;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    private static JSONObject fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void opensWithThreeTabsAndTheForecastDaysTheServiceComputed() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start("39.9526,-75.1652");
        StringBuilder screen = new StringBuilder();
        RunApp.print(controller.get().getWindow().getDecorView(), "", screen);
        String text = screen.toString();

        for (String tab : new String[]{"Forecast", "Hourly", "Maps"})
            assertTrue(tab + " in\n" + text, text.contains(tab + "\n"));
        assertTrue(text, text.contains("Philadelphia, PA"));

        JSONObject points = fetch(StandIn.server().baseUrl() + "/points/39.9526,-75.1652");
        JSONArray periods = fetch(points.getJSONObject("properties").getString("forecast"))
                .getJSONObject("properties").getJSONArray("periods");
        for (int i = 0; i < 6; i++) {
            JSONObject period = periods.getJSONObject(i);
            assertTrue(period + " in\n" + text, text.contains(period.getInt("temperature") + "°"));
            if (i == 0 || period.getBoolean("isDaytime"))
                assertTrue(period.getString("name") + " in\n" + text, text.contains(period.getString("name") + "\n"));
        }
        controller.pause().stop().destroy();
    }
}
