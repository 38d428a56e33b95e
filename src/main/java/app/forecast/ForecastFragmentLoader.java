/*
 * Loads the weather for one location by chaining downloads through a FileContainer and reporting
 * each finished part through a Runnable the caller supplied. The caller sets the callbacks it
 * wants, then calls load or loadWithUnits, which picks the legacy point-forecast path or the
 * grid/alerts path from the static useNewApi flag and starts the first fetches. Each completion
 * task parses its data into the shared Forecast, runs and clears its callback, may start the next
 * fetch, and calls checkProgress. checkProgress starts hazard, outlook and discussion fetches once
 * their inputs exist; when all gating callbacks are null it runs onFinished, or pings the network
 * and reports an error through onFailed.
 */
package app.forecast;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.solriria.weatherhere.forecast.StationsLoader;
import com.solriria.weatherhere.hourly.HourlyFragmentLoader;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.util.FileContainer;

import app.io.AnalyticsLogger;
import app.io.Stopwatch;

import app.forecast.loader.AddressFormatter;
import app.forecast.loader.ForecastDiscussion;
import app.forecast.loader.ForecastParser;
import app.forecast.loader.HazardParser;
import app.forecast.loader.HazardsLoader;
import app.forecast.loader.LegacyForecastLoader;
import app.forecast.loader.NwsUrls;
import app.forecast.loader.ObservationLoader;

import weather.util.DateUtils;
import weather.util.GeoMath;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The callback fields double as progress markers: the task code runs a callback and then sets it
 * to null, and checkProgress reads which callbacks are still non-null to decide what is
 * outstanding, so a callback left null before load counts as not requested.
 */
public class ForecastFragmentLoader {

    /**
     * Static and shared by every instance; true takes the grid-forecast and active-alerts path,
     * false the legacy point-forecast path, and completionTask may flip it when swapApiOnFinish is
     * set.
     */
    public static boolean useNewApi;
    /**
     * When true, observations are still fetched from the station list for a valid station that has
     * none yet; when false, a valid station alone lets xmlForecastTask release the observation
     * callback.
     */
    public static boolean allowPartialData = true;
    /**
     * Read only in xmlForecastTask: when false and the legacy point forecast is missing, the
     * pending observation callback is dropped so it no longer blocks completion.
     */
    public static boolean allowLegacyFallback = true;
    /**
     * When set, loadWithUnits fails at once with offlineMessage as the error text and starts no
     * downloads.
     */
    public static boolean offlineMode;
    public static String offlineMessage;

    /**
     * Copied into the hazard error flag after the HTML hazard parse, so it alone decides whether
     * hazardsAltTask retries with the alerts feed.
     */
    public static boolean hazardsNewApi;
    /**
     * When set, completionTask inverts useNewApi and the related static flags in other loaders, so
     * the next load uses the other path.
     */
    public static boolean swapApiOnFinish;

    private FileContainer fileContainer;
    private Runnable onForecastReady;
    private Runnable onObservationReady;


    private Runnable onStationList;
    private StationsLoader stationFinder;
    private Runnable onFinished;
    private Runnable onFailed;

    /**
     * Set when the station list arrives while the legacy forecast is still pending;
     * xmlForecastTask clears it with getAndSet and replays stationListTask exactly once.
     */
    private AtomicBoolean pendingXml = new AtomicBoolean(false);
    private Runnable onLocationReady;
    private Runnable onHazardsReady;
    private Runnable onHwoList;
    private Runnable onDiscussionReady;
    private Forecast forecast;
    private Location location;
    private Context context;
    private boolean skipHazards = false;
    private boolean cacheEnabled = true;
    private boolean forceRefresh = false;
    private String lastUpdated;
    private String errorMessage;
    /**
     * These flags are set by checkProgress and loadWithUnits and cleared by the task callbacks;
     * checkProgress reads them so a fetch already in flight is not started a second time.
     */
    private volatile boolean locationLoading;
    private volatile boolean hazardLoading;
    private volatile boolean hwoLoading;

    /**
     * Keeps checkProgress from posting hwoTask more than once while the outlook is pending.
     */
    private volatile boolean hwoAdded;
    private volatile boolean discussionLoading;
    private Stopwatch throttle = new Stopwatch();
    /**
     * Checked at the start of every task; once true, task callbacks return without touching the
     * forecast and checkProgress does nothing.
     */
    private volatile boolean canceled;

