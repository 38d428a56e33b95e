/*
 * Holds an hourly forecast as parallel per-hour arrays and derives hour labels, day labels and day
 * boundaries from the hour times, which arrive either as date strings or as millisecond times.
 * Callers fill the data arrays through the setters. Then sanitize filters them, and
 * computeFeelsLike, computeAdjustedPrecip and computeDaytimeFlags derive further arrays from what
 * is already set. setParent links an earlier block whose hours the getters place in front of this
 * object's, padding with NaN, null or false where the parent lacks an array; the parent needs its
 * labels before it is linked, since its entry count comes from them. Display helpers convert
 * values through the shared Units instance and round or format them, and the whole object, parent
 * included, travels through a Parcel.
 */
package com.solriria.weatherhere.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import weather.util.DateUtils;
import weather.util.GeoMath;
import weather.util.UnitConverter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

/**
 * Hourly weather forecast model holding parallel arrays indexed by hour
 * for temperature, wind, humidity, precipitation, UV, and other conditions.
 * Day boundaries and time labels are derived from the dates of the hours.
 */
public class Hours implements Parcelable {
    /**
     * Each per-hour array is indexed from this object's first hour and may be null when never set;
     * a getter with a parent then returns the parent's array alone.
     */
    private double[] temperatures;
    private double[] feelsLike;
    private double[] dewPoints;
    private double[] windSpeeds;
    private double[] windGusts;
    private double[] airQualities;
    private double[] humidities;
    private double[] precipChances;
    private double[] cloudCovers;
    private double[] visibilities;
    private double[] ozoneLevels;
    private double[] pressures;
    private double[] precipAmounts;
    private double[] adjustedPrecip;
    private double[] uvIndexes;
    private String[] conditionIcons;
    private String[] hourLabels;

    /**
     * Per-hour day part of each label, the text after its first comma; neighbours with equal text
     * belong to the same day.
     */
    private String[] dayLabels;
    /**
     * First three characters of each day label.
     */
    private String[] shortDayLabels;
    /**
     * Indices of the hours whose day label differs from the one before, e.g. 24 hours of one day
     * followed by hours of the next give {24}.
     */
    private int[] dayBoundaries;
    /**
     * Forecast start as a date string; its zone offset feeds timeZoneOffset, and
     * computeDaytimeFlags parses it again.
     */
    private String startDate;
    /**
     * Milliseconds between the start date's zone offset and the device zone's current offset, e.g.
     * -5 h and -8 h give -18000000 + 28800000 = 10800000.
     */
    private int timeZoneOffset;
    /**
     * Per-hour daytime result of computeDaytimeFlags; null until that method runs.
     */
    private boolean[] daytimeFlags;

    /**
     * Earlier block whose entries come before this object's in the merged getters; only the
     * parent's own arrays are merged, not those of its parent.
     */
    private Hours parent;
    /**
     * NaN-filled prefix sized to the parent's total count, put before this object's values when
     * the parent has no such array.
     */
    private double[] nanPadding;

    // Cached merged values to avoid repeated allocation
    private String[] mergedShortDayLabels;
    /**
     * Built on the first getDayLabels call with a parent and returned on every later call.
     */
    private String[] mergedDayLabels;
    /**
     * Built on the first merged getDayBoundaries call and returned on every later call.
     */
    private int[] cachedDayBoundaries;

    // Scale table for adjusting precip amounts with temperature
    private double[] scaleTable =  new double[]{
            50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 49.5,
            49, 48.5, 48, 47.5, 47, 46.5, 46, 45.5, 45, 44, 43,
            42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30,
            29, 28, 27, 26, 25, 24.5, 24, 23.5, 23, 22.5, 22,
            21.5, 21, 20.5, 20, 19.5, 19, 18.5, 18, 17.5, 17,
            16.5, 16, 15.5, 15, 14.6, 14.2, 13.8, 13.4, 13, 12.6,
            12.2, 11.8, 11.4, 11, 10.7, 10.3, 10, 9, 8, 7, 6, 5,
            4.5, 4, 3.5
    };

