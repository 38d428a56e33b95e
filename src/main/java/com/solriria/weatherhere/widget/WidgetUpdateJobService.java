/*
 * Keeps app widgets refreshed through JobScheduler: scheduleJob triggers an immediate run through
 * the WidgetJobStarter receiver and registers a periodic job whose id is the widget id, while the
 * receiver enqueues a one-off job flagged fromUser. Both kinds of job arrive in onStartJob, which
 * reads the widget id, layout, size and flags from the job extras, can drop periodic jobs whose
 * widget is gone, throttles over-frequent periodic runs on API 23, and wires the refresh, open and
 * configure taps into RemoteViews. The fetch itself runs in a WidgetLoader whose success and
 * failure callbacks end the job, so onStartJob returns true while that work is pending. Per-widget
 * state lives in the "appWidget" preferences under keys prefixed by the widget id, such as
 * ".interval", ".timestamp" and ".excessiveUpdates".
 */
package com.solriria.weatherhere.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.AppConfig;
import com.solriria.weatherhere.location.GeoLocator;

import app.weather.note.WeatherNoteWidget;
import app.weather.note.WidgetLoader;

import app.resources2.Values;
import res.ViewIds;

/**
 * Job ids come from widget ids rather than a reserved range: the periodic job uses the id itself,
 * the one-off job uses -43 minus it.
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class WidgetUpdateJobService extends JobService {

    /**
     * When true, periodic runs first check that their widget or notification still exists and
     * cancel their own job if not; it defaults to false, so these checks are skipped unless it is
     * set.
     */
    public static boolean checkWidgetState = false;

    /**
     * Gates the throttling in onStartJob, which only ever runs on API 23; other API levels are
     * never throttled.
     */
    public static boolean enforceRateLimit = true;

    // set to true to remove the limit
    public static boolean rescheduleLimitDisabled = false;

    // max rescheduling attempts for excessive updates
    public static int maxExcessiveReschedules = 10;

    /**
     * The intent's extras must carry the widget id, layoutId, width, height and loadFromSettings,
     * because they are read without a null check.
     */
    public static void scheduleJob(Intent intent, Context context) {
        // run an immediate update through the job starter
        Intent broadcastIntent = new Intent(context, WidgetJobStarter.class);
        broadcastIntent.fillIn(intent, Intent.FILL_IN_DATA);
        context.sendBroadcast(broadcastIntent);

        int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        // A missing interval reads as -1, which leaves any existing periodic job untouched; 0
        // cancels it; a positive value is the period in milliseconds.
        int interval = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE).getInt(appWidgetId + ".interval", -1);
        Log.d("WidgetUpdateJobService", "setting job: " + appWidgetId + " - " + interval);

        try {
            if (AppConfig.debugMode) {
                // Debug-only breadcrumb; the surrounding try keeps a reporting failure from
                // stopping the scheduling below.
                FirebaseCrashlytics.getInstance().recordException(new Exception("jobs: scheduleUpdates for " + appWidgetId + ", " + interval + ", " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (interval <= 0) {
            if (interval == 0) { // a zero interval cancels the periodic job
                scheduler.cancel(appWidgetId);
            }
            return;
        }
        ComponentName serviceName = new ComponentName(context, WidgetUpdateJobService.class);
        // Because the job id is the widget id, scheduling again replaces that widget's existing
        // periodic job instead of adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(appWidgetId, serviceName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The flex window is a tenth of the period: an interval of 3600000 ms (one hour) lets
            // the job run anywhere in the last 360000 ms of each period.
            builder.setPeriodic(interval, interval / 10);
        } else {
            builder.setPeriodic(interval);
        }
        // Requiring any network makes the periodic job wait for connectivity before it starts.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        bundle.putInt("layoutId", intent.getExtras().getInt("layoutId"));
        bundle.putInt("width", intent.getExtras().getInt("width"));
        bundle.putInt("height", intent.getExtras().getInt("height"));
        // Marks periodic runs, so onStartJob applies the state checks, the throttling and
        // retry-on-failure only to them.
        bundle.putBoolean("fromUser", false);
        bundle.putBoolean("loadFromSettings", intent.getExtras().getBoolean("loadFromSettings"));
        builder.setExtras(bundle);
        scheduler.schedule(builder.build());
    }

    public static void cancelJob(int appWidgetId, Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(appWidgetId);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d("WidgetUpdateJobService", "onStartJob() called: " + params.getJobId());

        SharedPreferences sp = getSharedPreferences("appWidget", Context.MODE_PRIVATE);
        PersistableBundle bundle = params.getExtras();
        int appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        boolean fromUser = bundle.getBoolean("fromUser");

        // User refreshes skip these checks; any exception raised while checking is printed and the
        // run goes on.
        if (!fromUser) {
            try {
                if (checkWidgetState) {
                    if (!sp.contains(appWidgetId + ".interval")) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("jobs: no interval for " + appWidgetId));
                        cancelJob(appWidgetId, this);
                        return false;
                    } else if (WeatherNoteWidget.isNegative(appWidgetId)) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        if (!prefs.contains("showNotification")) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("jobs: removed notification " + appWidgetId));
                            cancelJob(appWidgetId, this);
                            return false;
                        }
                    } else if (!WeatherNoteWidget.isNegative(appWidgetId)) {
                        // Other ids must still belong to an installed widget, or the periodic job
                        // cancels itself.
                        if (!BaseWeatherAppWidgetProvider.isWidgetInstalled(this, appWidgetId)) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("jobs: removed widget " + appWidgetId));
                            cancelJob(appWidgetId, this);
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int layoutId = bundle.getInt("layoutId");
        int widgetWidth = bundle.getInt("width");
        int widgetHeight = bundle.getInt("height");
        boolean loadFromSettings = bundle.getBoolean("loadFromSettings");
        String packageName = getPackageName();
        // layoutId selects both the RemoteViews layout and, through getProviderClass, the provider
        // class used for drawing and loading.
        RemoteViews views = new RemoteViews(packageName, layoutId);
        Class<?> cls = BaseWeatherAppWidgetProvider.getProviderClass(layoutId);
        Log.d("WidgetUpdateJobService", "running job for " + appWidgetId + " (" + cls.getSimpleName() + ") from user:" + fromUser + ", layoutId:" + layoutId + ", w:" + widgetWidth + ", h:" + widgetHeight);

        // Extras for a user refresh, with loadFromSettings forced false; the same intent is the
        // refresh button's target, supplies the launch intent's extras, and is passed to
        // scheduleJob when throttling reschedules.
        Intent forecastIntent = new Intent(this, WidgetJobStarter.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("layoutId", layoutId)
                .putExtra("width", widgetWidth)
                .putExtra("height", widgetHeight)
                .putExtra("loadFromSettings", false);

        if (!fromUser) {
            try {
                // Applies only on API 23. A run arriving sooner than a hundredth of the interval
                // after the last recorded one counts as excessive, e.g. 36000 ms for an hourly
                // interval; each normal run lowers the counter by one, so only bursts build it up.
                // Both timestamps come from elapsedRealtime.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && enforceRateLimit) {
                    long lastUpdate = sp.getLong(appWidgetId + ".timestamp", -1);
                    int interval = sp.getInt(appWidgetId + ".interval", -1);
                    long delta = SystemClock.elapsedRealtime() - lastUpdate;
                    if (lastUpdate > 0) {
                        int numExcessiveUpdates = sp.getInt(appWidgetId + ".excessiveUpdates", 0);
                        if (delta < interval / 100) {
                            Log.d("WidgetUpdateJobService", "onStartJob: excessive updates: " + numExcessiveUpdates);
                            sp.edit().putInt(appWidgetId + ".excessiveUpdates", numExcessiveUpdates + 1).apply();

                            String clsname = cls.getSimpleName();
                            if (clsname.contains("WeatherAppWidgetProvider")) {
                                // Drops the first 24 characters, the length of
                                // "WeatherAppWidgetProvider", to shorten the reported class name.
                                clsname = clsname.substring(24);
                            }
                            FirebaseCrashlytics.getInstance().recordException(new Exception("jobs: onStartJob getJobId():" + params.getJobId() + ", appWidgetId:" + appWidgetId + ", interval:" + interval + ", clsname:" + clsname + ", loadFromSettings:" + loadFromSettings + ", Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", updates:" + numExcessiveUpdates));
                        } else {
                            if (numExcessiveUpdates > 0) {
                                sp.edit().putInt(appWidgetId + ".excessiveUpdates", --numExcessiveUpdates).apply();
                            }
                        }
                    }
                    // apply updates the in-memory preferences at once, so the increment above is
                    // already visible here. At five, the periodic job is cancelled and recreated
                    // by scheduleJob, which also sends an immediate user refresh; the reschedule
                    // count kept here is what handleJobFailure later limits, and this run ends
                    // without work.
                    if (sp.getInt(appWidgetId + ".excessiveUpdates", 0) >= 5) {
                        cancelJob(appWidgetId, this);
                        scheduleJob(forecastIntent, this);
                        int excessiveReschedules = sp.getInt(appWidgetId + ".excessiveReschedules", 0) + 1;
                        sp.edit().remove(appWidgetId + ".excessiveUpdates").putInt(appWidgetId + ".excessiveReschedules", excessiveReschedules).apply();
                        FirebaseCrashlytics.getInstance().recordException(new Exception("jobs: re-scheduling " + appWidgetId + ": " + excessiveReschedules));
                        return false;
                    }
                    // Only runs that pass the throttle record a new timestamp.
                    sp.edit().putLong(appWidgetId + ".timestamp", SystemClock.elapsedRealtime()).apply();
                }
            } catch (Exception e) {
                // Throttling errors are only reported; the update still goes ahead.
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception ex) {
                    // nothing
                }
            }
        }

        // The widget id as request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces an existing one's extras with the current layout and size.
        // FLAG_IMMUTABLE exists only from API 23, hence the version test.
        PendingIntent pending = PendingIntent.getBroadcast(this, appWidgetId, forecastIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(ViewIds.refreshButton, pending);

        // Null when never set; only the value "saved" adds a location to the launch intent below.
        String locationType = sp.getString(appWidgetId + ".locationType", null);
        final Intent configIntent = new Intent(this, WidgetConfiguration.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.putExtra("locationType", locationType);
        configIntent.putExtra("useShortName", sp.getBoolean(appWidgetId + ".useShortName", true));
        // Keys never written fall back to these defaults, e.g. an interval of 60 * 60 * 1000 =
        // 3600000 ms.
        configIntent.putExtra("interval", sp.getInt(appWidgetId + ".interval", 60 * 60 * 1000));
        configIntent.putExtra("color", sp.getInt(appWidgetId + ".color", getResources().getColor(Values.defaultWidgetColor)));
        configIntent.putExtra("theme", sp.getString(appWidgetId + ".theme", "gray"));
        configIntent.putExtra("units", sp.getString(appWidgetId + ".units", "Fahrenheit"));
        configIntent.putExtra("unitsS", sp.getString(appWidgetId + ".speedUnits", "mph"));
        configIntent.putExtra("unitsL", sp.getString(appWidgetId + ".lengthUnits", "US"));

        configIntent.putExtra("collapsedObs", sp.getInt(appWidgetId + ".collapsedObs", 2));
        configIntent.putExtra("obsConditions", sp.getBoolean(appWidgetId + ".obsConditions", false));
        configIntent.putExtra("obsTemp", sp.getBoolean(appWidgetId + ".obsTemp", true));
        configIntent.putExtra("obsWind", sp.getBoolean(appWidgetId + ".obsWind", true));
        configIntent.putExtra("obsHumidity", sp.getBoolean(appWidgetId + ".obsHumidity", true));
        configIntent.putExtra("obsDewpoint", sp.getBoolean(appWidgetId + ".obsDewpoint", false));
        configIntent.putExtra("obsPressure", sp.getBoolean(appWidgetId + ".obsPressure", false));
        configIntent.putExtra("obsSun", sp.getBoolean(appWidgetId + ".obsSun", false));
        configIntent.putExtra("obsStation", sp.getBoolean(appWidgetId + ".obsStation", true));
        configIntent.putExtra("obsStationUpdated", sp.getBoolean(appWidgetId + ".obsStationUpdated", true));
        final PendingIntent reconfigurePending = PendingIntent.getActivity(this, appWidgetId, configIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        Intent newIntent = new Intent(this, WeatherActivity.class);
        // Copies the widget id, layout and size extras from forecastIntent into the app launch
        // intent.
        newIntent.putExtras(forecastIntent);
        if (locationType != null && locationType.equals("saved")) {
            String lat = sp.getString(appWidgetId + ".lat", null);
            String lon = sp.getString(appWidgetId + ".lon", null);
            String name = sp.getString(appWidgetId + ".name", null);
            // Coordinates are stored as strings and parsed here; the location name gets the prefix
            // "Saved".
            newIntent.putExtra("widgetLocation", GeoLocator.createNamedLocation(Double.parseDouble(lat), Double.parseDouble(lon), "Saved" + name));
        }
        // Shares the request code with reconfigurePending, but the two target different
        // activities, so Intent.filterEquals keeps them as separate PendingIntents that do not
        // overwrite each other.
        final PendingIntent launchPending = PendingIntent.getActivity(this, appWidgetId, newIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        // ".reconfigure" defaults to true, so tapping the widget body opens configuration unless
        // that key is set false.
        PendingIntent openAppPending = sp.getBoolean(appWidgetId + ".reconfigure", true) ? reconfigurePending : launchPending;
        views.setOnClickPendingIntent(ViewIds.widgetContent, openAppPending);

        // Ids that are not negative are drawn from stored state before loading starts; ids where
        // isNegative is true skip this step.
        if (!WeatherNoteWidget.isNegative(appWidgetId)) {
            WidgetUpdateService.updateWidgetView(sp, appWidgetId, cls, views, widgetWidth, widgetHeight, this);
        }

        // The loader is handed both callbacks: success finishes without retry, failure defers to
        // handleJobFailure, which decides on a retry.
        Runnable onUpdated = () -> {
            finishJob(params);
        };
        Runnable onUpdateFailed = () -> {
            WidgetUpdateJobService.this.handleJobFailure(fromUser, sp, appWidgetId, params);
        };
        WidgetLoader widgetLoader = new WidgetLoader(this, cls, views, appWidgetId, onUpdated, onUpdateFailed, pending, launchPending, reconfigurePending);
        // Offline with loadFromSettings, the cached forecast is shown and the job ends without
        // retry. Otherwise the failure path runs. handleJobFailure finishes the job itself, and
        // user runs also end through the false returned here.
        if (!isNetworkConnected()) {
            if (loadFromSettings) {
                widgetLoader.showCachedForecast();
                jobFinished(params, false);
                return false;
            }
            widgetLoader.onUpdateFailed.run();
            return !fromUser;
        }
        // Returning true keeps the job alive until one of the loader's callbacks calls
        // jobFinished.
        widgetLoader.startUpdate(fromUser);
        return true; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("WidgetUpdateJobService", "onStopJob() called: " + params.getJobId());
        // Nothing here stops the WidgetLoader; with false the system drops this run, and a
        // periodic job comes due again at its next period.
        return false; // Answers the question: "Should this job be retried?"
    }

    /**
     * Treats a missing ConnectivityManager, no active network, or an active network that is not
     * connected as offline, as well as a NullPointerException raised during the lookup.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conManager != null && conManager.getActiveNetworkInfo() != null && conManager.getActiveNetworkInfo().isConnected()) {
                return true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void finishJob(JobParameters params) {
        Log.d("WidgetUpdateJobService", "Widget - finished");
        // Success path: false tells JobScheduler no retry is needed.
        jobFinished(params, false);
    }

    /**
     * Periodic runs are finished here asking for a retry, user runs without one. On API 23, once
     * maxExcessiveReschedules reschedules have happened, the retry is dropped unless
     * rescheduleLimitDisabled is set.
     */
    private void handleJobFailure(boolean fromUser, SharedPreferences sp, int appWidgetId, JobParameters params) {
        Log.d("WidgetUpdateJobService", "Widget - failed");

        if (!fromUser) {
            boolean reschedule = true;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                try {
                    if (!rescheduleLimitDisabled) {
                        // This counter is raised only by the API 23 throttling in onStartJob,
                        // matching the version test here; with maxExcessiveReschedules at 10, a
                        // failure after the tenth reschedule is finished without retry.
                        int excessiveReschedules = sp.getInt(appWidgetId + ".excessiveReschedules", 0);
                        if (excessiveReschedules >= maxExcessiveReschedules) {
                            reschedule = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // true asks JobScheduler to retry this run with its backoff.
            jobFinished(params, reschedule);
        } else {
            jobFinished(params, false);
        }
    }

    /**
     * Turns a broadcast, from scheduleJob or from the widget's refresh button, into a one-off job
     * run marked fromUser.
     */
    public static class WidgetJobStarter extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("WidgetUpdateJobService", "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            ComponentName serviceName = new ComponentName(context, WidgetUpdateJobService.class);
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            // -43 minus the widget id keeps this job apart from the periodic one, e.g. widget 5
            // gives job -48 against periodic job 5; scheduling again with the same id replaces a
            // one-off job that is still pending.
            JobInfo.Builder builder = new JobInfo.Builder(-43 - appWidgetId, serviceName);
            // From API 31 the job is expedited; older levels use zero latency and a zero deadline
            // so it runs as soon as possible.
            if (Build.VERSION.SDK_INT >= 31) {
                builder.setExpedited(true);
            } else {
                builder.setMinimumLatency(0);
                builder.setOverrideDeadline(0);
            }
            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            bundle.putInt("layoutId", intent.getExtras().getInt("layoutId"));
            bundle.putInt("width", intent.getExtras().getInt("width"));
            bundle.putInt("height", intent.getExtras().getInt("height"));
            bundle.putBoolean("fromUser", true);
            // Passed through unchanged; refreshes started from the widget button carry false,
            // since forecastIntent sets it so.
            bundle.putBoolean("loadFromSettings", intent.getExtras().getBoolean("loadFromSettings"));
            builder.setExtras(bundle);
            scheduler.schedule(builder.build());
        }
    }
}