    /**
     * Placeholder callback: checkProgress stores it in onLocationReady so pointFetchLoadedTask has
     * something to run, and loadWithUnits compares against it by identity.
     */
    public static final Runnable noOp = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Legacy-path handler for the points response: fills location fields if the data arrived, then
     * starts the station search with the station and grid position taken from it.
     */
    private final Runnable pointFetchTask = new Runnable() {
        @Override
        public void run() {
            if (!canceled){
                String url = NwsUrls.pointsUrl(location);
                String builder = "";
                if (fileContainer.hasData(url)) {
                    builder = fileContainer.getData(url);
                    AddressFormatter.parseForecast(forecast, builder);
                }
                // Cleared before checkProgress, since the hazard step there waits while
                // locationLoading is true.
                locationLoading = false;
                if (onStationList != null) {
                    stationFinder.load(location, forecast.getForecastStation(), forecast.getGridPosition(), stationListTask, context);
                }
                if (onFinished != null) {
                    Log.d("ForecastFragmentLoader", "calling check from location");
                    checkProgress();
                }
            }
        }
    };

    /**
     * Grid-path handler for the points response; the grid forecast, observations and station list
     * all need the forecast station and grid position parsed here, so they are started from this
     * task.
     */
    private final Runnable pointFetchLoadedTask = new Runnable() {
        @Override
        public void run() {
            if (!canceled){
                String url = NwsUrls.pointsUrl(location);

                // Without points data there is no forecast station, so the outlook cannot be
                // looked up and its callback is dropped rather than left blocking completion.
                if (fileContainer.hasData(url)) {
                    AddressFormatter.parseForecast(forecast, fileContainer.getData(url));
                    onLocationReady.run();
                } else {
                    onHwoList = null;
                }
                onLocationReady = null;
                locationLoading = false;
                // Uses forecast station and grid position just parsed; cachedForecastTask takes
                // over when the fetch completes.
                if (onForecastReady != null && useNewApi){
                    url = NwsUrls.gridForecastUrl(forecast.getForecastStation(), forecast.getGridPosition());
                    fileContainer.fetchCached(url, cachedForecastTask, forceRefresh);
                }

                // A saved station id lets observations load directly; the station search is still
                // run when a station list was requested, or on the grid path when no id is saved.
                if (onStationList != null || onObservationReady != null) {
                    String id = ObservationLoader.getSavedStationId(location, context);

                    if (id != null){
                        ObservationLoader.loadStationAsync(id, forecast, location, observationTask);
                    }

                    // Reads as onStationList != null || (id == null && useNewApi), because &&
                    // binds tighter than ||.
                    if (onStationList != null || id == null && useNewApi) {
                        stationFinder.load(location, forecast.getForecastStation(), forecast.getGridPosition(), stationListTask, context);
                    }
                }
                if (onFinished != null) {
                    Log.d("ForecastFragmentLoader", "calling check from location");
                    checkProgress();
                }
            }
        }
    };

    /**
     * Runs after the grid forecast fetch; on success it releases the forecast callback, otherwise
     * it falls through to the legacy point forecast.
     */
    private final Runnable cachedForecastTask = new Runnable(){

        public void run(){
            if (canceled){
                return;
            }

            String url = NwsUrls.gridForecastUrl(forecast.getForecastStation(), forecast.getGridPosition());

            // The grid forecast is tried first. If it is missing or fails to parse, the legacy point
            // forecast is fetched and xmlForecastTask takes over.
            if (fileContainer.hasData(url) && ForecastParser.loadPeriods(fileContainer.getData(url), forecast)) {
                onForecastReady.run();
                onForecastReady = null;
                Log.d("ForecastFragmentLoader", "calling check from Forecast");
                checkProgress();
            } else {
                url = NwsUrls.pointForecastUrl(location);
                fileContainer.fetchCached(url, xmlForecastTask, forceRefresh);
            }
        }
    };