    // Reference table, not read by this class
    private double [] referenceTable = new double[]{
            128.212, 125.475, 122.66, 119.776, 116.834, 113.841, 110.808,
            107.743, 104.655, 101.553, 98.4469, 95.3453, 92.2573, 89.192,
            86.1586, 83.1661, 80.2237, 77.3404, 74.5254, 71.7877, 69.1364,
            66.5807, 64.1296, 61.7922, 59.5777, 57.4951, 55.5535, 53.7621,
            52.1299, 50.666, 49.3789, 48.2633, 47.2998, 46.4687, 45.7501,
            45.1241, 44.5708, 44.0705, 43.6032, 43.1491, 42.6883, 42.201,
            41.6674, 41.0675, 40.3815, 39.5897, 38.6765, 37.6302, 36.4393,
            35.0923, 33.5778, 31.8842, 30, 27.9353, 25.7857, 23.6685,
            21.7009, 20, 18.652, 17.6186, 16.8303, 16.2178, 15.7116, 15.2424,
            14.7424, 14.1813, 13.5665, 12.9069, 12.2115, 11.4893, 10.7491,
            10, 9.25088, 8.51071, 7.78845, 7.09306, 6.43348, 5.81867, 5.25759,
            4.7592, 4.33243
    };

    /**
     * Creates hours data by parsing date strings.
     *
     * @param dates          Array of date time strings
     * @param isPacificSlope true to label the dates without the start date's time zone offset
     */
    public Hours(String[] dates, boolean isPacificSlope) {
        // The raw first string is kept as the start date, so initFromDates does not derive it and
        // the zone offset comes from this text. An empty array throws here.
        startDate = dates[0];

        SimpleDateFormat inputFormat = DateUtils.getInputFormat();
        SimpleDateFormat outputFormat = DateUtils.getOutputFormat();
        Date[] parsedDates = new Date[dates.length];
        for (int i = 0; i < dates.length; i++) {
            // Each string is parsed through the input and output formats, and the results keep the
            // input order.
            Date date = DateUtils.parseDate(dates[i], inputFormat, outputFormat);
            parsedDates[i] = date;
        }

        initFromDates(parsedDates, isPacificSlope);
    }

    /**
     * Creates hours data from pre-parsed time arrays.
     *
     * @param timeList Times of the forecasts in milliseconds
     */
    public Hours(long[] timeList) {
        // startDate stays null here, so initFromDates formats it from the first time.
        Date[] parsedDates = new Date[timeList.length];
        for (int i = 0; i < timeList.length; i++)
            parsedDates[i] = new Date(timeList[i]);

        initFromDates(parsedDates, false);
    }

    /**
     * Scans back from end - 1 and returns the nearest non-NaN value, or NaN when values is null,
     * end is 0 or every earlier entry is NaN. E.g. {5, NaN, NaN} with end 3 gives 5.
     */
    private double previousValid(double[] values, int end) {
        if (values != null && end > 0) {
            for (int i = end-1; i >= 0; i--) {
                if (!Double.isNaN(values[i]))
                    return values[i];
            }
        }
        return Double.NaN;
    }

    /**
     * Fills the three label arrays, one slot per date, and records each index where the day label
     * changes.
     */
    private void initFromDates(Date[] dates, boolean isPacificSlope) {
        int count = dates.length;
        hourLabels = new String[count];
        dayLabels = new String[count];
        shortDayLabels = new String[count];

        /*
         * If not set already, derive the start date from the first date.
         */
        SimpleDateFormat sdf = DateUtils.getInputFormat();
        if (startDate == null) {
            startDate = sdf.format(dates[0]);
        }
        // Offset hours from the start date become milliseconds, then the device zone's offset at
        // the current moment is subtracted.
        timeZoneOffset = DateUtils.parseOffsetHours(startDate) * 3600000;
        Calendar cal = Calendar.getInstance();
        timeZoneOffset = timeZoneOffset - cal.getTimeZone().getOffset(cal.getTime().getTime());

        int[] boundaries = new int[count];
        int boundaryCount = 0;
        for (int i = 0; i < count; i++) {
            String splitTime;
            if (isPacificSlope) {
                splitTime = DateUtils.getDayLabel(dates[i]);
            } else {
                splitTime = DateUtils.getTimeLabel(dates[i], timeZoneOffset);
            }
            // A date with no label is skipped, leaving null in all three label arrays at that
            // index; the next labelled hour then differs from that null and is recorded as a
            // boundary.
            if (splitTime == null) {
                continue;
            }
            int commaLoc = splitTime.indexOf(",");
            // Labels must contain a comma; the hour part is lower-cased.
            hourLabels[i] = splitTime.substring(0, commaLoc).toLowerCase();

                /*
                 * The text before the first comma is the hour label,
                 * the rest is the day name.
                 */
            dayLabels[i] = splitTime.substring(commaLoc + 1);
            // Needs a day part of at least three characters.
            shortDayLabels[i] = dayLabels[i].substring(0, 3);
            if (i > 0 && !dayLabels[i].equals(dayLabels[i - 1])) {
                // Boundaries are collected in order into an array sized for the worst case, then
                // trimmed to the count found.
                boundaries[boundaryCount++] = i;
            }
        }
        dayBoundaries = new int[boundaryCount];
        System.arraycopy(boundaries, 0, dayBoundaries, 0, dayBoundaries.length);
    }

