package app.forecast.loader;

import android.util.Log;

import com.solriria.weatherhere.model.Forecast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the points response (api.weather.gov/points/lat,lon): the forecast office and grid cell,
 * the zones the hazard page is keyed by, the time zone and the nearest place.
 */
public abstract class AddressFormatter {

    private static JSONObject properties(String json) throws JSONException {
        return new JSONObject(json).getJSONObject("properties");
    }

    // the last path segment of a zone address: ".../zones/county/OKC143" gives "OKC143"
    private static String lastSegment(JSONObject properties, String name) {
        String url = properties.optString(name, null);
        if (url == null || url.equals("null")) {
            return null;
        }
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Fills the forecast from the points response. Returns false when the text is not a points
     * response.
     */
    public static boolean parseForecast(Forecast forecast, String json) {
        try {
            JSONObject properties = properties(json);

            String office = properties.getString("cwa").toLowerCase();
            forecast.setForecastStation(office);
            forecast.setGridX(properties.getInt("gridX"));
            forecast.setGridY(properties.getInt("gridY"));
            forecast.setGridDataUrl(NwsUrls.gridDataUrl(office, forecast.getGridPosition()));

            String zone = lastSegment(properties, "forecastZone");
            String county = lastSegment(properties, "county");
            String fireZone = lastSegment(properties, "fireWeatherZone");
            forecast.setForecastZone(zone);
            forecast.setCounty(county);
            forecast.setFireWeatherZone(fireZone);
            if (zone != null && county != null && fireZone != null) {
                forecast.setOldHazardUrl(NwsUrls.oldHazardUrl(zone, county, fireZone));
            }

            if (properties.has("timeZone")) {
                forecast.setTimeZone(properties.getString("timeZone"));
            }
            forecast.setRadarStation(properties.optString("radarStation", null));

            String name = format(json);
            if (name != null && forecast.getNearestCity() == null) {
                forecast.setNearestCity(name);
                forecast.setState(name.substring(name.indexOf(',') + 1).trim());
            }
            return true;
        } catch (JSONException e) {
            Log.d("AddressFormatter", "parseForecast: " + e.getMessage());
            return false;
        }
    }

    /**
     * "City, ST" of the place nearest the point, or null.
     */
    public static String format(String json) {
        try {
            JSONObject place = properties(json).getJSONObject("relativeLocation").getJSONObject("properties");
            return place.getString("city") + ", " + place.getString("state");
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static String formatName(String json) {
        return format(json);
    }

    /**
     * Distance and bearing from the nearest place, the office and the grid cell, or null.
     */
    public static String formatDetails(String json) {
        try {
            JSONObject properties = properties(json);
            JSONObject place = properties.getJSONObject("relativeLocation").getJSONObject("properties");
            long miles = Math.round(place.getJSONObject("distance").getDouble("value") / 1609.344);
            long bearing = Math.round(place.getJSONObject("bearing").getDouble("value"));
            return miles + " mi at " + bearing + "\u00b0 from " + place.getString("city") + ", " + place.getString("state")
                    + "\nForecast office: " + properties.getString("cwa")
                    + "\nGrid: " + properties.getInt("gridX") + "," + properties.getInt("gridY");
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
