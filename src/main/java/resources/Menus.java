/*
 * Holds five menu resource ids, each copied from R, for code that refers to menus by these names.
 */
package resources;

import com.solriria.weatherhere.free.R;

/**
 * Menu ids, each initialised from R.
 */
public class Menus {
    public static int locationOptions = R.menu.location_options;
    public static int main = R.menu.main;
    public static int locations = R.menu.locations;
    public static int units = R.menu.units;
    public static int webView = R.menu.web_view;
}
