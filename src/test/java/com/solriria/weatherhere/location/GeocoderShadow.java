package com.solriria.weatherhere.location;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the device's geocoder for the synchronous name lookup LocationSearch calls. Robolectric's
 * ShadowGeocoder answers only per instance and, on SDK 35, not the synchronous call (it waits 15 s and fails).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    static List<Address> results = new ArrayList<>();
    static final List<String> queries = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        queries.add(locationName);
        if (results == null)
            throw new IOException("geocoder unavailable");
        return new ArrayList<>(results.subList(0, Math.min(maxResults, results.size())));
    }
}
