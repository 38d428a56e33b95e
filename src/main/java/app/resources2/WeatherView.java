package app.resources2;

import android.app.Activity;
import android.location.Location;
import android.view.View;

import com.solriria.weatherhere.model.WLocation;

/**
 * Screen contract holding saved WLocation entries and callbacks registered by string key.
 */
public interface WeatherView {

    WLocation[] getLocations();

    void addLocation(View v);

    void setLoading(boolean b);

    void showLocation(Location l);

    void registerCallback(String key, LocationCallback cb);

    Activity getActivity();

    Location getLocation();

    boolean isEditing();

    void saveLocation(Location l);

    /**
     * deleteLocation and setSelected identify a location by name, not by Location.
     */
    void deleteLocation(String locName);

    void selectLocation(Location l);

    void showMessage(String key, String msg, int length);

    void load();

    void clearLocations();

    void updateLocation(Location l);

    void openPage(String key);

    void setSelected(String locName, boolean selected);

    boolean hasLocation(String s);

    void tabOptions(View v);
}
