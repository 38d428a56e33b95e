/*
 * Fetches weather alerts through a FileContainer, parses them with Gson and keeps them in an
 * AlertCache that callers read through getAlertCache. loadAlert requests one alert by id, and
 * loadAlerts requests the list for coordinates and/or a FIPS code. Each starts a fetch whose
 * completion runs processFetchedAlert or processFetchedAlerts, which read the data stored under
 * the request URL, update the cache and run onLoaded or onError. LoadingTracker marks a load as
 * started when a request begins and as finished when processing ends, with one state per alert id
 * and one per location.
 */
package app.alerts;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solriria.weatherhere.util.FileContainer;

import app.alerts.model.Alert;
import app.alerts.model.AlertCache;
import app.alerts.model.GeoPoint;
import app.alerts.model.LocationKey;
import app.forecast.loader.NwsUrls;

import weather.util.TextHelper;

import java.util.concurrent.ConcurrentHashMap;

public final class AlertLoader extends androidx.lifecycle.ViewModel {

    public static final Companion Companion = new Companion();
    private static final String alertListUrl = NwsUrls.capPushBaseUrl + "/list?";
    /**
     * Used by loadAlert for non-GeoJSON requests, with "id=" and the alert id appended.
     */
    private static final String alertListFallbackUrl = NwsUrls.capPushHostUrl + "/list?";
    /**
     * Used by loadAlert for GeoJSON requests, with the alert id appended directly.
     */
    private static final String alertUrl = NwsUrls.getAlertApiUrl();
    /**
     * Shared by both load paths; fetched data is read back from it by the same URL string that was
     * fetched.
     */
    private final FileContainer fileContainer;
    private final  AlertCache alertCache;
    /**
     * The process methods consult it before they use fetched data.
     */
    private final LoadingTracker loadingTracker;

    public AlertLoader() {
        this.fileContainer = new FileContainer(new Handler(Looper.getMainLooper()));
        this.alertCache = new  AlertCache();
        this.loadingTracker = new LoadingTracker();
    }

    /**
     * Returns null unless the property exists and is a primitive, so any Alert field set
     * from it may be null.
     */
    private final String getStringProperty(JsonObject json, String name) {
        // An explicit JSON null is a JsonNull rather than a primitive, so it also yields null;
        // numbers and booleans come back as their text.
        if (json.has(name) && json.get(name).isJsonPrimitive()) {
            return json.get(name).getAsString();
        }

        return null;
    }

    // Applies the default arguments selected by the bit mask
    public static boolean loadAlertWithDefaults(AlertLoader loader, String alertId, Runnable onPartial, Runnable onLoaded, Runnable onError, boolean refresh, boolean isGeoJson, int mask, Object marker) {
        // Each set bit replaces one argument: 2 onPartial, 4 onLoaded, 8 onError, 16 refresh, 32
        // isGeoJson. For example, mask 48 keeps the callbacks as given but forces refresh and
        // isGeoJson to false; alertId always passes through unchanged.
        if ((mask & 2) != 0) {
            onPartial = null;
        }

        if ((mask & 4) != 0) {
            onLoaded = null;
        }

        if ((mask & 8) != 0) {
            onError = null;
        }

        if ((mask & 16) != 0) {
            refresh = false;
        }

        if ((mask & 32) != 0) {
            isGeoJson = false;
        }

        return loader.loadAlert(alertId, onPartial, onLoaded, onError, refresh, isGeoJson);
    }

