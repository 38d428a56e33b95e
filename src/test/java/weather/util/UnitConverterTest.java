/*
 * Checks UnitConverter's conversions from US units to those a Units object selects. A default
 * Units and a NaN value must pass through unchanged. It also checks the sixteen compass points and
 * the rewriting of numbers inside forecast text. Plain JUnit suffices here.
 */
package weather.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solriria.weatherhere.model.Units;

import org.junit.Test;

public class UnitConverterTest {

    /**
     * Builds a fully metric Units; the tests then change single fields on the returned object.
     */
    private static Units metric() {
        Units units = new Units();
        units.unitSystem = Units.UnitSystem.METRIC;
        units.temperatureUnit = Units.TemperatureUnit.CELSIUS;
        units.speedUnit = Units.SpeedUnit.KPH;
        units.pressureUnit = Units.PressureUnit.MILLIBARS;
        return units;
    }

    @Test
    public void convertsFromUsUnitsToTheChosenOnes() {
        Units metric = metric();
        // 212 °F is (212 − 32) × 5/9 = 100 °C.
        assertEquals(100, UnitConverter.convertTemperature(212, metric), 1e-9);
        metric.temperatureUnit = Units.TemperatureUnit.KELVIN;
        // 32 °F is 0 °C, plus 273.15 for kelvin.
        assertEquals(273.15, UnitConverter.convertTemperature(32, metric), 1e-9);
        // 10 mph × 1.609 ≈ 16.09 kph; in knots, 10 × 0.869 ≈ 8.69.
        assertEquals(16.09, UnitConverter.convertSpeed(10, metric), 0.01);
        metric.speedUnit = Units.SpeedUnit.KNOTS;
        assertEquals(8.69, UnitConverter.convertSpeed(10, metric), 0.01);
        assertEquals(1012.8, UnitConverter.convertPressure(29.92, metric), 0.1);
        // 1 inch is 25.4 mm.
        assertEquals(25.4, UnitConverter.convertLength(1, metric), 1e-9);
        // 10,000 ft × 0.3048 = 3,048 m, expected as 3.048, so the metric distance is in
        // kilometres.
        assertEquals(3.048, UnitConverter.convertDistance(10000, metric), 1e-3);
    }

    @Test
    public void usUnitsAndMissingValuesPassThrough() {
        Units us = new Units();
        assertEquals(50, UnitConverter.convertTemperature(50, us), 0);
        // 5280 ft gives 1 with a default Units, so the distance comes out in miles.
        assertEquals(1, UnitConverter.convertDistance(5280, us), 1e-9);
        assertEquals(2, UnitConverter.convertLength(2, us), 0);
        assertTrue(Double.isNaN(UnitConverter.convertSpeed(Double.NaN, metric())));
    }

    @Test
    public void compassPointsAreSixteenEqualSteps() {
        String[] points = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
                "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        for (int i = 0; i < points.length; i++)
            assertEquals(points[i], i * 22.5, UnitConverter.compassToDegrees(points[i]), 0);
        // VRB is expected to give 999, and an unknown word NaN.
        assertEquals(999, UnitConverter.compassToDegrees("VRB"), 0);
        assertTrue(Double.isNaN(UnitConverter.compassToDegrees("north")));
    }

    @Test
    public void forecastTextKeepsTheCommaAfterATemperatureAndTheWordBeforeASpeed() {
        // 75 °F ≈ 23.9 → 24, 70 °F ≈ 21.1 → 21, 10 mph ≈ 16.09 → 16. The comma after 75 and the
        // word "to" before 10 must survive the rewrite.
        assertEquals("High near 24, with temperatures falling to around 21 in the afternoon. West wind increasing to 16 kph.",
                UnitConverter.convertForecastUnits("High near 75, with temperatures falling to around 70 in the afternoon. West wind increasing to 10 mph.", metric()));
    }
}
