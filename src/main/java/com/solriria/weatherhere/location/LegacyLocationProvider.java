/*
 * Feeds device location fixes into a single success callback through Android's LocationManager.
 * start gets the manager from the context, builds one listener that stores each fix and runs the
 * callback, and then calls requestLocation. requestLocation first reports the cached fix (GPS
 * before network, possibly null), subscribes to network updates, and, when retrying is enabled,
 * posts a task that subscribes to GPS after 0 or 2000 ms. stop cancels that pending task,
 * unsubscribes the listener and nulls the manager, so a late task or request does nothing until
 * start runs again. getLocation returns whatever the last fix or lookup stored.
 */
package com.solriria.weatherhere.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class LegacyLocationProvider implements GeoLocator.LocationProvider {
    private Runnable callback;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Handler handler;
    private boolean instantRetry;
    private boolean retryEnabled;
    /**
     * Written both by requestLocation, which may store null, and by the listener; the callback
     * reads it through getLocation.
     */
    private Location lastLocation;

    /**
     * new Handler() binds to the looper of the constructing thread, so the delayed GPS request
     * runs on that thread.
     */
    LegacyLocationProvider (final Runnable onSuccess, boolean retryInstantly, boolean retryForever) {
        this.callback = onSuccess;
        this.instantRetry = retryInstantly;
        this.retryEnabled = retryForever;
        this.handler = new Handler();
    }

    /**
     * Checks the GPS cache first and the network cache only when GPS has none; returns null when
     * the manager is null or neither cache holds a fix.
     */
    static Location findLastKnownLocation(LocationManager locationManager) {
        if (locationManager == null)
            return null;

        Location location = locationManager.getLastKnownLocation(
                LocationManager.GPS_PROVIDER);
        if (location != null)
            return location;

        location = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null)
            return location;

        return null;
    }

    /**
     * Zero minimum time and distance ask for every network update; after stop the manager is null,
     * so this returns without subscribing.
     */
    private void requestNetworkUpdates()
    {
        try {
            if (locationManager == null) {
                return;
            }
            locationManager
                    .requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            0, 0, locationListener);
        } catch (IllegalArgumentException e) {
            // dont crash if the user has turned off location services for this
            // application
            e.printStackTrace();
        }
    }

    /**
     * Deferred GPS subscription posted by requestLocation; the null check makes a run that slips
     * in after stop do nothing.
     */
    private final Runnable requestTask = new Runnable() {
        @Override
        public void run() {

            try {
                if (locationManager == null) {
                    return;
                }
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            } catch (IllegalArgumentException e) {
                // dont crash if the user has turned off location services for
                // this application
                e.printStackTrace();
            }

        }
    };

    @Override
    public void stop() {
        // Cancels a GPS request still waiting on the handler before the listener is removed.
        handler.removeCallbacks(requestTask);
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            Log.d("LegacyGeoLocator", "LM - removing location updates");
        } else
            Log.d("LegacyGeoLocator", "LM - trying to stop listening when null");

        // Nulling the listener makes the next start build a new one, and nulling the manager turns
        // later requests into no-ops.
        locationManager = null;
        locationListener = null;

    }

    @Override
    public void start(final Context context) {
        Log.d("LegacyGeoLocator", "LM - startListening called");

            // The manager is fetched again on every start because stop clears it.
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            // Create an overridable location listener, but only create one to reuse instance
            if (locationListener == null)
                locationListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // The fix is stored before the callback runs, so a callback that
                                // calls getLocation sees it.
                                lastLocation = location;
                                callback.run();
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                                Log.d("LegacyGeoLocator", "onProviderDisabled");

                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                                Log.d("LegacyGeoLocator", "onProviderEnabled");

                            }

                            @Override
                            public void onStatusChanged(String provider,
                                                        int status, Bundle extras) {
                                Log.d("LegacyGeoLocator", "onStatusChanged");

                            }
                        };

        requestLocation(); // providing an initial attempt

    }

    @Override
    public void requestLocation()
    {
        Log.d("LegacyGeoLocator", "LM - refresh called" );
        // The callback runs even when neither cache has a fix, so it must handle a null location.
        lastLocation = findLastKnownLocation(locationManager);
        callback.run();// read the last location

        requestNetworkUpdates(); // for continuous updates
        // With retryInstantly the GPS subscription is posted with no delay, otherwise 2000 ms
        // later; without retryForever only network updates are requested.
        if (retryEnabled)
            handler.postDelayed(requestTask, instantRetry ? 0 : 2000L); // for updates if
        // above
        // locations
        // aren't
        // found
    }

    @Override
    public Location getLocation () {
        return lastLocation;
    }

}
