/*
 * Copies Firebase Remote Config values and a few user preferences into static fields on loaders,
 * fragments, ad, map, alert, logging and I/O classes, which read those fields later as their
 * settings. The one ConfigLoader instance is driven by load: it sets the 24-hour flag and the
 * user's Mesowest token, applies the last activated config, starts a background fetch when the
 * last one is older than fetchIntervalMillis, and registers a realtime listener once. A completed
 * fetch reapplies every key, while a realtime update reapplies only the changed keys; both end in
 * applyConfigValue. The shared fetching flag keeps at most one fetch in flight, and
 * hasMesowestToken lets a user-entered token win over the remote mesowest keys.
 */
package com.solriria.weatherhere;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solriria.weatherhere.alerts.AlertRegistrar;
import com.solriria.weatherhere.alerts.SyncAlertsWorker;
import com.solriria.weatherhere.forecast.ForecastFragment;
import com.solriria.weatherhere.forecast.StationsLoader;
import com.solriria.weatherhere.hourly.HourlyFragmentLoader;
import com.solriria.weatherhere.location.LocationSearch;
import com.solriria.weatherhere.maps.MapsFragment;
import com.solriria.weatherhere.util.FileLog;
import com.solriria.weatherhere.widget.WidgetUpdateJobService;

import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import app.io.IOManager;

import weather.util.DateUtils;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import services.ServiceUrls;

import weather.tiles.MapTileProvider;

import app.forecast.ForecastFragmentLoader;

import app.forecast.loader.HourlyLoader;
import app.forecast.loader.LegacyForecastLoader;
import app.forecast.loader.NwsUrls;
import app.forecast.loader.ObservationLoader;

public abstract class AppConfig {

    private static final String TAG = "AppConfig";

    /**
     * hasMesowestToken is written only by applyMesowestToken and decides whether four remote
     * mesowest keys may overwrite their fields; debugMode is written only by the "debug" key.
     */
    public static boolean hasMesowestToken, debugMode;

    /**
     * The static completion callbacks call back into this instance, so remote values and realtime
     * updates all pass through the same loader and its single listener registration.
     */
    public static final ConfigLoader configLoader = new ConfigLoader();
    public static long getFetchIntervalMillis() {
        return fetchIntervalMillis;
    }
    /**
     * Returns the flag object itself, so a caller that sets it can block or release fetchIfDue.
     */
    public static AtomicBoolean getFetching() {
        return fetching;
    }
    /**
     * A value set here stays only until the next pass that applies "app_max_fetch_interval", which
     * overwrites the field.
     */
    public static void setFetchIntervalMillis(long fetchIntervalMillis) {
        AppConfig.fetchIntervalMillis = fetchIntervalMillis;
    }

    // one hour
    private static long fetchIntervalMillis = 3600000L;
    /**
     * True from the moment fetchIfDue claims it until the fetch finishes or turns out not to be
     * due.
     */
    private static final AtomicBoolean fetching = new AtomicBoolean(false);

    public static final class ConfigLoader {

        private ConfigLoader() {
        }

        /** The one realtime listener; set by the first load, so later loads do not add more. */
        private ConfigUpdateListenerRegistration realtimeRegistration;