    /**
     * Runs after the legacy point forecast fetch; LegacyForecastLoader parses it and calls back
     * with the forecast filled, where the remaining legacy bookkeeping happens.
     */
    private final Runnable xmlForecastTask = new Runnable(){

        public void run(){
            if (canceled){
                return;
            }

            String url = NwsUrls.pointForecastUrl(location);


            if (fileContainer.hasData(url)) {
                String xml = fileContainer.getData(url);

                LegacyForecastLoader.loadForecast(location, forecast, xml, new Runnable() {
                    @Override
                    public void run() {

                        onForecastReady.run();
                        onForecastReady = null;

                        // Only the legacy path gets station, location and observation details from
                        // this forecast; the grid path gets them from the points response instead.
                        if (!useNewApi) {
                            if (forecast.getObservations() != null) {
                                forecast.getObservations().setStationName(NwsUrls.pointForecastUrl(location));
                            }

                            if (!forecast.getStation().hasDistance()) {
                                forecast.getStation().updateDistance(location);
                            }

                            if (forecast.getNearestCity() != null) {
                                if (onLocationReady != null) {
                                    onLocationReady.run();
                                    onLocationReady = null;
                                }
                            }

                            // Only applies when no saved station exists, since with a saved id
                            // observationTask releases the callback itself.
                            if (onObservationReady != null && ObservationLoader.getSavedStationId(location, context) == null) {
                                // The callback is released when observations exist, when a valid
                                // station is enough because partial data is off, or when the
                                // station search ended with no stations and nothing more can be
                                // fetched.
                                if (forecast.hasStationObservations() || (forecast.isStationValid() && !allowPartialData) || (stationFinder.isFinished() && stationFinder.getStations() == null)) {
                                    onObservationReady.run();
                                    onObservationReady = null;
                                } else {
                                    // The station list arrived earlier and stationListTask
                                    // deferred its work; running it now, with onForecastReady
                                    // already null, lets it start the observation fetch, and the
                                    // return skips checkProgress because observations are still
                                    // pending.
                                    if (pendingXml.getAndSet(false)) {
                                        stationListTask.run();
                                    }
                                    return;
                                }
                            }
                        }

                        Log.d("ForecastFragmentLoader", "calling check from XML Forecast");
                        checkProgress();
                    }
                });
            } else {
                // With no fallback on the legacy path, observations are given up so they don't
                // hold back completion.
                if (!allowLegacyFallback && !useNewApi && onObservationReady != null) {
                    onObservationReady = null;
                }
                // The forecast callback is run even without data, so a missing forecast ends as an
                // incomplete Forecast and checkProgress reports the failure.
                onForecastReady.run();
                onForecastReady = null;

                Log.d("ForecastFragmentLoader", "calling check from XML Forecast");
                checkProgress();
            }
        }
    };

    /**
     * Runs when the station search finishes; stores the list in the forecast and, on the legacy
     * path, may need to wait for the forecast before choosing observations.
     */
    private final Runnable stationListTask = new Runnable() {

        public void run() {

            Log.d("ForecastFragmentLoader", "onStationListDownloaded called");

            if (canceled){
                return;
            }

            forecast.setStationList(stationFinder.getStations());

            if (onStationList != null) {
                onStationList.run();
                onStationList = null;
            }

            // Waiting //

            if (!useNewApi && onForecastReady != null) {
                // On the legacy path the forecast can change whether the station is valid or has
                // observations, so the decision below is deferred and xmlForecastTask replays this
                // task.
                Log.d("ForecastFragmentLoader", "onStationListDownloaded waiting...");
                pendingXml.set(true);
                return;
            }

            Log.d("ForecastFragmentLoader", "onStationListDownloaded - " + (onObservationReady == null) + " " + forecast.hasStationObservations());

            // With no saved station, observations are fetched from the list when the current
            // station is invalid, or when partial data is allowed and it has none yet.
            if (onObservationReady != null && ObservationLoader.getSavedStationId(location, context) == null) {
                if (!forecast.isStationValid() || (allowPartialData && !forecast.hasStationObservations())) {
                    ObservationLoader.loadFromStationListAsync(stationFinder.getStations(), forecast, location, observationTask);
                }
            }
        }
    };

    private final Runnable observationTask = new Runnable() {
        public void run() {

            Log.d("ForecastFragmentLoader", "onObservationLoaded called");

            if (canceled){
                return;
            }

            // Both halves reduce to onObservationReady != null, so the API flag does not matter
            // here.
            if (!useNewApi && onObservationReady != null || useNewApi && onObservationReady != null) {

                onObservationReady.run();
                onObservationReady = null;

                Log.d("ForecastFragmentLoader", "calling check from onObservationLoaded");
                checkProgress();
            }
        }
    };

    /**
     * Handles the active-alerts response on the grid path; on a failed download or parse it may
     * retry with the older hazard page.
     */
    private final Runnable hazardsTask = new Runnable(){

        public void run(){
            if (canceled){
                return;
            }

            String url = NwsUrls.activeAlertsUrl(location);

            Log.d("ForecastFragmentLoader", "onHazardsDownloaded: " + url);

            if (fileContainer.hasData(url)) {

                String alertsJson = fileContainer.getData(url);

                // Only a successful parse marks hazards finished and runs the callback; otherwise
                // the callback stays pending for the retry or for checkProgress.
                if (HazardsLoader.loadFromAlerts(forecast, alertsJson, cacheEnabled)) {

                    forecast.setHazardCheckFinished(true);

                    onHazardsReady.run();
                    onHazardsReady = null;
                } else {
                    forecast.setHazardCheckError(true);
                }
            } else {
                forecast.setHazardCheckError(true);
            }

            hazardLoading = false;
            // The isLoaded check on the other URL keeps hazardsTask and hazardsAltTask from
            // bouncing between each other: each falls back only when the other's URL has not been
            // loaded yet.
            if (forecast.isHazardCheckError() && forecast.getOldHazardUrl() != null && !fileContainer.isLoaded(forecast.getOldHazardUrl())) {
                forecast.setHazardCheckError(false);
                hazardLoading = true;
                fileContainer.fetch(forecast.getOldHazardUrl(), hazardsAltTask);
            } else {
                Log.d("ForecastFragmentLoader", "calling check from Hazards");
                checkProgress();
            }
        }
    };

