/*
 * Builds the list of observation stations near a location, one load at a time. load() resets the
 * per-load state and starts up to two fetches through a FileContainer: an optional first fetch
 * handled by primaryCallback, and a grid-stations fetch handled by secondaryCallback. The busy and
 * mesowestPending flags let whichever callback arrives second do the merging. When neither fetch
 * yields stations, fallbackCallback reads the shared stationCache instead. finishLoad() sets
 * finished, caps the list at ten entries while keeping a preferred-type station, and runs the
 * caller's Runnable, after which any later callback returns.
 */
package com.solriria.weatherhere.forecast;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.util.FileContainer;

import app.forecast.loader.NwsUrls;
import app.forecast.loader.ObservationLoader;
import app.io.AnalyticsLogger;
import app.io.Stopwatch;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Handles loading station lists and nearest observation station data.
 */
public class StationsLoader {

    // Configuration
    public static boolean cacheEnabled = true;
    public static boolean useMesowest = false;
    public static boolean mesowestPrefetch = true;
    public static boolean useAlternateUrl = false;
    public static int maxStations = 10;

    /**
     * Network ids that ensurePreferredStation tries to keep in the final list; a station matches
     * when getNetId() equals any entry.
     */
    private static final int[] preferredTypes = new int[]{1};
    /**
     * Static, so every StationsLoader shares this cache; once isLoaded() is true the fallback runs
     * at once instead of waiting for loadAsync.
     */
    public static WeatherStations stationCache = new WeatherStations("stations");

    private Runnable onLoaded;
    private String latitude;
    private String longitude;

    /**
     * True from the start of the first fetch until primaryCallback consumes it; while it is set,
     * secondaryCallback leaves the final merge to primaryCallback.
     */
    private volatile boolean mesowestPending;
    /**
     * True from load() until secondaryCallback runs; primaryCallback returns early on it so the
     * grid result can still be merged.
     */
    private volatile boolean busy;
    private List stations;
    private List pendingStations;
    /**
     * Set by finishLoad(); every callback checks it first, so a callback arriving after the load
     * has completed does nothing.
     */
    private volatile boolean finished;
    private Context context;
    private FileContainer fileContainer;

    private boolean cacheFirst = true;
    private boolean refreshAllowed = true;
    private Location location;
    private Stopwatch requestQueue = new Stopwatch();

    private final Runnable primaryCallback = new Runnable() {
        @Override
        public void run() {
            if (finished) return;

            String url;
            if (useAlternateUrl) {
                url = NwsUrls.synopticLatestNearbyUrl(location);
            } else {
                url = NwsUrls.tideMetadataUrl(location);
            }
            // A callback from a container that load() replaced finds this load's own fetch running.
            if (fileContainer != null && fileContainer.isLoading(url)) return;

            // Parsing replaces stations only when data arrived; otherwise stations keeps what it
            // held, which is null for a fresh load.
            if (fileContainer != null && fileContainer.hasData(url)) {
                stations = ObservationLoader.parseStationList(fileContainer.getData(url));
            }

            mesowestPending = false;
            // If the grid fetch is still busy, returning leaves secondaryCallback to combine both
            // results; with ten or more stations the load finishes at once without waiting.
            if (refreshAllowed) {
                if (stations == null) {
                    if (busy) return;

                    if (pendingStations == null) {
                        if (!stationCache.isLoaded()) {
                            stationCache.loadAsync(context, fallbackCallback);
                        } else {
                            fallbackCallback.run();
                        }
                        return;
                    }
                    stations = pendingStations;
                } else if (stations.size() < 10) {
                    if (busy) return;

                    if (pendingStations != null) {
                        // Grid stations missing from the first list are added by id, then the
                        // combined list is sorted.
                        stations = mergeStations(stations, pendingStations);
                    }
                }
            }

            finishLoad();
        }
    };

    private final Runnable secondaryCallback = new Runnable() {
        @Override
        public void run() {
            if (finished) return;

            String url = NwsUrls.gridStationsUrl(latitude, longitude);
            // As in primaryCallback, a replaced container's fetch leaves this load alone.
            if (fileContainer != null && fileContainer.isLoading(url)) return;

            if (fileContainer != null && fileContainer.hasData(url)) {
                pendingStations = ObservationLoader.parseStationFeatures(fileContainer.getData(url), location);
            }

            busy = false;
            if (!refreshAllowed) {
                stations = pendingStations;
                finishLoad();
                return;
            }

            // If the first fetch is still pending, nothing is finished here; primaryCallback will
            // later see busy as false and merge pendingStations itself.
            if (!mesowestPending) {
                // Neither fetch produced stations, so the shared cache supplies ones near the
                // location, loading it first if needed.
                if (stations == null && pendingStations == null) {
                    if (!stationCache.isLoaded()) {
                        stationCache.loadAsync(context, fallbackCallback);
                    } else {
                        fallbackCallback.run();
                    }
                    return;
                } else if (pendingStations != null) {
                    if (stations == null) {
                        stations = pendingStations;
                    } else {
                        stations = mergeStations(stations, pendingStations);
                    }
                }
                finishLoad();
            }
        }
    };

