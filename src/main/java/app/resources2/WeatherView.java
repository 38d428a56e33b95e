package app.resources2;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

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
     * deleteLocation identifies a location by name, not by Location.
     */
    void deleteLocation(String locName);

    void selectLocation(Location l);

    void showMessage(String key, String msg, int length);

    void load();

    void clearLocations();

    void updateLocation(Location l);

    void showLocationName(String name);

    void setUpdating(String tag, boolean updating);

    boolean isUpdating(String tag);

    void tabOptions(View v);

    /** Shows when the callback's tab was last updated. */
    void setLastUpdated(String time, LocationCallback from);

    boolean isLoading();

    /**
     * Hides the soft keyboard and takes the focus from the view being typed in.
     */
    default void endTyping() {
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }
}