    /**
     * Handles the older HTML hazard page, used on the legacy path and as the grid path's fallback.
     */
    private final Runnable hazardsAltTask = new Runnable() {
        public void run() {
            if (canceled) {
                return;
            }

            String hazardUrl = forecast.getOldHazardUrl();

            Log.d("ForecastFragmentLoader", "onHazardsDownloadedAlt: " + hazardUrl);

            if (fileContainer.hasData(hazardUrl)) {
                String hazardHtml = fileContainer.getData(hazardUrl);

                if (!HazardsLoader.loadFromHtml(forecast, hazardHtml, cacheEnabled)) {
                    forecast.setHazardCheckError(true);
                }
            } else {
                forecast.setHazardCheckError(true);
            }

            // Replaces the result recorded above, so the alerts retry below depends on
            // hazardsNewApi and on whether the alerts URL was already loaded.
            forecast.setHazardCheckError(hazardsNewApi);

            if (forecast.isHazardCheckError() && !fileContainer.isLoaded(NwsUrls.activeAlertsUrl(location))) {
                forecast.setHazardCheckError(false);
                fileContainer.fetch(NwsUrls.activeAlertsUrl(location), hazardsTask);
            } else {
                // Hazards count as finished even after a failed parse, so checkProgress can go on
                // to the outlook step.
                forecast.setHazardCheckFinished(true);

                onHazardsReady.run();
                onHazardsReady = null;

                hazardLoading = false;

                Log.d("ForecastFragmentLoader", "calling check from Hazards alt");
                checkProgress();
            }
        }
    };

    /**
     * Handles the outlook list; the first product id it holds is fetched as a URL, and hwoTask
     * later reads that stored product.
     */
    private final Runnable hwoListTask = new Runnable(){
        public void run(){
            if (canceled){
                return;
            }

            String hwoListUrl = NwsUrls.hwoLocationUrl(forecast.getForecastStation());
            String json = fileContainer.getData(hwoListUrl);
            String productId = HazardParser.firstProductId(json);

            if (productId != null) {

                // The fetch completion only clears hwoLoading; parsing waits for hwoTask, which
                // checkProgress posts once hazards are finished.
                fileContainer.fetch(productId, new Runnable() {
                    @Override
                    public void run() {
                        Log.d("ForecastFragmentLoader", "calling check from HWOList");
                        hwoLoading = false;
                        checkProgress();
                    }
                });

            } else {
                // No product means no outlook, so the callback is dropped to stop it from blocking
                // completion.
                onHwoList = null;
                hwoLoading = false;
                Log.d("ForecastFragmentLoader", "calling check from HWOList - failed");
                checkProgress();
            }
        }
    };

    /**
     * Posted by checkProgress once hazards are finished; adds the outlook to the forecast's
     * hazards and then always clears the outlook callback.
     */
    private final Runnable hwoTask = new Runnable(){
        public void run(){
            if (canceled){
                return;
            }

            String hwoListUrl = NwsUrls.hwoLocationUrl(forecast.getForecastStation());
            String json = fileContainer.getData(hwoListUrl);
            String id = HazardParser.firstProductId(json);

            if (id != null) {
                if (fileContainer.hasData(id)) {
                    String hwo = fileContainer.getData(id);
                    Hazard outlook = HazardParser.parseHazardOutlook(hwo);

                    if (outlook != null) {
                        forecast.addHazard(outlook);
                        // The callback runs only when an outlook was parsed and added; in every
                        // case it is nulled below so completion is not held up.
                        onHwoList.run();
                    }
                }
            }

            onHwoList = null;
            hwoAdded = false;
            Log.d("ForecastFragmentLoader", "calling check from HWO");
            checkProgress();
        }
    };