    private final Runnable fallbackCallback = new Runnable() {
        @Override
        public void run() {
            if (finished) return;

            // Passes 100 to getStationsNear; finishLoad then trims this result like any other
            // list.
            stations = stationCache.getStationsNear(location, 100);
            finishLoad();
        }
    };

    /**
     * Adds each source station whose id is not already in target, then sorts target in place, so
     * Station must be comparable; target is modified and returned, not copied, and each duplicate
     * check is a linear scan.
     */
    private List mergeStations(List target, List source) {
        Iterator it = source.iterator();
        while (it.hasNext()) {
            Object station = it.next();
            if (!containsStation(target, (Station) station)) {
                target.add(station);
            }
        }
        Collections.sort(target);
        return target;
    }

    private boolean containsStation(List list, Station station) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Station s = (Station) it.next();
            if (station.getId().equals(s.getId())) return true;
        }
        return false;
    }

    private void finishLoad() {
        // Set first so any callback still in flight returns at its finished check.
        finished = true;
        // The cap here is the literal 10 passed in, not the maxStations field.
        stations = ensurePreferredStation(stations, 10, preferredTypes);
        onLoaded.run();
    }

    /**
     * Returns the first station in list order whose net id matches any of the types, or null.
     */
    private Station findStationByType(List list, int[] types) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Station station = (Station) it.next();
            for (int type : types) {
                if (station.getNetId() == type) {
                    return station;
                }
            }
        }
        return null;
    }

    private List limitStations(List list, int max) {
        if (list != null && list.size() > max) {
            // subList returns a view, so changes made to the returned list also change the
            // original list.
            return list.subList(0, max);
        }
        return list;
    }

    // Trims the list and swaps its last entry for a preferred-type station if none is left in it.
    private List ensurePreferredStation(List stations, int max, int[] types) {
        List limited = limitStations(stations, max);
        if (limited == null) return null;

        Station existing = findStationByType(limited, types);
        if (existing == null) {
            // Only a trimmed list can lack a preferred station that the full list has, so
            // remove(max - 1) always finds max entries. Example: 15 stations whose only net id 1
            // station is the 13th; the view keeps the first 10, drops the 10th and appends the
            // 13th, which through the view is also inserted into the full list.
            Station preferred = findStationByType(stations, types);
            if (preferred != null) {
                limited.remove(max - 1);
                limited.add(preferred);
            }
        }
        return limited;
    }

    public void load(Location location, String lat, String lon, Runnable callback, Context context) {
        this.context = context;
        requestQueue.start();

        // A container still busy with an earlier load is replaced, so this load's fetches start on
        // a fresh one; an idle container is reused.
        if (fileContainer == null || fileContainer.isAnyLoading()) {
            fileContainer = new FileContainer(new Handler());
        }

        this.location = location;
        latitude = lat;
        longitude = lon;
        onLoaded = callback;
        // These must be reset before any fetch starts, because the callbacks treat null as meaning
        // no result yet.
        finished = false;
        stations = null;
        pendingStations = null;

        AnalyticsLogger.logSelectContentVariant("StationsLoader", "station", "list",
                useMesowest ? "mesowest" : "noaa");

        // Without this fetch, mesowestPending stays false and secondaryCallback finishes the load
        // on its own.
        if (mesowestPrefetch && useMesowest) {
            mesowestPending = true;
            if (useAlternateUrl) {
                fileContainer.fetchWithOptions(
                        NwsUrls.synopticLatestNearbyUrl(location), primaryCallback, cacheFirst, false);
            } else {
                fileContainer.fetchWithOptions(
                        NwsUrls.tideMetadataUrl(location), primaryCallback, cacheFirst, false);
            }
        }

        // busy must be true before fetchCached, since secondaryCallback clears it and
        // primaryCallback relies on it to wait for this fetch.
        busy = true;
        fileContainer.fetchCached(NwsUrls.gridStationsUrl(lat, lon), secondaryCallback, cacheFirst);
    }

    public void setFileContainer(FileContainer container) {
        fileContainer = container;
    }

    public List getStations() {
        return stations;
    }

    public boolean isFinished() {
        return finished;
    }
}
