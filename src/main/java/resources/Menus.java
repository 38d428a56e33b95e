package resources;

import com.solriria.weatherhere.free.R;

/**
 * Menu ids, each initialised from R.
 */
public class Menus {
    public static int locationOptions = R.menu.location_options;
}
