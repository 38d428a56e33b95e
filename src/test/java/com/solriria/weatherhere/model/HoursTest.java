/*
 * Each test builds an Hours from timestamp strings made by hoursFrom, fills raw series through the
 * setters, runs one processing step and compares the getters' arrays, with NaN marking a missing
 * value. The default time zone is forced to UTC around every test so that labels made in the
 * device's zone come out the same on any machine. The parent test also round-trips an Hours
 * through a Parcel to show that the merged series survive saved state.
 */
package com.solriria.weatherhere.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** The Hourly tab's model: labels and day boundaries, sanitizing, the snow estimate, history merging, daylight. */
@RunWith(RobolectricTestRunner.class)
public class HoursTest {
    /**
     * Named NaN so expected arrays read like the data; JUnit's double array comparison counts NaN
     * as equal to NaN.
     */
    private static final double NaN = Double.NaN;
    private TimeZone zone;

    @Before
    public void setUp() {
        // The earlier default is kept so tearDown can put it back, since the default zone is
        // global to the JVM and would otherwise carry into later tests.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Makes count timestamps one hour apart from firstHour, e.g. ("2026-01-05", 22, 2, "-05:00")
     * gives 22:00 and 23:00 that day at -05:00; the hour is not wrapped, so firstHour + count − 1
     * must stay at most 23.
     */
    private static String[] hoursFrom(String day, int firstHour, int count, String offset) {
        String[] dates = new String[count];
        for (int i = 0; i < count; i++)
            dates[i] = String.format("%sT%02d:00:00%s", day, firstHour + i, offset);
        return dates;
    }

    @Test
    public void labelsHoursInTheirOwnZoneAndStartsADayAtMidnight() {
        // Both hours fall on one day, so this series has no day boundary.
        Hours hours = new Hours(hoursFrom("2026-01-05", 22, 2, "-05:00"), false);
        Hours next = new Hours(new String[]{"2026-01-05T22:00:00-05:00", "2026-01-05T23:00:00-05:00",
                "2026-01-06T00:00:00-05:00", "2026-01-06T01:00:00-05:00"}, false);
        // With false each hour is labeled in the offset written in its own timestamp, so
        // 22:00-05:00 reads as 10pm and midnight as 12am.
        assertArrayEquals(new String[]{"10pm", "11pm", "12am", "1am"}, next.getHourLabels());
        assertArrayEquals(new String[]{"Monday", "Monday", "Tuesday", "Tuesday"}, next.getDayLabels());
        assertArrayEquals(new String[]{"Mon", "Mon", "Tue", "Tue"}, next.getShortDayLabels());
        // 2 is the index of Tuesday's first hour.
        assertArrayEquals(new int[]{2}, next.getDayBoundaries());
        // Index 1 lies before the boundary at 2, so it belongs to day 0.
        assertEquals(0, next.findDayIndex(1));
        assertEquals(0, hours.getDayBoundaries().length);
        // the other mode labels in the device's zone (UTC here)
        assertArrayEquals(new String[]{"3am", "4am"}, new Hours(hoursFrom("2026-01-05", 22, 2, "-05:00"), true).getHourLabels());
    }

    @Test
    public void sanitizeDropsValuesOutOfRangeOrJumpingAndTheMinus80Sentinel() {
        Hours hours = new Hours(hoursFrom("2026-01-05", 0, 4, "+00:00"), false);
        hours.setTemperatures(new double[]{50, 140, 55, 300});
        hours.setDewPoints(new double[]{-20, -80, -60, -80});
        hours.setHumidities(new double[]{-1, 0, 100, 101});
        hours.setPrecipAmounts(new double[]{0, 20, 20.5, NaN});
        hours.setWindSpeedsPlaceholder(new double[]{0, 500, 501, -1});
        // Reading the expected arrays, humidity keeps 0 and 100 but drops −1 and 101,
        // precipitation keeps 20 but drops 20.5, and wind keeps 500 but drops 501 and −1.
        hours.sanitize();
        // 140 and 300 both become NaN while 50 and 55 stay.
        assertArrayEquals(new double[]{50, NaN, 55, NaN}, hours.getTemperatures(), 0);
        assertArrayEquals(new double[]{-20, -80, -60, -80}, hours.getDewPoints(), 0); // only temperatures lose -80
        assertArrayEquals(new double[]{NaN, 0, 100, NaN}, hours.getHumidities(), 0);
        assertArrayEquals(new double[]{0, 20, NaN, NaN}, hours.getPrecipAmounts(), 0);
        assertArrayEquals(new double[]{0, 500, NaN, NaN}, hours.getWindSpeeds(), 0);

        Hours cold = new Hours(hoursFrom("2026-01-05", 0, 4, "+00:00"), false);
        // The first −80 follows only −20, so it is dropped; the second follows −60 and is kept.
        cold.setTemperatures(new double[]{-20, -80, -60, -80});
        cold.sanitize();
        // -80 is a missing reading unless an earlier reading was already below -50
        assertArrayEquals(new double[]{-20, NaN, -60, -80}, cold.getTemperatures(), 0);
    }

    @Test
    public void snowEstimateScalesLiquidByTemperatureFromMinus40To34() {
        Hours hours = new Hours(hoursFrom("2026-01-05", 0, 5, "+00:00"), false);
        hours.setTemperatures(new double[]{20, 32, 35, -41, 10});
        hours.setPrecipAmounts(new double[]{0.1, 0.1, 0.1, 0.1, 0});
        // From the expected array: 0.1 liquid gives 1.0 at 32° and 1.46 at 20°, 35° (above 34) and
        // −41° (below −40) give 0, and zero liquid gives 0 at any temperature.
        hours.computeAdjustedPrecip();
        assertArrayEquals(new double[]{1.46, 1.0, 0, 0, 0}, hours.getAdjustedPrecip(), 1e-9);
    }

    @Test
    public void historyParentComesFirstInEverySeriesAndLabel() {
        Hours history = new Hours(hoursFrom("2026-01-05", 21, 2, "+00:00"), false);
        history.setTemperatures(new double[]{30, 31});
        history.setPressures(new double[]{29.9, 30.0});
        Hours forecast = new Hours(new String[]{"2026-01-05T23:00:00+00:00", "2026-01-06T00:00:00+00:00", "2026-01-06T01:00:00+00:00"}, false);
        forecast.setTemperatures(new double[]{32, 33, 34});
        forecast.setPrecipChances(new double[]{10, 20, 30});
        // The history ends at 22:00 and the forecast starts at 23:00, so together they cover five
        // consecutive hours.
        forecast.setParent(history);

        assertTrue(forecast.hasParent());
        // totalCount counts parent and own hours (2 + 3); parentTotalCount only the parent's.
        assertEquals(5, forecast.totalCount());
        assertEquals(2, forecast.parentTotalCount());
        assertArrayEquals(new double[]{30, 31, 32, 33, 34}, forecast.getTemperatures(), 0);
        // The parent has no precipitation chances, so its two places are filled with NaN ahead of
        // the forecast's values.
        assertArrayEquals(new double[]{NaN, NaN, 10, 20, 30}, forecast.getPrecipChances(), 0);
        // Only the parent has pressures, and the result holds just those two, with no padding for
        // the forecast's hours.
        assertArrayEquals(new double[]{29.9, 30.0}, forecast.getPressures(), 0);
        assertArrayEquals(new String[]{"9pm", "10pm", "11pm", "12am", "1am"}, forecast.getHourLabels());
        assertArrayEquals(new String[]{"Monday", "Monday", "Monday", "Tuesday", "Tuesday"}, forecast.getDayLabels());
        // Index 1 is the forecast's own midnight, not its place 3 in the merged series.
        assertArrayEquals(new int[]{1}, forecast.getDayBoundaries()); // its own: the parent has none

        // kept across the fragment's saved state
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(forecast, 0);
        // Rewinds so the read starts where the write began.
        parcel.setDataPosition(0);
        Hours restored = parcel.readParcelable(Hours.class.getClassLoader());
        // Returns the parcel to the pool once the read is done.
        parcel.recycle();
        assertArrayEquals(new double[]{30, 31, 32, 33, 34}, restored.getTemperatures(), 0);
        assertArrayEquals(new double[]{NaN, NaN, 10, 20, 30}, restored.getPrecipChances(), 0);
        assertArrayEquals(forecast.getDayLabels(), restored.getDayLabels());

        // Null detaches the parent, and the getters go back to the forecast's own three hours.
        forecast.setParent(null);
        assertEquals(3, forecast.totalCount());
        assertArrayEquals(new double[]{32, 33, 34}, forecast.getTemperatures(), 0);
    }

    @Test
    public void daytimeFlagsFollowSunriseAndSunsetAtThePlace() {
        // A new Location has latitude and longitude 0, putting the place on the equator at the
        // prime meridian.
        Location equator = new Location("test");
        Hours hours = new Hours(hoursFrom("2026-06-21", 0, 24, "+00:00"), false);
        hours.computeDaytimeFlags(equator, new Forecast(), false);
        boolean[] day = hours.getDaytimeFlags();
        assertEquals(24, day.length);
        // about 6:00 to 18:05 UTC at 0,0 in June
        for (int h : new int[]{0, 3, 5, 19, 23})
            assertFalse("hour " + h, day[h]);
        // Hours 6 and 18 straddle sunrise and sunset and are left unchecked.
        for (int h : new int[]{7, 12, 17})
            assertTrue("hour " + h, day[h]);
    }
}