        /**
         * Expected to run before any reader of the static fields; calling it again reapplies the
         * stored config and may fetch again, but the listener is added only on the first call, so
         * realtime updates keep using the first call's preferences and context.
         */
        public void load(final SharedPreferences sp, final Context context) {
            DateUtils.use24HourFormat = DateFormat.is24HourFormat(context); // set this early
            // Must run before applyLatestConfig, because applyConfigValue checks hasMesowestToken
            // to decide whether the remote mesowest keys may overwrite the user's settings.
            applyMesowestToken(sp); // this needs to be set early, too

            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

            // apply the last activated config
            applyLatestConfig(remoteConfig, sp, context);

            // then fetch an updated config if it is time (without waiting for it)
            fetchIfDue(sp, context);

            // apply realtime config updates
            if (realtimeRegistration == null) realtimeRegistration = remoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
                // Runs when the server publishes changed keys; the fetched values must be
                // activated before getValue returns them, so applying waits for activate to
                // complete.
                @Override
                public void onUpdate(ConfigUpdate configUpdate) {
                    Log.d(TAG, "realtime remote config: " + configUpdate.getUpdatedKeys().size() + " keys updated");
                    remoteConfig.activate().addOnCompleteListener(task ->
                        onRealtimeTaskComplete(remoteConfig, configUpdate, sp, context, task)
                    );
                }

                // Errors are only logged; nothing here retries or removes the listener.
                @Override
                public void onError(FirebaseRemoteConfigException error) {
                    Log.d(TAG, "realtime config: onError() called with: error = [" + error + "]");
                    error.printStackTrace();
                }
            });
        }

        /**
         * A missing or blank token, for example "   ", which trims to empty, turns all five flags
         * off and leaves synopticApiToken as it was, so a remote "mesowest_token" can still fill
         * it; any other text is stored as the token and turns the flags on.
         */
        public void applyMesowestToken(SharedPreferences sp) {
            // user preferences
            String mesoToken = sp.getString("mesowestToken", "");
            if (mesoToken==null || mesoToken.trim().isEmpty()) {
                AppConfig.hasMesowestToken = false;
                StationsLoader.mesowestPrefetch = false;
                ObservationLoader.allowFallbackSources = false;
                ObservationLoader.forceRefresh = false;
                ObservationLoader.synopticEnabled = false;
            } else {
                NwsUrls.synopticApiToken = mesoToken;
                AppConfig.hasMesowestToken = true;
                StationsLoader.mesowestPrefetch = true;
                ObservationLoader.allowFallbackSources = true;
                ObservationLoader.forceRefresh = true;
                ObservationLoader.synopticEnabled = true;
            }
        }


        /**
         * Checks whether enough time has passed since the last fetch and, if so, starts
         * fetchAndActivate without waiting for it. With the default interval of 3,600,000 ms, a
         * last fetch 4,000,000 ms ago starts a fetch, while one 1,200,000 ms ago (20 minutes) does
         * not and releases the flag at once.
         */
        public void fetchIfDue(SharedPreferences sp, Context context) {
            // getAndSet claims the flag and reads its old value in one atomic step, so two callers
            // racing here cannot both start a fetch.
            if (!fetching.getAndSet(true)) { // prevents concurrent fetches
                final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

                long now = System.currentTimeMillis();
                long age = now - remoteConfig.getInfo().getFetchTimeMillis();
                // The minutes figure uses integer division, so 150,000 ms is logged as 2 minutes.
                Log.d(TAG, "remote config: last fetch was " + age + " ms ago (" + (age / 1000 / 60) + " minutes)");
                if (age > fetchIntervalMillis) {
                    // fetch and apply config changes
                    remoteConfig.fetchAndActivate().addOnCompleteListener(task ->
                        onFetchTaskComplete(remoteConfig, sp, context, task));
                } else {
                    // Without releasing the flag here, a check that was not due would block every
                    // later fetch.
                    fetching.set(false);
                }
            } else {
                Log.d(TAG, "remote config: already fetching");
            }
        }

        /**
         * Applies every key only when fetchAndActivate succeeded, but clears the flag in either
         * case, so a failed fetch does not stop later attempts.
         */
        private static void onFetchTaskComplete(FirebaseRemoteConfig remoteConfig, SharedPreferences sp, Context context, Task<Boolean> task) {
            Log.d(TAG, "remote config fetchAndActivate: isSuccessful = " + task.isSuccessful());
            if (task.isSuccessful()) {
                configLoader.applyLatestConfig(remoteConfig, sp, context);
            }
            fetching.set(false);
        }

        /**
         * Applies only the keys named in the update, and only if activation succeeded; this path
         * never reads or changes the fetching flag.
         */
        private static void onRealtimeTaskComplete(FirebaseRemoteConfig remoteConfig, ConfigUpdate configUpdate, SharedPreferences sp, Context context, Task<Boolean> task) {
            Log.d(TAG, "realtime remote config: isSuccessful = " + task.isSuccessful());
            if (task.isSuccessful()) {
                configLoader.applyKeys(remoteConfig, configUpdate.getUpdatedKeys(), sp, context);
            }
        }

        /**
         * Logs the age and status of the last fetch for diagnosis only, then applies every key
         * that has a value and finally applies the beta override.
         */
        private void applyLatestConfig(FirebaseRemoteConfig remoteConfig, SharedPreferences sp, Context context) {
            long now = System.currentTimeMillis();
            long age = now - remoteConfig.getInfo().getFetchTimeMillis();
            Log.d(TAG, "updateAll: last update was " + age + " ms ago (" + (age / 1000 / 60) + " minutes)");
            // The status changes nothing but the log; all four cases fall through to the same
            // apply step below.
            switch (remoteConfig.getInfo().getLastFetchStatus()) {
                case FirebaseRemoteConfig.LAST_FETCH_STATUS_THROTTLED:
                    Log.d(TAG, "remoteConfig: last fetch was throttled");
                    break;
                case FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE:
                    Log.d(TAG, "remoteConfig: last fetch failed");
                    break;
                case FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET:
                    Log.d(TAG, "remoteConfig: no fetch yet");
                    break;
                case FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS:
                    Log.d(TAG, "remoteConfig: last fetch was successful");
                    break;
            }

            // getAll covers every key that currently has a value, so this pass rewrites all fields
            // that have a matching case.
            applyKeys(remoteConfig, remoteConfig.getAll().keySet(), sp, context);
            // override for beta
            if (WeatherApplication.isBeta) {
                Log.d(TAG, "updateAll: loading beta config");
                NwsUrls.useJsonFormat = true;
            }
        }

        /**
         * Each key is applied inside its own try block, so a value that cannot be converted, such
         * as a non-numeric string read with asDouble, is logged and sent to Crashlytics without
         * stopping the remaining keys.
         */
        private void applyKeys(FirebaseRemoteConfig remoteConfig, Set<String> keys, SharedPreferences sp, Context context) {
            Log.d(TAG, "update: setting config for " + keys.size() + " keys");
            for (String key : keys) {
                try {
                    FirebaseRemoteConfigValue value = remoteConfig.getValue(key);
                    applyConfigValue(key, value, sp, context);
                } catch (Exception e) {
                    Log.e(TAG, "update: error setting config for key: " + key, e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        /**
         * Maps one remote key to its field or setter; keys with no case are only logged. Several
         * keys write the same field, for example useSystemHistory and cacheEnabled, and the value
         * applied last stands; applyKeys walks a Set, so that order comes from the set.
         */
        private void applyConfigValue(String key, FirebaseRemoteConfigValue value, SharedPreferences sp, Context context) {
            switch (key) {
                case "use_new_api":
                    // Only whether "userSelectedNewAPI" is stored matters, not its value; once it
                    // is stored, none of the API-choice keys are applied.
                    if(!sp.contains("userSelectedNewAPI")) {
                        ForecastFragmentLoader.useNewApi = value.asBoolean();
                        HourlyFragmentLoader.useSystemHistory=value.asBoolean();
                        StationsLoader.cacheEnabled = value.asBoolean();
                    }
                    break;
                case "debug":
                    AppConfig.debugMode = value.asBoolean();
                    break;
                case "app_max_fetch_interval":
                    // Read as a double and cast to long, which drops any fraction: 1800000.9
                    // becomes 1,800,000 ms. It takes effect on the next fetchIfDue check.
                    AppConfig.fetchIntervalMillis = (long) value.asDouble();
                    break;

                case "perf_adjust":
                    WeatherActivity.frameCheckEnabled = value.asBoolean();
                    break;
                case "perf_min_samples":
                    // The int cast truncates toward zero, so a remote 12.7 becomes 12; the other
                    // numeric keys below use the same cast.
                    WeatherActivity.minFramesForCheck = (int) value.asDouble();
                    break;
                case "use_new_api_hourly":
                    if(!sp.contains("userSelectedNewAPI")) {
                        HourlyFragmentLoader.useSystemHistory = value.asBoolean();
                    }
                    break;
                case "perf_max_samples":
                    WeatherActivity.maxTotalFrames = (int) value.asDouble();
                    break;
                case "perf_threshold":
                    WeatherActivity.slowFramePercentLimit = (int) value.asDouble();
                    break;
                case "max_observation_age_minutes":
                    // asLong is read directly here, without the double step used by most other
                    // numeric keys.
                    ObservationLoader.maxAgeMinutes = value.asLong();
                    break;
                case "auto_switch_api":
                    if(!sp.contains("userSelectedNewAPI")) {
                        ForecastFragmentLoader.swapApiOnFinish = value.asBoolean();
                    }
                    break;
                case "use_new_api_forecast":
                    if(!sp.contains("userSelectedNewAPI")) {
                        ForecastFragmentLoader.useNewApi = value.asBoolean();
                    }
                    break;
                case "force_always_new_api_for_hazards":
                    ForecastFragmentLoader.hazardsNewApi = value.asBoolean();
                    break;

                case "default_max_single_column_width":
                    ForecastFragment.singleColumnMaxWidth = (int) value.asDouble();
                    break;

                case "skip_dwml_current_conditions":
                    LegacyForecastLoader.preferCache = value.asBoolean();
                    break;
                case "legacy_forecast_url":
                    NwsUrls.forecastBaseUrl = value.asString();
                    break;
                case "legacy_forecast_mapclick_url":
                    NwsUrls.mapClickFormat = value.asString();
                    break;
                case "use_new_api_stations":
                    if(!sp.contains("userSelectedNewAPI")) {
                        StationsLoader.cacheEnabled = value.asBoolean();
                    }
                    break;
                case "mesowest_use_alt_stations_list_url":
                    StationsLoader.useAlternateUrl = value.asBoolean();
                    break;
                case "mesowest_max_stations":
                    StationsLoader.maxStations = (int) value.asDouble();
                    break;
                case "use_legacy_hourly_json":
                    NwsUrls.useDigitalJson = value.asBoolean();
                    break;
                case "use_legacy_forecast_json":
                    NwsUrls.useJsonFormat = value.asBoolean();
                    break;
                case "wind_gusts_threshold":
                    HourlyLoader.minSnow = (int) value.asDouble();
                    break;

                case "require_main_current_forecast":
                    ForecastFragmentLoader.allowPartialData = value.asBoolean();
                    break;

                case "mesowest_token":
                    // These four keys apply only when the user has not entered a token, so a user
                    // token always keeps the settings chosen in applyMesowestToken.
                    if (!AppConfig.hasMesowestToken) {
                        NwsUrls.synopticApiToken = value.asString();
                    }
                    break;
                case "mesowest_allow_station_requests":
                    if (!AppConfig.hasMesowestToken) {
                        ObservationLoader.allowFallbackSources = value.asBoolean();
                    }
                    break;
                case "mesowest_allow_station_list_requests":
                    if (!AppConfig.hasMesowestToken) {
                        StationsLoader.mesowestPrefetch = value.asBoolean();
                    }
                    break;
                case "mesowest_use_first":
                    if (!AppConfig.hasMesowestToken) {
                        ObservationLoader.synopticEnabled = value.asBoolean();
                    }
                    break;
                case "mesowest_filter_networks":
                    NwsUrls.restrictNetworks = value.asBoolean();
                    break;
                case "batch_station_requests":
                    ObservationLoader.allowStationListSearch = value.asBoolean();
                    break;
                case "use_aviation_weather":
                    ObservationLoader.allowXmlFallback = value.asBoolean();
                    break;
                case "show_data_source":
                    ObservationLoader.forceRefresh = value.asBoolean();
                    break;
                case "api_qc_string":
                    NwsUrls.observationQuery = value.asString();
                    break;

                case "connect_timeout":
                    // The remote value is in seconds and is stored in milliseconds: 7.5 becomes
                    // 7500, and a fraction of a millisecond is dropped.
                    IOManager.connectTimeout = (int) (1000 * value.asDouble());
                    break;
                case "read_timeout":
                    IOManager.readTimeout = (int) (1000 * value.asDouble());
                    break;
                case "follow_redirects":
                    IOManager.followRedirects = value.asBoolean();
                    break;
                case "user_agent":
                    IOManager.userAgentBase = value.asString();
                    break;
                case "user_agent_use_unique":
                    // When enabled, the suffix comes from the stored firebaseId preference, or
                    // "no_id" when that preference is absent; when disabled, there is none.
                    IOManager.userAgentSuffix = value.asBoolean() ? sp.getString("firebaseId", "no_id") : "";
                    break;
                case "user_agent_separator":
                    IOManager.cookies = value.asString();
                    break;

                case "check_GDPR_consent":
                    AdLoader.gdprConsentRequired = value.asBoolean();
                    break;
                case "ad_padding_left":
                    AdLoader.paddingLeft = (int) value.asDouble();
                    break;
                case "ad_padding_top":
                    AdLoader.paddingTop = (int) value.asDouble();
                    break;
                case "ad_padding_right":
                    AdLoader.paddingRight = (int) value.asDouble();
                    break;
                case "ad_padding_bottom":
                    AdLoader.paddingBottom = (int) value.asDouble();
                    break;
                case "admob_use_native_ads":
                    AdLoader.consentChecked = value.asBoolean();
                    break;
                case "primary_ad_source":
                    AdLoader.primaryAdSource = value.asString();
                    break;
                case "backup_ad_source":
                    AdLoader.backupAdSource = value.asString();
                    break;
                case "use_adaptive_banner_ad_size":
                    AdLoader.adaptiveBanner = value.asBoolean();
                    break;
                case "max_collapsible_banners":
                    AdLoader.maxCollapsibleBanners = (int) value.asDouble();
                    break;
                case "admob_native_ad_id":
                    AdLoader.admobAltUnitId = value.asString();
                    break;
                case "admob_banner_ad_id":
                    AdLoader.admobBannerUnitId = value.asString();
                    break;
                case "show_ads_in_beta":
                    AdLoader.adsAllowed = value.asBoolean();
                    break;

                case "use_alternate_alert_firebase_account":
                    // Passes the context and preferences on as well as the flag, so the registrar
                    // does its own work rather than only storing a field.
                    AlertRegistrar.setUseAlternateFirebaseAccount(context, sp, value.asBoolean());
                    break;
                case "alternate_alert_app_id_pro":
                    AlertRegistrar.alternateAppId = value.asString();
                    break;
                case "alternate_alert_app_id_beta":
                    AlertRegistrar.defaultAppId = value.asString();
                    break;
                case "alternate_alert_app_id_free":
                    AlertRegistrar.debugAppId = value.asString();
                    break;
                case "alternate_alert_project_id":
                    AlertRegistrar.serverProject = value.asString();
                    break;
                case "alternate_alert_api_key":
                    AlertRegistrar.firebaseApiKey = value.asString();
                    break;
                case "alert_server_version":
                    AlertRegistrar.serverVersion = value.asString();
                    break;
                case "set_alert_server_sync":
                    // These three keys go through setters on SyncAlertsWorker.companion rather
                    // than through direct field writes.
                    SyncAlertsWorker.companion.setSyncEnabled(value.asBoolean());
                    break;
                case "sync_max_auto_locate_age_hours":
                    SyncAlertsWorker.companion.setUpdateThresholdHours(value.asLong());
                    break;
                case "sync_repeat_interval_hours":
                    SyncAlertsWorker.companion.setSyncIntervalHours(value.asLong());
                    break;

                case "default_provider":
                    MapsFragment.RADAR_TYPE = value.asString();
                    break;
                case "use_maps_cache":
                    MapTileProvider.CACHE_TILES = value.asBoolean();
                    break;
                case "maps_max_requests_per_second":
                    MapTileProvider.MAX_REQUESTS_PER_SECOND = (int) value.asDouble();
                    break;
                case "maps_rate_limiter_type":
                    MapTileProvider.LIMITER_TYPE = value.asString();
                    break;
                case "maps_burst_period_seconds":
                    MapTileProvider.RATE_LIMIT_WINDOW = (int) value.asDouble();
                    break;
                case "maps_rate_logging_enabled":
                    MapTileProvider.USE_LIMITER = value.asBoolean();
                    break;
                case "maps_log_limiter_period":
                    MapTileProvider.LIMITER_MULTIPLIER = (int) value.asDouble();
                    break;
                case "nowcoast_base_url":
                    ServiceUrls.nowcoastBaseUrl = value.asString();
                    break;
                case "rate_limit_nowcoast":
                    ServiceUrls.rateLimitNowcoast = value.asBoolean();
                    break;
                case "default_radar_provider":
                    MapsFragment.MESONET_TYPE = value.asString();
                    break;
                case "default_alerts_provider":
                    MapsFragment.ALERTS_TYPE = value.asString();
                    break;

                case "jobs_excessive_reschedules":
                    // On devices below API 23 (Build.VERSION_CODES.M) the four "jobs_" keys are
                    // read but not applied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        WidgetUpdateJobService.maxExcessiveReschedules = (int) value.asDouble();
                    }
                    break;
                case "jobs_retry_if_excessive":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        WidgetUpdateJobService.rescheduleLimitDisabled = value.asBoolean();
                    }
                    break;
                case "jobs_cancel_rouge":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        WidgetUpdateJobService.checkWidgetState = value.asBoolean();
                    }
                    break;
                case "jobs_cancel_excessive":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        WidgetUpdateJobService.enforceRateLimit = value.asBoolean();
                    }
                    break;
                case "log_frequency_minutes":
                    FileLog.uploadIntervalMinutes = (int) value.asDouble();
                    break;
                case "max_log_lines_allowed_overwrite":
                    FileLog.trimMargin = (int) value.asDouble();
                    break;
                case "max_log_lines":
                    FileLog.maxLines = (int) value.asDouble();
                    break;

                case "auto_complete_min_char":
                    LocationSearch.minQueryLength = value.asLong();
                    break;
                case "auto_complete_source_zip":
                    LocationSearch.zipSource = value.asString();
                    break;
                case "auto_complete_source_city":
                    LocationSearch.citySource = value.asString();
                    break;
                case "auto_complete_source_other":
                    LocationSearch.otherSource = value.asString();
                    break;

                case "alert_fips_lookup_server":
                    NwsUrls.noaaWeatherHost = value.asString();
                    break;
                case "blocked_user_message":
                    // A single remote string is copied to both the forecast and hourly loaders.
                    String message = value.asString();
                    ForecastFragmentLoader.offlineMessage = message;
                    HourlyFragmentLoader.offlineMessage = message;
                    break;
                case "blocked_user":
                    // A single remote flag switches both the forecast and hourly loaders.
                    boolean block = value.asBoolean();
                    ForecastFragmentLoader.offlineMode = block;
                    HourlyFragmentLoader.useOfflineData = block;
                    break;
                case "alert_id_lookup_server":
                    NwsUrls.capPushHostUrl = value.asString();
                    break;
                case "alert_location_lookup_server":
                    NwsUrls.capPushBaseUrl = value.asString();
                    break;
                case "test_error_forecast_legacy":
                    NwsUrls.disableForecastPoints = value.asBoolean();
                    break;
                case "test_error_api_grid":
                    NwsUrls.disableGridForecast = value.asBoolean();
                    break;
                case "test_error_api_stations_list":
                    NwsUrls.disableGridStations = value.asBoolean();
                    break;
                case "test_error_api_obs":
                    NwsUrls.disableObservations = value.asBoolean();
                    break;
                case "test_error_obs_xml":
                    NwsUrls.disableCurrentObsXml = value.asBoolean();
                    break;
                case "test_error_api_hourly":
                    NwsUrls.disableHourlyForecast = value.asBoolean();
                    break;
                case "test_error_api_forecast":
                    NwsUrls.disableApiForecast = value.asBoolean();
                    break;

                case "continue_with_obs":
                    ForecastFragmentLoader.allowLegacyFallback = value.asBoolean();
                    break;
                case "min_requests_for_rate_limit":
                    MapTileProvider.FALSE_LIMIT_LOG_THRESHOLD = (int) value.asDouble();
                    break;
                case "perf_monitor":
                    WeatherActivity.framePerfEnabled = value.asBoolean();
                    break;
                // Reached by every key with no case; such a key changes nothing and is only
                // logged.
                default:
                    Log.d(TAG, "setConfig: unknown key: " + key);
                    break;
            }
        }
    }
}
