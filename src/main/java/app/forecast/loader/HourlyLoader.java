/*
 * Converts forecast Periods into an Hours object for a Forecast. loadHourly handles text-based
 * hourly periods and loadFromGridData handles gridded numeric data. Both parse Periods with
 * PeriodParser and build index-aligned arrays in toHours. Both then run sanitize,
 * computeAdjustedPrecip and computeFeelsLike before storing the result and returning
 * forecast.hasHours(). Any exception during loading returns false.
 */
package app.forecast.loader;

import android.util.Log;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hours;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Period;

import app.io.Stopwatch;
import weather.util.TextHelper;
import weather.util.UnitConverter;

import org.json.JSONObject;

public abstract class HourlyLoader {
    /**
     * Gust threshold used in grid mode: gusts below it become NaN, so a gust of 10 is dropped and
     * one of 20 is kept. The field is public and mutable, so a change applies to later loads.
     */
    public static int minSnow = 15;

    /**
     * Every array has one entry per period, aligned with labels. In grid mode the numeric fields
     * are copied directly. Otherwise, wind speed and direction are parsed from text, precipitation
     * chance is taken from the icon, and conditions are kept. hums holds precipitation chance,
     * precipChances holds sky cover, and cloudCovers holds humidity.
     */
    public static Hours toHours(Period[] periods, boolean in_legacy_mode, boolean in_grid_mode) {
        int length = periods.length;
        String[] labels = new String[length];
        double[] temps = new double[length];
        double[] hums = new double[length];
        double[] winds = new double[length];
        double[] windDirs = new double[length];
        double[] precips = new double[length];
        double[] gusts = new double[length];
        double[] dews = new double[length];
        double[] precipChances = new double[length];
        double[] cloudCovers = new double[length];
        String[] conditions = new String[length];
        double[] visibilities = new double[length];
        double[] azimuths = new double[length];
        double[] previousValues = new double[length];

        for (int x = 0; x < length; x++) {
            // A NumberFormatException ends work on that period early: entries already set keep
            // their values and the rest stay 0 or null. Other periods are not affected.
            try {
                labels[x] = periods[x].startTime;
                temps[x] = periods[x].temperature;
                if (in_grid_mode) {
                    double winds_max = periods[x].windSpeed;
                    hums[x] = Math.round(periods[x].precipChance);
                    winds[x] = winds_max;
                    windDirs[x] = periods[x].windDirection;
                    precips[x] = periods[x].precipAmount;
                    double snow = periods[x].windGust;
                    gusts[x] = (snow >= minSnow ? snow : Double.NaN);
                    dews[x] = periods[x].dewpoint;
                    precipChances[x] = Math.round(periods[x].skyCover);
                    cloudCovers[x] = Math.round(periods[x].humidity);
                } else {
                    winds[x] = parseWindSpeed(periods[x].windSpeedText);
                    windDirs[x] = UnitConverter.compassToDegrees(periods[x].windDirectionText);
                    hums[x] = parsePrecipChance(periods[x].icon);
                    conditions[x] = periods[x].conditions;
                    gusts[x] = Double.NaN;
                }
            } catch (NumberFormatException e) {
                // values of this period that could not be parsed stay unset
            }
        }

        Hours hours = new Hours(labels, in_legacy_mode);
        hours.setTemperatures(temps);
        hours.setPrecipChances(hums);
        hours.setWindSpeedsPlaceholder(winds);
        hours.setAirQualities(windDirs);
        hours.setPrecipAmounts(precips);
        hours.setWindGustsPlaceholder(gusts);
        hours.setDewPoints(dews);
        hours.setCloudCovers(precipChances);
        hours.setHumidities(cloudCovers);
        hours.setConditionIcons(conditions);
        // visibilities, azimuths and previousValues are never written, so these setters receive 0
        // for every period.
        hours.setVisibilities(visibilities);
        hours.setOzoneLevels(azimuths);
        hours.setUvIndexes(previousValues);

        return hours;
    }

    /**
     * Reads a number from the text after a comma in the icon path. When the path has a nested
     * part, the two pieces are read separately. If both carry a number they are averaged, so 20
     * and 40 give 30; otherwise the one that has a number is used. No comma, or a number that
     * cannot be parsed, gives 0.
     */
    private static double parsePrecipChance(String s) {
        double precipChance = 0;
        try {
            if (!Icon.hasNestedPath(s)) {
                String chance = Icon.extractPath(s);
                if (Icon.hasComma(chance)) {
                    precipChance = Double.parseDouble(Icon.afterComma(chance));
                }
            } else {
                String pc1 = Icon.beforeFirstSlash(Icon.extractPath(s));
                String pc2 = Icon.stripFirstSegment(Icon.extractPath(s));

                if (Icon.hasComma(pc1) && Icon.hasComma(pc2)) {
                    precipChance = (Double.parseDouble(Icon.afterComma(pc1)) + Double.parseDouble(Icon.afterComma(pc2))) / 2;
                } else if (Icon.hasComma(pc1)) {
                    precipChance = Double.parseDouble(Icon.afterComma(pc1));
                } else if (Icon.hasComma(pc2)) {
                    precipChance = Double.parseDouble(Icon.afterComma(pc2));
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            precipChance = 0;
        }

        return precipChance;
    }

    public static boolean loadHourly(Forecast forecast, String data, boolean in_legacy_mode) {
        try {
            Period[] periods = PeriodParser.parsePeriods(new JSONObject(data));
            Hours hours = toHours(periods, in_legacy_mode, false);

            hours.sanitize();
            hours.computeAdjustedPrecip();
            hours.computeFeelsLike();

            forecast.setHours(hours);
            return forecast.hasHours();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean loadFromGridData(Forecast forecast, String data, boolean in_legacy_mode) {
        try {
            Stopwatch stopwatch = new Stopwatch();
            stopwatch.start();

            Period[] periods = PeriodParser.parseGridPeriods(new JSONObject(data), forecast.getTimeZone());
            Hours hours = toHours(periods, in_legacy_mode, true);

            hours.sanitize();
            hours.computeAdjustedPrecip();
            hours.computeFeelsLike();

            forecast.setHours(hours);
            Log.d("HourlyLoader", "loadFromGridData: " + stopwatch.elapsedMillis());
            return forecast.hasHours();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For a range such as "10 to 15 mph", the two ends are averaged to give 12.5. With one number
     * followed by a space, such as "5 mph", the text before the space is used. Otherwise only the
     * numeric characters are parsed. Failures throw NumberFormatException, which toHours handles
     * per period.
     */
    private static double parseWindSpeed(String speed) {
        int index = speed.indexOf(" to ");
        if (index > 0) {
            double a = Double.parseDouble(speed.substring(0, index));
            double b = Double.parseDouble(TextHelper.keepNumericChars(speed.substring(index + " to ".length())));

            return (a + b) / 2;
        }

        index = speed.trim().indexOf(" ");
        if (index > 0) return Double.parseDouble(speed.substring(0, index));

        return Double.parseDouble(TextHelper.keepNumericChars(speed));
    }

}
