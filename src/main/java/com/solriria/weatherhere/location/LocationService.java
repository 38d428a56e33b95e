/*
 * Keeps a persisted, process-wide location tracker that switches between passive low-power fused
 * updates and short high-accuracy bursts, and forwards filtered locations to a client callback
 * Intent. Locations arrive as broadcasts in LocationServiceReceiver and pass the accuracy, age and
 * distance filters in handleLocationUpdate. They are then sent at once, or deferred through
 * WorkManager until the device charges or has network. HighPriorityWorker and
 * StopHighPriorityWorker raise and lower the request priority on a schedule, and activity
 * transitions can shorten the interval. All state lives in one SharedPreferences file, so every
 * entry point reloads the singleton and its configuration before acting.
 */
package com.solriria.weatherhere.location;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.solriria.weatherhere.util.FileLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.common.util.concurrent.ListenableFuture;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

/**
 * Singleton with a private constructor. Every instance field is rebuilt from preferences by
 * loadState and loadConfiguration, because the receiver and workers may run in a fresh process.
 */
public class LocationService {

    /**
     * Ends a goAsync broadcast. The class-level lock and the catch stop a second or late finish
     * call, which the platform rejects with an exception, from escaping into the caller's
     * callback.
     */
    private static synchronized void finishPendingResult(@Nullable final BroadcastReceiver.PendingResult pendingResult) {
        if (pendingResult != null){
            try {
                pendingResult.finish();
            }catch (Exception e){
                LocationService.log("LocationService", e.getMessage());
            }
        }
    }

    private static LocationService instance;
    /**
     * Created lazily under the class lock, so loadState runs once per process with the application
     * context, and later callers' contexts are ignored. loadState calls ensureListeningState,
     * which blocks on WorkManager queries, so the first call blocks the calling thread.
     */
    public static synchronized LocationService getInstance(Context context) {
        if(instance == null) {
            instance = new LocationService();
            instance.loadState(context);
        }
        return instance;
    }

