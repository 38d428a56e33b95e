/*
 * Background job that checks alert health. Each run of doWork calls ensureAlertState, which
 * restarts the location service when auto-location seems stalled. It then compares the server's
 * registered alert locations with the saved alerting ones, posting any that are missing and
 * deleting any extras, and records each kind of mismatch with Crashlytics. Settings live in static
 * fields of the outer class; the companion SyncControl forwards to them and also schedules or
 * cancels the periodic work under the unique name "SyncAlertsWorker". The work is cancelled only
 * when nothing is registered or needed and syncEnabled is false.
 */
package com.solriria.weatherhere.alerts;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.location.LocationService;
import com.solriria.weatherhere.location.LocationsFragment;
import com.solriria.weatherhere.model.WLocation;
import com.solriria.weatherhere.util.FileLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.work.WorkManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;

public final class SyncAlertsWorker extends Worker {
    /**
     * The single SyncControl instance; its constructor is private, so all callers share it.
     */
    public static final SyncAlertsWorker.SyncControl companion = new SyncAlertsWorker.SyncControl();
    /**
     * Hours without a location or activity update after which ensureAlertState treats
     * auto-location as stalled. The test is strictly greater, so with 24 a gap of exactly 24 whole
     * hours still passes. These statics are not saved, so they return to their defaults when the
     * process restarts.
     */
    private static long updateThresholdHours = 24L;
    /**
     * Used by setSync as both the period and the initial delay; changing it has no effect on work
     * that is already scheduled until setSync runs again.
     */
    private static long syncIntervalHours = 24L;
    /**
     * When true, ensureAlertState never cancels the periodic work, even when there is nothing to
     * sync.
     */
    private static boolean syncEnabled = false;

    public SyncAlertsWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    // Public method to get the updateThresholdHours value
    public static final long getUpdateThresholdHours() {
        return updateThresholdHours;
    }

    // Public method to get the syncIntervalHours value
    public static final long getSyncIntervalHours() {
        return syncIntervalHours;
    }

    // Public method to check if syncEnabled is true
    public static final boolean isSyncEnabled() {
        return syncEnabled;
    }

    // Public method to set updateThresholdHours
    public static final void setUpdateThresholdHours(long value) {
        updateThresholdHours = value;
    }

    // Public method to set syncIntervalHours
    public static final void setSyncIntervalHours(long value) {
        syncIntervalHours = value;
    }

    // Public method to set the syncEnabled flag
    public static final void setSyncEnabled(boolean value) {
        syncEnabled = value;
    }

    @Override
    public ListenableWorker.Result doWork() {
        SyncAlertsWorker.companion.logMessage("doWork() called");
        Context context = this.getApplicationContext();
        SyncAlertsWorker.companion.ensureAlertState(context);
        // Reports success whenever ensureAlertState returns, whatever mismatches it found or
        // requests it sent.
        ListenableWorker.Result result = ListenableWorker.Result.success();
        return result;
    }

    public static final class SyncControl {
        private SyncControl() {
        }

