/*
 * Loads a forecast for a wearable request and hands the result to WearUpdateService. The location
 * comes from the intent's "provider", "lat" and "lon" extras when a provider is given. Without
 * one, it uses the saved default location if "useDefaultLocation" is set, and otherwise runs a
 * GeoLocator lookup. When ForecastFragmentLoader finishes, the result is sent as
 * SYNC_APP_WEARABLE; on load failure, or with no usable location, stopRunnable sends
 * SYNC_APP_WEARABLE_ERROR instead. In both cases the service stops itself, and onDestroy cancels
 * the loader and releases the locator.
 */
package com.solriria.weatherhere;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import app.forecast.ForecastFragmentLoader;
import com.solriria.weatherhere.location.GeoLocator;

public class WearLoaderService extends Service {

    private GeoLocator locator;
    private ForecastFragmentLoader weatherLoader;

    /**
     * Failure path: it is passed to the loader as its error callback and run by the timeout
     * fallback when no location exists. It tells the wearable side about the error, then ends this
     * service.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(WearLoaderService.this, WearUpdateService.class);
            intent.setAction("com.solriria.weatherhere.SYNC_APP_WEARABLE_ERROR");
            startService(intent);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Either field can still be null here, because a command may end without creating a loader
        // or a locator.
        if (weatherLoader != null) {
            weatherLoader.setCanceled(true);
        }
        if (locator != null) {
            locator.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("df", "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solriria.weatherhere.WearLoaderService.WEARABLE_LOAD".equals(action)) {
                String provider = intent.getStringExtra("provider");
                if (provider == null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    // The saved location keeps its coordinates as strings, so a missing key parses
                    // as 0. The provider is set to "Saved" plus the name, and WearUpdateService
                    // strips those five characters to show the saved name.
                    if (sharedPreferences != null && sharedPreferences.getBoolean("useDefaultLocation", false)) {
                        String lat = sharedPreferences.getString("defaultLat", "0");
                        String lon = sharedPreferences.getString("defaultLon", "0");
                        String name = sharedPreferences.getString("defaultName", null);
                        Location location = GeoLocator.createNamedLocation(Double.parseDouble(lat), Double.parseDouble(lon),
                                "Saved" + name);
                        loadWeather(location);
                    } else {
                        // use the location service
                        locator = new GeoLocator();
                        locator.setOnLocationFound(updateLocationRunnable);
                        locator.setOnTimeout(fallbackLocationRunnable);
                        // The locator reports on a Handler for the current thread: a fix runs
                        // updateLocationRunnable, and a timeout runs fallbackLocationRunnable.
                        locator.init(this, new Handler());
                        locator.start();
                    }
                } else {
                    // The wearable's provider string becomes the Location provider; missing
                    // coordinates default to 0.
                    Location location = new Location(provider);
                    location.setLatitude(intent.getDoubleExtra("lat", 0));
                    location.setLongitude(intent.getDoubleExtra("lon", 0));
                    loadWeather(location);
                }
            }
        }
        // If this command started neither a load nor a lookup (null intent or another action), the
        // service stops at once rather than staying alive idle.
        if (weatherLoader == null && locator == null) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a new loader on each call, replacing the field. All UI callbacks are no-ops, and the
     * cache is off so every wearable request fetches fresh data. The loaded runnable reads the
     * loader's location and forecast and forwards them before stopping the service.
     */
    private void loadWeather(Location location) {
        weatherLoader = new ForecastFragmentLoader();
        weatherLoader.setOnForecastReady(ForecastFragmentLoader.noOp);
        weatherLoader.setOnObservationReady(ForecastFragmentLoader.noOp);
        weatherLoader.setOnLocationReady(ForecastFragmentLoader.noOp);
        weatherLoader.setOnHazardsReady(ForecastFragmentLoader.noOp);
        weatherLoader.setCacheEnabled(false);
        final Runnable loaded = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(WearLoaderService.this, WearUpdateService.class);
                intent.setAction("com.solriria.weatherhere.SYNC_APP_WEARABLE");
                intent.putExtra("location", weatherLoader.getLocation());
                intent.putExtra("forecast", weatherLoader.getForecast());
                startService(intent);
                stopSelf();
            }
        };
        weatherLoader.load(location, loaded, stopRunnable, this);
    }

    private final Runnable updateLocationRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the locator before loading so that no further fixes arrive for this request.
            locator.stop();
            loadWeather(locator.getBestLocation());
        }
    };

    private final Runnable locationCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            if (locator.hasNonPreciseLocation()) {
                loadWeather(locator.getNonPreciseLocation());
            } else if (locator.hasCachedLocation()) {
                loadWeather(locator.getCachedLocation());
            } else {
                stopRunnable.run();
            }
        }
    };

    /**
     * Runs on locator timeout. It prefers the non-precise location, then a cached one, and reports
     * an error when neither exists.
     */
    private final Runnable fallbackLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if (locator.hasNonPreciseLocation()) {
                loadWeather(locator.getNonPreciseLocation());
            } else if (locator.hasCachedLocation()) {
                loadWeather(locator.getCachedLocation());
            } else {
                stopRunnable.run();
            }
        }
    };
}
