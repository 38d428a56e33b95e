/*
 * Tests GeoLocator against Robolectric's location manager, with the GPS and network providers
 * enabled and fine and coarse location granted. fix() builds positions from a provider, a
 * latitude, an accuracy in meters and an age in minutes. They are set as last known locations or
 * pushed as updates, and idle advances the main looper to deliver them and fire timers. The
 * counters record each locator's found, failure and timeout callbacks. The tests cover which fixes
 * are taken, cached or kept as less precise, the timeout, parceling, and the text helpers.
 */
package com.solriria.weatherhere.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GeoLocatorTest {
    private static final String GPS = LocationManager.GPS_PROVIDER, NETWORK = LocationManager.NETWORK_PROVIDER;
    private Application app;
    private ShadowLocationManager manager;
    private SharedPreferences prefs;
    /**
     * Counted across every locator in a test, so timeouts reaches 2 after two locators.
     */
    private int found, failures, timeouts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        manager = Shadows.shadowOf(app.getSystemService(LocationManager.class));
        manager.setProviderEnabled(GPS, true);
        manager.setProviderEnabled(NETWORK, true);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Longitude is always -75.0; age is subtracted from now, so an age of 20 gives a fix 20
     * minutes old.
     */
    static Location fix(String provider, double lat, float accuracy, long ageMinutes) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(-75.0);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMinutes * 60000);
        return location;
    }

    private GeoLocator locator() {
        GeoLocator locator = new GeoLocator();
        locator.setOnLocationFound(() -> found++);
        locator.setOnFailure(() -> failures++);
        locator.setOnTimeout(() -> timeouts++);
        // With a main-looper handler, callbacks and timers run only when the main looper is idled.
        locator.init(app, new Handler(Looper.getMainLooper()));
        return locator;
    }

    private static void idle(long seconds) {
        // idle(0) runs whatever is due now without moving the clock forward.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts a locator whose only last known fix is fix, with the accuracy preference given; true if it is taken. */
    private boolean takes(String accuracyPreference, Location fix) {
        prefs.edit().putString("accuracy", accuracyPreference).commit();
        // Both providers are cleared first, so the given fix is the only last known one.
        manager.setLastKnownLocation(GPS, null);
        manager.setLastKnownLocation(NETWORK, null);
        manager.setLastKnownLocation(fix.getProvider(), fix);
        GeoLocator locator = locator();
        locator.start();
        idle(0);
        locator.stop();
        // Taken means it became the best location during the start.
        return locator.getBestLocation() != null;
    }

    @Test
    public void staleLastFixIsKeptAsideUntilAFreshOneArrives() {
        manager.setLastKnownLocation(GPS, fix(GPS, 40.0, 10, 20));
        // The 20-minute GPS fix is older than the ten-minute limit, so it is cached rather than
        // taken. A failure is reported and the locator keeps running.
        manager.setLastKnownLocation(NETWORK, fix(NETWORK, 41.0, 10, 0)); // the GPS fix is read first
        GeoLocator locator = locator();
        locator.start();
        idle(0);
        assertNull(locator.getBestLocation());
        assertEquals(40.0, locator.getCachedLocation().getLatitude(), 0);
        assertTrue(failures > 0);
        assertTrue(locator.isRunning());

        // network updates: a fix 5 min newer but 90 m worse from another provider doesn't replace the stale one
        manager.simulateLocation(fix(NETWORK, 42.0, 100, 15));
        idle(0);
        assertEquals(40.0, locator.getCachedLocation().getLatitude(), 0);
        // 8 minutes newer than the cached 40.0 fix and 5 m more accurate, so it replaces it.
        manager.simulateLocation(fix(NETWORK, 43.0, 5, 12)); // more accurate: replaces it
        idle(0);
        assertEquals(43.0, locator.getCachedLocation().getLatitude(), 0);
        // Although accurate to 1 m, it is 28 minutes older than the 43.0 fix.
        manager.simulateLocation(fix(NETWORK, 44.0, 1, 40)); // much older: doesn't
        idle(0);
        assertEquals(43.0, locator.getCachedLocation().getLatitude(), 0);
        // None of these updates was fresh, so nothing was found.
        assertEquals(0, found);

        // GPS updates are asked for 2 s after the start; a fresh one ends the search
        idle(2);
        Location fresh = fix(GPS, 45.0, 8, 0);
        manager.simulateLocation(fresh);
        idle(0);
        // The fresh fix becomes the best location, while the cache keeps 43.0.
        assertEquals(1, found);
        assertEquals(45.0, locator.getBestLocation().getLatitude(), 0);
        assertEquals(43.0, locator.getCachedLocation().getLatitude(), 0);
        locator.stop();
        assertFalse(locator.isRunning());
        // stop() removes every location update listener.
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fixesMustBeFreshAndAsAccurateAsThePreferenceAsks() {
        // freshness: under ten minutes, or any age with "useOld"
        assertTrue(takes("26400", fix(NETWORK, 40, 20, 9)));
        // 11 minutes is past the freshness limit.
        assertFalse(takes("26400", fix(NETWORK, 40, 20, 11)));
        prefs.edit().putBoolean("useOld", true).commit();
        assertTrue(takes("26400", fix(NETWORK, 40, 20, 60)));
        // Removed so that the accuracy checks below use the default freshness rule.
        prefs.edit().remove("useOld").commit();

        // accuracy in feet; GPS fixes always pass
        assertTrue(takes("100", fix(NETWORK, 40, 30, 0)));
        // 100 ft is about 30.5 m, so 30 m passes and 31 m fails.
        assertFalse(takes("100", fix(NETWORK, 40, 31, 0)));
        assertTrue(takes("100", fix(GPS, 40, 500, 0)));
        // "0" draws the same line as "100" here.
        assertTrue(takes("0", fix(NETWORK, 40, 30, 0)));
        assertFalse(takes("0", fix(NETWORK, 40, 31, 0)));
        // "-1" accepts an accuracy of 50000 m.
        assertTrue(takes("-1", fix(NETWORK, 40, 50000, 0)));
        assertTrue(takes("not a number", fix(NETWORK, 40, 8000, 0)));  // 26400 ft
        // 26400 ft is about 8047 m, so 8000 m passes and 8100 m fails.
        assertFalse(takes("not a number", fix(NETWORK, 40, 8100, 0)));
        Location noAccuracy = fix(NETWORK, 40, 0, 0);
        noAccuracy.removeAccuracy();
        // A fix with no accuracy value is refused.
        assertFalse(takes("26400", noAccuracy));
    }

    @Test
    public void inaccurateFixIsKeptAsTheLessPreciseOne() {
        prefs.edit().putString("accuracy", "100").commit();
        // 900 m is worse than 100 ft, so the fix becomes the non-precise location: it is not
        // cached and no failure is counted.
        manager.setLastKnownLocation(NETWORK, fix(NETWORK, 40.0, 900, 0));
        GeoLocator locator = locator();
        locator.start();
        idle(0);
        assertNull(locator.getBestLocation());
        assertFalse(locator.hasCachedLocation());
        assertEquals(40.0, locator.getNonPreciseLocation().getLatitude(), 0);
        assertEquals(0, failures);
        manager.simulateLocation(fix(NETWORK, 41.0, 1500, 0)); // worse: kept out
        // 400 m beats 900 m and replaces it, while 1500 m was kept out.
        manager.simulateLocation(fix(NETWORK, 42.0, 400, 0));
        idle(0);
        assertEquals(42.0, locator.getNonPreciseLocation().getLatitude(), 0);
        assertEquals(0, found);
    }

    @Test
    public void timeoutFiresEvenWithoutPermissionAndStopCancelsIt() {
        GeoLocator locator = locator();
        // Timeout of 5 seconds.
        locator.setTimeoutSeconds(5);
        locator.start();
        // It has not fired at 4 seconds and fires at the 5th.
        idle(4);
        assertEquals(0, timeouts);
        idle(1);
        assertEquals(1, timeouts);
        locator.stop();

        // Without fine permission the fresh network fix is not taken and no listener is added, yet
        // the timeout has fired by 2 seconds.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.setLastKnownLocation(NETWORK, fix(NETWORK, 40.0, 10, 0));
        locator = locator();
        locator.start();
        idle(2);
        assertEquals(2, timeouts);
        assertNull(locator.getBestLocation());
        assertTrue(manager.getLocationUpdateListeners().isEmpty());

        // stop() straight after start() cancels the pending timeout, so the count stays at 2.
        locator.start();
        locator.stop();
        idle(5);
        assertEquals(2, timeouts);
    }

    @Test
    public void parcelKeepsFixesAndRunningState() {
        GeoLocator locator = new GeoLocator();
        // Called directly, onLocationFound sets the best location without init().
        locator.onLocationFound(fix(GPS, 40.0, 5, 0));
        locator.setRunning(true);
        Parcel parcel = Parcel.obtain();
        locator.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The restored locator keeps its best location and running flag, has no cached location,
        // and reports itself uninitialized.
        GeoLocator restored = GeoLocator.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(40.0, restored.getBestLocation().getLatitude(), 0);
        assertNull(restored.getCachedLocation());
        assertTrue(restored.isRunning());
        assertFalse(restored.isInitialized());
    }

    @Test
    public void describesFixesForTheDetailsDialog() {
        Location saved = GeoLocator.createNamedLocation(39.5, -75.25, "SavedHome");
        // A name starting with "Saved" shows as provider "Saved"; lines are label, tab, value.
        assertEquals("Provider:\tSaved\nLat:\t39.5\nLon:\t-75.25", GeoLocator.describeLocation(saved));
        Location fused = fix("fused", 39.5, 100, 0);
        fused.setAltitude(1000);
        // The provider is capitalized; 100 m shows as 328 ft and altitude 1000 m as 3281 ft.
        assertEquals("Provider:\tFused\nLat:\t39.5\nLon:\t-75.0\nAccuracy:\t328 ft\nDevice Elev:\t3281 ft",
                GeoLocator.describeLocation(fused));
        assertEquals("NA", GeoLocator.describeLocation(null));
        // 1000 m shows as 0.6 mi.
        assertEquals("0.6 mi", GeoLocator.formatAccuracy(fix(GPS, 0, 1000, 0)));
        // 25 hours old.
        assertEquals("more than a day ago", GeoLocator.formatAge(fix(GPS, 0, 1, 60 * 25), app));

        Location a = GeoLocator.createLocation(40.0, -75.0), b = GeoLocator.createLocation(40.0, -75.0);
        assertTrue(GeoLocator.isSameLocation(a, b) && !GeoLocator.isDifferent(a, b));
        assertTrue(!GeoLocator.isSameLocation(a, null) && GeoLocator.isDifferent(a, null));
        // 0.1 degree of latitude is just over 11.1 km, so a limit of 11.1 fails and 11.2 passes;
        // the limit is in kilometers.
        Location north = GeoLocator.createLocation(40.1, -75.0); // 11.1 km away
        assertTrue(GeoLocator.isWithinDistance(a, north, 11.2));
        assertFalse(GeoLocator.isWithinDistance(a, north, 11.1));
    }
}