    /**
     * Runs when the fetch started by loadAlert completes; cacheId is the fetched URL. Any parse
     * exception, a null body and an empty body all leave alert null and so lead to onError.
     */
    private static final void processFetchedAlert(AlertLoader loader, String alertId, boolean isGeoJson, String cacheId, Runnable onError, Runnable onLoaded) {
        // A canceled id returns at once, leaving its loading state as it is and running neither
        // callback.
        if (loader.loadingTracker.isCanceled(alertId)) {
            return;
        }

        Alert alert = null;
        try {
            if (isGeoJson) {
                String data = loader.fileContainer.getData(cacheId);
                alert = loader.parseAlert(data);
            } else {
                alert = new Gson().fromJson(loader.fileContainer.getData(cacheId), Alert.class);
            }
            Log.d("AlertLoader", "loadAlert: " + (alert != null ? alert.polygon : null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (alert == null) {
            loader.loadingTracker.setLoading(alertId, false);
            if (onError != null) {
                onError.run();
            }

        } else {
            // Text is reflowed before caching, so readers of the cache see the reflowed fields,
            // and the alert is cached before onLoaded runs, so the callback can find it there.
            alert.description = TextHelper.reflowText(alert.description);
            alert.instruction = TextHelper.reflowText(alert.instruction);
            loader.alertCache.addAlert(alert);
            loader.loadingTracker.setLoading(alertId, false);
            if (onLoaded != null) {
                onLoaded.run();
            }

        }
    }

    /**
     * Renames properties on the way: headline becomes title, sent becomes published, ends becomes
     * eventEndingTime and messageType becomes msgType. Fields not listed keep the values new
     * Alert() gives them. Malformed JSON or a non-object root throws, which the caller turns into
     * onError.
     */
    private final Alert parseAlert(String geoJson) {
        Alert alert = new Alert();
        // getAsJsonObject yields null when "properties" is absent. The next call then throws, and
        // processFetchedAlert reports onError.
        JsonObject properties = JsonParser.parseString(geoJson).getAsJsonObject().getAsJsonObject("properties");
        alert.id = this.getStringProperty(properties, "id");
        alert.title = this.getStringProperty(properties, "headline");
        alert.event = this.getStringProperty(properties, "event");
        alert.msgType = this.getStringProperty(properties, "messageType");
        alert.status = this.getStringProperty(properties, "status");
        alert.published = this.getStringProperty(properties, "sent");
        alert.onset = this.getStringProperty(properties, "onset");
        alert.expires = this.getStringProperty(properties, "expires");
        alert.effective = this.getStringProperty(properties, "effective");
        alert.eventEndingTime = this.getStringProperty(properties, "ends");
        alert.areaDesc = this.getStringProperty(properties, "areaDesc");
        alert.description = this.getStringProperty(properties, "description");
        alert.instruction = this.getStringProperty(properties, "instruction");
        alert.setSeverity(this.getStringProperty(properties, "severity"));
        alert.setUrgency(this.getStringProperty(properties, "urgency"));
        alert.setCertainty(this.getStringProperty(properties, "certainty"));
        return alert;
    }

    /**
     * Runs when a list fetch completes and picks the first matching outcome: a canceled location
     * stops without callbacks, an empty URL gives onError, data present is parsed and cached, and
     * otherwise onLoaded runs with the cache unchanged. Each outcome clears the location's loading
     * state before any callback.
     */
    private static final void processFetchedAlerts(long timeStamp, AlertLoader loader, LocationKey location, String url, Runnable onError, GeoPoint gps, String fips, Runnable onLoaded) {
        boolean timestampMatches = timeStamp == loader.loadingTracker.getTimestamp(location);
        if (loader.loadingTracker.isCanceled(location)) {
            Log.d("AlertLoader", "loadAlerts: canceled: " + location.point);
            if (!timestampMatches) {
                Log.d("AlertLoader", "loadAlerts: timestamp don't match: " + location.point);
            }

            loader.loadingTracker.setLoading(location, false);
            return;
        }

        if (loader.fileContainer.isEmpty(url)) {
            loader.loadingTracker.setLoading(location, false);
            if (onError != null) {
                onError.run();
            }
            return;
        }

        if (loader.fileContainer.hasData(url)) {
            try {
                // A JSON null body gives a null array, which counts as loaded without touching the
                // cache. Only JsonSyntaxException is caught; other exceptions propagate out of the callback.
                Alert[] alerts = new Gson().fromJson(loader.fileContainer.getData(url), Alert[].class);
                if (alerts != null) {
                    // Stored under the gps and fips the caller passed, either of which may be
                    // null.
                    loader.alertCache.putAlerts(gps, fips, alerts);
                }

                loader.loadingTracker.setLoading(location, false);
                if (onLoaded != null) {
                    onLoaded.run();
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                loader.loadingTracker.setLoading(location, false);
                if (onError != null) {
                    onError.run();
                }
            }
            return;
        }

        loader.loadingTracker.setLoading(location, false);
        if (onLoaded != null) {
            onLoaded.run();
        }

    }

    public final AlertCache getAlertCache() {
        return this.alertCache;
    }

    /**
     * Returns false when a complete cached alert satisfied the request and true when a fetch was
     * started. Setting the loading state first also clears any cancel flag and stamps a new start
     * time.
     */
    public final boolean loadAlert(String alertId, Runnable onPartial, Runnable onLoaded, Runnable onError, boolean refresh, boolean isGeoJson) {
        this.loadingTracker.setLoading(alertId, true);
        // The URL doubles as the key that processFetchedAlert reads the data back under. For id X
        // it is alertUrl + "X" in the GeoJSON case and alertListFallbackUrl + "id=X" otherwise.
        final String url = (isGeoJson ? alertUrl : alertListFallbackUrl + "id=") + alertId;
        final Runnable process = () -> {
            processFetchedAlert(this, alertId, isGeoJson, url, onError, onLoaded);
        };
        // A complete cached alert is reused unless a refresh is requested
        if (!refresh && this.alertCache.hasAlert(alertId)) {
            Alert cachedAlert = this.alertCache.getAlert(alertId);
            if (!cachedAlert.isPartial) {
                this.loadingTracker.setLoading(alertId, false);
                if (onLoaded != null) {
                    onLoaded.run();
                }

                return false;
            }

            // A partial cached alert is offered through onPartial and is still fetched in full
            // below.
            if (onPartial != null) {
                onPartial.run();
            }
        }

        // Reached on a cache miss, a partial hit or a refresh; the last argument is false exactly
        // when a refresh was requested.
        this.fileContainer.fetchCached(url, process, !refresh);
        return true;
    }

    /**
     * Has no in-memory shortcut, unlike loadAlert, and always passes true to fetchCached.
     */
    public final synchronized void loadAlerts(GeoPoint gps, String fips, Runnable onLoaded, Runnable onError) {
        LocationKey location = new LocationKey(gps, fips);
        // The timestamp captured here is compared in processFetchedAlerts with the one current at
        // callback time.
        long timeStamp = this.loadingTracker.setLoading(location, true);
        // Examples: gps only gives "latitude=A&longitude=B", fips only gives "fips=F", both give
        // "latitude=A&longitude=B&fips=F", and neither leaves the query empty.
        StringBuilder parameters = new StringBuilder();
        if (gps != null) {
            parameters.append("latitude=");
            parameters.append(gps.latitude);
            parameters.append("&longitude=");
            parameters.append(gps.longitude);
        }

        if (fips != null) {
            parameters.append(parameters.length() == 0 ? "fips=" : "&fips=");
            parameters.append(fips);
        }

        String url = alertListUrl + parameters;
        final Runnable process = () -> {
            processFetchedAlerts(timeStamp, this, location, url, onError, gps, fips, onLoaded);
        };
        Log.d("AlertLoader", "downloading alerts for: " + location.point);
        this.fileContainer.fetchCached(url, process, true);
    }

    /**
     * Has no members; its single instance is the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * alertTimestamps holds the location states used by loadAlerts, and idTimestamps holds the
     * alert-id states used by loadAlert.
     */
    public final class LoadingTracker {
        private final ConcurrentHashMap alertTimestamps;
        private final ConcurrentHashMap idTimestamps;

        public LoadingTracker() {
            this.alertTimestamps = new ConcurrentHashMap();
            this.idTimestamps = new ConcurrentHashMap();
        }

        /**
         * Starting a load clears canceled and stamps the monotonic elapsedRealtimeNanos clock.
         * Finishing keeps the stamp, so the result is always the latest start time.
         */
        private final long update(LoadState state, boolean loading) {
            state.setLoading(loading);
            if (loading) {
                state.setCanceled(false);
                state.setTimestamp(SystemClock.elapsedRealtimeNanos());
            }

            return state.getTimestamp();
        }

        public final long getTimestamp(LocationKey location) {
            LoadState state = (LoadState)this.alertTimestamps.get(location);
            if (state != null) {
                return state.getTimestamp();
            }

            // Marks a location that was never loaded; elapsedRealtimeNanos is never negative, so
            // -1 cannot match a real stamp.
            return -1L;
        }

        public final boolean isCanceled(LocationKey location) {
            LoadState state = (LoadState)this.alertTimestamps.get(location);
            if (state != null) {
                return state.isCanceled();
            }

            return false;
        }

        public final boolean isCanceled(String id) {
            // ConcurrentHashMap rejects null keys, so a null id is answered without a lookup.
            if (id != null) {
                LoadState state = (LoadState)this.idTimestamps.get(id);
                if (state != null && state.isCanceled()) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Creates the state on first use so that update always has one; loadAlerts keeps the stamp
         * this returns.
         */
        public final long setLoading(LocationKey location, boolean loading) {
            if (!this.alertTimestamps.containsKey(location)) {
                this.alertTimestamps.put(location, new LoadState());
            }

            Object state = this.alertTimestamps.get(location);
            return this.update((LoadState)state, loading);
        }

        /**
         * id must not be null, since ConcurrentHashMap rejects null keys.
         */
        public final long setLoading(String id, boolean loading) {
            if (!this.idTimestamps.containsKey(id)) {
                this.idTimestamps.put(id, new LoadState());
            }

            Object state = this.idTimestamps.get(id);
            return this.update((LoadState)state, loading);
        }

        private final class LoadState {
            private boolean canceled;
            private long timestamp;
            private boolean loading;

            public LoadState() {
            }

            public final boolean isCanceled() {
                return this.canceled;
            }

            public final long getTimestamp() {
                return this.timestamp;
            }

            public final void setCanceled(boolean canceled) {
                this.canceled = canceled;
            }

            public final void setLoading(boolean loading) {
                this.loading = loading;
            }

            public final void setTimestamp(long timestamp) {
                this.timestamp = timestamp;
            }
        }
    }
}
