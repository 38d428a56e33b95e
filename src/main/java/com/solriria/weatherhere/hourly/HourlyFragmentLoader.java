/*
 * Runs one forecast load for a location as a chain of cached fetches whose completion runnables
 * hand off to each other. load checks offline mode and connectivity, then starts the point lookup,
 * the digital forecast or the saved station's observations, depending on which callbacks are set
 * and on useSystemHistory. Each stage clears its own callback field (onForecastReady, onNoData,
 * onStationFound) when it finishes or is dropped, and runPendingCallback fires the final callback
 * only once onNoData and onStationFound are both null. All stages share forecastData,
 * fileContainer and the cancelled flag, and the callback setters change what load starts only if
 * they are called before it.
 */
package com.solriria.weatherhere.hourly;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import app.forecast.loader.AddressFormatter;
import app.forecast.loader.HistoricalLoader;
import app.forecast.loader.HistoryLoader;
import app.forecast.loader.HourlyLoader;
import app.forecast.loader.NwsUrls;
import app.forecast.loader.ObservationLoader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solriria.weatherhere.forecast.StationsLoader;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hours;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.util.FileContainer;

import java.util.Calendar;
import java.util.List;

public class HourlyFragmentLoader {

    private static final String TAG = "HourlyFragmentLoader";

    /**
     * Static, so it is shared by every instance; when true, load reports offlineMessage through
     * onError and touches no network.
     */
    public static boolean useOfflineData = false;
    public static String offlineMessage;
    public static boolean useSystemHistory = true;

    private String message;
    private Location location;
    private Activity activity;
    private Forecast forecastData;
    private Hours hours;
    private FileContainer fileContainer;
    private String stationUrl;
    /**
     * Passed unchanged to each fetchCached call in this class.
     */
    private boolean retryOnFail = false;
    /**
     * Gates the grid data fetch in historyFetchTask; when false, the hourly part comes from no
     * grid request.
     */
    private boolean allowNetwork = true;
    private Runnable onLocationReady;
    private Runnable onError;
    private Runnable onForecastReady;
    private Runnable onStationFound;
    private Runnable onNoData;
    private StationsLoader forecastFetcher;
    /**
     * Volatile because setCancelled may be called from another thread; every task checks it on
     * entry and again after parsing, so a cancelled load returns without running any callback.
     */
    private volatile boolean cancelled;
    /**
     * Observation span in hours, used both for the observations url and for parsing;
     * setForecastDays(5) makes it 120.
     */
    private int forecastHours = 72;
    /**
     * Handed to the loaders; when true, historyDownloadedTask skips the point-data check and uses
     * a zero time offset.
     */
    private boolean fromCache;
    // While set, the final callback waits until onForecastReady has been run.
    private boolean waitForForecast = false;

    public String getMessage() { return message; }

    public Forecast getForecast() {
        return forecastData;
    }

