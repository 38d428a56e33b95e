/*
 * Stores an hourly forecast as parallel arrays indexed by hour, with day and time labels built
 * from ISO times in the constructor. Value arrays are filled elsewhere. clampValues turns
 * out-of-range values into NaN, computeWindChill derives a wind chill or heat index series, and
 * computeDaylight marks daytime hours using the forecast's UTC offset and state. formatValue and
 * convertUnits pick units by comparing an array against the fields by reference, so callers must
 * pass the field arrays themselves. All fields are parcelled in one fixed order.
 */
package com.solriria.weatherhere.forecast.hourly;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.forecast.Day;
import com.solriria.weatherhere.forecast.Forecast;
import com.solriria.weatherhere.util.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Hourly forecast values, one array entry per hour.
 */
public class Hours implements Parcelable {
    protected double[] temperature;
    protected double[] dewPoint;
    protected double[] windChill;
    protected double[] heatIndex;
    protected double[] windSpeed;
    protected double[] windGust;
    protected String[] conditions;
    protected double[] cloudCover;
    protected double[] humidity;
    protected double[] precipChance;
    protected double[] pressure;
    protected double[] visibility;
    protected double[] uvIndex;
    protected double[] precipitation;
    protected double[] snowfall;
    protected String[] windDirections;
    protected String[] dayLabels;
    protected String[] timeLabels;
    protected int[] changeIndices;
    protected String startTime;
    protected boolean[] daylight;

    /**
     * timesIso must have at least one entry, and each formatted string must contain a comma or
     * substring throws. The part before the comma, lowercased, is the day label and the rest is
     * the time label.
     */
    public Hours(String[] timesIso) {
        int max = timesIso.length;
        dayLabels = new String[max];
        timeLabels = new String[max];
        startTime = timesIso[0];
        int[] changeIndices = new int[max];
        int changes = 0;
        SimpleDateFormat isoSDF = TimeFormatter.getIsoFormat();
        SimpleDateFormat dateFormat = TimeFormatter.getDisplayFormat();
        for (int i = 0; i < max; i++) {
            String formattedDate = TimeFormatter.formatDayTime(TimeFormatter.parse(timesIso[i], isoSDF, dateFormat));
            // An unparseable time leaves both labels null at that index.
            if (formattedDate == null) {
                continue;
            }
            int commaIndex = formattedDate.indexOf(",");
            dayLabels[i] = formattedDate.substring(0, commaIndex).toLowerCase();
            timeLabels[i] = formattedDate.substring(commaIndex + 1);
            // Records each i whose time label differs from the previous one, and a null previous
            // label also counts; the scratch array is then trimmed to the number found.
            if (i > 0 && !timeLabels[i].equals(timeLabels[i - 1])) {
                changeIndices[changes] = i;
                changes++;
            }
        }
        this.changeIndices = new int[changes];
        System.arraycopy(changeIndices, 0, this.changeIndices, 0, this.changeIndices.length);
    }

