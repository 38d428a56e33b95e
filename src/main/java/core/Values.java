package core;

import com.solriria.weatherhere.free.R;

/**
 * Colour ids of the maps tab, each initialised from R.
 */
public class Values {
    public static int imageTypeExtra = R.color.maps_image_type_text;
}
