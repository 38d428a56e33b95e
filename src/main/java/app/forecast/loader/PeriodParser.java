/*
 * Converts forecast JSON into Period arrays: either one per entry of an hourly periods list or,
 * for grid data, one per hour over the temperature series. On the grid path, layer turns each
 * named series into time-span rows, using durationHours for the span lengths. valueAt then picks
 * the row covering each hourly instant. Temperatures are converted to Fahrenheit, speeds go
 * through kilometersToMilesPrecise and amounts through millimetersToInches.
 */
package app.forecast.loader;

import com.solriria.weatherhere.model.Period;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import weather.util.DateUtils;
import weather.util.UnitConverter;

/**
 * Reads hourly periods from the hourly forecast (gridpoints/OFFICE/x,y/forecast/hourly) or from
 * the raw grid data (gridpoints/OFFICE/x,y).
 */
public abstract class PeriodParser {

    /**
     * Milliseconds in one hour (3,600,000). Both the row span ends and the hourly steps of
     * parseGridPeriods are counted in it.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Builds one Period per entry of properties.periods, in list order. A missing startTime
     * throws, a missing temperature is left as NaN by optDouble, and the four text fields fall
     * back to null.
     */
    public static Period[] parsePeriods(JSONObject json) throws JSONException {
        JSONArray list = json.getJSONObject("properties").getJSONArray("periods");
        Period[] periods = new Period[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Period period = new Period();
            period.startTime = item.getString("startTime");
            period.temperature = item.optDouble("temperature");
            // Only a unit of exactly "C" is converted; any other or missing unit keeps the number
            // as given.
            if ("C".equals(item.optString("temperatureUnit"))) {
                period.temperature = UnitConverter.celsiusToFahrenheit(period.temperature);
            }
            period.windSpeedText = item.optString("windSpeed", null);
            period.windDirectionText = item.optString("windDirection", null);
            period.icon = item.optString("icon", null);
            period.conditions = item.optString("shortForecast", null);
            periods[i] = period;
        }
        return periods;
    }

    /**
     * One period per hour over the temperature series. Each layer's values hold for a span
     * ("2024-05-01T14:00:00+00:00/PT3H"); an amount spread over a span is split evenly per hour.
     * Hours are labelled in the given zone (an id such as "America/Chicago"), UTC when null.
     */
    public static Period[] parseGridPeriods(JSONObject json, String timeZone) throws JSONException {
        JSONObject properties = json.getJSONObject("properties");

        double[][] temperature = layer(properties, "temperature", false);
        // The span starts at the first temperature row's start, not the earliest one, and ends at
        // the latest row end. The series therefore needs at least one row.
        long start = (long) temperature[0][0];
        long end = start;
        for (double[] value : temperature) {
            end = Math.max(end, (long) value[1]);
        }
        // Counts whole hours only: rows spanning 14:00 to 17:00 give 3 periods, at 14, 15 and 16.
        int count = (int) ((end - start) / HOUR);

        double[][] dewpoint = layer(properties, "dewpoint", false);
        double[][] humidity = layer(properties, "relativeHumidity", false);
        double[][] skyCover = layer(properties, "skyCover", false);
        double[][] windDirection = layer(properties, "windDirection", false);
        double[][] windSpeed = layer(properties, "windSpeed", false);
        double[][] windGust = layer(properties, "windGust", false);
        double[][] precipChance = layer(properties, "probabilityOfPrecipitation", false);
        // Only the precipitation amount is split per hour; every other layer repeats its value for
        // each hour of its span.
        double[][] precipAmount = layer(properties, "quantitativePrecipitation", true);

        SimpleDateFormat format = DateUtils.getInputFormat();
        format.setTimeZone(TimeZone.getTimeZone(timeZone == null ? "UTC" : timeZone));

        Period[] periods = new Period[count];
        for (int i = 0; i < count; i++) {
            // Each hour takes the value of whichever row of each layer covers it. An hour that no
            // row covers gets NaN for that field.
            long time = start + i * HOUR;
            Period period = new Period();
            period.startTime = format.format(new Date(time));
            period.temperature = UnitConverter.celsiusToFahrenheit(valueAt(temperature, time));
            period.dewpoint = UnitConverter.celsiusToFahrenheit(valueAt(dewpoint, time));
            period.humidity = valueAt(humidity, time);
            period.skyCover = valueAt(skyCover, time);
            period.windDirection = valueAt(windDirection, time);
            period.windSpeed = UnitConverter.kilometersToMilesPrecise(valueAt(windSpeed, time));
            period.windGust = UnitConverter.kilometersToMilesPrecise(valueAt(windGust, time));
            period.precipChance = valueAt(precipChance, time);
            period.precipAmount = UnitConverter.millimetersToInches(valueAt(precipAmount, time));
            periods[i] = period;
        }
        return periods;
    }

    // rows of {start millis, end millis, value}; a missing layer gives no rows
    private static double[][] layer(JSONObject properties, String name, boolean perHour) throws JSONException {
        JSONObject layer = properties.optJSONObject(name);
        if (layer == null) {
            return new double[0][];
        }
        JSONArray values = layer.getJSONArray("values");
        double[][] rows = new double[values.length()][];
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.getJSONObject(i);
            String validTime = item.getString("validTime");
            // validTime is "start/duration". A start that DateUtils cannot parse (null) counts as
            // epoch 0.
            int slash = validTime.indexOf('/');
            Date date = DateUtils.parseStartDate(validTime.substring(0, slash));
            long from = date == null ? 0 : date.getTime();
            long hours = durationHours(validTime.substring(slash + 1));
            // A JSON null value becomes NaN, so valueAt returns NaN for every hour that row
            // covers.
            double value = item.isNull("value") ? Double.NaN : item.getDouble("value");
            // For example, a value of 6 over PT3H gives 2 per hour. A zero-hour span keeps its
            // value, but its row covers no time because its end equals its start.
            if (perHour && hours > 0) {
                value = value / hours;
            }
            rows[i] = new double[]{from, from + hours * HOUR, value};
        }
        return rows;
    }

    // ISO 8601 duration in whole hours: "PT3H" gives 3, "P1DT6H" gives 30
    private static long durationHours(String duration) {
        long hours = 0;
        long number = 0;
        boolean time = false;
        // Digits accumulate into number and each letter ends it. Any designator other than D, T or
        // H, such as M or S, is dropped, so "PT30M" gives 0.
        for (char c : duration.toCharArray()) {
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
            } else {
                if (c == 'T') {
                    time = true;
                } else if (c == 'D') {
                    hours += number * 24;
                } else if (c == 'H' && time) {
                    hours += number;
                }
                number = 0;
            }
        }
        return hours;
    }

    private static double valueAt(double[][] rows, long time) {
        for (double[] row : rows) {
            // Spans are half-open: a row for 14:00/PT3H covers 14:00, 15:00 and 16:00 but not
            // 17:00. Where rows overlap, the first in JSON order wins.
            if (time >= row[0] && time < row[1]) {
                return row[2];
            }
        }
        return Double.NaN;
    }
}
