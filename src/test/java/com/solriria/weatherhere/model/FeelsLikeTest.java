/*
 * Checks the feels-like math in Observations and Hours and the unit conversions Hours applies to
 * its series, with the shared Units instance setting the chosen units.
 */
package com.solriria.weatherhere.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeelsLikeTest {

    @Test
    public void windChillAndHeatIndex() {
        // 10^0.16 ≈ 1.445, so the standard wind-chill formula gives 35.74 + 18.65 − 51.67 + 18.54
        // ≈ 21.25.
        assertEquals(21.2, Observations.computeWindChill(30, 10), 0.1);
        // At 3 mph the temperature comes back unchanged.
        assertEquals(30, Observations.computeWindChill(30, 3), 0);
        assertEquals(86.46, Observations.computeHeatIndex(85, 50), 0.01);
        // 64.65 is 0.5 × (66 + 61 + (66 − 68) × 1.2 + 50 × 0.094).
        assertEquals(64.65, Observations.computeHeatIndex(66, 50), 0.01);
    }

    @Test
    public void hourlyFeelsLikeUsesWindBelowSeventyAndHumidityAbove() {
        Hours hours = new Hours(new long[]{0L, 3600000L, 7200000L});
        hours.setTemperatures(new double[]{30, 85, Double.NaN});
        hours.setWindSpeedsPlaceholder(new double[]{10, 10, 10});
        hours.setHumidities(new double[]{90, 50, 50});
        hours.setCloudCovers(new double[]{0, 0, 0});
        // Hour 0 (30°, wind 10) takes the wind chill 21.25 and hour 1 (85°, 50%) the heat index
        // 86.46, each rounded to whole degrees; the missing temperature stays NaN.
        hours.computeFeelsLike();
        assertArrayEquals(new double[]{21, 86, Double.NaN}, hours.getFeelsLike(), 0);
    }

    @Test
    public void hourlySeriesConvertToTheChosenUnits() {
        Hours hours = new Hours(new long[]{0L});
        Units units = Units.getInstance();
        // The conversions below follow the units set on this shared instance.
        units.unitSystem = Units.UnitSystem.METRIC;
        units.temperatureUnit = Units.TemperatureUnit.CELSIUS;
        units.pressureUnit = Units.PressureUnit.MILLIBARS;
        assertArrayEquals(new double[]{0, 100}, hours.convertTemperatures(new double[]{32, 212}), 1e-9);
        assertArrayEquals(new double[]{1012.79}, hours.convertPressures(new double[]{29.92}), 1e-9);
        // Index 0 of the series, one inch, comes back as text in millimetres.
        assertEquals("25.4 mm", hours.formatDecimal(new double[]{1}, 0));
    }
}
