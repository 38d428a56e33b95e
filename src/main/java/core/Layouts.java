package core;

import com.solriria.weatherhere.free.R;

/**
 * Layout ids of the maps tab, each initialised from R.
 */
public class Layouts {
    public static int mapsFragment = R.layout.maps_fragment;
    public static int spinnerItem = R.layout.maps_spinner_item;
}