        public void ensureAlertState(Context context) {
            SyncAlertsWorker.companion.logMessage("ensureAlertState() called");
            
            // --- 1. Gather state data ---
            LocationService locationService = LocationService.getInstance(context);
            
            long l = System.currentTimeMillis() - locationService.getLastUpdateTime();
            // Integer division truncates to whole hours: 90 minutes counts as 1 hour, and 25.9
            // hours counts as 25.
            long hoursSinceLastLocationUpdate = l / ((long) 1000 * 60 * 60);
            
            long now = System.currentTimeMillis();
            Number number = locationService.getLastActivityUpdateTime();
            // Same whole-hour truncation, measured from the last activity update time instead of
            // the last location update.
            long hoursSinceLastActivityUpdate = (now - number.longValue()) / ((long) 1000 * 60 * 60);
            
            Location location = locationService.getLastLocation();
            
            logMessage( "ensureAlertState: has autoLocation = " + (location != null));
            logMessage( "ensureAlertState: last update, " + hoursSinceLastLocationUpdate + " hours ago");
            logMessage( "ensureAlertState: last activity update, " + hoursSinceLastActivityUpdate + " hours ago");
            
            // --- 2. Check AutoLocation state ---
            if (locationService.isListening()) {
                // Checked only while the service is listening. A missing or stale location
                // restarts the service with true as the first flag; otherwise a stale activity
                // update restarts it with false. Only one restart happens per run.
                if (locationService.getLastLocation() == null || hoursSinceLastLocationUpdate > getUpdateThresholdHours()) {
                    CharSequence error;
                    if (locationService.getLastLocation() == null) {
                        error = "AutoLocation may have stopped: No location";
                    } else {
                        error = "AutoLocation may have stopped: No update within last " + hoursSinceLastLocationUpdate + " hours";
                    }
                    logMessage( "ensureAlertState: " + error);
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(error.toString()));
                    AlertsFragment.Companion.startLocationService(context, true, false);
                } else if (hoursSinceLastActivityUpdate > getUpdateThresholdHours()) {
                    Object error = "AutoLocation activity detection may have stopped: No update within last " + hoursSinceLastActivityUpdate + " hours";
                    logMessage( "ensureAlertState: " + error);
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(error.toString()));
                    AlertsFragment.Companion.startLocationService(context, false, false);
                }
            }
            