    /**
     * Fetches the discussion in two steps: the list gives a product URL whose JSON is parsed; on
     * failure a text product for the same station is tried, and the last resort stores a failure
     * message as the discussion.
     */
    private final Runnable discussionTask = new Runnable() {
        public void run(){
            if (canceled){
                return;
            }

            String afdListUrl = NwsUrls.afdLocationUrl(forecast.getForecastStation());
            String json = fileContainer.getData(afdListUrl);
            String productUrl = ForecastDiscussion.productUrlFromList(json);

            fileContainer.fetch(productUrl, new Runnable() {
                @Override
                public void run() {
                    if (canceled){
                        return;
                    }

                    // Whichever branch is taken, discussionLoading is cleared and
                    // onDiscussionReady runs once; the discussion is not among the callbacks that
                    // gate onFinished.
                    if (!ForecastDiscussion.loadDiscussionFromJson(fileContainer.getData(productUrl), forecast)) {
                        // Alternate
                        String afdProductUrl = NwsUrls.afdProductUrl(forecast.getForecastStation());
                        fileContainer.fetch(afdProductUrl, new Runnable() {
                            @Override
                            public void run() {
                                if (canceled){
                                    return;
                                }

                                if (!ForecastDiscussion.setDiscussionFromText(fileContainer.getData(afdProductUrl), forecast)){
                                    forecast.setDiscussion("Failed to load forecast discussion. Please try again.");
                                }
                                discussionLoading = false;
                                onDiscussionReady.run();
                                onDiscussionReady = null;
                            }
                        });
                    } else {
                        discussionLoading = false;
                        onDiscussionReady.run();
                        onDiscussionReady = null;
                    }
                }
            });
        }
    };

    /**
     * Runs after the ping fetch in checkProgress, so buildErrorMessage can read the ping result
     * through getNetworkStatus.
     */
    private final Runnable completionTask = new Runnable(){
        @Override
        public void run(){
            errorMessage = buildErrorMessage();
            if (onFailed != null) {
                onFailed.run();
            }
            onFailed = null;

            // swaps
            if (swapApiOnFinish){
                // Flips the path for the next load; HourlyFragmentLoader and StationsLoader flags
                // are set to match the new useNewApi value.
                useNewApi = !useNewApi;
                HourlyFragmentLoader.useSystemHistory = !useNewApi;

                StationsLoader.cacheEnabled = !useNewApi;
            }
        }
    };

    /**
     * Fills the forecast's sunrise and sunset strings for today at the location; any failure is
     * printed and leaves the previous values.
     */
    private void updateSunTimes(){

        try {
            Calendar calendar = Calendar.getInstance();
            com.luckycatlabs.sunrisesunset.dto.Location geoPoint = new com.luckycatlabs.sunrisesunset.dto.Location(location.getLatitude(), location.getLongitude());

            TimeZone tz = TimeZone.getDefault();

            Log.d("ForecastFragmentLoader", "zone: " + forecast.getZoneOffset() / (60 * 60 * 1000) + " " + forecast.getState());

            // The place's own zone; else its offset now, daylight time included, with no rules added.
            if (forecast.getZoneOffset() != 0){
                // A known zone name gives full daylight-saving rules; otherwise a fixed
                // SimpleTimeZone is built from the offset, e.g. -18000000 ms, which the log above
                // shows as -5.
                tz = forecast.getTimeZone() != null ? TimeZone.getTimeZone(forecast.getTimeZone()) : new SimpleTimeZone(forecast.getZoneOffset(), "");
            }

            SunriseSunsetCalculator daylight = new SunriseSunsetCalculator(geoPoint, tz);

            Calendar rise = daylight.getOfficialSunriseCalendarForDate(calendar);
            Calendar set = daylight.getOfficialSunsetCalendarForDate(calendar);

            // Daylight time is taken from the device's default zone at the current instant, not
            // from tz.
            boolean dst = TimeZone.getDefault().inDaylightTime(new Date());

            String tzName = "";
            // The zone name is only appended when the device default zone is used, since only then
            // may it differ from the place's own time.
            if (forecast.getZoneOffset() == 0) {
                tzName = " " + tz.getDisplayName(dst, TimeZone.SHORT);
            }

            String sunrise = DateUtils.formatDate(rise.getTime(), tz) + tzName;
            String sunset = DateUtils.formatDate(set.getTime(), tz) + tzName;

            forecast.setSunrise(sunrise);
            forecast.setSunset(sunset);
        } catch (Exception | StackOverflowError e) {
            e.printStackTrace();
        }

    }

    /**
     * Formats the current time with DateUtils; getLastUpdated returns it once a load completes.
     */
    private void stampLastUpdated(){
        String now = DateUtils.formatDate(new Date(System.currentTimeMillis()));
        lastUpdated = now;
    }

