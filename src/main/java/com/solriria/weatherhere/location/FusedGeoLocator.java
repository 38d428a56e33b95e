/*
 * Wraps the Google Play services fused location client as a location provider. start checks the
 * fine-location permission and obtains the client. It then hands over any cached last location and
 * subscribes to live updates on the main looper. Each stored location triggers the update
 * callback, and a missing permission or a setup failure triggers the failure callback. stop
 * unsubscribes and drops the client, so requestLocation does nothing until start runs again.
 */
package com.solriria.weatherhere.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class FusedGeoLocator implements LocationListener, GeoLocator.LocationProvider {

    /**
     * When true, updates are requested at high-accuracy priority; otherwise balanced-power
     * priority is used.
     */
    private final boolean highAccuracy;
    private final Runnable updateCallback;
    private final Runnable failureCallback;
    /**
     * Latest location from either the cached lookup or a live update; it stays null until the
     * first one arrives.
     */
    private Location lastLocation;
    /**
     * Non-null only between a successful start and stop; requestLocation and stop return early
     * while it is null.
     */
    private FusedLocationProviderClient fusedClient;

    FusedGeoLocator(Runnable updateCallback, Runnable failureCallback, boolean highAccuracy) {
        this.updateCallback = updateCallback;
        this.failureCallback = failureCallback;
        this.highAccuracy = highAccuracy;
    }

    /**
     * Handles the one-off cached location; a null result (no location known yet) is ignored rather
     * than overwriting lastLocation or running the callback.
     */
    private void onLocationFound(Location location) {
        if (location != null) {
            lastLocation = location;
            updateCallback.run();
        }
    }

    @Override
    public void stop() {
        Log.d("FuseGeoLocator", "stopListening() called");
        if (fusedClient == null) return;

        try {
            fusedClient.removeLocationUpdates(this);
            // Cleared only after removal succeeds, so a SecurityException leaves the client in
            // place.
            fusedClient = null;
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    @Override
    public void start(Context context) {
        Log.d("FuseGeoLocator", "startListening() called");
        // Only fine location is checked; without it the failure callback runs and no client is
        // created.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("FuseGeoLocator", "startListening: permission not granted");
            failureCallback.run();
            return;
        }

        try {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
            // Asynchronous, so the cached location may arrive before or after the first live
            // update; a failure here is only logged.
            fusedClient.getLastLocation()
                    .addOnSuccessListener(location ->
                            onLocationFound(location))
                    .addOnFailureListener(e ->
                            Log.d("FuseGeoLocator", "startListening: " + e.getMessage()));

            requestLocation();

        } catch (Exception e) {
            Log.d("FuseGeoLocator", "startListening: " + e.getMessage());
            e.printStackTrace();
            failureCallback.run();
        }
    }

    @Override
    public void requestLocation() {
        Log.d("FuseGeoLocator", "refresh() called");
        if (fusedClient == null) return;

        try {
            // 1000L is the requested update interval in milliseconds.
            LocationRequest request = new LocationRequest.Builder(1000L)
                    .setPriority(highAccuracy ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .build();
            // Updates are delivered on the main thread, so the update callback runs there.
            fusedClient.requestLocationUpdates(request, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.d("FuseGeoLocator", "refresh: " + e.getMessage());
            e.printStackTrace();
            failureCallback.run();
        }
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("FuseGeoLocator", "onLocationChanged() called with: newLocation = [" + location + "]");
        // Unlike the cached path, this stores the location unconditionally and runs the callback
        // only if one was supplied.
        lastLocation = location;
        if (updateCallback != null) {
            updateCallback.run();
        }
    }
}