            // --- 3. Check registered locations against the server ---
            JsonArray registration = AlertRegistrar.fetchRegistration(context);
            // When the registration fetch gives null, the comparison and the cancel check below
            // are both skipped.
            if (registration != null) {
                WLocation[] locations = LocationsFragment.getSavedLocations(context);

                // Build missingLocations
                List<WLocation> alertingLocations = new ArrayList<>();
                for (WLocation location1 : locations) {
                    if (location1.isAlerting()) {
                        alertingLocations.add(location1);
                    }
                }
                // Starts as a copy of every alerting saved location; each server entry that
                // matches removes one, so what remains is not registered on the server.
                List<WLocation> missingLocations = new ArrayList<>(alertingLocations);

                // Build extraLocations
                List<Location> extraLocations = new ArrayList<>();
                
                // Nothing registered and nothing to register: the periodic sync is not needed
                boolean flag = registration.size() == 0
                        && missingLocations.isEmpty()
                        && !locationService.isListening();

                Iterator<JsonElement> registeredIterator = registration.iterator();

                // Reconcile differences
                while (registeredIterator.hasNext()) {
                    JsonElement registeredLocation = registeredIterator.next();
                    String id = registeredLocation.getAsJsonObject().get("name").getAsString();

                    // Ignore autoLocation for reconciliation purposes
                    if ("autoLocation".equals(id)) {
                        // The auto-location entry still counts toward registration.size() in the
                        // flag above, so a server holding only that entry keeps the work
                        // scheduled.
                        continue;
                    }

                    double lat = registeredLocation.getAsJsonObject().get("location").getAsJsonObject().get("latitude").getAsDouble();
                    double lon = registeredLocation.getAsJsonObject().get("location").getAsJsonObject().get("longitude").getAsDouble();

                    WLocation match = null;
                    for (Object candidate : missingLocations) {
                        WLocation wl = (WLocation) candidate;
                        // Coordinates must be exactly equal doubles: 40.0 against 40.0000001 does
                        // not match, so that server entry is deleted and the saved location is
                        // posted again.
                        if (wl.getLatitude() == lat && wl.getLongitude() == lon) {
                            match = wl;
                            break;
                        }
                    }

                    // A matched location is removed from the list, so two server entries with the
                    // same coordinates match only one saved location, and the second is deleted.
                    if (match != null) {
                        // Location found on both server and client, remove from the list of missing locations
                        missingLocations.remove(match);
                    } else {
                        // Location is on the server but not here, remove it from the server
                        logMessage( "ensureAlertState: removing location from server: " + id);
                        // The delete request is built from the server's coordinates and a name of
                        // "Saved" plus the server id, for example id "3" gives "Saved3".
                        String storedName = "Saved" + id;
                        Location tempLoc = GeoLocator.createNamedLocation(lat, lon, storedName);
                        extraLocations.add(tempLoc);
                    }
                }

                Iterator<WLocation> missingIterator = missingLocations.iterator();
                
                while (missingIterator.hasNext()) {
                    WLocation missingLocation = missingIterator.next();
                    logMessage( "ensureAlertState: missing location on server: " + missingLocation.getDisplayName());
                    // Each location the server lacks is posted with both flags set to true.
                    AlertRegistrar.sendLocationRequestWithFlags(context, "post", missingLocation.getLocation(), true, true);
                }

                Iterator<Location> extraIterator = extraLocations.iterator();
                
                while (extraIterator.hasNext()) {
                    Location staleLocation = extraIterator.next();
                    AlertRegistrar.sendLocationRequest(context, "delete", staleLocation);
                }

                // Reported only after the post and delete requests have been sent, one recorded
                // exception per kind of mismatch rather than per location.
                if (!missingLocations.isEmpty()) {
                    logMessage( "ensureAlertState: Server missing location");
                    Throwable error = new IllegalStateException("Server missing location");
                    FirebaseCrashlytics.getInstance().recordException(error);
                }

                if (!extraLocations.isEmpty()) {
                    logMessage( "ensureAlertState: Server has removed location");
                    Throwable error = new IllegalStateException("Server has removed location");
                    FirebaseCrashlytics.getInstance().recordException(error);
                }

                // Cancels the periodic work only when nothing is registered, nothing needs
                // registering, the service is not listening, and syncEnabled is false.
                if (flag && !SyncAlertsWorker.isSyncEnabled()) {
                    this.removeSync(context);
                }
            }
        }

        /**
         * The getters and setters here only forward to the outer static fields, so both ways of
         * reaching a value share a single copy.
         */
        public long getUpdateThresholdHours() {
            return SyncAlertsWorker.getUpdateThresholdHours();
        }

        public long getSyncIntervalHours() {
            return SyncAlertsWorker.getSyncIntervalHours();
        }

        public boolean isSyncEnabled() {
            return SyncAlertsWorker.isSyncEnabled();
        }

        /**
         * Writes each message both to logcat and to the app's file log under the same tag.
         */
        public void logMessage(String msg) {
            Log.d("SyncAlertsWorker", msg);
            FileLog.writeEntry("SyncAlertsWorker", msg);
        }

        public void removeSync(Context context) {
            Log.d("SyncAlertsWorker", "removeSync() called");
            WorkManager workManager = WorkManager.getInstance(context);
            // Uses the same unique name that setSync schedules under, so it cancels that periodic
            // work.
            workManager.cancelUniqueWork("SyncAlertsWorker");
        }

        public void setUpdateThresholdHours(long updateThresholdHours) {
            SyncAlertsWorker.setUpdateThresholdHours(updateThresholdHours);
        }

        public void setSyncIntervalHours(long syncIntervalHours) {
            SyncAlertsWorker.setSyncIntervalHours(syncIntervalHours);
        }

        public void setSyncEnabled(boolean enabled) {
            SyncAlertsWorker.setSyncEnabled(enabled);
        }

        public void setSync(Context context) {
            Log.d("SyncAlertsWorker", "setSync called");
            androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build();
            // Runs only with a network connection. The interval is used as both the period and the
            // initial delay, so with 24 the first run comes after about 24 hours and then roughly
            // every 24 hours.
            PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(SyncAlertsWorker.class, this.getSyncIntervalHours(), TimeUnit.HOURS).setConstraints(constraints);
            PeriodicWorkRequest request = builder.setInitialDelay(this.getSyncIntervalHours(), TimeUnit.HOURS).build();
            WorkManager workManager = WorkManager.getInstance(context);
            // REPLACE cancels any schedule already under this name and enqueues the new one, which
            // restarts the timer each time setSync is called.
            workManager.enqueueUniquePeriodicWork("SyncAlertsWorker", ExistingPeriodicWorkPolicy.REPLACE, request);
        }
    }
}
