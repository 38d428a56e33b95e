package app;

import com.solriria.weatherhere.free.R;

/**
 * Menu ids, each initialised from R.
 */
public class Menus {
    public static int mapLayers = R.menu.maps_map_layers;
}
