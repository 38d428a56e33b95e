/*
 * Loads forecast data into a Forecast using either the JSON or the XML loader, chosen by
 * NwsUrls.useJsonFormat. When legacyEnabled and debug mode are both on, loadForecast also fetches
 * the same location in both formats and logs how the two results differ.
 */
package app.forecast.loader;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.util.FileContainer;

/**
 * Loads forecast data in the configured format and, when enabled, loads both
 * formats for the same location and logs the differences between them.
 */
public abstract class LegacyForecastLoader {

    public static boolean preferCache = false;
    public static boolean legacyEnabled = false;

    /**
     * The steps are chained through callbacks. First the flag is set to false and the URL is
     * fetched. Then initial loads fxNew with the XML loader, sets the flag to true and fetches
     * again. Finally compare loads fxOld with the JSON loader and logs the differences. The flag
     * is shared static state and stays true afterwards.
     */
    private static void loadLegacy(Location location) {
        final FileContainer fileContainer = new FileContainer(new Handler());
        final Forecast fxNew = new Forecast();
        final Forecast fxOld = new Forecast();

        // After XML forecast is loaded
        final Runnable compare = () -> {
            String pointUrl = NwsUrls.pointForecastUrl(location);
            String data = fileContainer.getData(pointUrl);
            loadInto(fxOld, data, () -> {
                Log.d("LegacyForecastLoader", "Forecast:\n" + fxNew.describeDifferences(fxOld));
                Log.d("LegacyForecastLoader", "Station:\n" + fxNew.getStation().diff(fxOld.getStation()));
                Log.d("LegacyForecastLoader", "Observations:\n" + fxNew.getObservations().diff(fxOld.getObservations()));
            }, true);
        };

        // Runs after the XML data has been fetched
        final Runnable initial = () -> {
            String pointUrl = NwsUrls.pointForecastUrl(location);
            String data = fileContainer.getData(pointUrl);
            loadInto(fxNew, data, () -> {
                NwsUrls.useJsonFormat = true;
                fileContainer.fetchCached(NwsUrls.pointForecastUrl(location), compare, true);
            }, false);
        };

        // Load XML first, then JSON, then compare
        NwsUrls.useJsonFormat = false;
        final String pointUrlLegacy = NwsUrls.pointForecastUrl(location);
        fileContainer.fetchCached(pointUrlLegacy, initial, true);
    }

    public static void loadForecast(final Location _loc, final Forecast forecast, final String data, final Runnable callback) {
        loadInto(forecast, data, callback, NwsUrls.useJsonFormat);

        if (legacyEnabled && WeatherApplication.debugMode) loadLegacy(_loc);
    }

    /**
     * force_reload selects the format: true uses the JSON loader and false the XML loader.
     * preferCache is passed to whichever loader runs.
     */
    public static void loadInto(Forecast forecast, String data, Runnable callback, boolean force_reload) {
        if (force_reload) {
            LegacyJsonForecastLoader.loadJson(forecast, data, callback, preferCache);
        } else LegacyXmlForecastLoader.loadXml(forecast, data, callback, preferCache);
    }
}