    /**
     * Central step run after every task; synchronized because task callbacks call it from several
     * places. It starts dependent fetches and, when nothing is pending, finishes the load.
     */
    private synchronized void checkProgress(){

        if (canceled || context == null){
            return;
        }

        // Hazards start only when requested, not already loading, and not waiting on the points
        // fetch.
        if (!hazardLoading && onHazardsReady != null && !locationLoading){
            // legacy API: wait for the forecast first
            if (!useNewApi && onForecastReady != null) {
                // On the legacy path the hazard step waits until the forecast callback has been
                // cleared.
                return;
            }
            // Hazard zones come from the points response; if it isn't loaded, it is fetched with
            // noOp as the location callback and this check ends until pointFetchLoadedTask calls
            // back.
            if (useNewApi && !fileContainer.isLoaded(NwsUrls.pointsUrl(location))) {
                onLocationReady = noOp;
                locationLoading = true;
                fileContainer.fetchCached(NwsUrls.pointsUrl(location), pointFetchLoadedTask, forceRefresh);
                return;
            }
            // The old hazard page needs zone, county and fire weather zone; without all three,
            // hazards are marked finished with no data and the callback is dropped.
            if (forecast.getForecastZone() != null && forecast.getCounty() != null && forecast.getFireWeatherZone() != null) {
                hazardLoading = true;
                fileContainer.fetch(forecast.getOldHazardUrl(), hazardsAltTask);
            } else {
                Log.d("ForecastFragmentLoader", "check: finishing hazards");
                forecast.setHazardCheckFinished(true);
                // Error is flagged only on the grid path, where missing zones mean the hazard
                // check failed.
                forecast.setHazardCheckError(useNewApi);
                onHazardsReady = null;
            }
        }

        if (forecast.getForecastStation() != null) {
            String hwoListUrl = NwsUrls.hwoLocationUrl(forecast.getForecastStation());

            // The outlook list is fetched once per forecast station; isLoadingOrLoaded stops a
            // second request for the same URL.
            if (!hwoLoading && onHwoList != null && !fileContainer.isLoadingOrLoaded(hwoListUrl)) {
                Log.d("ForecastFragmentLoader", "check: loading HWOList");
                hwoLoading = true;
                fileContainer.fetch(hwoListUrl, hwoListTask);
            }

            // hwoTask is posted through a Handler rather than called inline, so it runs after this
            // synchronized check returns.
            if (forecast.isHazardCheckFinished() && onHwoList != null && !hwoLoading) {
                if (!hwoAdded) {
                    Log.d("ForecastFragmentLoader", "check: adding HWO");
                    hwoAdded = true;
                    new Handler().post(hwoTask);
                }
            }

            // The discussion fetch also needs the forecast station, so it starts from here once
            // that is known.
            if (!discussionLoading && onDiscussionReady != null) {
                discussionLoading = true;
                fileContainer.fetch(NwsUrls.afdLocationUrl(forecast.getForecastStation()), discussionTask);
            }
        }

        Log.d("ForecastFragmentLoader", "checking: " + (onForecastReady == null) + ", " + (onObservationReady == null) + ", " +
                (onHazardsReady == null) + ", " + (onHwoList == null) + ", " + ((onLocationReady != null && (skipHazards || locationLoading)) == false));

        // A pending location callback blocks completion only while skipHazards is set or the
        // points fetch is still running.
        if (onForecastReady == null && onObservationReady == null && onHazardsReady == null && onHwoList == null && (onLocationReady == null || (skipHazards || locationLoading) == false)) {

            if (forecast.isComplete()) {
                stampLastUpdated();
                updateSunTimes();

                // Counts requests in the last hour, 60*60*1000 = 3600000 ms before now, and
                // records the count as a user property.
                long millis = System.currentTimeMillis() - 60*60*1000;
                String oneHourTotal = String.valueOf(fileContainer.countRequestsSince(millis));
                Log.d("ForecastFragmentLoader", "Count: one_hour_total: " + oneHourTotal);
                AnalyticsLogger.setUserProperty("one_hour_total", oneHourTotal);

                Log.d("ForecastFragmentLoader", "check: calling finished");
                onFinished.run();
                onFinished = null;
            } else {
                // An incomplete forecast is treated as a failure: the ping result tells
                // completionTask which error message to build.
                fileContainer.fetch(NwsUrls.pingUrl(), completionTask);
            }

        }
    }

