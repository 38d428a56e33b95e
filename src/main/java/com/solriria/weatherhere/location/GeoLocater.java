/*
 * Chooses a device location for the weather screen and reports it through Runnables that the
 * caller supplies, posted on a main-thread Handler. start() sets up a fused location source when
 * Google Play services is available, and otherwise runs the failure callback at once.
 * startUpdates() then arms a timeout and starts that source. handleLocation accepts a candidate
 * only if it is both accurate enough and recent; otherwise it keeps the best stale and best coarse
 * candidates and posts the fallback callback once a stale one exists. Parceling keeps the three
 * locations, the active flag and the timeout, but not the context, handler, preferences, source or
 * callbacks, so those must be set again through start() and the setters.
 */
package com.solriria.weatherhere.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.forecast.Day;
import com.solriria.weatherhere.util.Stopwatch;
import com.solriria.weatherhere.util.TimeFormatter;

public class GeoLocater implements Parcelable {

    /**
     * foundLocation is the last location passed to useLocation, staleLocation is the best
     * candidate rejected as too old, and coarseLocation is the best candidate rejected as too
     * inaccurate.
     */
    private Location foundLocation;
    private Location staleLocation;
    private Location coarseLocation;

    private Context context;
    private Handler handler;
    SharedPreferences preferences;

    LocationSource locationSource;

    /**
     * Gates handleLocation; startUpdates sets it and stopUpdates clears it.
     */
    private boolean active = false;

    /**
     * Delay before timeoutCallback runs once updates start or resume; setTimeoutSeconds overrides
     * it.
     */
    private int timeoutMillis = 2000;
    private Stopwatch elapsedTimer = new Stopwatch();

    /**
     * Both runnables hold this object and are handed to the location source in start();
     * failureCallback is also run directly when Play services is missing.
     */
    final Runnable locationCallback = new LocationUpdateRunnable(this);
    final Runnable failureCallback = new LegacyFallbackRunnable(this);

    private Runnable foundCallback;
    private Runnable fallbackCallback;
    private Runnable timeoutCallback;

    public GeoLocater() {
    }

    /**
     * Reads values in the same order writeToParcel writes them, with active carried as a string
     * and parsed back.
     */
    GeoLocater(Parcel in) {
        foundLocation = (Location) in.readParcelable(getClass().getClassLoader());
        staleLocation = (Location) in.readParcelable(getClass().getClassLoader());
        coarseLocation = (Location) in.readParcelable(getClass().getClassLoader());
        active = Boolean.parseBoolean(in.readString());
        timeoutMillis = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(foundLocation, flags);
        dest.writeParcelable(staleLocation, flags);
        dest.writeParcelable(coarseLocation, flags);
        dest.writeString(Boolean.toString(active));
        dest.writeInt(timeoutMillis);
    }

    public static final Parcelable.Creator CREATOR = new GeoLocaterCreator();

    /**
     * Must run before startUpdates, because it sets the context, preferences and locationSource
     * that the later calls use. GPS is allowed unless the "gpsDisabled" preference is true.
     */
    public void start(Context ctx, Handler mainHandler) {
        context = ctx;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        handler = mainHandler;
        int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if(error == ConnectionResult.SUCCESS) {
            locationSource = new FusedLocationSource (locationCallback, failureCallback, !preferences.getBoolean("gpsDisabled", false));
        } else {
            failureCallback.run();
        }
    }

    /**
     * stopUpdates runs first, while handler is still set, so that pending callbacks can be removed
     * before the references are dropped.
     */
    public void release() {
        stopUpdates();
        handler = null;
        foundCallback = null;
        fallbackCallback = null;
        timeoutCallback = null;
        preferences = null;
        context = null;
    }

    public void setActive(boolean newActive) {
        active = newActive;
    }

    public void startUpdates() {
        active = true;
        // Removing the timeout before posting it again makes a repeated call restart the countdown
        // instead of queuing a second timeout.
        if(handler != null && timeoutCallback != null) {
            handler.removeCallbacks(timeoutCallback);
            handler.postDelayed(timeoutCallback, timeoutMillis);
        }
        elapsedTimer.start();
        locationSource.start(context);
    }

