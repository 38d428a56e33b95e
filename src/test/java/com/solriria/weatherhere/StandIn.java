package com.solriria.weatherhere;

import android.location.Location;
import android.location.LocationManager;

import app.forecast.ForecastFragmentLoader;
import app.forecast.loader.NwsUrls;
import app.weather.AbstractWeatherLayer;
import com.solriria.weatherhere.location.LocationSearch;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.io.UncheckedIOException;

import services.ServiceUrls;
import standin.WeatherServiceStandIn;
import weather.tiles.ColorizedSatelliteProvider;
import weather.tiles.MesonetTileProvider;

/**
 * The host's part for runs and tests: the stand-in weather service (one for Robolectric's sandbox), the
 * app's host settings pointed at it, and the device's position.
 */
public final class StandIn {
    /**
     * Created on the first call to server() and then reused by every later caller in the same
     * process.
     */
    private static WeatherServiceStandIn server;

    private StandIn() {
    }

    /**
     * Synchronized so that two threads cannot both see null and start two servers; port 0 asks the
     * system for any free port.
     */
    public static synchronized WeatherServiceStandIn server() {
        if (server == null) {
            try {
                server = WeatherServiceStandIn.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /** Every host the app calls goes to the stand-in; the forecast takes the points/grid service. */
    public static void pointHostsAt(String base) {
        NwsUrls.apiHost = NwsUrls.forecastHost = NwsUrls.webHost = NwsUrls.wpcHost = NwsUrls.aviationHost = base;
        NwsUrls.synopticHost = NwsUrls.tidesApiHost = NwsUrls.tidesWebHost = base;
        NwsUrls.noaaWeatherHost = NwsUrls.capPushHostUrl = NwsUrls.capPushBaseUrl = base;
        NwsUrls.forecastBaseUrl = base + "/MapClick.php";
        LocationSearch.arcgisHost = LocationSearch.googleHost = LocationSearch.geobytesHost = LocationSearch.geonamesHost = base;
        NotificationHelper.noteHost = base;
        ServiceUrls.nowcoastBaseUrl = base;
        ServiceUrls.WMS_BASE_URL = base + "/%s/ows?";
        AbstractWeatherLayer.mapservicesHost = MesonetTileProvider.mesonetHost = ColorizedSatelliteProvider.earthliveHost = base;
        ForecastFragmentLoader.useNewApi = true;
    }

    /** The device's GPS and network fixes, as the location manager gives them. */
    public static void placeDevice(double latitude, double longitude) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        ShadowLocationManager shadow = Shadows.shadowOf(manager);
        // Both providers get the same fix, so code that asks either one, or listens for updates,
        // sees this position. Each provider is enabled and given a last known location stamped now
        // with 20 m accuracy, and the fix is then pushed to listeners.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(20);
            location.setTime(System.currentTimeMillis());
            shadow.setProviderEnabled(provider, true);
            shadow.setLastKnownLocation(provider, location);
            shadow.simulateLocation(location);
        }
    }
}
