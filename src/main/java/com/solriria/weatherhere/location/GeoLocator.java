/*
 * Finds a device location that passes age and accuracy filters, using a fused provider when Google
 * Play services is available and a legacy provider otherwise. init must come first, since it
 * stores the context, preferences and handler and picks the provider; start then arms the timeout
 * and starts the provider when fine-location permission is granted. Each provider fix goes through
 * handleProviderLocation, which reports a fresh accurate fix through onLocationFound or keeps it
 * as a cached or non-precise fallback. Callbacks are posted on the handler rather than run
 * directly, and stop and release remove them. Static helpers compare, describe and format
 * locations, and the three locations, running flag and timeout survive parceling.
 */
package com.solriria.weatherhere.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.io.Stopwatch;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solriria.weatherhere.model.Units;

import weather.util.DateUtils;
import weather.util.GeoMath;
import weather.util.UnitConverter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GeoLocator implements Parcelable {

    /**
     * Posted delayed by timeoutMillis in start and resume; it is removed first, so the delay
     * counts from the latest of those calls.
     */
    private Runnable onTimeout;
    private Context context;
    private Runnable onLocationFound;
    private Runnable onFailure;
    private Handler handler;
    /**
     * Default two seconds; setTimeoutSeconds(5) makes it 5000.
     */
    private int timeoutMillis = 2000;
    /**
     * Keeps the permission dialog to one request until permission is granted, which resets it.
     */
    private AtomicBoolean permissionRequested = new AtomicBoolean(false);

    // Location found by provider, but doesn't meet our current filter (age/accuracy.)
    private Location cachedLocation;

    // Most accurate fresh location.
    private Location bestLocation;
    // Location may not meet filter (age/accuracy,) but stored in case nothing else is available.
    private Location nonPreciseLocation;

    private boolean running = false;
    private SharedPreferences prefs;
    private LocationProvider locationProvider;
    private Stopwatch staleTimer = new Stopwatch();

    /**
     * Exact double comparison of coordinates; either location being null gives false.
     */
    public static boolean isSameLocation(Location previousLocation, Location newLocation) {
        return previousLocation != null &&
                newLocation != null &&
                previousLocation.getLatitude() == newLocation.getLatitude() &&
                previousLocation.getLongitude() == newLocation.getLongitude();
    }

    protected interface LocationProvider {
        void stop();

        void start(Context context);

        void requestLocation();

        Location getLocation();
    }

    void clearLocations() {
        bestLocation = null;
        cachedLocation = null;
        nonPreciseLocation = null;
    }

    /**
     * The "useOld" preference bypasses the age check; otherwise a fix 9 minutes old is fresh and
     * one 11 minutes old is not, measured from the fix time to the current wall clock.
     */
    private boolean isFresh(Location location) {
        if (location == null) {
            return false;
        }
        if (prefs.getBoolean("useOld", false)) {
            return true;
        }
        return System.currentTimeMillis() - location.getTime() < FRESH_LOCATION_COUTOFF_MILLIS;
    }

    /**
     * Handed to the provider as its callback; it reads the provider's latest location and passes
     * it on.
     */
    private final Runnable onProviderLocation = new Runnable() {
        @Override
        public void run() {
            Location locationFound = locationProvider.getLocation();
            handleProviderLocation(locationFound);
        }
    };

    /**
     * Returns true only when the fix was reported; fixes arriving after stop are ignored.
     */
    private boolean handleProviderLocation(Location locationFound) {
        if (!running) {
            return false;
        }
        Location loc = locationFound;
        // A null fix from the fused provider falls back to the legacy last known location.
        if (loc == null && locationProvider instanceof FusedGeoLocator) {
            LocationManager legacyManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            loc = LegacyLocationProvider.findLastKnownLocation(legacyManager);
            Log.d(TAG, "null cached location, trying legacy");
        }
        if (isAccurate(loc) && isFresh(loc)) {
            onLocationFound(loc);
            return true;
        }
        // A fresh but inaccurate fix goes only to nonPreciseLocation, a stale accurate one only to
        // cachedLocation, and a stale inaccurate one may update both.
        if (!isFresh(loc)) {
            if (isBetterThan(loc, cachedLocation)) {
                cachedLocation = loc;
            }
        }
        if (!isAccurate(loc)) {
            if (isBetterThan(loc, nonPreciseLocation)) {
                nonPreciseLocation = loc;
            }
        }
        // Once any cached fallback exists, onFailure is posted on each rejected fix.
        if (cachedLocation != null && handler != null && onFailure != null) {
            handler.post(onFailure);
        }
        return false;
    }

    /**
     * Checks fine location only; the request is made just when the context is an Activity, and
     * false is returned while it is pending.
     */
    private boolean hasLocationPermission() {
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            if (context instanceof Activity) {
                if (permissionRequested.compareAndSet(false, true)) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 42);
                }
            }
            Log.d(TAG, "Location permission request failed");
            return false;
        }
        // Reset on success so a later revocation prompts again.
        permissionRequested.set(false);
        return true;
    }


    private static final int FRESH_LOCATION_COUTOFF_MILLIS = 600000; //ten minutes
    private static final String TAG = "GeoLocator";

    /**
     * Strictly less than withinKm; a null on either side gives false.
     */
    public static boolean isWithinDistance(Location thisLocation, Location otherLocation, double withinKm) {
        if (thisLocation == null || otherLocation == null) {
            return false;
        }
        double distanceKm = GeoMath.greatCircleDistanceKm(thisLocation.getLatitude(),
                thisLocation.getLongitude(),
                otherLocation.getLatitude(),
                otherLocation.getLongitude());
        Log.d(TAG, "Distance is " + distanceKm);
        return distanceKm < withinKm;
    }


    private boolean equalsNullable(String thisStr, String otherStr) {
        if (thisStr == null) {
            return (otherStr == null);
        } else {
            return thisStr.equals(otherStr);
        }
    }

    /**
     * Example: a fix 5 minutes newer and 50 m less accurate from the same provider wins, since 50
     * is not above 200; from a different provider it loses. A fix older by more than ten minutes
     * always loses, and one newer by more than ten always wins.
     */
    private boolean isBetterThan(Location thisLocation, Location thatLocation) {
        if (thisLocation == null) {
            return false;
        }
        if (thatLocation == null) {
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = thisLocation.getTime() - thatLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > FRESH_LOCATION_COUTOFF_MILLIS;
        boolean isSignificantlyOlder = timeDelta < -FRESH_LOCATION_COUTOFF_MILLIS;
        boolean isNewer = timeDelta > 0;

        // If it's been more than ten minutes since the current location, use the new location.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than ten minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (thisLocation.getAccuracy() - thatLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalsNullable(thisLocation.getProvider(),
                thatLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * GPS fixes always pass, a preference of -1 accepts any fix, and a fix with no accuracy value
     * fails the remaining checks.
     */
    private boolean isAccurate(Location location) {
        int accuracy = getAccuracyPreference();
        if (location == null) {
            return false;
        } else if (location.getProvider().equals("gps")) {
            return true;
        } else if (accuracy == -1) {
            return true;
        }
        // Example: a 328 ft preference gives about 99.97 m, so a 99 m fix passes and a 100 m fix
        // fails.
        if (!location.hasAccuracy()) {
            return false;
        }
        // A preference of 0 uses this fixed meter limit; the feet formula below would otherwise
        // accept only a 0 m fix.
        if (accuracy == 0 && location.getAccuracy() < 30.479999953670397) {
            return true;
        }
        // No need for fancy math, our accuracy is in whole feet, but GPS reports meters.
        return !(location.getAccuracy() > (accuracy / 3.2808399));
    }

    /**
     * Providers starting with "Saved" show as "Saved"; others get a capital first letter, so "gps"
     * becomes "Gps". Coordinates are cast to float to shorten them, and altitude is converted
     * meters to feet and then to the user's height unit.
     */
    public static String describeLocation(Location location) {
        if (location == null) {
            return "NA";
        }
        String result;
        String provider = "Saved";
        if (!location.getProvider().startsWith(provider)) {
            provider = location.getProvider().substring(0, 1).toUpperCase();
            provider += location.getProvider().substring(1);
        }
        result = "Provider:\t" + provider;
        result += "\nLat:\t" + (float) location.getLatitude();
        result += "\nLon:\t" + (float) location.getLongitude();
        if (location.hasAccuracy()) {
            result += "\nAccuracy:\t" + formatAccuracy(location);
        }
        if (location.hasAltitude()) {
            Units units = Units.getInstance();
            String elev = String.valueOf(Math.round(UnitConverter.convertHeight(UnitConverter.metersToFeet(location.getAltitude()), units)));
            result += "\nDevice Elev:\t" + elev + " " + units.getElevationUnit();
        }
        return result;
    }


    /**
     * Above 2000 ft the value is shown in distance units rounded to one decimal; below that, in
     * height units rounded to a whole number. For example, 1000 m is about 3281 ft and uses the
     * distance unit.
     */
    public static String formatAccuracy(Location location) {
        Units units = Units.getInstance();
        double accuracyFeet = UnitConverter.metersToFeet(location.getAccuracy());
        if (accuracyFeet > 2000) {
            return GeoMath.roundTo(UnitConverter.convertDistance(accuracyFeet, units), 1) + " " + units.getDistanceUnit();
        }
        return Math.round(UnitConverter.convertHeight(accuracyFeet, units)) + " " + units.getElevationUnit();
    }

    public static String formatAge(Location location, Context context) {
        long ageMillis = System.currentTimeMillis() - location.getTime();
        // Fixes older than 86400000 ms, one day, get fixed text instead of a relative time.
        if (ageMillis > 86400000L) {
            return "more than a day ago";
        }
        return DateUtils.formatRelativeTime(location.getTime(), context);
    }

    /**
     * Two nulls are not different, one null is, and otherwise the coordinates are compared
     * exactly.
     */
    public static boolean isDifferent(Location loc, Location loc2) {
        return (loc != null || loc2 != null) &&
                (loc == null || loc2 == null ||
                        loc.getLatitude() != loc2.getLatitude() ||
                        loc.getLongitude() != loc2.getLongitude());
    }

    /**
     * The preference is stored as a string; missing preferences or unparsable text fall back to
     * 26400.
     */
    private int getAccuracyPreference() {
        if (prefs == null)
            return 26400;

        String accuracyStr = prefs.getString("accuracy", "26400");
        try {
            return Integer.parseInt(accuracyStr);
        } catch (NumberFormatException e) {
            return 26400;
        }
    }

    public static Location createLocation(double lat, double lon) {
        return createNamedLocation(lat, lon, "NA");
    }

    /**
     * The name becomes the provider, and the time is set to now so the location passes isFresh; no
     * accuracy is set.
     */
    public static Location createNamedLocation(double lat, double lon, String name) {
        Location loc = new Location(name);
        loc.setTime(System.currentTimeMillis());
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Only acts while running and initialized; it rearms the timeout and asks for a new fix
     * without restarting the provider.
     */
    public void resume() {
        if (!running) {
            return;
        }
        if (prefs == null) {
            return;
        }
        if (handler != null && onTimeout != null) {
            handler.removeCallbacks(onTimeout);
            handler.postDelayed(onTimeout, timeoutMillis);
        }
        if (hasLocationPermission()) {
            locationProvider.requestLocation();
        }
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    public void setOnLocationFound(Runnable onLocationFound) {
        this.onLocationFound = onLocationFound;
    }

    public void setOnTimeout(Runnable onTimeout) {
        this.onTimeout = onTimeout;
    }


    public void setOnFailure(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        timeoutMillis = timeoutSeconds * 1000;
    }

    public void start() {
        // Set before the permission check, so startProviderTask still starts a provider it creates
        // later.
        running = true;
        if (handler != null && onTimeout != null) {
            handler.removeCallbacks(onTimeout);
            handler.postDelayed(onTimeout, timeoutMillis);
        }
        staleTimer.start();
        if (hasLocationPermission()) {
            locationProvider.start(context);
        }
    }

    public void stop() {
        // Needs a provider, which init always sets.
        locationProvider.stop();
        if (handler != null) {
            handler.removeCallbacks(onLocationFound);
            handler.removeCallbacks(onTimeout);
            handler.removeCallbacks(onFailure);
        }
        running = false;
    }

    public void onLocationFound(Location location) {
        if (location == null) {
            return;
        }

        String message = "Found good location from provider: " + location.getProvider();
        Log.d(TAG, message);
        message = "With coords: " + location.getLatitude() + ", " + location.getLongitude();
        Log.d(TAG, message);
        // Kept even when no callback or handler exists to post to.
        bestLocation = location;
        if (this.onLocationFound != null && handler != null) {
            handler.post(this.onLocationFound);
        } else {
            Log.d(TAG, "handler or locationFound = NULL");
        }
    }

    public void init(Context context, Handler handler) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.handler = handler;
        // The inverted "gpsDisabled" preference tells the provider whether it may use GPS.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            locationProvider = new FusedGeoLocator(onProviderLocation, startProviderTask,
                    !prefs.getBoolean("gpsDisabled", false));
        } else {
            startProviderTask.run();
        }
    }

    //-------------------------------------------------------------------------------------------
    // Used when the device location API isn't available.
    private final Runnable startProviderTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing after release, because release clears the context.
            if (!isInitialized()) {
                return;
            }
            // High accuracy is chosen only when the accuracy preference string is exactly "100".
            boolean highAccuracy = prefs.getString("accuracy", "").equals("100");
            locationProvider = new LegacyLocationProvider(onProviderLocation, highAccuracy, !prefs.getBoolean("gpsDisabled", false));
            // Starts the provider only if start already ran.
            if (running && hasLocationPermission()) locationProvider.start(context);
        }
    };

    //-------------------------------------------------------------------------------------------
    public void release() {
        // Stopping first removes pending posts while the handler is still set; afterwards
        // isInitialized is false and init is needed again.
        stop();
        handler = null;
        onLocationFound = null;
        onFailure = null;
        onTimeout = null;
        prefs = null;
        context = null;
    }

    /**
     * Counts every provider the manager lists, so the result depends on the device; it is 0 when
     * the manager is null. It needs a context, so it cannot be used after release.
     */
    public int countDisabledProviders() {
        LocationManager manager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        List<String> providers = null;
        if (manager != null) {
            providers = manager.getAllProviders();
        }
        int totalProviders = 0;
        if (providers != null) {
            for (String providerName : providers) {
                if (!manager.isProviderEnabled(providerName)) {
                    totalProviders++;
                }
            }
        }
        return totalProviders;
    }

    public boolean hasDisabledProviders() {
        LocationManager manager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        List<String> providers = null;
        if (manager != null) {
            providers = manager.getAllProviders();
        }
        if (providers != null) {
            // Returns on the first disabled provider rather than counting them.
            for (String providerName : providers) {
                if (!manager.isProviderEnabled(providerName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Returns last fresh location, or null if there is no fresh location yet.
     */
    public Location getBestLocation() {
        return bestLocation;
    }

    /**
     * Returns cached location, may not still be fresh when queried.
     */
    public Location getCachedLocation() {
        return cachedLocation;
    }

    public Location getNonPreciseLocation() {
        return nonPreciseLocation;
    }

    public boolean hasNonPreciseLocation() {
        return nonPreciseLocation != null;
    }

    public boolean hasCachedLocation() {
        return cachedLocation != null;
    }

    public boolean isInitialized() {
        return context != null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the parcel constructor; running is written
        // as a string and read back with parseBoolean.
        out.writeParcelable(bestLocation, flags);
        out.writeParcelable(cachedLocation, flags);
        out.writeParcelable(nonPreciseLocation, flags);
        out.writeString(Boolean.toString(running));
        out.writeInt(timeoutMillis);
    }


    public static final Parcelable.Creator<GeoLocator> CREATOR
            = new Parcelable.Creator<GeoLocator>() {
        public GeoLocator createFromParcel(Parcel in) {
            return new GeoLocator(in);
        }

        public GeoLocator[] newArray(int size) {
            return new GeoLocator[size];
        }
    };

    public GeoLocator() {
    }

    /**
     * A restored instance has no context, handler, preferences or provider, so init must be called
     * before start.
     */
    private GeoLocator(Parcel in) {
        bestLocation = in.readParcelable(getClass().getClassLoader());
        cachedLocation = in.readParcelable(getClass().getClassLoader());
        nonPreciseLocation = in.readParcelable(getClass().getClassLoader());
        running = Boolean.parseBoolean(in.readString());
        timeoutMillis = in.readInt();
    }
}
