package listeners;

import android.location.Location;

/**
 * A tab that shows places on a map (MapsFragment): WeatherActivity moves it to a chosen
 * location, has it redraw its saved-location markers when the saved list changes, and passes it
 * the result of its location permission request (code 67).
 */
public interface LocationTarget {

    void moveCamera(Location location, boolean animate, int zoom);

    void refreshMarkers();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