    public void resumeUpdates() {
        // Does nothing unless updates were started and start() has supplied preferences; it
        // re-arms the timeout with the full delay.
        if (active && preferences != null) {
            if(handler != null && timeoutCallback != null) {
                handler.removeCallbacks(timeoutCallback);
                handler.postDelayed(timeoutCallback, timeoutMillis);
            }
            locationSource.resume();
        }
    }

    public void stopUpdates() {
        locationSource.stop();
        if (handler != null) {
            handler.removeCallbacks(foundCallback);
            handler.removeCallbacks(timeoutCallback);
            handler.removeCallbacks(fallbackCallback);
        }
        // Clearing active makes any later handleLocation call return false without touching the
        // stored locations.
        active = false;
    }

    /**
     * Returns true only when the candidate is accepted and handed to useLocation. For example, an
     * accurate fix that is 10 minutes old, with "useOld" off, fails isRecent: it is kept as
     * staleLocation if it beats the current one, and false is returned.
     */
    final boolean handleLocation(Location newLocation) {
        if (!active) {
            return false;
        }
        // A null result from the fused source falls back to the legacy last-known location, which
        // can itself be null and is then rejected below.
        if (newLocation == null && locationSource instanceof FusedLocationSource) {
            newLocation = LegacyLocator.getLastLocation((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            WeatherActivity.log("null cached location, trying legacy");
        }
        if (isAccurateEnough(newLocation) && isRecent(newLocation)) {
            useLocation(newLocation);
            return true;
        } else {
            if (!isRecent(newLocation)) {
                if (isBetterThan(newLocation, staleLocation)) {
                    staleLocation = newLocation;
                }
            }
            if (!isAccurateEnough(newLocation)) {
                if (isBetterThan(newLocation, coarseLocation)) {
                    coarseLocation = newLocation;
                }
            }
            // The fallback is posted whenever any stale candidate exists, including one kept on an
            // earlier call, even if this call's candidate was only coarse.
            if (staleLocation != null && handler != null && fallbackCallback != null) {
                handler.post(fallbackCallback);
            }
            return false;
        }
    }

    /**
     * Public, so a caller can force a location. foundCallback is posted rather than run, so it
     * executes on the handler's thread.
     */
    public void useLocation(Location location) {
        if (location != null) {
            WeatherActivity.log("Found good location from provider: " + location.getProvider());
            WeatherActivity.log("With coords: " + location.getLatitude() + ", " + location.getLongitude());
            foundLocation = location;
            if (foundCallback != null && handler != null) {
                handler.post(foundCallback);
            } else {
                WeatherActivity.log("handler or locationFound = NULL");
            }
            String message = "useLocation: " + location.getProvider();
            if (elapsedTimer.getElapsedMillis() > 86400000L) {
                message = message + " (invalid data)";
            }
        }
    }

    public void clearLocations() {
        foundLocation = null;
        staleLocation = null;
        coarseLocation = null;
    }

    /**
     * With US units, meters are converted to feet and switch to miles at 5280 ft. For example,
     * 2000 m becomes 6562 ft, then 6562/5280 = 1.24, which rounds to "1.2 miles". In metric, 1500
     * m gives "1.5 km".
     */
    public static String describeAccuracy(Location location) {
        if (Day.units.equals("US")) {
            int accuracyInFeet = (int) Math.round(location.getAccuracy() * 3.2808399);
            if (accuracyInFeet < 5280) {
                return accuracyInFeet + " ft";
            } else {
                return roundTo(((float) accuracyInFeet) / 5280.0f, 1) + " miles";
            }
        } else {
            int accuracyInMeters = Math.round(location.getAccuracy());
            if (accuracyInMeters < 1000) {
                return accuracyInMeters + " meters";
            } else {
                return roundTo(((float) accuracyInMeters) / 1000.0f, 1) + " km";
            }
        }
    }

    public static String describeAge(Location location, Context context) {
        // 86400000 ms is 24 hours; anything older gets the fixed phrase instead of a formatted
        // time.
        if (System.currentTimeMillis() - location.getTime() > 86400000L) {
            return "more than a day ago";
        } else {
            return TimeFormatter.formatTime(location.getTime(), context);
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isGpsEnabled() {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled("gps");
    }

    /**
     * Returns true as soon as any provider that LocationManager lists is disabled;
     * countDisabledProviders below counts all of them instead.
     */
    public boolean hasDisabledProvider() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            if (!lm.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    public int countDisabledProviders() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int count = 0;
        for (String provider : lm.getAllProviders()) {
            if (!lm.isProviderEnabled(provider)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The threshold is in feet. "gps" fixes always pass, and -1 turns the check off. A fix without
     * accuracy fails. With the default of 26400 ft, a fix passes if its accuracy is at most
     * 26400/3.2808399 ≈ 8046.7 m.
     */
    private boolean isAccurateEnough(Location newLocation) {
        int minAccuracyFeet = getAccuracyThreshold();
        if (newLocation == null) {
            return false;
        }
        if (newLocation.getProvider().equals("gps")) {
            return true;
        }
        if (minAccuracyFeet == -1) {
            return true;
        }
        if (!newLocation.hasAccuracy()) {
            return false;
        }
        // A threshold of 0 accepts fixes under 30.48 m, which is 100 ft; anything else then fails
        // the comparison below, because it requires an accuracy of at most 0.
        if (minAccuracyFeet == 0 && newLocation.getAccuracy() < 30.479999953670397) {
            return true;
        }
        // threshold is in feet, accuracy in meters
        return !(newLocation.getAccuracy() > minAccuracyFeet / 3.2808399);
    }

    /**
     * Reads the "accuracy" preference as a string. It falls back to 26400 when preferences are
     * unset or the value isn't an integer.
     */
    private int getAccuracyThreshold() {
        int i = 26400;
        if (preferences != null) {
            String accuracyString = preferences.getString("accuracy", "26400");
            try {
                i = Integer.parseInt(accuracyString);
            } catch (NumberFormatException e) {
            }
        }
        return i;
    }

    /**
     * Expects start() to have set preferences. The "useOld" preference treats any non-null
     * location as recent; otherwise the fix must be younger than 300000 ms, which is 5 minutes.
     */
    private boolean isRecent(Location newLocation) {
        if (newLocation == null) {
            return false;
        } else if (preferences.getBoolean("useOld", false)) {
            return true;
        } else {
            if (System.currentTimeMillis() - newLocation.getTime() < 300000) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null candidate is never better, and any candidate beats a null old one. More than 5
     * minutes newer always wins, and more than 5 minutes older always loses. Between those, the
     * accuracy difference in meters, truncated to int, decides. For example, a fix 2 minutes newer
     * but 150 m worse wins only if it comes from the same provider. A fix only 0.5 m better
     * truncates to 0, so it counts as equal rather than more accurate.
     */
    private boolean isBetterThan(Location newLocation, Location oldLocation) {
        if (newLocation == null) {
            return false;
        }
        if (oldLocation != null) {

            long timeDelta = newLocation.getTime() - oldLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > 300000;
            boolean isSignificantlyOlder = timeDelta < -300000;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                return true;
            }
            if (isSignificantlyOlder) {
                return false;
            }

            int accuracyDelta = (int) (newLocation.getAccuracy() - oldLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
            boolean isFromSameProvider = sameProvider(newLocation.getProvider(), oldLocation.getProvider());

            if (isMoreAccurate) {
                return true;
            } else if (isNewer && !isLessAccurate) {
                return true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Null-safe comparison in which two null providers count as the same.
     */
    private boolean sameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public void setFoundCallback(Runnable foundCallback) {
        this.foundCallback = foundCallback;
    }

    public void setFallbackCallback(Runnable fallbackCallback) {
        this.fallbackCallback = fallbackCallback;
    }

    public void setTimeoutCallback(Runnable timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }

    public Location getFoundLocation() {
        return foundLocation;
    }

    public boolean hasStaleLocation() {
        return staleLocation != null;
    }

    public Location getStaleLocation() {
        return staleLocation;
    }

    public boolean hasCoarseLocation() {
        return coarseLocation != null;
    }

    public Location getCoarseLocation() {
        return coarseLocation;
    }

    public void setTimeoutSeconds(int seconds) {
        // Takes effect the next time the timeout is posted, not on one already pending.
        timeoutMillis = seconds * 1000;
    }

    /**
     * Builds tab-separated lines. Providers starting with "Saved", as WLocation.toLocation creates
     * them, show as just "Saved"; others get their first letter capitalized. Coordinates are cast
     * to float to print fewer digits.
     */
    public static String describeLocation(Location location) {
        if (location == null) {
            return "NA";
        }
        String info = "Provider:\t";
        if (location.getProvider().startsWith("Saved")) {
            info = info + "Saved";
        } else {
            info = info + location.getProvider().substring(0, 1).toUpperCase() + location.getProvider().substring(1);
        }
        info = info + "\nLat:\t" + ((float) location.getLatitude());
        info = info + "\nLon:\t" + ((float) location.getLongitude());
        if (location.hasAccuracy()) {
            info = info + "\nAccuracy:\t" + describeAccuracy(location);
        }
        if (location.hasAltitude()) {
            if (Day.units.equals("US")) {
                info = info + "\nDevice Elev:\t" + Math.round(location.getAltitude() * 3.28083990) + " ft";
            } else {
                info = info + "\nDevice Elev:\t" + Math.round(location.getAltitude()) + " meters";
            }
        }
        return info;
    }

    public static Location createLocation(double latitude, double longitude) {
        return createLocation(latitude, longitude, "NA");
    }

    /**
     * The fix is stamped with the current time, so it passes the 5-minute recency test; no
     * accuracy is set.
     */
    public static Location createLocation(double latitude, double longitude, String descriptor) {
        Location location = new Location(descriptor);
        location.setTime(System.currentTimeMillis());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Uses exact double comparison, and returns false if either location is null.
     */
    public static boolean sameCoordinates(Location location1, Location location2) {
        return location1 != null && location2 != null && location1.getLatitude() == location2.getLatitude() && location1.getLongitude() == location2.getLongitude();
    }

    /**
     * Returns true when exactly one location is null and false when both are, so it is not simply
     * the negation of sameCoordinates.
     */
    public static boolean differentCoordinates(Location location1, Location location2) {
        return (location1 != null || location2 != null)
                && (location1 == null || location2 == null || location1.getLatitude() != location2.getLatitude()
                || location1.getLongitude() != location2.getLongitude());
    }

    /**
     * The distance argument is in km, because it is compared strictly against distanceKm's result.
     */
    public static boolean isWithinDistance(Location location1, Location location2, double distance) {
        if (location1 == null || location2 == null) {
            return false;
        }
        double actualDistance = distanceKm(location1.getLatitude(), location1.getLongitude(),
                                           location2.getLatitude(), location2.getLongitude());
        Log.d("GeoLocater", "Distance is " + actualDistance);
        return actualDistance < distance;
    }

    // great-circle distance (spherical law of cosines)
    public static double distanceKm(double latitude1, double longitude1, double latitude2, double longitude2) {
        final double radiusOfEarth = 6378.16;
        double lat1 = toRadians(latitude1);
        double lon1 = toRadians(longitude1);
        double lat2 = toRadians(latitude2);
        double lon2 = toRadians(longitude2);
        // The cosine is clamped to [-1, 1] because rounding can push it slightly outside and make
        // acos return NaN. Identical points give acos(1) = 0 km.
        return Math.acos(Math.max(-1.0, Math.min(1.0, (Math.sin(lat1) * Math.sin(lat2)) + ((Math.cos(lat1) * Math.cos(lat2)) * Math.cos(lon2 - lon1))))) * radiusOfEarth;
    }

    private static double toRadians(double degrees) {
        return (3.141592653589793 * degrees) / 180.0;
    }

    public static double roundTo(double number, int decimalPlaces) {
        // Scales, rounds and scales back; for example, roundTo(1.2428, 1) computes round(12.428) =
        // 12 and returns 1.2.
        double decimalOffset = Math.pow(10.0d, (double) decimalPlaces);
        return ((double) Math.round(decimalOffset * number)) / decimalOffset;
    }
}