    /**
     * Turns each -80 after index 0 into NaN unless an earlier non-NaN value is below -50. E.g.
     * {10, -80} becomes {10, NaN}, while {-60, -80} is kept. The first entry is never changed.
     */
    private void clearSentinels(double[] values) {
        if (values != null && values.length > 1) {
            for (int i = 1; i < values.length; i++) {
                if (values[i] == -80.0) {
                    boolean reported = false;
                    for (int j = 0; j < i; j++) {
                        if (!Double.isNaN(values[j]) && values[j] < -50) {
                            reported = true;
                            break;
                        }
                    }
                    if (!reported) {
                        values[i] = Double.NaN;
                    }
                }
            }
        }
    }

    /**
     * Returns the parent's values followed by this object's. When this object lacks the array the
     * parent's array is returned alone, so it can be shorter than the hour count; when only the
     * parent lacks it, nanPadding fills the front. E.g. 24 padding entries and 48 own values give
     * 72, own values starting at index 24.
     */
    private double[] mergeDoubles(double[] values, double[] parentValues) {
        if (values == null)
            return parentValues;

        double[] parent = parentValues != null ? parentValues : nanPadding;
        double[] merged = new double[parent.length + values.length];
        System.arraycopy(parent, 0, merged, 0, parent.length);
        System.arraycopy(values, 0, merged, parent.length, values.length);
        return merged;
    }

    private String[] mergeStrings(String[] values, String[] parentValues) {
        if (values == null)
            return parentValues;

        // String padding is null entries, as many as nanPadding holds.
        String[] parent = parentValues != null ? parentValues : new String[nanPadding.length];
        String[] merged = new String[parent.length + values.length];
        System.arraycopy(parent, 0, merged, 0, parent.length);
        System.arraycopy(values, 0, merged, parent.length, values.length);
        return merged;
    }

    private boolean[] mergeBooleans(boolean[] values, boolean[] parentValues) {
        if (values == null)
            return parentValues;

        // Boolean padding is false entries, as many as nanPadding holds.
        boolean[] parent = parentValues != null ? parentValues : new boolean[nanPadding.length];
        boolean[] merged = new boolean[parent.length + values.length];
        System.arraycopy(parent, 0, merged, 0, parent.length);
        System.arraycopy(values, 0, merged, parent.length, values.length);
        return merged;
    }

