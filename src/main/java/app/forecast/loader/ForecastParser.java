/*
 * Turns the grid forecast JSON into the Forecast's days. loadPeriods walks the periods list and
 * puts each daytime period and the night after it into one Day, asking temperatureOf for
 * Fahrenheit text. The first period's start time sets the forecast's zone offset, and the finished
 * array replaces its days.
 */
package app.forecast.loader;

import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weather.util.DateUtils;

/**
 * Reads the grid forecast (gridpoints/OFFICE/x,y/forecast): twelve-hour periods, day and night in
 * turn, into day cards.
 */
public abstract class ForecastParser {

    /**
     * Fills the forecast's days from the periods. When the list starts with a night, the first
     * day holds only that night, named after it. Returns false when the text has no periods.
     */
    public static boolean loadPeriods(String json, Forecast forecast) {
        try {
            JSONArray periods = new JSONObject(json).getJSONObject("properties").getJSONArray("periods");
            if (periods.length() == 0) {
                return false;
            }

            // offset is 1 when the list opens with a night, and that night then fills day 0 alone.
            int offset = periods.getJSONObject(0).getBoolean("isDaytime") ? 0 : 1;
            // The division rounds up. 14 periods starting with a day give 7 days, and 13 starting
            // with a night give (13+1+1)/2 = 7.
            Day[] days = new Day[(periods.length() + offset + 1) / 2];
            for (int i = 0; i < days.length; i++) {
                days[i] = new Day();
                days[i].setDate(DateUtils.dateForDay(i));
            }
            forecast.parseZoneOffset(periods.getJSONObject(0).optString("startTime", null));

            for (int k = 0; k < periods.length(); k++) {
                JSONObject period = periods.getJSONObject(k);
                // Period k goes to day (k+offset)/2. With offset 1, k=0 fills day 0, and k=1 and
                // k=2 fill day 1.
                Day day = days[(k + offset) / 2];
                String temperature = temperatureOf(period);

                if (period.getBoolean("isDaytime")) {
                    day.setName(period.optString("name"));
                    day.setDescShort(period.optString("shortForecast", null));
                    day.setDescLong(period.optString("detailedForecast", null));
                    day.setHighTemp(temperature);
                    day.setDayIconUrl(period.optString("icon", null));
                } else {
                    // A night whose day has no name yet, such as a leading night, gives the day
                    // its name.
                    if (day.getName() == null) {
                        day.setName(period.optString("name"));
                    }
                    day.setNameNight(period.optString("name"));
                    day.setDescShortNight(period.optString("shortForecast", null));
                    day.setDescLongNight(period.optString("detailedForecast", null));
                    day.setLowTemp(temperature);
                    day.setNightIconUrl(period.optString("icon", null));
                }
            }

            forecast.setDays(days);
            return forecast.hasDays();
        } catch (JSONException | NullPointerException e) {
            // Bad JSON or a missing properties, periods or isDaytime key ends here with false. By
            // then the zone offset may already be set.
            e.printStackTrace();
            return false;
        }
    }

    // Days keep temperatures in Fahrenheit
    private static String temperatureOf(JSONObject period) {
        // A missing or non-numeric temperature becomes NaN and shows as --.
        double value = period.optDouble("temperature");
        if (Double.isNaN(value)) {
            return "--";
        }
        if ("C".equals(period.optString("temperatureUnit"))) {
            // A Celsius value is converted, so 20 gives 20*9/5+32 = 68. Any other unit is kept as
            // is.
            value = value * 9 / 5 + 32;
        }
        return String.valueOf(Math.round(value));
    }
}
