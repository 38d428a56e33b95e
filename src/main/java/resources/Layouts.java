package resources;

import com.solriria.weatherhere.free.R;

/**
 * Layout ids, each initialised from R.
 */
public class Layouts {
    public static int locationListItem = R.layout.location_list_item;
    public static int fragmentLocations = R.layout.fragment_locations;
    public static int mapDialog = R.layout.map_dialog;
}
