/*
 * Holds layout ids for screens, dialogs and list items as static fields copied from R, so callers
 * refer to layouts by these names.
 */
package resources;

import com.solriria.weatherhere.free.R;

/**
 * Layout ids, each initialised from R.
 */
public class Layouts {
    public static int permissionRationale = R.layout.permission_rationale;
    public static int locationListItem = R.layout.location_list_item;
    public static int fragmentLocations = R.layout.fragment_locations;
    public static int mapDialog = R.layout.map_dialog;
    /**
     * The field names here need not match R: weatherActivity holds main_weather_activity.
     */
    public static int weatherActivity = R.layout.main_weather_activity;
    public static int alertsActivity = R.layout.alerts_activity;
    public static int alertMapActivity = R.layout.alerts_map_activity;
    public static int fragment_hourly = R.layout.fragment_hourly;
    /**
     * Both station list ids point to layouts whose R names start with forecast_.
     */
    public static int stationListDialog = R.layout.forecast_station_list_dialog;
    public static int stationListItem = R.layout.forecast_station_list_item;
}