    /**
     * Bounds are inclusive; NaN stays NaN because both comparisons are false for it.
     */
    private void clampRange(double[] arr, double min, double max) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] < min || arr[i] > max) arr[i] = Double.NaN;
            }
        }
    }

    /**
     * Works in place from the front, so each value is compared with the nearest earlier value
     * still kept after filtering. E.g. with maxJump 80, {50, 140, 60} becomes {50, NaN, 60}: 140
     * is 90 from 50, and 60 is then compared with 50.
     */
    private void filterJumps(double[] arr, double min, double max, double maxJump) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                // values out of range or too far from the previous valid value become NaN
                double prevVal = previousValid(arr, i);

                double updateVal = arr[i];
                // NaN fails the range test and stays NaN; the first valid value is only
                // range-checked.
                if ((updateVal >= min && updateVal <= max) && (Double.isNaN(prevVal) || Math.abs(arr[i] - prevVal) <= maxJump)) {
                    // unmodified
                } else {
                    arr[i] = Double.NaN;
                }
            }
        }
    }

    /*
     * Counts the entries of this object and of its parents.
     */
    public int totalCount() {
        // Recurses through the whole parent chain, counting entries by the length of hourLabels, so
        // hourLabels must be set at every level.
        return hourLabels.length + (parent == null ? 0 : parent.totalCount());
    }

    /**
     * With a parent and an own array, the getters build a fresh merged array on each call, parent
     * entries first; otherwise they return a stored array itself, either this object's or the
     * parent's.
     */
    public double[] getAdjustedPrecip() {
        return parent == null ? adjustedPrecip : mergeDoubles(adjustedPrecip, parent.adjustedPrecip);
    }

    /**
     * Counts only the parent's own day boundaries, not those of further ancestors.
     */
    public int parentDayCount() {
        if (parent == null) return 0;
        return parent.dayBoundaries.length;
    }

    /**
     * Entries across the whole parent chain; 0 without a parent.
     */
    public int parentTotalCount() {
        return parent == null ? 0 : parent.totalCount();
    }

    public boolean[] getDaytimeFlags() {
        return parent == null ? daytimeFlags : mergeBooleans(daytimeFlags, parent.daytimeFlags);
    }

    public double[] getTemperatures() {
        return parent == null ? temperatures : mergeDoubles(temperatures, parent.temperatures);
    }

    public String[] getHourLabels() {
        return parent == null ? hourLabels : mergeStrings(hourLabels, parent.hourLabels);
    }

    public double[] getAirQualities() {
        return parent == null ? airQualities : mergeDoubles(airQualities, parent.airQualities);
    }

    public double[] getWindGusts() {
        return parent == null ? windGusts : mergeDoubles(windGusts, parent.windGusts);
    }

    public double[] getWindSpeeds() {
        return parent == null ? windSpeeds : mergeDoubles(windSpeeds, parent.windSpeeds);
    }

    /**
     * Needs non-empty label arrays and at least one data array set; an array holding only NaN
     * still counts.
     */
    public boolean hasForecast() {
        if (this.hourLabels == null || this.dayLabels == null) return false;
        return this.hourLabels.length > 0 && this.dayLabels.length > 0 && countData() > 0;
    }

    /**
     * Test if the weather data has any value that is not NaN.
     */
    public boolean hasValues(double[] values) {
        if (values != null && values.length > 0) {
            for (double value : values) {
                if (!Double.isNaN(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasParent() {
        return this.parent != null;
    }

    /**
     * A combined Wind Chill / Heat Index display value.
     *
     * @see Observations
     */
    public void computeFeelsLike() {
        // Without any real temperature, feelsLike keeps its previous value; otherwise it is
        // rebuilt with one entry per temperature.
        if (this.hasValues(this.temperatures)) {
            int count = this.temperatures.length;
            this.feelsLike = new double[count];
            for (int i = 0; i < count; i++) {
                if (Double.isNaN(this.temperatures[i])) {
                    this.feelsLike[i] = Double.NaN;
                } else if (this.temperatures[i] < 70 && this.windSpeeds != null && this.windSpeeds.length > i && !Double.isNaN(this.windSpeeds[i])) {
                    // Wind chill applies below 70 when that hour's wind speed is known. Otherwise
                    // heatIndex is tried with that hour's relative humidity as its second argument.
                    // Results are rounded to whole numbers.
                    this.feelsLike[i] = (double) Math.round(Observations.computeWindChill(this.temperatures[i], this.windSpeeds[i]));
                } else if (this.humidities != null && this.humidities.length > i && !Double.isNaN(this.humidities[i])) {
                    this.feelsLike[i] = (double) Math.round(Observations.computeHeatIndex(this.temperatures[i], this.humidities[i]));
                } else {
                    this.feelsLike[i] = Double.NaN;
                }
            }
        }
    }

    /**
     * Scales the precipitation amounts by a temperature-dependent factor
     * for temperatures from -40 to 34.
     */
    public void computeAdjustedPrecip() {
        // Entries stay 0 when the amount is not positive or is NaN, or when the temperature is NaN
        // or outside -40 to 34; the array is built only when both inputs hold a real value.
        if (hasValues(this.precipAmounts) && hasValues(this.temperatures)) {
            int length = Math.min(this.precipAmounts.length, this.temperatures.length);
            this.adjustedPrecip = new double[length];
            for (int i = 0; i < length; i++) {
                if (this.precipAmounts[i] > 0 &&
                        this.temperatures[i] <= 34 &&
                        this.temperatures[i] >= -40) {
                    // The rounded temperature plus 40 picks the factor, so -40 maps to index 0 and
                    // 34 to 74 of the 81 entries. E.g. 32 gives index 72, factor 10, so 0.1
                    // becomes 1.0.
                    int index = (int) (Math.round(this.temperatures[i]) + 40);
                    adjustedPrecip[i] = precipAmounts[i] * scaleTable[index];
                }
            }
        }
    }

    /**
     * Computes for each hour whether it falls in the daytime.
     *
     * @param location       position used for sunrise and sunset
     * @param months         forecast holding the time zone offset
     * @param isPacificSlope true to ignore the start date's time zone offset
     */
    public void computeDaytimeFlags(Location location, Forecast months, boolean isPacificSlope) {
        Calendar.getInstance();
        try {
            // Allocated before the steps that can fail, so a failure caught below leaves every
            // flag false. A null hourLabels fails here instead and keeps the previous flags.
            daytimeFlags = new boolean[hourLabels.length];
            // A zero offset on the forecast is treated as unset and read from startDate.
            if (months.getZoneOffset() == 0) {
                // parse it from the startDate
                months.parseZoneOffset (startDate);
            }
            Date sd = DateUtils.parseStartDate(startDate);
            // Pacific-slope mode drops the start date's offset.
            int tzOffset = isPacificSlope ? 0 : timeZoneOffset;
            TimeZone timeZone = TimeZone.getDefault();
            // The raw offset is the negated label offset, or the forecast offset minus it when
            // that is non-zero. E.g. a forecast offset of -18000000 with a tzOffset of 10800000
            // gives -28800000.
            timeZone.setRawOffset(-tzOffset);
            if (months.getZoneOffset() != 0) {
                timeZone.setRawOffset(months.getZoneOffset() - tzOffset);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(sd);
            // Hour of day of the start date in the device calendar, taken as the hour of index 0;
            // later indices assume one step per hour.
            int offsetHour = cal.get(Calendar.HOUR_OF_DAY);

            com.luckycatlabs.sunrisesunset.dto.Location geoPoint = new com.luckycatlabs.sunrisesunset.dto.Location(location.getLatitude(), location.getLongitude());
            SunriseSunsetCalculator dw = new SunriseSunsetCalculator(geoPoint, timeZone);

            // add 30 minutes so the hours round to the nearest hour
            Calendar start = dw.getOfficialSunriseCalendarForDate(cal);
            Calendar end = dw.getOfficialSunsetCalendarForDate(cal);
            start.add(Calendar.MINUTE, 30);
            end.add(Calendar.MINUTE, 30);
            // Sunrise and sunset come from the start date only and are used for every hour. E.g.
            // sunrise 6:40 becomes 7:10 and gives 7, and sunset 19:20 becomes 19:50 and gives 19,
            // so the strict comparisons below mark hours 8 through 18 as daytime.
            int sunrise = start.get(Calendar.HOUR_OF_DAY);
            int sunset = end.get(Calendar.HOUR_OF_DAY);
            for (int i = 0; i < daytimeFlags.length; i++) {
                // Wraps past midnight, e.g. offsetHour 22 and i = 3 give hour 1.
                int time = (offsetHour + i) % 24;
                // When the window's start is not before its end, sunset falls on the next day, so
                // the hours after sunrise and those before sunset count as daytime.
                if (start.before(end)) {
                    daytimeFlags[i] = time > sunrise && time < sunset;
                } else {
                    daytimeFlags[i] = time > sunrise || time < sunset;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    /**
     * Edits the stored arrays in place, so arrays passed to the setters change too. Temperatures
     * are jump-filtered before -80 entries are checked, so a -80 reached by a step of more than 80
     * is already NaN by then.
     */
    public void sanitize() {
        filterJumps(this.temperatures, -200, 200, 80);
        clearSentinels(this.temperatures);
        filterJumps(this.dewPoints, -200, 200, 80);
        clampRange(this.windSpeeds, 0, 500);
        clampRange(this.windGusts, 0, 500);
        clampRange(this.humidities, 0, 100);
        clampRange(this.precipChances, 0, 100);
        clampRange(this.cloudCovers, 0, 100);
        clampRange(this.precipAmounts, 0, 20);
    }

    public double[] getHumidities() {
        return parent == null ? humidities : mergeDoubles(humidities, parent.humidities);
    }

    public double[] getPrecipChances() {
        return parent == null ? precipChances : mergeDoubles(precipChances, parent.precipChances);
    }

    /**
     * Rounds to a whole number, e.g. 56.6 gives "57%"; returns null when pos is past the end or
     * the value is NaN.
     */
    public String formatPercent(double[] arr, int pos){
        if (arr != null && arr.length > pos && !Double.isNaN(arr[pos])) {
            double value = arr[pos];
            return Math.round(value) + "%" ;
        }

        return null;
    }

    public void setHumidities(double[] humidities) {
        this.humidities = humidities;
    }

    /**
     * Converts through convertPressure, rounds to two places and appends the pressure unit name
     * after a space; returns null for a missing or NaN value.
     */
    public String formatWithUnits(double[] values, int index) {
        if (values != null && values.length > index && !Double.isNaN(values[index])) {
            Units units = Units.getInstance();
            double value = UnitConverter.convertPressure(values[index], units);
            return GeoMath.roundTo(value, 2) + " " +
                    units.getPressureUnitName();
        }
        return null;
    }

    public void setPrecipChances(double[] precipChances) {
        this.precipChances = precipChances;
    }

    /**
     * Each entry goes through convertPressure and two-place rounding into a new array.
     */
    public double[] toRoundedSpeeds(double[] arr){
        if (arr == null) return null;
        Units units = Units.getInstance();
        double[] speeds = new double[arr.length];
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = GeoMath.roundTo(UnitConverter.convertPressure(arr[i], units), 2);
        }
        return speeds;
    }

    public void setDewPoints(double[] dewPoints) {
        this.dewPoints = dewPoints;
    }

    /**
     * Converts a length and rounds it to three places for US units and one otherwise, then appends
     * the small distance unit.
     */
    public String formatDecimal(double[] values, int index) {
        if (values != null && values.length > index && !Double.isNaN(values[index])) {
            Units units = Units.getInstance();
            double value = UnitConverter.convertLength(values[index], units);
            int places = units.unitSystem == Units.UnitSystem.US ? 3 : 1;
            return GeoMath.roundTo(value, places) + " " +
                    units.getSmallDistanceUnit();
        }
        return null;
    }

    /**
     * nanPadding is sized from the parent's total count only while it is null; a later parent
     * reuses that array and only refills it with NaN. The merged label and boundary caches are
     * left as they are.
     */
    public void setParent(Hours parent) {
        this.parent = parent;
        if (parent == null) {
            nanPadding = null;
        } else {
            if (nanPadding == null) nanPadding = new double[parent.totalCount()];
            Arrays.fill(nanPadding, Double.NaN);
        }
    }

    /**
     * US units are rounded to three places without conversion; other systems are converted and
     * rounded to one place.
     */
    public double[] convertTemperatures(double[] arr){
        if (arr == null) {
            return null;
        }
        Units units = Units.getInstance();
        if (units.unitSystem == Units.UnitSystem.US) {
            return GeoMath.roundAll(arr, 3);
        } else {
            double[] values = new double[arr.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = GeoMath.roundTo(UnitConverter.convertTemperature(arr[i], units), 1);
            }
            return values;
        }
    }

    public void setPrecipAmounts(double[] precipAmounts) {
        this.precipAmounts = precipAmounts;
    }

    /**
     * Converts with convertSpeed and rounds to whole numbers; NaN entries stay NaN.
     */
    public double[] convertPrecips(double[] arr){
        if (arr == null){
            return null;
        }
        Units units = Units.getInstance();
        double temps[] = new double[arr.length];
        for (int i = 0; i < temps.length; i++) {
            if (Double.isNaN(arr[i])) {
                temps[i] = Double.NaN;
            } else {
                temps[i] = Math.round(UnitConverter.convertSpeed(arr[i], units));
            }
        }
        return temps;
    }

    public double[] convertPrecipitation(double[] arr){
        if (arr == null){
            return null;
        }
        Units units = Units.getInstance();
        // Amounts come in inches. US units get three decimal places and others one, as in
        // formatDecimal.
        int places = units.unitSystem == Units.UnitSystem.US ? 3 : 1;
        double values[] = new double[arr.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = GeoMath.roundTo(UnitConverter.convertLength(arr[i], units), places);
        }
        return values;
    }

    /**
     * Converts with convertTemperature and returns the rounded whole number with the temperature
     * symbol attached directly, with no space; returns null for a missing or NaN value.
     */
    public String formatPressure(double[] arr, int pos) {
        if (arr != null && arr.length > pos && !Double.isNaN(arr[pos])) {
            Units units = Units.getInstance();
            double floatVal = UnitConverter.convertTemperature(arr[pos], units);
            return (Math.round(floatVal) + units.getTemperatureSymbol());
        }

        return null;
    }

    /**
     * NaN entries stay NaN; the others are converted with convertPressure and rounded to two
     * places.
     */
    public double[] convertPressures(double[] arr){
        if (arr == null){
            return null;
        }
        Units units = Units.getInstance();
        double values[] = new double[arr.length];
        for (int i = 0; i < values.length; i++) {
            if (Double.isNaN(arr[i])) {
                values[i] = Double.NaN;
            } else {
                values[i] = GeoMath.roundTo(UnitConverter.convertPressure(arr[i], units), 2);
            }
        }
        return values;
    }

    public void setCloudCovers(double[] cloudCovers) {
        this.cloudCovers = cloudCovers;
    }

    /**
     * Converts with convertSpeed, rounds to a whole number and appends the speed unit name after a
     * space.
     */
    public String formatPrecip(double[] values, int index){
        if (values != null && values.length > index && !Double.isNaN(values[index])) {
            Units units = Units.getInstance();
            return (Math.round(UnitConverter.convertSpeed(values[index], units)) + " " + units.getSpeedUnitName());
        }
        return null;
    }

    /**
     * Counts the non-null arrays among eleven data fields; feelsLike, visibilities, ozone levels,
     * pressures and icons are not counted. An array holding only NaN still counts.
     */
    public int countData(){
        int count = 0;
        if (this.temperatures != null){
            count++;
        }
        if (this.dewPoints != null){
            count++;
        }
        if (this.cloudCovers != null){
            count++;
        }
        if (this.windSpeeds != null){
            count++;
        }
        if (this.windGusts != null){
            count++;
        }
        if (this.airQualities != null){
            count++;
        }
        if (this.humidities != null){
            count++;
        }
        if (this.precipChances != null){
            count++;
        }
        if (this.precipAmounts != null){
            count++;
        }
        if (this.adjustedPrecip != null) {
            count++;
        }
        if (this.uvIndexes != null) {
            count++;
        }
        Log.d("Hours", "getDataCount: " + count);
        return count;
    }

    public void setUvIndexes(double[] uvIndexes) {
        this.uvIndexes = uvIndexes;
    }

    /**
     * Without a parent, or when this object or the parent lacks boundaries, a stored array is
     * returned: this object's, unless it is null and a parent exists. Otherwise boundaries are
     * recomputed over the merged day labels, so they index merged positions, and then cached.
     */
    public int[] getDayBoundaries() {
        if (this.parent == null || this.dayBoundaries == null || this.parent.dayBoundaries == null || this.parent.dayBoundaries.length == 0) {
            return this.parent == null || this.dayBoundaries != null ? this.dayBoundaries : this.parent.dayBoundaries;
        } else {
            if (cachedDayBoundaries == null) {
                String[] tl = getDayLabels();
                int[] db = new int[tl.length];
                int dbCount = 0;
                for (int i = 0; i < tl.length; i++) {
                    // Same rule as initFromDates: each index whose label differs from the one
                    // before starts a day.
                    if (i > 0 && !tl[i].equals(tl[i-1])) {
                        db[dbCount++] = i;
                    }
                }
                cachedDayBoundaries = new int[dbCount];
                System.arraycopy(db, 0, cachedDayBoundaries, 0, cachedDayBoundaries.length);
            }
            return cachedDayBoundaries;
        }
    }

    public void setPressures(double[] pressures) {
        this.pressures = pressures;
    }

    public double[] getPressures() {
        return parent == null ? pressures : mergeDoubles(pressures, parent.pressures);
    }

    /**
     * Uses the merged boundaries, so k is a position in the merged arrays.
     */
    public int findDayIndex(int k) {
        int[] boundaries = getDayBoundaries();
        int day;
        for (day = 0; day < boundaries.length; day++) {
            if (k < boundaries[day]) {
                return day;
            }
        }
        // Past the last boundary the result is boundaries.length, the index of the last day. With
        // boundaries {24, 48}, k = 10 gives 0, k = 30 gives 1 and k = 50 gives 2.
        return boundaries.length; //last day
    }

    public double[] getFeelsLike() {
        return parent == null ? feelsLike : mergeDoubles(feelsLike, parent.feelsLike);
    }

    public void setTemperatures(double[] temperatures) {
        this.temperatures = temperatures;
    }

    /**
     * Merged labels are built once and reused, unlike the data getters, which merge on each call.
     */
    public String[] getDayLabels() {
        if (parent == null) {
            return this.dayLabels;
        } else {
            if (mergedDayLabels == null)
                mergedDayLabels = mergeStrings(this.dayLabels, parent.dayLabels);
            return mergedDayLabels;
        }
    }

    public String[] getShortDayLabels() {
        if (parent == null) {
            return this.shortDayLabels;
        } else {
            if (mergedShortDayLabels == null)
                mergedShortDayLabels = mergeStrings(this.shortDayLabels, parent.shortDayLabels);
            return mergedShortDayLabels;
        }
    }

    public void setVisibilities(double[] visibilities) {
        this.visibilities = visibilities;
    }

    public double[] getDewPoints() {
        return parent == null ? dewPoints : mergeDoubles(dewPoints, parent.dewPoints);
    }

    public double[] getCloudCovers() {
        return parent == null ? cloudCovers : mergeDoubles(cloudCovers, parent.cloudCovers);
    }

    public void setWindGustsPlaceholder(double[] windGusts) {
        this.windGusts = windGusts;
    }

    public void setWindSpeedsPlaceholder(double[] windSpeeds) {
        this.windSpeeds = windSpeeds;
    }

    public void setOzoneLevels(double[] ozoneLevels) {
        this.ozoneLevels = ozoneLevels;
    }

    public double[] getPrecipAmounts() {
        return parent == null ? precipAmounts : mergeDoubles(precipAmounts, parent.precipAmounts);
    }

    public void setAirQualities(double[] airQualities) {
        this.airQualities = airQualities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Hours getParent() {
        return parent;
    }

    /**
     * Only the parent's own UV values, not merged with this object's.
     */
    public double[] getParentUvIndexes() {
        return parent == null ? null : parent.uvIndexes;
    }

    public void setConditionIcons(String[] conditionIcons) { this.conditionIcons = conditionIcons; }

    /**
     * Fields are written in a fixed order that the Parcel constructor reads back in the same
     * order, so any change on one side needs the same change on the other. The parent is written
     * through writeParcelable, which carries the chain along.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDoubleArray(this.temperatures);
        out.writeDoubleArray(this.feelsLike);
        out.writeDoubleArray(this.dewPoints);
        out.writeDoubleArray(this.windSpeeds);
        out.writeDoubleArray(this.windGusts);
        out.writeDoubleArray(this.airQualities);
        out.writeDoubleArray(this.humidities);
        out.writeDoubleArray(this.precipChances);
        out.writeDoubleArray(this.cloudCovers);
        out.writeDoubleArray(this.visibilities);
        out.writeDoubleArray(this.ozoneLevels);
        out.writeDoubleArray(this.pressures);
        out.writeDoubleArray(this.precipAmounts);
        out.writeDoubleArray(this.adjustedPrecip);
        out.writeStringArray(this.conditionIcons);
        out.writeDoubleArray(this.uvIndexes);
        out.writeStringArray(this.hourLabels);
        out.writeInt(this.timeZoneOffset);
        out.writeStringArray(this.dayLabels);
        out.writeStringArray(this.shortDayLabels);
        out.writeIntArray(this.dayBoundaries);
        out.writeString(this.startDate);
        out.writeBooleanArray(this.daytimeFlags);
        out.writeParcelable(this.parent, flags);
        out.writeDoubleArray(nanPadding);
    }

    public static final Parcelable.Creator<Hours> CREATOR
            = new Parcelable.Creator<Hours>() {
        @Override
        public Hours createFromParcel(Parcel in) {
            return new Hours(in);
        }

        @Override
        public Hours[] newArray(int size) {
            return new Hours[size];
        }
    };

    /**
     * Restores fields in writeToParcel's order. The merged label and boundary caches are not
     * carried and are rebuilt on first use; the two tables come from their field initializers.
     */
    public Hours(Parcel in) {
        this.temperatures = in.createDoubleArray();
        this.feelsLike = in.createDoubleArray();
        this.dewPoints = in.createDoubleArray();
        this.windSpeeds = in.createDoubleArray();
        this.windGusts = in.createDoubleArray();
        this.airQualities = in.createDoubleArray();
        this.humidities = in.createDoubleArray();
        this.precipChances = in.createDoubleArray();
        this.cloudCovers = in.createDoubleArray();
        this.visibilities = in.createDoubleArray();
        this.ozoneLevels = in.createDoubleArray();
        this.pressures = in.createDoubleArray();
        this.precipAmounts = in.createDoubleArray();
        this.adjustedPrecip = in.createDoubleArray();
        this.conditionIcons = in.createStringArray();
        this.uvIndexes = in.createDoubleArray();
        this.hourLabels = in.createStringArray();
        this.timeZoneOffset = in.readInt();
        this.dayLabels = in.createStringArray();
        this.shortDayLabels = in.createStringArray();
        this.dayBoundaries = in.createIntArray();
        this.startDate = in.readString();
        this.daytimeFlags = in.createBooleanArray();
        // Reading the parent with this class's loader rebuilds the chain recursively.
        this.parent = in.readParcelable(Hours.class.getClassLoader());
        this.nanPadding = in.createDoubleArray();
    }
}
