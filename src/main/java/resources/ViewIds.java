package resources;

import com.solriria.weatherhere.free.R;

/**
 * View ids, each initialised from R.
 */
public class ViewIds {
    public static int mapContainer = R.id.mapContainer;
}