    /**
     * Both PendingIntents built in loadConfiguration target this receiver, one per action, and the
     * switch dispatches on that action. Intents with any other action are ignored.
     */
    public static class LocationServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationService.log("LocationService", "onReceive() called with: intent = [" + intent + "]");
            // A null intent or one without an action does nothing, not even a configuration load.
            if (intent != null && intent.getAction() != null) {

                //reconstruct the service from storage and load up state
                final LocationService locationService = LocationService.getInstance(context);
                //reload state in case the service whacked it
                locationService.loadConfiguration();

                switch (intent.getAction()){
                    case ACTION_ACTIVITY_DETECTED:
                        locationService.handleActivityIntent(intent);
                        break;

                    case ACTION_LOCATION:
                        List<Location> locations;
                        // Fused client results carry a LocationResult, possibly with several
                        // batched locations. GPS updates from requestGpsUpdates are sent to the
                        // same PendingIntent and carry a single location under
                        // KEY_LOCATION_CHANGED.
                        if(LocationResult.hasResult(intent)) {
                            LocationService.log("LocationService", "onReceive: Location from LocationResult");
                            locations = LocationResult.extractResult(intent).getLocations();
                        } else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)){
                            LocationService.log("LocationService", "onReceive: Location from LocationManager");
                            locations = Collections.singletonList(
                                    (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
                        } else {
                            // LocationManager also sends provider enable/disable and status
                            // broadcasts to this PendingIntent. They carry no location and are
                            // only logged.
                            if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)){
                                LocationService.log("LocationService", "onReceive: KEY_PROVIDER_ENABLED = [" + intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false) + "]");
                            } else if (intent.hasExtra(LocationManager.KEY_STATUS_CHANGED)){
                                LocationService.log("LocationService", "onReceive: KEY_STATUS_CHANGED = [" + intent.getIntExtra(LocationManager.KEY_STATUS_CHANGED, -1) + "]");
                            } else {
                                LocationService.log("LocationService", "onReceive: Extras = [" + intent.getExtras() + "]");
                            }
                            return;
                        }

                        // True means an acceptable location ended a high-accuracy burst and
                        // priority is already back at PRIORITY_NO_POWER, so the fused request must
                        // be registered again at the low-power interval.
                        if (locationService.handleLocationUpdate(locations)) {
                            //keep the receiver alive until the update request has completed

                            final BroadcastReceiver.PendingResult pendingResult = goAsync();
                            // requestUpdates may report a stored error to the failure listener and
                            // still go on to register and call the success listener, and it can
                            // report more than one failure. The flag lets only the first callback
                            // finish the broadcast.
                            final AtomicBoolean done = new AtomicBoolean(false);

                            locationService.requestUpdates(locationService.interval, new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    if (done.compareAndSet(false, true)) {
                                        finishPendingResult(pendingResult);
                                    }
                                }
                            }, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (done.compareAndSet(false, true)) {
                                        finishPendingResult(pendingResult);
                                    }
                                }
                            });

                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs when the delay set by scheduleHighPriorityWork expires. It raises priority to
     * PRIORITY_HIGH_ACCURACY and registers the fused request again at highPriorityInterval (1000
     * ms by default). Locations then arrive quickly until one is accepted or
     * StopHighPriorityWorker runs.
     */
    public static class HighPriorityWorker extends ListenableWorker {
        public HighPriorityWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        /**
         * Stopping the work only logs; the location request already registered stays active.
         */
        @Override
        public void onStopped() {
            LocationService.log("HighPriorityWorker", "onStopped: HIGH_PRIORITY_WORK_ID");
        }

        @NonNull
        @Override
        public ListenableFuture<Result> startWork() {
            LocationService.log("HighPriorityWorker", "startWork: HIGH_PRIORITY_WORK_ID");

            final LocationService locationService = LocationService.getInstance(getApplicationContext());
            //reload state in case the service whacked it
            locationService.loadConfiguration();
            // Priority must be set before requestUpdates, which reads the field when building the
            // LocationRequest and when deciding whether to add GPS updates.
            locationService.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
                @Override
                public Object attachCompleter(@NonNull final CallbackToFutureAdapter.Completer<Result> completer) {
                    locationService.requestUpdates(locationService.config.highPriorityInterval, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // The work succeeds once the request is registered, not when a
                            // location arrives. The stop transition is then queued
                            // highPriorityDeadline later as the fallback end of the burst. Only a
                            // successful registration queues it.
                            completer.set(Result.success());
                            locationService.scheduleStopHighPriorityWork();
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            LocationService.log("HighPriorityWorker", "startWork: high priority update failed");
                            completer.set(Result.failure());
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * Fallback end of a high-accuracy burst, reached when no acceptable location lowered the
     * priority first. It drops to PRIORITY_NO_POWER, which also removes GPS updates and marks the
     * first update as tried. It then requests again at the normal interval and queues the next
     * burst.
     */
    public static class StopHighPriorityWorker extends ListenableWorker {
        public StopHighPriorityWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public void onStopped() {
            LocationService.log("StopHighPriorityWorker", "onStopped: STOP_HIGH_PRIORITY_WORK_ID");

        }

        @NonNull
        @Override
        public ListenableFuture<Result> startWork() {
            LocationService.log("StopHighPriorityWorker", "startWork: STOP_HIGH_PRIORITY_WORK_ID");
            final LocationService locationService = LocationService.getInstance(getApplicationContext());
            //reload state in case the service whacked it
            locationService.loadConfiguration();
            //switch it back to low power mode
            locationService.setPriority(LocationRequest.PRIORITY_NO_POWER);

            return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
                @Override
                public Object attachCompleter(@NonNull final CallbackToFutureAdapter.Completer<Result> completer) {
                    locationService.requestUpdates(locationService.interval, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            completer.set(Result.success());
                            // triedFirstUpdate is now true, so the next burst waits a full
                            // interval, for example 3,600,000 ms, rather than 1000 ms.
                            locationService.scheduleHighPriorityWork();
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            LocationService.log("StopHighPriorityWorker", "startWork: switching to low priority mode failed");
                            completer.set(Result.failure());
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * Replays a location that handleLocationUpdate deferred, once the charging or network
     * constraint is met or the battery deadline passes. The location travels in the input Data
     * written by toWorkData and goes through the same filters again.
     */
    public static class LocationUpdateWorker extends ListenableWorker {
        public LocationUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public void onStopped() {
            LocationService.log("LocationUpdateWorker", "onStopped: LOCATION_UPDATE_WORK_ID [" + getTags() + "]");
        }

        @NonNull
        @Override
        public ListenableFuture<Result> startWork() {
            LocationService.log("LocationUpdateWorker", "startWork: LOCATION_UPDATE_WORK_ID [" + getTags() + "]");
            final LocationService locationService = LocationService.getInstance(getApplicationContext());
            //reload state in case the service whacked it
            locationService.loadConfiguration();

            return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
                @Override
                public Object attachCompleter(@NonNull final CallbackToFutureAdapter.Completer<Result> completer) {

                    //cancel the other pending delayed update, this one is running
                    if (getTags().contains(DEADLINE_OVERRIDE_TAG)) {
                        // A deadline replay drops the charging request still waiting under
                        // LOCATION_UPDATE_WORK_ID, and the next branch does the reverse. A
                        // network-only replay has neither tag and cancels nothing.
                        WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(LOCATION_UPDATE_WORK_ID);
                    } else if (getTags().contains(DELAYED_UNTIL_CHARGING_TAG)) {
                        WorkManager.getInstance(getApplicationContext()).cancelUniqueWork(LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID);
                    }

                    List<Location> locations = Collections.singletonList(parseLocation(getInputData()));
                    boolean restart;
                    // The flag is set and cleared under the instance lock that
                    // handleLocationUpdate also takes, so no other update sees it. While it is
                    // true the charging check is skipped; otherwise a deadline replay on battery
                    // would simply be deferred again. The finally clears it even if the update
                    // throws.
                    synchronized (locationService) {
                        locationService.replayingDeadlineFix = getTags().contains(DEADLINE_OVERRIDE_TAG);
                        try {
                            restart = locationService.handleLocationUpdate(locations);
                        } finally {
                            locationService.replayingDeadlineFix = false;
                        }
                    }
                    // A restart happens only when the replayed location ended a high-accuracy
                    // burst. The worker then finishes with the outcome of registering the
                    // low-power request again.
                    if (restart) {
                        locationService.requestUpdates(locationService.interval, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                completer.set(Result.success());
                            }
                        }, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                completer.set(Result.failure());
                            }
                        });
                    } else {
                        completer.set(Result.success());
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Inverse of toWorkData. Absent keys default to 0, so Data without KEY_ELAPSEDREALTIMENANOS
     * yields a location that isRecent treats as being as old as the device's uptime.
     */
    private static Location parseLocation(Data input) {
        Location location = new Location(input.getString(KEY_PROVIDER));
        location.setLatitude(input.getDouble(KEY_LATITUDE, 0));
        location.setLongitude(input.getDouble(KEY_LONGITUDE, 0));
        // Accuracy travels as a double in Data and is narrowed back to float here.
        location.setAccuracy((float) input.getDouble(KEY_ACCURACY, 0));
        location.setAltitude(input.getDouble(KEY_ALTITUDE, 0));
        location.setTime(input.getLong(KEY_TIME, 0));
        location.setElapsedRealtimeNanos(input.getLong(KEY_ELAPSEDREALTIMENANOS, 0));
        return location;
    }

    /**
     * Only provider, position, accuracy, altitude and the two timestamps are carried; speed,
     * bearing and extras are not. The elapsed-realtime stamp is kept so isRecent can judge a
     * replayed location by its capture age.
     */
    private static Data toWorkData(Location location) {
        Data.Builder builder = new Data.Builder();
        builder.putString(KEY_PROVIDER, location.getProvider())
                .putDouble(KEY_LATITUDE, location.getLatitude())
                .putDouble(KEY_LONGITUDE, location.getLongitude())
                .putDouble(KEY_ACCURACY, location.getAccuracy())
                .putDouble(KEY_ALTITUDE, location.getAltitude())
                .putLong(KEY_TIME, location.getTime());
        builder.putLong(KEY_ELAPSEDREALTIMENANOS, location.getElapsedRealtimeNanos());
        return builder.build();
    }

    /**
     * Fine location is always required. On API 29 (Q) and later background location is also
     * required; on older releases fine location alone passes.
     */
    private static boolean hasLocationPermission(Context context) {
        return isPermissionGranted(ACCESS_FINE_LOCATION, context) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isPermissionGranted(ACCESS_BACKGROUND_LOCATION, context));
    }

    /**
     * Activity recognition is a runtime permission only from API 29, so earlier releases always
     * report it as granted.
     */
    private static boolean hasActivityRecognitionPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isPermissionGranted(ACTIVITY_RECOGNITION, context);
    }

    private static boolean isPermissionGranted(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Plain holder for tuning values; every interval and delay is in milliseconds. saveConfig
     * persists every field, and loadConfiguration rebuilds a config from preferences using its own
     * defaults for absent keys.
     */
    public static class LocationConfig {
        public long defaultInterval = AlarmManager.INTERVAL_HOUR;
        /**
         * AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 is 300,000 ms, five minutes.
         * requestFusedUpdates caps it at the requested interval.
         */
        public long fastestInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3;
        /**
         * Request interval used during a high-accuracy burst.
         */
        public long highPriorityInterval = 1000;
        /**
         * How long a burst may run before StopHighPriorityWorker forces low power. A value of 0 or
         * less disables that fallback.
         */
        public long highPriorityDeadline = 60 * 1000; //in milliseconds
        public boolean useActivityRecognition = false;

        /**
         * Per-activity intervals chosen by getIntervalForActivity for transition events. With
         * INTERVAL_HOUR at 3,600,000 ms, the still default here is 28,800,000 ms.
         */
        public long stillInterval = AlarmManager.INTERVAL_HOUR * 8;
        public long walkingInterval = AlarmManager.INTERVAL_HOUR * 8;
        public long onFootInterval = AlarmManager.INTERVAL_HOUR * 8;
        public long runningInterval = AlarmManager.INTERVAL_HOUR;
        public long bikingInterval = AlarmManager.INTERVAL_HALF_HOUR;
        public long drivingInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

        /**
         * 0 disables the accuracy cutoff. Otherwise a location must report an accuracy strictly
         * below this value.
         */
        public float accuracyMeters = 0;
        /**
         * Minimum distance from the last delivered location. Even at 0, a location with identical
         * latitude and longitude is rejected.
         */
        public float minChangeInMeters = 0;

        /**
         * Adds LocationManager GPS updates, but only during high-accuracy bursts.
         */
        public boolean useGpsProvider = false;

        public boolean requiresNetwork = false;
        /**
         * When true, the first burst after starting is scheduled 1000 ms out instead of a full
         * interval.
         */
        public boolean doHighPriorityUpdateWhenStarting = true;
        /**
         * Defers new locations while on battery. maxDelayOnBattery caps the deferral, 600,000 ms
         * (ten minutes) by default, and 0 removes the cap.
         */
        public boolean delayOnBattery = false;
        public long maxDelayOnBattery = 1000 * 60 * 10;
        public float batteryIntervalModifier = 2f;
    }

    private PendingIntent locationIntent;//broadcast to LocationServiceReceiver for location results
    /**
     * Client-supplied target that receives each accepted location under EXTRA_LOCATION;
     * loadConfiguration rebuilds it from preferences.
     */
    private PendingIntent locationCallbackIntent;
    private ActivityTransitionRequest activityRequest;
    /**
     * activityRequest and activityIntent are built only when useActivityRecognition is set.
     */
    private PendingIntent activityIntent;
    /**
     * Most recently delivered location, the reference for distance filtering. After a restart it
     * is restored from preferences with provider, position and accuracy only.
     */
    private Location lastLocation;
    private LocationConfig config;
    /**
     * A LocationRequest priority: PRIORITY_NO_POWER between bursts and PRIORITY_HIGH_ACCURACY
     * during one. It is persisted under KEY_PRIORITY.
     */
    private int priority;
    /**
     * Low-power request interval in ms. It is also the delay before the next burst and the basis
     * of the age limit in isRecent.
     */
    private long interval;
    /**
     * Becomes true once priority first drops to PRIORITY_NO_POWER, or in memory only when the
     * start burst is disabled. Until then scheduleHighPriorityWork uses the 1000 ms start delay.
     */
    private boolean triedFirstUpdate;
    private long highPriorityExecutedTime;
    private Context context;
    private SharedPreferences prefs;
    private ErrorState errorState;
    /**
     * True only while LocationUpdateWorker replays a deadline location; handleLocationUpdate reads
     * it to skip the charging check.
     */
    private boolean replayingDeadlineFix;

    private LocationService() {
        log("LocationService", "LocationTracker() called");
    }

    /**
     * Restores the fields kept outside the cached configuration, then reconciles scheduled work
     * with the stored listening flag. Latitude and longitude are stored as strings because
     * SharedPreferences has no double type, and strings keep full precision.
     */
    private void loadState(Context context) {
        this.context = context.getApplicationContext();

        prefs = context.getSharedPreferences("LocationService", Context.MODE_PRIVATE);

        priority = prefs.getInt(KEY_PRIORITY, LocationRequest.PRIORITY_NO_POWER);
        // An absent value defaults to the current elapsed-realtime clock.
        highPriorityExecutedTime = prefs.getLong(KEY_HIGH_PRIORITY_UPDATE_EXECUTED, SystemClock.elapsedRealtime());
        triedFirstUpdate = prefs.getBoolean(KEY_TRIED_FIRST_UPDATE, false);

        if (prefs.contains(KEY_LATITUDE)) {
            lastLocation = new Location(prefs.getString(KEY_PROVIDER, "na"));
            lastLocation.setLatitude(Double.parseDouble(prefs.getString(KEY_LATITUDE, "0")));
            lastLocation.setLongitude(Double.parseDouble(prefs.getString(KEY_LONGITUDE, "0")));
            lastLocation.setAccuracy(prefs.getFloat(KEY_ACCURACY, 0f));
        }

        errorState = new ErrorState();

        ensureListeningState();
    }

    /**
     * Example: with accuracyMeters 50, a location reporting 30 m passes and one reporting exactly
     * 50 m fails. A null location always fails.
     */
    private boolean isAccurateEnough(Location location) {
        if (location == null) return false;
        if (config.accuracyMeters == 0) return true;
        return location.getAccuracy() < config.accuracyMeters;
    }

    /**
     * Reconciles the stored isListening flag with pending WorkManager jobs, which can fall out of
     * step after the process or its work is killed. The queries block on get(), and only the first
     * WorkInfo for each tag is checked. If the service is listening but has neither a burst nor a
     * stop transition pending, it is restarted. If it is stopped but either is pending, it is
     * stopped again.
     */
    private void ensureListeningState() {
        try {
            //check that the scheduled work matches the stored listening flag
            WorkManager workManager = WorkManager.getInstance(context);
            List<WorkInfo> high = workManager.getWorkInfosByTag(HIGH_PRIORITY_TAG).get();
            List<WorkInfo> lowTransition = workManager.getWorkInfosByTag(STOP_HIGH_PRIORITY_TAG).get();

            boolean isListening = isListening();
            boolean isHighPriority = !high.isEmpty() && !high.get(0).getState().isFinished();
            boolean isTransitioningToLowPriority = !lowTransition.isEmpty() && !lowTransition.get(0).getState().isFinished();

            log("LocationService", "ensureListeningState: isListening = [" +
                    isListening + "]");
            log("LocationService", "ensureListeningState: highPriorityInfo = [" +
                    high + "]");

            log("LocationService", "ensureListeningState: stopHighPriorityInfo = [" +
                    lowTransition + "]");

            if (isListening) {
                if (!isHighPriority && !isTransitioningToLowPriority) {
                    log("LocationService", "ensureListeningState: Listening state mismatch, should be listening!");
                    startListening();
                }

                //make sure we get any config changes
                loadConfiguration();

                //cover activity recognition
                if (config.useActivityRecognition) {
                    log("LocationService", "ensureListeningState: restarting activity recognition");
                    // Activity transition registration is renewed on every reconcile while
                    // listening, not only after a restart.
                    listenForActivityTransitions(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            log("LocationService", "ensureListeningState: Failed listening for activity transition events");
                        }
                    });
                }
            } else if (isHighPriority || isTransitioningToLowPriority) {
                log("LocationService", "ensureListeningState: Listening state mismatch, shouldn't be listening!");
                stopListening();
            }

        } catch (Exception e) {
            e.printStackTrace();
            log("LocationService", "ensureListeningState: exception = [" + e.getMessage() + "]");
        }
    }

    /**
     * Filters a batch of locations, delivers or defers the newest significant one, and reschedules
     * the burst cycle. It returns true only when an acceptable location ends a high-accuracy
     * burst, telling the caller to register the low-power request again. It is synchronized
     * because the receiver and LocationUpdateWorker can call it on different threads, and the
     * worker toggles replayingDeadlineFix around the call.
     */
    private synchronized boolean handleLocationUpdate(List<Location> locations) {
        if (locations.isEmpty()) {
            log("LocationService", "locationUpdate: Result with empty location");
            return false;
        }
        // config is null when loadConfiguration has not run since the last reset by clearState,
        // saveConfig or a callback setter, and then nothing is processed.
        if (config == null) {
            return false;
        }

        log("LocationService", "locationUpdate: " + locations.size() + " locations received");

        // Stamped for every non-empty batch, even when every location in it is later rejected.
        prefs.edit().putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis()).apply();

        // Kept so the delivered reference can be restored when delivery is deferred or fails.
        Location oldAccepted = lastLocation;
        boolean foundAcceptable = false;
        boolean foundNew = false;
        long freshness;
        for (Location location : locations) {
            // Milliseconds since capture, used only for the log. A null entry logs age 0 and is
            // then rejected by isAccurateEnough.
            freshness = location == null ? 0 : (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
            log("LocationService", "locationUpdate: " + location + (location == null ? "" : ("[age=" + freshness + "ms]")));

            if (!isAccurateEnough(location)) {
                log("LocationService", "locationUpdate: Location not accurate enough");
            } else if (!isRecent(location)) {
                log("LocationService", "onReceive: Location not new enough");
            } else {
                foundAcceptable = true;
                // Each candidate is compared with the latest location accepted so far. Within one
                // batch, a later location must therefore move minChangeInMeters beyond the
                // previous accepted one.
                if (isSignificantlyDifferent(lastLocation, location)) {
                    foundNew = true;
                    lastLocation = location;
                }
            }
        }

        // Any acceptable location, new or not, counts as a fresh reading: pending replays are
        // dropped and the burst cycle is rescheduled.
        if (foundAcceptable) {
            //cancel any delayed location updates
            WorkManager grind = WorkManager.getInstance(context);
            grind.cancelUniqueWork(LOCATION_UPDATE_WORK_ID);
            grind.cancelUniqueWork(LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID);

            if (foundNew) {
                // A deferred location is not delivered now, so lastLocation goes back to the
                // previous reference. Otherwise the replayed location would be compared with
                // itself and rejected by isSignificantlyDifferent as identical. A deadline replay
                // skips the charging check so it is delivered even on battery.
                if (config.delayOnBattery && !replayingDeadlineFix && isNotCharging(context)) {
                    delayUntilCharging(lastLocation);
                    lastLocation = oldAccepted;

                } else if (config.requiresNetwork && !isNetworkConnected(context)) {
                    delayUntilConnected(lastLocation);
                    lastLocation = oldAccepted;

                } else {
                    try {
                        log("LocationService", "locationUpdate: accepted = [" + lastLocation + "]");
                        Intent locationUpdate = new Intent();
                        locationUpdate.putExtra(EXTRA_LOCATION, lastLocation);
                        // Code 1 and the extras of this Intent are filled into the client
                        // PendingIntent. A null callback throws a NullPointerException, which the
                        // handler below catches.
                        locationCallbackIntent.send(context, 1, locationUpdate);
                        // Persisted only after a successful send, so loadState restores the last
                        // delivered location, not the last one seen.
                        prefs.edit().putString(KEY_PROVIDER, lastLocation.getProvider())
                                .putString(KEY_LATITUDE, String.valueOf(lastLocation.getLatitude()))
                                .putString(KEY_LONGITUDE, String.valueOf(lastLocation.getLongitude()))
                                .putFloat(KEY_ACCURACY, lastLocation.getAccuracy())
                                .apply();
                    } catch (PendingIntent.CanceledException | NullPointerException e) {
                        e.printStackTrace();
                        log("LocationService", "locationUpdate: error = [" + e.getMessage() + "]");
                        // After a failed send the previous location stays the reference, so the
                        // same position can still be delivered later.
                        lastLocation = oldAccepted;
                    }

                }
            }

            // setPriority marks the first update as tried before scheduleHighPriorityWork reads
            // triedFirstUpdate. The next burst therefore waits a full interval: with interval
            // 3,600,000 it is an hour out, not 1000 ms.
            if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                setPriority(LocationRequest.PRIORITY_NO_POWER);
                scheduleHighPriorityWork();
                return true; //tell caller the location is good so (re)start listening
            } else {
                // Outside a burst this replaces the pending burst with a new one, pushing the next
                // high-accuracy reading a full interval past this one.
                scheduleHighPriorityWork();
            }
        }
        return false;
    }

    /**
     * Exact equality of latitude and longitude is rejected before any distance is measured, even
     * when minChangeInMeters is 0. Example: with minChangeInMeters 100, a location 80 m from the
     * previous one is rejected and one 120 m away is accepted.
     */
    private boolean isSignificantlyDifferent(Location previous, Location current) {
        if (current == null) return false;
        if (previous == null) return true;
        if (previous.getLatitude() == current.getLatitude() && previous.getLongitude() == current.getLongitude()) {
            log("LocationService", "onLocationChanged: identical location rejected");
            return false;
        }

        log("LocationService", "onLocationChanged: distance change = [" + previous.distanceTo(current) + "m]");
        if (previous.distanceTo(current) < config.minChangeInMeters) {
            log("LocationService", "onLocationChanged: location rejected, not different enough");
            return false;
        }
        return true;
    }

    /**
     * Accepts locations younger than 80% of the current interval. Example: with interval 3,600,000
     * ms the limit is 2,880,000 ms (48 minutes), so a cached location 50 minutes old is rejected.
     * The division is integral, so age is in whole milliseconds.
     */
    private boolean isRecent(Location location) {
        if (location == null) return false;
        double age = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
        return age < interval * 0.8;
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver. A missing broadcast or an
     * unknown status counts as not charging, while a full battery counts as charging.
     */
    private static boolean isNotCharging(Context context) {
        @SuppressLint("InlinedApi")
        Intent i = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = i != null ? i.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) : BatteryManager.BATTERY_STATUS_UNKNOWN;
        return (status != BatteryManager.BATTERY_STATUS_CHARGING &&
                status != BatteryManager.BATTERY_STATUS_FULL);
    }

    /**
     * A network that is still connecting counts as connected.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        log("LocationService", "isConnected() called with: activeNetwork = [" + activeNetwork + "]");
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Queues the location for LocationUpdateWorker once any network is connected. It shares
     * LOCATION_UPDATE_WORK_ID with the charging replay and uses REPLACE, so only the most recently
     * deferred location waits.
     */
    private void delayUntilConnected(Location location) {
        log("LocationService", "delayLocationUpdateUntilConnected:" + location);

        WorkManager workMagic = WorkManager.getInstance(context);
        Data inputData = toWorkData(location);
        Constraints constraintsMagic = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest updateRequest = new OneTimeWorkRequest.Builder(LocationUpdateWorker.class)
                .setInitialDelay(0L, TimeUnit.MILLISECONDS)
                .addTag(DELAYED_UNTIL_CONNECTED_TAG)
                .setConstraints(constraintsMagic)
                .setInputData(inputData)
                .build();

        workMagic.enqueueUniqueWork(LOCATION_UPDATE_WORK_ID, ExistingWorkPolicy.REPLACE, updateRequest);

    }

    /**
     * Queues two replays of the same location. One waits for charging, and for network when
     * required. The other, a deadline copy, runs after maxDelayOnBattery and needs at most
     * network. LocationUpdateWorker cancels whichever has not run. With the default 600,000 ms, a
     * location taken on battery becomes eligible for delivery ten minutes later without charging.
     */
    private void delayUntilCharging(Location location) {
        log("LocationService", "delayLocationUpdateUntilCharging:" + location);

        WorkManager workMagic = WorkManager.getInstance(context);

        Data inputData = toWorkData(location);

        Constraints constraintsMagic = new Constraints.Builder()
                .setRequiredNetworkType(config.requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                .setRequiresCharging(true)
                .build();

        OneTimeWorkRequest updateRequest = new OneTimeWorkRequest.Builder(LocationUpdateWorker.class)
                .setInitialDelay(0L, TimeUnit.MILLISECONDS)
                .addTag(DELAYED_UNTIL_CHARGING_TAG)
                .setConstraints(constraintsMagic)
                .setInputData(inputData)
                .build();

        workMagic.enqueueUniqueWork(LOCATION_UPDATE_WORK_ID, ExistingWorkPolicy.REPLACE, updateRequest);

        // With a cap of zero or less only the charging request exists, so delivery waits for
        // charging.
        if (config.maxDelayOnBattery > 0) {

            OneTimeWorkRequest deadlineFuturesRequest = new OneTimeWorkRequest.Builder(LocationUpdateWorker.class)
                    .setInitialDelay(config.maxDelayOnBattery, TimeUnit.MILLISECONDS)
                    .addTag(DEADLINE_OVERRIDE_TAG)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(config.requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                            .build())
                    .setInputData(inputData)
                    .build();

            workMagic.enqueueUniqueWork(LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID, ExistingWorkPolicy.REPLACE, deadlineFuturesRequest);
        }
    }

    /**
     * Registers activityRequest against activityIntent, which loadConfiguration builds only when
     * useActivityRecognition is set. Synchronous and asynchronous failures both go to the caller's
     * listener. They are reported through the failure callback as non-fatal, so location tracking
     * continues.
     */
    private void listenForActivityTransitions(final OnFailureListener listener) {
        try {
            ActivityRecognition.getClient(context)
                    .requestActivityTransitionUpdates(activityRequest, activityIntent)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            log("LocationService", "onFailure: failed listening for activity transition updates");
                            e.printStackTrace();

                            listener.onFailure(e);

                            //report it but don't stop listening
                            errorState.setFatalError(e, false).handleErrorCallback();
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            log("LocationService", "onSuccess: listening for activity transition updates");
                        }
                    });
        } catch (SecurityException e) {
            log("LocationService", "Permission error listening for activity recognition updates");
            e.printStackTrace();

            listener.onFailure(e);

            //report it but don't stop listening
            errorState.setFatalError(e, false).handleErrorCallback();
        }
    }

    /**
     * Requests location updates from the fused provider and, when configured and in high accuracy mode,
     * from the GPS provider. Known errors are reported to the failure listener first.
     *
     * @param interval The update interval in milliseconds
     */
    private synchronized void requestUpdates(final long interval, final OnSuccessListener successListener, final OnFailureListener failureListener) {
        log("LocationService", "requestUpdates() called with: interval = [" + interval + "]");

        //report known errors first
        if (errorState.checkErrors()) {
            // The stored or newly detected error is reported before any request is made.
            // handleErrorCallback then stops the service if the error is fatal, and clears the
            // error after notifying.
            failureListener.onFailure(errorState.error);
            errorState.handleErrorCallback();

            //if we are not listening stop trying to get an update
            if (!isListening()) return;
        }

        // A non-fatal error still lets the request go ahead, for example a missing activity
        // recognition permission while location is granted.
        log("LocationService", "requestUpdates: requesting from Fused provider");
        requestFusedUpdates(interval, successListener, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Fused failures go through setError, which derives whether they are fatal from
                // the message. A SecurityException is fatal only when location permission is
                // missing.
                failureListener.onFailure(e);
                errorState.setError(e);
                errorState.handleErrorCallback();
            }
        });

        // GPS is added only during bursts. Its failures, including a disabled provider, are always
        // non-fatal and only notify the failure callback.
        if (config.useGpsProvider && priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            log("LocationService", "requestUpdates: requesting updates from GPS provider");
            requestGpsUpdates(interval, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    errorState.setFatalError(e, false).handleErrorCallback();
                }
            });
        }
    }

    @SuppressLint("MissingPermission") //permissions are checked before this call
    private void requestFusedUpdates(long interval, OnSuccessListener successListener, OnFailureListener failureListener) {
        LocationRequest request = LocationRequest
                .create()
                .setPriority(priority)
                .setInterval(interval)
                .setFastestInterval(Math.min(config.fastestInterval, interval))
                .setSmallestDisplacement(1);

        try {
            LocationServices.getFusedLocationProviderClient(context)
                    .requestLocationUpdates(request, locationIntent)
                    .addOnSuccessListener(successListener)
                    .addOnFailureListener(failureListener);
        } catch (SecurityException e) {
            log("LocationService", "requestUpdatesFromFusedProvider: " + e.getMessage());
            e.printStackTrace();
            failureListener.onFailure(e);
        }
    }

    @SuppressLint("MissingPermission") //permissions are checked before this call
    private void requestGpsUpdates(long interval, OnFailureListener failureListener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 1, locationIntent);
            } catch (SecurityException e) {
                log("LocationService", "requestUpdatesFromGPSProvider: " + e.getMessage());
                e.printStackTrace();
                failureListener.onFailure(e);
            }
        } else {
            log("LocationService", "requestUpdatesFromGPSProvider: Failed to request GPS provider updates");
            failureListener.onFailure(new Exception("GPS Disabled"));
        }
    }

    /**
     * Enqueues the next burst under HIGH_PRIORITY_WORK_ID with REPLACE, so only one burst is
     * pending and each call restarts its delay. On the first start with
     * doHighPriorityUpdateWhenStarting true the delay is 1000 ms; afterwards it equals interval,
     * for example 3,600,000 ms. A network constraint is added when requiresNetwork is set.
     */
    private void scheduleHighPriorityWork() {
        //load configuration
        loadConfiguration();

        //the first update after starting runs almost immediately
        final long delay = triedFirstUpdate || !config.doHighPriorityUpdateWhenStarting ? interval : 1000;

        log("LocationService", "scheduleHighPriorityUpdate: latency = [" + delay + "]");

        WorkManager workMagic = WorkManager.getInstance(context);
        Constraints constraintsMagic = new Constraints.Builder()
                .setRequiredNetworkType(config.requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                .build();

        OneTimeWorkRequest getSomeHiPriConfidenceRequest = new OneTimeWorkRequest.Builder(HighPriorityWorker.class)
                .addTag(HIGH_PRIORITY_TAG)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(constraintsMagic)
                .build();

        // A pending stop transition belongs to the burst being replaced, so it is cancelled before
        // the new burst is queued.
        workMagic.cancelUniqueWork(STOP_HIGH_PRIORITY_WORK_ID);
        workMagic.enqueueUniqueWork(HIGH_PRIORITY_WORK_ID, ExistingWorkPolicy.REPLACE, getSomeHiPriConfidenceRequest);
    }

    /**
     * Queued with REPLACE, so a second call moves the deadline instead of adding another stop.
     */
    private void scheduleStopHighPriorityWork() {
        //load configuration
        loadConfiguration();

        if (config.highPriorityDeadline > 0) {
            WorkManager workMagic = WorkManager.getInstance(context);

            OneTimeWorkRequest stopHiPriRequest = new OneTimeWorkRequest.Builder(StopHighPriorityWorker.class)
                    .setInitialDelay(config.highPriorityDeadline, TimeUnit.MILLISECONDS)
                    .addTag(STOP_HIGH_PRIORITY_TAG)
                    .build();

            workMagic.enqueueUniqueWork(STOP_HIGH_PRIORITY_WORK_ID, ExistingWorkPolicy.REPLACE, stopHiPriRequest);
        }
    }

    /**
     * These actions route the two PendingIntents from loadConfiguration to the matching branch of
     * LocationServiceReceiver.
     */
    private static final String ACTION_LOCATION = "com.graniteapps.LocationService.LOCATION_FOUND";
    private static final String ACTION_ACTIVITY_DETECTED = "com.graniteapps.LocationService.ACTION_ACTIVITY_DETECTED";
    /**
     * Tags let ensureListeningState find pending burst and stop work, while unique work IDs let
     * REPLACE and cancelUniqueWork target a single job.
     */
    private static final String HIGH_PRIORITY_TAG = "HIGH_PRIORITY_TAG";
    private static final String STOP_HIGH_PRIORITY_TAG = "STOP_HIGH_PRIORITY_TAG";
    private static final String STOP_HIGH_PRIORITY_WORK_ID = "STOP_HIGH_PRIORITY_WORK_ID";
    private static final String DELAYED_UNTIL_CHARGING_TAG = "DELAYED_UNTIL_CHARGING_TAG";
    private static final String HIGH_PRIORITY_WORK_ID = "HIGH_PRIORITY_WORK_ID";
    private static final String LOCATION_UPDATE_WORK_ID = "LOCATION_UPDATE_WORK_ID";
    private static final String DELAYED_UNTIL_CONNECTED_TAG = "DELAYED_UNTIL_CONNECTED_TAG";
    /**
     * Marks the deadline copy of a location deferred on battery. LocationUpdateWorker uses it to
     * cancel the charging copy and to bypass the charging check.
     */
    private static final String DEADLINE_OVERRIDE_TAG = "DEADLINE_OVERRIDE_TAG";
    private static final String LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID = "LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID";

    /**
     * These location keys serve both as SharedPreferences keys for the last delivered location and
     * as WorkManager Data keys. Latitude and longitude are strings in preferences but doubles in
     * Data.
     */
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_TIME = "time";
    private static final String KEY_ALTITUDE = "altitude";
    private static final String KEY_ELAPSEDREALTIMENANOS = "elapsedRealtimeNanos";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_HIGH_PRIORITY_UPDATE_EXECUTED = "highPriorityUpdateExecuted";
    private static final String KEY_INTERVAL = "interval";

    private static final String KEY_TRIED_FIRST_UPDATE = "triedFirstUpdate";

    private static final String EXTRA_LOCATION = "location";
    /**
     * Extras on the failure callback. The reason is 0 for permissions, 1 for a zero interval, 2
     * for disabled GPS and -1 otherwise; the fatal flag tells the client whether listening
     * stopped.
     */
    private static final String EXTRA_SERVICE_FAILURE_REASON = "EXTRA_SERVICE_FAILURE_REASON";
    private static final String EXTRA_IS_FATAL_ERROR = "EXTRA_IS_FATAL_ERROR";

    private static final String KEY_LAST_ACTIVITY_UPDATE_TIME = "lastActivityUpdateTime";

    /**
     * Maps an activity type to its configured interval, keeping the current interval for TILTING,
     * UNKNOWN and any other type. A negative confidence, as passed for transition events, leaves
     * the percentage out of the log.
     */
    private long getIntervalForActivity(int activityType, int confidence) {
        loadConfiguration();
        long interval;
        String activityName;
        String confidenceReport = confidence >= 0 ? (" [" + confidence + "%]") : "";
        switch (activityType) {
            case DetectedActivity.ON_FOOT:
                interval = config.onFootInterval;
                activityName = "ON_FOOT";
                break;
            case DetectedActivity.RUNNING:
                interval = config.runningInterval;
                activityName = "RUNNING";
                break;
            case DetectedActivity.ON_BICYCLE:
                interval = config.bikingInterval;
                activityName = "ON_BICYCLE";
                break;
            case DetectedActivity.IN_VEHICLE:
                interval = config.drivingInterval;
                activityName = "IN_VEHICLE";
                break;
            case DetectedActivity.WALKING:
                interval = config.walkingInterval;
                activityName = "WALKING";
                break;
            case DetectedActivity.STILL:
                interval = config.stillInterval;
                activityName = "STILL";
                break;
            case DetectedActivity.TILTING:
                //keep the current interval
                activityName = "TILTING";
                interval = this.interval;
                break;
            case DetectedActivity.UNKNOWN:
                //keep the current interval
                activityName = "UNKNOWN";
                interval = this.interval;
                break;
            default:
                interval = this.interval;
                activityName = "activityType = " + activityType;
        }
        log("LocationService", "activityUpdate: " + activityName + confidenceReport);
        return interval;
    }

    /**
     * Transition events pick the shortest interval among them for an immediate burst, but the
     * interval kept afterwards is that of the last event. The new interval reaches the fused
     * request at the next requestUpdates call.
     */
    private synchronized void handleActivityIntent(Intent intent) {
        //check for activity recognition
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result == null || result.getTransitionEvents().isEmpty()) {
                log("LocationService", "activityUpdate: Null result! (or empty)");
                return;
            }
            prefs.edit().putLong(KEY_LAST_ACTIVITY_UPDATE_TIME, System.currentTimeMillis()).apply();
            // Starts at the current interval, so requestedInterval can only shrink.
            long newInterval = interval;
            long requestedInterval = newInterval;
            long age;
            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                age = (SystemClock.elapsedRealtimeNanos() - event.getElapsedRealTimeNanos()) / 1000000;
                log("LocationService", "activityUpdate: event = [" + event + "], age = [" + age + "]");
                newInterval = getIntervalForActivity(event.getActivityType(), -1);
                requestedInterval = Math.min(requestedInterval, newInterval);

            }

            // Example: interval 3,600,000, then IN_VEHICLE and STILL events, with drivingInterval
            // 900,000 and stillInterval 28,800,000. requestedInterval becomes 900,000 and
            // newInterval ends at 28,800,000. After the first update, the burst is rescheduled
            // 900,000 ms out and the interval is then set to 28,800,000. Before the first update
            // only the last event's interval is applied, with no reschedule.
            if (requestedInterval < interval && triedFirstUpdate) {
                setInterval(requestedInterval);
                scheduleHighPriorityWork();
            }
            //otherwise use the interval of the latest event
            if (newInterval != requestedInterval || !triedFirstUpdate)
                setInterval(newInterval);

        }
        if (ActivityRecognitionResult.hasResult(intent)) {
            // Recognition results only refresh the activity timestamp and log the most probable
            // activity with its confidence.
            prefs.edit().putLong(KEY_LAST_ACTIVITY_UPDATE_TIME, System.currentTimeMillis()).apply();
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            getIntervalForActivity(result.getMostProbableActivity().getType(), result.getMostProbableActivity().getConfidence());
        }
    }

    /**
     * Every message goes both to logcat and to FileLog.
     */
    private static void log(String tag, String message) {
        Log.d(tag, message);
        FileLog.writeEntry(tag, message);
    }

    /**
     * Read straight from preferences; 0 means no location batch has arrived since the last clear.
     */
    public long getLastUpdateTime() {
        return context.getSharedPreferences("LocationService", Context.MODE_PRIVATE)
                .getLong(KEY_LAST_UPDATE_TIME, 0);
    }

    /**
     * In-memory reference; after a restart it holds only provider, position and accuracy.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * needsActivity adds the activity recognition check; below API 29 only fine location matters.
     */
    public boolean hasRequiredPermissions(boolean needsActivity) {
        return hasLocationPermission(context) && (!needsActivity || hasActivityRecognitionPermission(context));
    }

    /**
     * The stored flag, not the state of the location client, decides whether the service counts as
     * listening. startListening sets it and stopListening removes it.
     */
    public boolean isListening() {
        return context.getSharedPreferences("LocationService", Context.MODE_PRIVATE)
                .getBoolean(KEY_ISLISTENING, false);
    }

    /**
     * Lists permissions still to request. Below API 29 only fine location can appear, because the
     * others are not runtime permissions there.
     */
    public String[] getMissingPermissions(boolean needsActivity) {
        ArrayList<String> missing = new ArrayList<>(3);
        if (!isPermissionGranted(ACCESS_FINE_LOCATION, context)) missing.add(ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isPermissionGranted(ACCESS_BACKGROUND_LOCATION, context))
                missing.add(ACCESS_BACKGROUND_LOCATION);
            if (needsActivity && !isPermissionGranted(ACTIVITY_RECOGNITION, context))
                missing.add(ACTIVITY_RECOGNITION);
        }
        return missing.toArray(new String[0]);
    }

    /**
     * Synchronously wipes every stored key, including callbacks, configuration and the listening
     * flag, and drops the cached config. The next loadConfiguration therefore falls back to
     * defaults.
     */
    public void clearState() {
        prefs.edit().clear().commit();
        config = null;
        locationCallbackIntent = null;
        lastLocation = null;
        triedFirstUpdate = false;
    }

    /**
     * Clearing the cache makes the next loadConfiguration read these values, and commit writes
     * them synchronously so that read sees them. The active interval comes from KEY_INTERVAL when
     * present, so a new defaultInterval applies only once that key is absent, as after
     * stopListening.
     */
    public void saveConfig(LocationConfig config) {
        this.config = null;

        prefs.edit().putLong(KEY_DEFAULT_INTERVAL, config.defaultInterval)
                .putLong(KEY_FASTEST_INTERVAL, config.fastestInterval)
                .putLong(KEY_HIGH_PRIORITY_INTERVAL, config.highPriorityInterval)
                .putLong(KEY_HIGH_PRIORITY_DEADLINE, config.highPriorityDeadline)
                .putBoolean(KEY_ACTIVITY_RECOGNITION, config.useActivityRecognition)
                .putLong(KEY_STILL_INTERVAL, config.stillInterval)
                .putLong(KEY_WALKING_INTERVAL, config.walkingInterval)
                .putLong(KEY_ON_FOOT_INTERVAL, config.onFootInterval)
                .putLong(KEY_RUNNING_INTERVAL, config.runningInterval)
                .putLong(KEY_BIKING_INTERVAL, config.bikingInterval)
                .putLong(KEY_DRIVING_INTERVAL, config.drivingInterval)
                .putFloat(KEY_ACCURACY_CUTOFF, config.accuracyMeters)
                .putFloat(KEY_MIN_CHANGE_IN_METERS, config.minChangeInMeters)
                .putBoolean(KEY_HIGH_PRIORITY_ACTIVE_ON_START, config.doHighPriorityUpdateWhenStarting)
                .putBoolean(KEY_USE_GPS_PROVIDER, config.useGpsProvider)
                .putBoolean(KEY_REQUIRES_NETWORK, config.requiresNetwork)
                .putBoolean(KEY_DELAY_UNTIL_CHARGING, config.delayOnBattery)
                .putLong(KEY_MAX_DELAY, config.maxDelayOnBattery)
                .putFloat(KEY_BATTERY_INTERVAL_MOD, config.batteryIntervalModifier)
                .commit();

    }

    /**
     * Persisted so that a reloaded process keeps an interval changed by activity events.
     */
    private void setInterval(long interval) {
        log("LocationService", "setInterval() called with: newInterval = [" + interval + "]");
        this.interval = interval;
        prefs.edit().putLong(KEY_INTERVAL, this.interval).apply();
    }

    /**
     * Leaving a burst also marks the first update as tried and removes LocationManager GPS
     * updates. The fused request keeps its old priority until the caller requests again. Any value
     * other than PRIORITY_NO_POWER is logged as high accuracy.
     */
    private void setPriority(int priority) {
        log("LocationService", "setPriority() called with: newPriority = [" + (priority == LocationRequest.PRIORITY_NO_POWER ? "PRIORITY_NO_POWER" : "PRIORITY_HIGH_ACCURACY") + "]");
        this.priority = priority;

        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            if (!triedFirstUpdate) {
                triedFirstUpdate = true;
                prefs.edit().putBoolean(KEY_TRIED_FIRST_UPDATE, true).apply();
            }

            //remove the GPS provider updates from the manager
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(locationIntent);
            }
        }

        prefs.edit().putInt(KEY_PRIORITY, this.priority).apply();
    }

    /**
     * Acts as a cache: everything below runs only when config is null, which happens on first use
     * and after saveConfig, clearState or a callback setter. It rebuilds the config, the client
     * callback, the receiver PendingIntents and, when enabled, the activity transition request. It
     * also reloads interval.
     */
    private void loadConfiguration() {
        if (config == null) {
            log("LocationService", "loading configuration and state");
            config = new LocationConfig();

            config.defaultInterval = prefs.getLong(KEY_DEFAULT_INTERVAL, AlarmManager.INTERVAL_HOUR);
            config.fastestInterval = prefs.getLong(KEY_FASTEST_INTERVAL, AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3);
            config.highPriorityInterval = prefs.getLong(KEY_HIGH_PRIORITY_INTERVAL, 1000);
            config.highPriorityDeadline = prefs.getLong(KEY_HIGH_PRIORITY_DEADLINE, 60 * 1000);
            config.useActivityRecognition = prefs.getBoolean(KEY_ACTIVITY_RECOGNITION, false);
            // Absent per-activity keys default to INTERVAL_HOUR, 3,600,000 ms.
            config.stillInterval = prefs.getLong(KEY_STILL_INTERVAL, AlarmManager.INTERVAL_HOUR);
            config.walkingInterval = prefs.getLong(KEY_WALKING_INTERVAL, AlarmManager.INTERVAL_HOUR);
            config.onFootInterval = prefs.getLong(KEY_ON_FOOT_INTERVAL, AlarmManager.INTERVAL_HOUR);
            config.runningInterval = prefs.getLong(KEY_RUNNING_INTERVAL, AlarmManager.INTERVAL_HOUR);
            config.bikingInterval = prefs.getLong(KEY_BIKING_INTERVAL, AlarmManager.INTERVAL_HOUR);
            config.drivingInterval = prefs.getLong(KEY_DRIVING_INTERVAL, AlarmManager.INTERVAL_HOUR);
            config.accuracyMeters = prefs.getFloat(KEY_ACCURACY_CUTOFF, 0);
            config.minChangeInMeters = prefs.getFloat(KEY_MIN_CHANGE_IN_METERS, 0);
            config.doHighPriorityUpdateWhenStarting = prefs.getBoolean(KEY_HIGH_PRIORITY_ACTIVE_ON_START, true);
            config.useGpsProvider = prefs.getBoolean(KEY_USE_GPS_PROVIDER, false);
            config.requiresNetwork = prefs.getBoolean(KEY_REQUIRES_NETWORK, false);
            config.delayOnBattery = prefs.getBoolean(KEY_DELAY_UNTIL_CHARGING, false);
            config.maxDelayOnBattery = prefs.getLong(KEY_MAX_DELAY, 1000 * 60 * 10);
            config.batteryIntervalModifier = prefs.getFloat(KEY_BATTERY_INTERVAL_MOD, 2);

            // The callback is stored as a flattened component plus an action. A missing or
            // unresolvable class leaves locationCallbackIntent null, so deliveries fail until a
            // callback is set.
            if (prefs.contains(KEY_ON_LOCATION_CHANGED_CLASS)) {

                Intent localCallback = new Intent(prefs.getString(KEY_ON_LOCATION_CHANGED_ACTION, null));
                localCallback.setComponent(ComponentName.unflattenFromString(prefs.getString(KEY_ON_LOCATION_CHANGED_CLASS, "")));
                locationCallbackIntent = createPendingIntent(localCallback, context);
                if (locationCallbackIntent == null) {
                    log("LocationService", "Failed creating location callback!");
                }
            } else {
                log("LocationService", "No location change callback!");
            }

            Intent locationChangedIntent = new Intent(context, LocationServiceReceiver.class);
            locationChangedIntent.setAction(ACTION_LOCATION);
            // Request code 6 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
            // reload, so requests registered earlier still match it when they are removed. It is
            // mutable on API 23 and later so the location clients can fill in their result extras.
            locationIntent = PendingIntent.getBroadcast(context, 6, locationChangedIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            if (config.useActivityRecognition) {

                // The same Intent object is reused with another action and request code 7, which
                // gives a PendingIntent distinct from locationIntent.
                locationChangedIntent.setAction(ACTION_ACTIVITY_DETECTED);
                activityIntent = PendingIntent.getBroadcast(context, 7, locationChangedIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                // Only ENTER transitions are requested, for six activity types. Each event is then
                // mapped to an interval by getIntervalForActivity.
                activityRequest = new ActivityTransitionRequest(Arrays.asList(
                        new ActivityTransition.Builder()
                                .setActivityType(DetectedActivity.IN_VEHICLE)
                                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                .build(),
                        new ActivityTransition.Builder()
                                .setActivityType(DetectedActivity.ON_BICYCLE)
                                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                .build(),
                        new ActivityTransition.Builder()
                                .setActivityType(DetectedActivity.RUNNING)
                                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                .build(),
                        new ActivityTransition.Builder()
                                .setActivityType(DetectedActivity.WALKING)
                                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                .build(),
                        new ActivityTransition.Builder()
                                .setActivityType(DetectedActivity.ON_FOOT)
                                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                .build(),
                        new ActivityTransition.Builder()
                                .setActivityType(DetectedActivity.STILL)
                                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                .build()));
            }

            // The persisted interval takes precedence over defaultInterval; stopListening removes
            // it.
            interval = prefs.getLong(KEY_INTERVAL, config.defaultInterval);

            if (!config.doHighPriorityUpdateWhenStarting) {
                // Kept in memory only. When the start burst is disabled, scheduleHighPriorityWork
                // never uses the 1000 ms start delay.
                triedFirstUpdate = true;
            }
        }
    }

    /**
     * Stops listening to location updates and cancels all scheduled work.
     */
    public void stopListening() {
        log("LocationService", "stopListening() called");
        try {
            // Each cleanup step has its own try, so a failure in one does not skip the rest.
            WorkManager workMagic = WorkManager.getInstance(context);
            workMagic.cancelUniqueWork(HIGH_PRIORITY_WORK_ID);
            workMagic.cancelUniqueWork(STOP_HIGH_PRIORITY_WORK_ID);
            workMagic.cancelUniqueWork(LOCATION_UPDATE_WORK_ID);
            workMagic.cancelUniqueWork(LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID);

            // Resetting interval and priority and removing their keys makes the next start begin
            // at defaultInterval in low power. Removing KEY_ISLISTENING makes isListening false.
            interval = config != null ? config.defaultInterval : AlarmManager.INTERVAL_HOUR;

            priority = LocationRequest.PRIORITY_NO_POWER;
            prefs.edit()
                    .remove(KEY_INTERVAL)
                    .remove(KEY_PRIORITY)
                    .remove(KEY_HIGH_PRIORITY_UPDATE_EXECUTED)
                    .remove(KEY_ISLISTENING)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // locationIntent exists only once loadConfiguration has run in this process.
        if (locationIntent != null) {
            try {
                LocationServices.getFusedLocationProviderClient(context)
                        .removeLocationUpdates(locationIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //the GPS provider may still be listening
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Removes GPS updates registered against the same PendingIntent, which the fused
                // removal above does not cover.
                manager.removeUpdates(locationIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both transition updates and plain activity updates are removed for activityIntent.
        if (activityIntent != null) {
            try {
                ActivityRecognition.getClient(context).removeActivityTransitionUpdates(activityIntent);
                ActivityRecognition.getClient(context).removeActivityUpdates(activityIntent);
            } catch (SecurityException e) {
                log("LocationService", "stopListening: missing permission");
                e.printStackTrace();
            } catch (Exception e) {
                log("LocationService", "stopListening: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts listening to location updates.
     */
    public void startListening() {
        log("LocationService", "startListening() called");
        // The flag is written before requesting. After reporting an error, requestUpdates gives up
        // only when not listening, and ensureListeningState also relies on this flag. Activity
        // transitions and the first burst are set up only after the fused request succeeds.
        prefs.edit().putBoolean(KEY_ISLISTENING, true).apply();

        loadConfiguration();

        requestUpdates(this.interval, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                // Configuration may have been reset between the request and this callback, so it
                // is reloaded before config is read.
                LocationService.this.loadConfiguration();
                if (config.useActivityRecognition) {
                    listenForActivityTransitions(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            log("LocationService", "startListening: Failed listening for activity transition events");
                        }
                    });
                }
                LocationService.this.scheduleHighPriorityWork();
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                log("LocationService", "startListening: Failed requesting location updates");
            }
        });
    }

    /**
     * Holds at most one pending error with its reason code and fatal flag. It is non-static so it
     * can read interval and config and call stopListening. An error lives from setError until
     * notifyServiceFailure clears it after reporting.
     */
    private class ErrorState {
        private Exception error;
        int reason;
        boolean isFatal;

        /**
         * stopListening runs before the notification, so after a fatal error the service is
         * already stopped when the client hears of it.
         */
        void handleErrorCallback() {
            if (hasError()) {
                //fatal errors stop the service
                if (isFatal) stopListening();

                //let the registered failure callback know
                notifyServiceFailure();
            }
        }

        /**
         * Returns true when a request should be reported as failing. The checks run in order: a
         * stored fatal error, a zero interval, missing permissions, then any stored non-fatal
         * error. config must be loaded, since useActivityRecognition is read.
         */
        boolean checkErrors() {
            //a known fatal error means the service is dead
            if (hasError() && isFatal) return true;

            //an interval of 0 is a fatal error
            if (interval == 0) {
                // A zero interval is stored as fatal, so handleErrorCallback will stop listening.
                log("LocationService", "checkErrors: 0 Interval error");
                setFatalError(new IllegalStateException("0 Interval Error"), true);
                return true;
            }

            if (!hasRequiredPermissions(config.useActivityRecognition)) {
                log("LocationService", "checkErrors: Location permission not granted");
                //fatal only if the location permission itself is missing
                setFatalError(new SecurityException("Permission Not Granted"), !hasLocationPermission(context));
                return true;
            }

            return hasError();
        }

        void clearError() {
            error = null;
        }

        boolean hasError() {
            return error != null;
        }

        /**
         * Normalizes the exception so the switch can match its message. A null message becomes the
         * simple class name, and an ApiException mentioning SecurityException becomes the standard
         * permission error. Each known message maps to a reason code and fatal flag; any other is
         * reason -1 and non-fatal.
         */
        void setError(Exception error) {
            if (error.getMessage() == null) {
                //make sure we have a message there can be nulls here
                error = new Exception(error.getClass().getSimpleName());
            }

            if (error instanceof ApiException && error.getMessage().contains("SecurityException")) {
                //treat security failures from the fused client as missing permissions
                error = new SecurityException("Permission Not Granted");
            }


            this.error = error;
            log("LocationService", "setError: message = " + error.getMessage());
            switch (error.getMessage()) {
                case "0 Interval Error":
                    reason = 1;
                    isFatal = true;
                    break;
                case "GPS Disabled":
                    reason = 2;
                    isFatal = false;
                    break;
                case "Permission Not Granted":
                    reason = 0;
                    // A permission error is fatal only when fine or background location is
                    // missing; a missing activity recognition permission alone is not fatal.
                    isFatal = !hasLocationPermission(context);
                    try {
                        for (String permission : getMissingPermissions(config.useActivityRecognition)) {
                            log("LocationService", "setError: missing permission " + permission);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    reason = -1;
                    isFatal = false;
            }
        }

        /**
         * Overrides the fatal flag derived by setError and returns this so handleErrorCallback can
         * be chained.
         */
        ErrorState setFatalError(final Exception error, boolean isFatal) {
            setError(error);
            this.isFatal = isFatal;
            return this;
        }
    }

    /**
     * Sends the stored error to the client's failure component with reason and fatal extras, then
     * clears it, so each error is reported once. With no failure callback stored, the error is
     * only logged and cleared.
     */
    private void notifyServiceFailure() {
        if (errorState.hasError()) {
            log("LocationService", "notifyServiceFailure() called with: error = [" + errorState.error.getMessage() + "], isFatal = [" + errorState.isFatal + "]");

            errorState.error.printStackTrace();

            if (prefs.contains(KEY_ON_SERVICE_FAILURE_CLASS)) {
                Intent onFailureIntent = new Intent(prefs.getString(KEY_ON_SERVICE_FAILURE_ACTION, null));
                onFailureIntent.setComponent(ComponentName.unflattenFromString(prefs.getString(KEY_ON_SERVICE_FAILURE_CLASS, "")));
                onFailureIntent.putExtra(EXTRA_SERVICE_FAILURE_REASON, errorState.reason);
                onFailureIntent.putExtra(EXTRA_IS_FATAL_ERROR, errorState.isFatal);

                // A class that cannot be resolved yields null here, and the send then lands in the
                // NullPointerException handler below.
                PendingIntent serviceFailedIntent = createPendingIntent(onFailureIntent, context);
                try {
                    log("LocationService", "notifyServiceFailure: sending intent = [" + onFailureIntent + "]");
                    serviceFailedIntent.send();
                } catch (PendingIntent.CanceledException | NullPointerException e) {
                    log("LocationService", "notifyServiceFailure: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                log("LocationService", "notifyServiceFailure called with no callback");
            }
            errorState.clearError();
        }
    }

    /**
     * 0 when no activity result has arrived since the last clear.
     */
    public Long getLastActivityUpdateTime() {
        return context.getSharedPreferences("LocationService", Context.MODE_PRIVATE)
                .getLong(KEY_LAST_ACTIVITY_UPDATE_TIME, 0);
    }

    /**
     * Only the component and action are stored; extras and data are not kept. An Intent without a
     * component is ignored and leaves any earlier callback in place. Clearing config makes the
     * next loadConfiguration rebuild locationCallbackIntent.
     */
    public void setLocationCallback(final Intent localCallbackIntent) {
        this.config = null;
        if (localCallbackIntent.getComponent() != null) {
            prefs.edit().putString(KEY_ON_LOCATION_CHANGED_CLASS, localCallbackIntent.getComponent().flattenToString())
                    .putString(KEY_ON_LOCATION_CHANGED_ACTION, localCallbackIntent.getAction())
                    .apply();
        }
    }

    /**
     * A null Intent or one without a component removes the failure callback.
     */
    public void setFailureCallback(final Intent failureCallBackIntent) {
        this.config = null;
        if (failureCallBackIntent == null || failureCallBackIntent.getComponent() == null) {
            prefs.edit().remove(KEY_ON_SERVICE_FAILURE_CLASS).remove(KEY_ON_SERVICE_FAILURE_ACTION).apply();
        } else {
            prefs.edit().putString(KEY_ON_SERVICE_FAILURE_CLASS, failureCallBackIntent.getComponent().flattenToString())
                    .putString(KEY_ON_SERVICE_FAILURE_ACTION, failureCallBackIntent.getAction())
                    .apply();
        }
    }

    /**
     * Picks the PendingIntent kind from the target. An Intent with only an action becomes a
     * broadcast; otherwise the component class is loaded by name and mapped to a service,
     * broadcast or activity. Request code 42 with FLAG_UPDATE_CURRENT makes matching Intents share
     * one PendingIntent, whose extras are replaced. Returns null when the class is not found or
     * the Intent has neither component nor action.
     */
    private static PendingIntent createPendingIntent(final Intent callbackIntent, Context context) {
        try {
            if (callbackIntent.getComponent() == null && callbackIntent.getAction() != null) {
                return PendingIntent.getBroadcast(context, 42, callbackIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Class cClass = Class.forName(callbackIntent.getComponent().getClassName());
                if (Service.class.isAssignableFrom(cClass)) {
                    return PendingIntent.getService(context, 42, callbackIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                } else if (BroadcastReceiver.class.isAssignableFrom(cClass)) {
                    return PendingIntent.getBroadcast(context, 42, callbackIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    return PendingIntent.getActivity(context, 42, callbackIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
        } catch (ClassNotFoundException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    // preference keys
    private static final String KEY_ON_LOCATION_CHANGED_CLASS = "onLocationChangedClass";
    private static final String KEY_ON_LOCATION_CHANGED_ACTION = "onLocationChangedAction";
    private static final String KEY_ON_SERVICE_FAILURE_CLASS = "onServiceFailureClass";
    private static final String KEY_ON_SERVICE_FAILURE_ACTION = "onServiceFailureAction";

    /**
     * isListening is the on/off flag for the service. lastUpdateTime is the wall-clock time of the
     * last non-empty location batch.
     */
    private static final String KEY_ISLISTENING = "isListening";
    private static final String KEY_LAST_UPDATE_TIME = "lastUpdateTime";

    /**
     * Configuration keys written by saveConfig and read by loadConfiguration.
     */
    private static final String KEY_DEFAULT_INTERVAL = "defaultInterval";
    private static final String KEY_FASTEST_INTERVAL = "fastestInterval";
    private static final String KEY_HIGH_PRIORITY_INTERVAL = "highPriorityInterval";
    private static final String KEY_HIGH_PRIORITY_DEADLINE = "highPriorityDeadline";
    private static final String KEY_ACTIVITY_RECOGNITION = "useActivityRecognition";
    private static final String KEY_STILL_INTERVAL = "stillInterval";
    private static final String KEY_WALKING_INTERVAL = "walkingInterval";
    private static final String KEY_ON_FOOT_INTERVAL = "onFootInterval";
    private static final String KEY_RUNNING_INTERVAL = "runningInterval";
    private static final String KEY_BIKING_INTERVAL = "bikingInterval";
    private static final String KEY_DRIVING_INTERVAL = "drivingInterval";
    private static final String KEY_ACCURACY_CUTOFF = "accuracyMeters";
    private static final String KEY_MIN_CHANGE_IN_METERS = "minChangeInMeters";
    private static final String KEY_HIGH_PRIORITY_ACTIVE_ON_START = "doHighPriorityUpdateWhenStarting";
    private static final String KEY_USE_GPS_PROVIDER = "useGPSProvider";
    private static final String KEY_REQUIRES_NETWORK = "requiresNetwork";
    private static final String KEY_DELAY_UNTIL_CHARGING = "delayOnBattery";
    private static final String KEY_MAX_DELAY = "maxDelayOnBattery";
    private static final String KEY_BATTERY_INTERVAL_MOD = "batteryIntervalModifier";

}