    /**
     * Picks one message in priority order: no connection, then restricted network or location
     * outside the US when no data arrived, then a generic download error.
     */
    private String buildErrorMessage(){
        String message = "";

        // partial is true when some forecast data arrived, which changes the wording and lets a
        // restricted or foreign location still get the generic message.
        boolean partial = forecast != null && forecast.hasData();

        boolean outside = isOutsideUnitedStates(location);
        String network = getNetworkStatus();

        if (network.equals(NETWORK_NOT_CONNECTED)){
            if (partial){
                message += "NOAA Weather was unable to download parts of the forecast due to an internet connectivity failure.\n\nPlease check that your internet connection is working and try again.";
            } else {
                message += "NOAA Weather was unable to connect to the internet.\n\nPlease check your connection and try again.";
            }

            String title = network;
            String content = "partial = " + partial;
            AnalyticsLogger.logSelectContentVariant("ForecastFragmentLoader", "error", title, content);
        } else if (network.equals(NETWORK_RESTRICTED) && !partial){
            message += "It appears that you are connected to a restricted network.\n\nPlease check that you have internet access and try again.";
        } else if (outside && !partial){
            message += "This location appears to be outside of the United States.\n\nThis app uses NOAA/NWS which is a US based weather service.  For this reason, the app can only provide weather for locations within the US.\n\nSorry for the inconvenience.";
        } else {
            message += "There were errors downloading " + (partial ? "some parts of " : "") + "the forecast.";
            message += "\n\nOften this happens when NOAA is experiencing technical problems, or there is an outage of some kind.";
            message += "\n\nPlease try again in a little while.";

            // Logs the points URL for the location after GeoMath.roundTo with 2 is applied to each
            // coordinate, not the exact position.
            if (location != null) {
                String locationURL = NwsUrls.pointsUrl(GeoLocator.createLocation(GeoMath.roundTo(location.getLatitude(), 2), GeoMath.roundTo(location.getLongitude(), 2)));
                AnalyticsLogger.logSelectContentVariant("ForecastFragmentLoader", "error", "location", locationURL);
            }
        }

        return message;
    }

    private static final String NETWORK_UNKNOWN = "unknown";
    private static final String NETWORK_WAITING = "waiting";
    private static final String NETWORK_CONNECTED = "connected";
    private static final String NETWORK_NOT_CONNECTED = "notConnected";
    private static final String NETWORK_RESTRICTED = "restricted";
    private static final String NETWORK_ERROR = "error";

    /**
     * Derives the connection state from the ping URL's state in fileContainer: not requested gives
     * unknown, in flight gives waiting, loaded without data gives notConnected.
     */
    private String getNetworkStatus(){
        String status = NETWORK_UNKNOWN;
        String url = NwsUrls.pingUrl();

        if (fileContainer == null) {
            status = NETWORK_ERROR;
        } else if (fileContainer.isLoadingOrLoaded(url)) {
            if (fileContainer.isLoading(url)) {
                status = NETWORK_WAITING;
            } else if (fileContainer.hasData(url)) {
                String value = fileContainer.getData(url);
                String pass = "ed443caad83f10c8c03d5c3fd94d21128a190c353e46e04f9e63390119e3246d";

                // A response without the expected marker text counts as restricted rather than
                // connected.
                if (value.contains(pass)) {
                    status = NETWORK_CONNECTED;
                } else {
                    status = NETWORK_RESTRICTED;
                }
            } else {
                status = NETWORK_NOT_CONNECTED;
            }
        }
        return status;
    }

