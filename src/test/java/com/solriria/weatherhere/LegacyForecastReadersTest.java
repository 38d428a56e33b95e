package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.forecast.loader.LegacyForecastLoader;

import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The legacy point forecast's two formats, as the fallback and the legacy path read them. */
@RunWith(RobolectricTestRunner.class)
public class LegacyForecastReadersTest {

    private static Forecast read(String data, boolean json) {
        Forecast forecast = new Forecast();
        AtomicBoolean done = new AtomicBoolean();
        LegacyForecastLoader.loadInto(forecast, data, () -> done.set(true), json);
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end)
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.get());
        return forecast;
    }

    private static List<String> days(Forecast forecast) {
        List<String> days = new ArrayList<>();
        Units units = new Units();
        for (Day day : forecast.getDays())
            days.add(day.getName() + " " + day.getHighTemp(units) + "/" + day.getLowTemp(units));
        return days;
    }

    @Test
    public void jsonStartingAtNightWithAMissingLastHighDropsThatDay() {
        String json = ForecastTabTest.MAPCLICK_JSON
                .replace("[\"Today\",\"Tonight\",\"Thursday\",\"Thursday Night\",\"Friday\",\"Friday Night\"]",
                        "[\"Tonight\",\"Thursday\",\"Thursday Night\",\"Friday\",\"Friday Night\",\"Saturday\"]")
                .replace("[\"High\",\"Low\",\"High\",\"Low\",\"High\",\"Low\"]", "[\"Low\",\"High\",\"Low\",\"High\",\"Low\",\"High\"]")
                .replace("[\"41\",\"30\",\"44\",\"32\",\"47\",\"35\"]", "[\"30\",\"44\",\"32\",\"47\",\"35\",\"M\"]")
                .replace("\"Temp\":\"38\"", "\"Temp\":\"38\",\"Winds\":\"6G15 MPH\",\"Gust\":\"6G15 MPH\",\"Weather\":\"Fog/Mist\",\"Visibility\":\"0.25\"");
        Forecast forecast = read(json, true);
        assertEquals(List.of("Tonight --/30", "Thursday 44/32", "Friday 47/35"), days(forecast));
        assertEquals("Center City Philadelphia, PA", forecast.getNearestCity());
        assertEquals("PA", forecast.getState());
        assertEquals("phi", forecast.getForecastStation());

        Observations now = forecast.getObservations();
        assertEquals("Forecast JSON", now.getStationId());
        assertEquals("KPHL", forecast.getStation().getId());
        assertEquals(38, now.getTemperature(), 0);
        assertEquals(6, now.getWindSpeed(), 0);
        assertEquals(15, now.getRoundedGust(new Units()));
        assertEquals("fg.png", now.getIcon().getUrl()); // from the text, the feed giving no image
        assertEquals(1320, now.getVisibility(), 1e-9);
    }

    @Test
    public void dwmlSeriesLabelledTheWrongWayRoundAreSwapped() {
        String swapped = ForecastTabTest.DWML.replace("Daily Maximum Temperature", "MAX")
                .replace("Daily Minimum Temperature", "Daily Maximum Temperature").replace("MAX", "Daily Minimum Temperature");
        List<String> expected = List.of("Today 41/30", "Thursday 44/32", "Friday 47/35");
        assertEquals(expected, days(read(ForecastTabTest.DWML, false)));
        assertEquals(expected, days(read(swapped, false)));
        assertEquals("Freezing Drizzle", read(ForecastTabTest.DWML, false).getDays()[1].getDescShort());
    }
}