    /**
     * Works out which hours fall between sunrise and sunset at the given location.
     */
    public void computeDaylight(Location location, Forecast forecast) {
        try {
            daylight = new boolean[dayLabels.length];

            // Fills the forecast's UTC offset first, because it is read back just below.
            forecast.parseUtcOffset(startTime);
            Date start = TimeFormatter.parseIsoDate(startTime);
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset(0);
            // This static flag is cleared on every call and set only when an offset is known and
            // the state contains AZ, HI or GU.
            com.b.a.a_2.a = false;
            if (forecast.getUtcOffset() != 0) {
                tz.setRawOffset(forecast.getUtcOffset());
                String state = forecast.getState();
                if (state != null) {
                    if (state.contains("AZ") || state.contains("HI") || state.contains("GU")) {
                        com.b.a.a_2.a = true;
                    }
                }
            }
            // Calendar.getInstance uses the device's default zone, so startHour is the start
            // time's hour in that zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);

            int startHour = calendar.get(Calendar.HOUR_OF_DAY);

            com.b.a.b loc = new com.b.a.b(location.getLatitude(), location.getLongitude());
            com.b.a.c calc = new com.b.a.c(loc, tz);
            Calendar sunrise = calc.a(calendar);
            Calendar sunset = calc.b(calendar);
            // before is false when the sunset comes first, which switches the test below to a
            // range that wraps past midnight.
            boolean before = sunrise.before(sunset);

            int sunriseHour = sunrise.get(Calendar.HOUR_OF_DAY);
            int sunsetHour = sunset.get(Calendar.HOUR_OF_DAY);

            for (int i = 0; i < daylight.length; i++) {
                // Hour of day for index i, wrapping past midnight: a start of 22 with i = 3 gives
                // hour 1.
                int hour = (startHour + i) % 24;
                if (before) {
                    // The strict comparisons leave out the sunrise and sunset hours themselves:
                    // with sunrise 6 and sunset 19, hours 7 to 18 are daylight.
                    daylight[i] = hour > sunriseHour && hour < sunsetHour;
                } else {
                    daylight[i] = hour > sunriseHour || hour < sunsetHour;
                }
            }
        } catch (Exception e) {
            // After a failure daylight keeps whatever was already set, all false if the allocation
            // succeeded; the error is only printed.
            e.printStackTrace();
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDoubleArray(temperature);
        dest.writeDoubleArray(dewPoint);
        dest.writeDoubleArray(windChill);
        dest.writeDoubleArray(heatIndex);
        dest.writeDoubleArray(windSpeed);
        dest.writeDoubleArray(windGust);
        dest.writeStringArray(conditions);
        dest.writeDoubleArray(cloudCover);
        dest.writeDoubleArray(humidity);
        dest.writeDoubleArray(precipChance);
        dest.writeDoubleArray(pressure);
        dest.writeDoubleArray(visibility);
        dest.writeDoubleArray(uvIndex);
        dest.writeDoubleArray(precipitation);
        dest.writeDoubleArray(snowfall);
        dest.writeStringArray(windDirections);
        dest.writeStringArray(dayLabels);
        dest.writeStringArray(timeLabels);
        dest.writeIntArray(changeIndices);
        dest.writeString(startTime);
        dest.writeBooleanArray(daylight);
    }

    public Hours(Parcel parcel) {
        temperature = parcel.createDoubleArray();
        dewPoint = parcel.createDoubleArray();
        windChill = parcel.createDoubleArray();
        heatIndex = parcel.createDoubleArray();
        windSpeed = parcel.createDoubleArray();
        windGust = parcel.createDoubleArray();
        conditions = parcel.createStringArray();
        cloudCover = parcel.createDoubleArray();
        humidity = parcel.createDoubleArray();
        precipChance = parcel.createDoubleArray();
        pressure = parcel.createDoubleArray();
        visibility = parcel.createDoubleArray();
        uvIndex = parcel.createDoubleArray();
        precipitation = parcel.createDoubleArray();
        snowfall = parcel.createDoubleArray();
        windDirections = parcel.createStringArray();
        dayLabels = parcel.createStringArray();
        timeLabels = parcel.createStringArray();
        changeIndices = parcel.createIntArray();
        startTime = parcel.readString();
        daylight = parcel.createBooleanArray();
    }

    /**
     * Out-of-range values become NaN, not the bound, so humidity 104 becomes NaN. windChill,
     * pressure, visibility, uvIndex and snowfall are not checked.
     */
    public void clampValues() {
        clampRange(temperature, -200, 200);
        clampRange(dewPoint, -200, 200);
        clampRange(heatIndex, -200, 200);
        clampRange(windSpeed, 0, 500);
        clampRange(windGust, 0, 500);
        clampRange(cloudCover, 0, 100);
        clampRange(humidity, 0, 100);
        clampRange(precipChance, 0, 100);
        clampRange(precipitation, 0, 20);
    }

    private void clampRange(double[] values, double min, double max) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] < min || values[i] > max) {
                values[i] = Double.NaN;
            }
        }
    }

    /**
     * Rebuilds windChill only when temperature has a non-NaN value. Below 70 degrees with a wind
     * speed it stores the rounded Day.windChill; otherwise, if humidity is present, the rounded
     * Day.heatIndex; else NaN.
     */
    public void computeWindChill() {
        if (this.hasValues(temperature)) {
            final int length = temperature.length;
            windChill = new double[length];
            for (int i = 0; i < length; i++) {
                if (Double.isNaN(temperature[i])) {
                    windChill[i] = Double.NaN;
                } else if (temperature[i] < 70 && windSpeed != null && windSpeed.length > i && !Double.isNaN(windSpeed[i])) {
                    windChill[i] = Math.round(Day.windChill(temperature[i], windSpeed[i]));
                } else if (humidity != null && humidity.length > i && !Double.isNaN(humidity[i])) {
                    windChill[i] = Math.round(Day.heatIndex(temperature[i], humidity[i]));
                } else {
                    windChill[i] = Double.NaN;
                }
            }
        }
    }

    public int getHourCount() {
        return dayLabels.length;
    }

    /**
     * Returns the position of the first change index greater than x. With changeIndices {5, 12}, x
     * = 3 gives 0 and x = 7 gives 1; when x is at or past the last change it returns length + 1,
     * here 3.
     */
    public int findChangeIndex(int x) {
        int change;
        for (change = 0; change < changeIndices.length; change++) {
            if (x < changeIndices[change]) {
                return change;
            }
        }
        return changeIndices.length + 1;
    }

    /**
     * Counts how many of ten value arrays are non-null, whatever their content; windChill,
     * pressure, visibility, uvIndex, snowfall and windDirections are not counted.
     */
    public int countDataArrays() {
        return (temperature == null ? 0 : 1) +
                (dewPoint == null ? 0 : 1) +
                (heatIndex == null ? 0 : 1) +
                (precipChance == null ? 0 : 1) +
                (windSpeed == null ? 0 : 1) +
                (windGust == null ? 0 : 1) +
                (conditions == null ? 0 : 1) +
                (cloudCover == null ? 0 : 1) +
                (humidity == null ? 0 : 1) +
                (precipitation == null ? 0 : 1);
    }

    public boolean isValid() {
        return dayLabels != null && timeLabels != null && dayLabels.length > 0 && timeLabels.length > 0 && countDataArrays() > 0;
    }

    /**
     * True when the array holds at least one non-NaN value; null or empty gives false.
     */
    public boolean hasValues(double[] data) {
        boolean validValues = false;
        if (data != null && data.length > 0) {
            for (double d : data) {
                if (!Double.isNaN(d)) {
                    validValues = true;
                    break;
                }
            }
        }
        return validValues;
    }

    /**
     * Returns null for a null array or a NaN value. The format depends on which field the array
     * is: temperatures in Day.temperatureUnit with its suffix, speeds in mph or km/h,
     * precipitation through Day.round to 3 places in inches or millimetres, and percentages
     * rounded, so humidity 57.6 gives "58%". Any other array prints the raw double.
     */
    public String formatValue(double[] data, int position) {
        String value = null;
        if (data != null && data.length >= position && !Double.isNaN(data[position])) {
            if (isTemperatureArray(data)) {
                double convertedValue = Day.temperatureUnit.equals("Fahrenheit") ? data[position] : (Day.temperatureUnit.equals("Celsius") ? Day.fahrenheitToCelsius(data[position]) : Day.fahrenheitToKelvin(data[position]));
                value = Math.round(convertedValue) + Day.getTemperatureSuffix();
            } else if (data == windSpeed || data == windGust) {
                double convertedSpeed = Day.unitSystem.equals("US") ? data[position] : Day.mphToKmh(data[position]);
                value = Math.round(convertedSpeed) + " " + Day.getSpeedUnit();
            } else if (data == precipitation) {
                if (Day.unitSystem.equals("US")) {
                    value = Day.round(data[position], 3) + " in";
                } else {
                    value = Day.round(Day.inchesToMillimeters(data[position]), 3) + " mm";
                }
            } else if (data == cloudCover || data == precipChance || data == humidity) {
                value = (Math.round(data[position])) + "%";
            } else {
                value = "" + data[position];
            }

        }
        return value;
    }

    /**
     * Returns a new array when a conversion applies and the same array otherwise. A converted
     * array is a different object, so formatValue and isTemperatureArray no longer recognise it.
     */
    public double[] convertUnits(double[] data) {
        if (data == null) {
            return null;
        }
        double[] converted = new double[data.length];
        // Temperatures are converted and rounded to whole units; NaN values pass through
        // unchanged.
        if (isTemperatureArray(data) && !Day.temperatureUnit.equals("Fahrenheit")) {
            boolean isCelsius = Day.temperatureUnit.equals("Celsius");
            for (int i = 0; i < converted.length; i++) {
                if (Double.isNaN(data[i])) {
                    converted[i] = data[i];
                } else {
                    converted[i] = Math.round(isCelsius ? Day.fahrenheitToCelsius(data[i]) : Day.fahrenheitToKelvin(data[i]));
                }
            }
            return converted;
        } else if (isSpeedOrPrecipArray(data) && !Day.unitSystem.equals("US")) {
            for (int i = 0; i < converted.length; i++) {
                if (data == precipitation) {
                    converted[i] = Day.inchesToMillimeters(data[i]);
                } else {
                    converted[i] = Double.isNaN(data[i]) ? Double.NaN : Math.round(Day.mphToKmh(data[i]));
                }
            }
            return converted;
        } else {
            return data;
        }
    }

    /**
     * Compares references, so only the field arrays themselves match; windChill counts as a
     * temperature.
     */
    private boolean isTemperatureArray(double[] data) {
        return data == temperature || data == windChill || data == heatIndex || data == dewPoint;
    }

    private boolean isSpeedOrPrecipArray(double[] data) {
        return data == windSpeed || data == windGust || data == precipitation;
    }

    public static final Parcelable.Creator CREATOR = new HoursCreator();
}