    public Hours getHours() {
        return hours;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * callback is stored as onLocationReady, the single success callback that runPendingCallback
     * fires at the end.
     */
    public void load(Activity activity, Runnable callback, Runnable onError, final Location locationToLoad) {
        this.activity = activity;
        // The no-argument Handler binds to the calling thread's Looper, so load has to run on a
        // thread that has one.
        fileContainer = new FileContainer(new Handler());
        forecastFetcher = new StationsLoader();
        forecastFetcher.setFileContainer(fileContainer);
        onLocationReady = callback;
        this.onError = onError;
        this.location = locationToLoad;
        cancelled = false;
        if (useOfflineData) {
            message = offlineMessage;
            if (onError != null) {
                onError.run();
            }
        } else {
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            // With no connected active network, onError runs and load returns before forecastData
            // is created.
            if (!isConnected) {
                message = "No internet connection available.\n\nPlease check your connection and try again.";
                if (onError != null) {
                    onError.run();
                }
                return;
            }
            forecastData = new Forecast();

            // The point lookup serves both the forecast callback and, through the grid data, the
            // hourly data, so either callback starts it.
            if ((onForecastReady != null || onNoData != null) && useSystemHistory) {
                String url = NwsUrls.pointsUrl(locationToLoad);

                fileContainer.fetchCached(url, historyFetchTask, retryOnFail);
            }
            // Without system history, hourly data comes straight from the digital forecast and no
            // point lookup is made for it.
            if (onNoData != null && !useSystemHistory) {
                String url = NwsUrls.digitalForecastUrl(locationToLoad);

                fileContainer.fetchCached(url, historyProviderTask, retryOnFail);
            }
            // A saved station id lets observations load alongside the point data; without one, the
            // station is looked up after the point data is parsed, and the point lookup is started
            // here if the first branch did not already start it.
            if (onStationFound != null) {
                String stationId = ObservationLoader.getSavedStationId(locationToLoad, activity);
                if (stationId != null) {
                    stationUrl = NwsUrls.observationsUrl(stationId, forecastHours);

                    fileContainer.fetchCached(stationUrl, historyDownloadedTask, retryOnFail);

                } else if (!useSystemHistory) {
                    String url = NwsUrls.pointsUrl(locationToLoad);

                    fileContainer.fetchCached(url, historyFetchTask, retryOnFail);
                }
            }
        }
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    void setForecastDays(int forecastDays) {
        forecastHours = forecastDays * 24;
    }

    public void setOnStationFoundCallback(Runnable onStationFound) {
        this.onStationFound = onStationFound;
    }

    public void setOnNoDataCallback(Runnable onNoData) {
        this.onNoData = onNoData;
    }

    void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setOnForecastReadyCallback(Runnable onForecastReady) {
        this.onForecastReady = onForecastReady;
    }

    // Parses the downloaded point data into the forecast.
    private final Runnable historyFetchTask = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // The url is rebuilt from the current location field, so it must match the one used
            // when the fetch started.
            String url = NwsUrls.pointsUrl(location);
            if (fileContainer.hasData(url)) {
                AddressFormatter.parseForecast(forecastData, fileContainer.getData(url));
                if (cancelled) {
                    return;
                }
                // If onForecastReady was never set, the NullPointerException is recorded and the
                // chain goes on.
                try {
                    onForecastReady.run();
                } catch (NullPointerException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Cleared so runPendingCallback no longer waits on it and historyProviderTask does
                // not run it again.
                onForecastReady = null;
                // The grid data result goes to cachedHourlyTask, which falls back to the digital
                // forecast if it is missing or unparsable.
                if (useSystemHistory && allowNetwork && forecastData.getGridDataUrl() != null) {
                    String url2 = forecastData.getGridDataUrl();
                    fileContainer.fetch(url2, cachedHourlyTask);
                    Log.d(TAG, "url: " + NwsUrls.hourlyForecastUrl(forecastData.getForecastStation(), forecastData.getGridPosition()));
                }
                // The station search needs the forecast station and grid position parsed just
                // above, so it cannot start earlier.
                if (onStationFound != null && ObservationLoader.getSavedStationId(location, activity) == null) {
                    forecastFetcher.load(location, forecastData.getForecastStation(), forecastData.getGridPosition(), stationLookupTask, activity);
                }
                // Observations that came in while the point data was loading are parsed now.
                if (fileContainer.isLoaded(stationUrl)) {
                    historyDownloadedTask.run();
                }
            } else {
                // Missing point data: when hourly data is still wanted, the station part is
                // dropped and the digital forecast is tried; runPendingCallback is left to
                // historyProviderTask.
                if (onNoData != null) {
                    onStationFound = null;
                    String url2 = NwsUrls.digitalForecastUrl(location);
                    fileContainer.fetchCached(url2, historyProviderTask, retryOnFail);
                    return;
                }
                // Otherwise both parts are abandoned, and runPendingCallback decides success or
                // error from whatever hours exist.
                onForecastReady = null;
                onStationFound = null;
            }
            runPendingCallback();
        }
    };


    // Loads hourly data from the grid data url.
    private final Runnable cachedHourlyTask = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            String url = forecastData.getGridDataUrl();
            // Missing or unparsable grid data falls back to the digital forecast instead of ending
            // the load.
            if (!fileContainer.hasData(url) || !HourlyLoader.loadFromGridData(forecastData, fileContainer.getData(url), fromCache)) {
                String url2 = NwsUrls.digitalForecastUrl(location);
                fileContainer.fetchCached(url2, historyProviderTask, retryOnFail);
                return;
            }
            if (cancelled) {
                return;
            }
            if (onNoData != null) {
                onNoData.run();
            }
            onNoData = null;
            runPendingCallback();
        }
    };


    // Loads hourly data from the hourly forecast url.
    private final Runnable stationHourlyTask = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            String url = NwsUrls.hourlyForecastUrl(forecastData.getForecastStation(), forecastData.getGridPosition());
            // Same fallback rule as cachedHourlyTask, for the hourly forecast url.
            if (!fileContainer.hasData(url) || !HourlyLoader.loadHourly(forecastData, fileContainer.getData(url), fromCache)) {
                String url2 = NwsUrls.digitalForecastUrl(location);
                fileContainer.fetchCached(url2, historyProviderTask, retryOnFail);
                return;
            }
            if (cancelled) {
                return;
            }
            onNoData.run();
            onNoData = null;
            runPendingCallback();
        }
    };


    // Loads the digital forecast; reports an error if it is missing.
    private final Runnable historyProviderTask = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            String url = NwsUrls.digitalForecastUrl(location);

            // A missing digital forecast ends the load through onError directly, bypassing
            // runPendingCallback.
            if (!fileContainer.hasData(url)) {
                if (onError != null) {
                    onError.run();
                }
                return;
            }

            // HistoryLoader.load takes a success runnable, a failure runnable and the cache flag;
            // only the success path continues the chain.
            HistoryLoader.load(forecastData, fileContainer.getData(url),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled) {
                                return;
                            }
                            try {
                                onNoData.run();
                            } catch (NullPointerException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            onNoData = null;
                            // The forecast callback runs here only when a nearest city was parsed.
                            if (onForecastReady != null) {
                                if (forecastData.getNearestCity() != null) {
                                    onForecastReady.run();
                                    waitForForecast = false;
                                }
                            }
                            runPendingCallback();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            onError.run();
                        }
                    },
                    fromCache
            );
        }
    };


    // Uses the first station found to request its observations.
    private final Runnable stationLookupTask = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            List<Station> stations = forecastFetcher.getStations();
            if (stations != null && !stations.isEmpty()) {
                // Only the first station in the list is used.
                Station useStation = stations.get(0);
                stationUrl = NwsUrls.observationsUrl(useStation.getId(), forecastHours);

                fileContainer.fetchCached(stationUrl, historyDownloadedTask, retryOnFail);
            } else {
                // With no stations the station part is dropped so the final callback is not held
                // back.
                onStationFound = null;
                runPendingCallback();
            }
        }
    };


    // Parses the station observations, first making sure the point data is loaded.
    private final Runnable historyDownloadedTask = new Runnable() {
        @Override
        public void run() {
            // A null onStationFound means this part already finished or was dropped; this also
            // stops a second run when both a fetch completion and historyFetchTask call this task.
            if (cancelled || onStationFound == null) {
                return;
            }

            int offset = 0;
            if (!fromCache) {
                String url = NwsUrls.pointsUrl(location);
                // Point data never requested: it is fetched, and handleDownloaded parses it and
                // reruns this task.
                if (!fileContainer.isLoadingOrLoaded(url)) {
                    fileContainer.fetchCached(url, () -> handleDownloaded(url), retryOnFail);
                    return;
                }
                // Point data still loading is parsed by historyFetchTask, which then reruns this
                // task.
                if (fileContainer.isLoading(url)) {
                    return;
                }
                // Device raw offset (which ignores daylight saving) minus the forecast's zone
                // offset; when the two zones match, the offset is 0.
                offset = Calendar.getInstance().getTimeZone().getRawOffset() - forecastData.getZoneOffset();
                Log.d(TAG, "onHistoryDownloaded: final zoneOffset: " + offset);
            }

            // Parses whatever stationUrl holds at this moment, set either in load or in
            // stationLookupTask.
            hours = HistoricalLoader.loadHistorical(fileContainer.getData(stationUrl), forecastHours, offset);
            if (cancelled) {
                return;
            }

            try {
                onStationFound.run();
            } catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            onStationFound = null;
            runPendingCallback();
        }
    };

    /**
     * Completion for the point fetch started by historyDownloadedTask: parses the point data if
     * present, then reruns that task, which now finds the url loaded.
     */
    private void handleDownloaded(String url) {
        if (cancelled) {
            return;
        }
        if (fileContainer.hasData(url)) {
            AddressFormatter.parseForecast(forecastData, fileContainer.getData(url));
        }
        if (historyDownloadedTask != null) {
            historyDownloadedTask.run();
        }
    }

    // Runs the final callback once all pending parts have finished.
    private synchronized void runPendingCallback() {
        if (cancelled) {
            return;
        }
        // Waits until both the hourly part and the station part have finished or been dropped.
        if (onNoData != null || onStationFound != null) {
            return;
        }
        if (onForecastReady != null && waitForForecast) {
            return;
        }

        // Success is judged only by whether forecastData has hours, not by which parts completed;
        // each final callback is cleared after it runs.
        if (forecastData.hasHours()) {
            onLocationReady.run();
            onLocationReady = null;
        } else {
            onError.run();
            onError = null;
        }
    }
}