    /**
     * A coarse box test; a null location counts as inside.
     */
    public static boolean isOutsideUnitedStates(Location location){
        boolean result = false;

        if (location == null){
            return result;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // Coordinates outside valid ranges count as outside.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180){
            // something odd //
            result = true;
        } else if (longitude > -60 && longitude < 144) {
            // Longitudes between -60 and 144 count as outside, e.g. -0.1 does, while -157.8 and
            // 144.8 stay inside.
            result = true;
        } else if (latitude > -60 && latitude < 15 && longitude > -90 && longitude < -30){
            // South America //
            result = true;
        }
        // The South America box catches latitude 4.7, longitude -74, which the longitude test
        // alone would let through.
        return result;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public FileContainer getFileContainer() {
        return fileContainer;
    }

    public Forecast getForecast() {
        return forecast;
    }

    /**
     * Returns "N/A" until a load has completed with a complete forecast.
     */
    public String getLastUpdated(){
        if (lastUpdated == null){
            return "N/A";
        }
        return lastUpdated;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void load(Location location, Runnable onFinished, Runnable onFailed, Context context){
        loadWithUnits(location, onFinished, onFailed, context, null);
    }

    /**
     * Callbacks must be set through the setters before this call; it reads them to decide which
     * downloads to start.
     */
    public void loadWithUnits(final Location location, Runnable onFinished, Runnable onFailed, Context context, Units units){
        Log.d("ForecastFragmentLoader", "config: USE_NEW_API = " + useNewApi);

        throttle.start();
        // A container with requests still in flight is replaced, so the new load never shares
        // pending fetches with an earlier one.
        if (fileContainer == null || fileContainer.isAnyLoading()){
            fileContainer = new FileContainer(new Handler());
        }
        this.location = location;
        this.context = context;
        this.onFinished = onFinished;
        this.onFailed = onFailed;

        canceled = false;
        errorMessage = null;

        // With a null context nothing is fetched and no callback runs.
        if (context != null) {

            if (offlineMode){
                errorMessage = offlineMessage;

                if (onFailed != null){
                    onFailed.run();
                }
                return;
            }

            ConnectivityManager conMgr = null;
            try {
                conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The load stops with onFailed when no connectivity service or active connected
                // network exists.
                if (conMgr == null || conMgr.getActiveNetworkInfo() == null || !conMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
                    errorMessage = "No internet connection available.\n\nPlease check your connection and try again.";

                    if (onFailed != null) {
                        onFailed.run();
                    }
                    return;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Each load starts from a new Forecast, so results from an earlier load don't mix in.
            forecast = new Forecast();

            if (units != null){
                forecast.setUnits(units);
            }

            stationFinder = new StationsLoader();
            stationFinder.setFileContainer(fileContainer);

            // A hazards-only legacy request, where both outcome callbacks are noOp, fetches the
            // old hazard page at once instead of waiting for checkProgress.
            if (!useNewApi && onHazardsReady != null && onFinished == noOp && onFailed == noOp) {
                hazardLoading = true;
                fileContainer.fetch(forecast.getOldHazardUrl(), hazardsAltTask);
            }

            // The outlook is only loaded on the grid path.
            if (!useNewApi) {
                onHwoList = null;
            }


            // On the grid path everything else chains from the points response, handled by
            // pointFetchLoadedTask.
            if (onLocationReady != null && useNewApi) {
                // load location which loads stations //
                String pointsUrl = NwsUrls.pointsUrl(location);
                locationLoading = true;
                fileContainer.fetchCached(pointsUrl, pointFetchLoadedTask, forceRefresh);
            }

            // On the legacy path the point forecast is fetched directly, handled by
            // xmlForecastTask.
            if (onForecastReady != null && !useNewApi) {
                // get the forecast
                String digitalUrl = NwsUrls.pointForecastUrl(location);
                fileContainer.fetchCached(digitalUrl, xmlForecastTask, forceRefresh);
            }

            if (!useNewApi && (onStationList != null || onObservationReady != null)){

                String id = ObservationLoader.getSavedStationId(location, context);

                if (id != null){
                    ObservationLoader.loadStationAsync(id, forecast, location, observationTask);
                }
                // locationLoading is set so checkProgress holds hazards until pointFetchTask has
                // parsed the points response.
                if (onStationList != null) {
                    locationLoading = true;
                    String pointsUrl = NwsUrls.pointsUrl(location);
                    fileContainer.fetchCached(pointsUrl, pointFetchTask, forceRefresh);
                }
            }

            // On the grid path the active-alerts fetch runs alongside the points fetch.
            if (useNewApi && onHazardsReady != null){
                hazardLoading = true;
                String url = NwsUrls.activeAlertsUrl(location);
                fileContainer.fetch(url, hazardsTask);
            }

        }
    }

    /**
     * Tasks already running finish their current step; those that start afterwards return early.
     */
    public void setCanceled(boolean canceled) {
        Log.d("ForecastFragmentLoader", "setCanceled: " + canceled);
        this.canceled = canceled;
    }

    public void setOnDiscussionReady(Runnable onDiscussionReady) {
        this.onDiscussionReady = onDiscussionReady;
    }

    public void setFileContainer(FileContainer fileContainer) {
        this.fileContainer = fileContainer;
    }

    public void setForecast(Forecast forecast) {
        this.forecast = forecast;
    }

    /**
     * A null callback means the forecast is not requested, and it then never blocks completion.
     */
    public void setOnForecastReady(Runnable onForecastReady) {
        this.onForecastReady = onForecastReady;
    }

    public void setOnHwoList(Runnable onHwoList) {
        this.onHwoList = onHwoList;
    }

    public void setOnHazardsReady(Runnable onHazardsReady) {
        this.onHazardsReady = onHazardsReady;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setOnLocationReady(Runnable onLocationReady) {
        this.onLocationReady = onLocationReady;
    }

    public void setOnObservationReady(Runnable onObservationReady) {
        this.onObservationReady = onObservationReady;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setSkipHazards(boolean skipHazards) {
        this.skipHazards = skipHazards;
    }

    public void setOnStationList(Runnable onStationList) {
        this.onStationList = onStationList;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }
}
