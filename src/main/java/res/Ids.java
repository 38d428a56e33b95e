/*
 * Exposes view ids from R under the names the widget and configuration code uses. Each field is a
 * plain assignment from R, so one id can appear under several names and a field name need not
 * match its R name. The first group serves the widget layouts, the rest the configuration screen.
 */
package res;

import com.solriria.weatherhere.free.R;

/**
 * View ids the code reads from this holder.
 */
public abstract class Ids {

    // Widget layouts (WidgetUpdateService)
    public static int widgetBackground = R.id.widget_background;

    /**
     * Named placeholder here but holds widget_placeholder.
     */
    public static int placeholder = R.id.widget_placeholder;

    public static int content = R.id.widget_content;

    public static int refresh = R.id.widget_refresh;

    /**
     * Same id as content: both fields hold widget_content.
     */
    public static int openArea = R.id.widget_content;

    // Configuration screen (WidgetConfiguration)
    public static int root_layout = R.id.root_layout;

    /**
     * From here on, each field keeps the same name as its R id.
     */
    public static int reconfigure_radio = R.id.reconfigure_radio;

    public static int options_title = R.id.options_title;

    public static int widget_only_layout = R.id.widget_only_layout;

    public static int collapsed_obs_text = R.id.collapsed_obs_text;

    public static int collapsed_obs_spinner = R.id.collapsed_obs_spinner;

    public static int color_layout = R.id.color_layout;

    public static int color_divider = R.id.color_divider;

    public static int obs_layout = R.id.obs_layout;

    /**
     * From here through obs_station_updated_checkbox, the nine check box ids follow the same obs_
     * naming pattern.
     */
    public static int obs_conditions_checkbox = R.id.obs_conditions_checkbox;

    public static int obs_temp_checkbox = R.id.obs_temp_checkbox;

    public static int obs_wind_checkbox = R.id.obs_wind_checkbox;

    public static int obs_humidity_checkbox = R.id.obs_humidity_checkbox;

    public static int obs_dewpoint_checkbox = R.id.obs_dewpoint_checkbox;

    public static int obs_pressure_checkbox = R.id.obs_pressure_checkbox;

    public static int obs_sun_checkbox = R.id.obs_sun_checkbox;

    public static int obs_station_checkbox = R.id.obs_station_checkbox;

    public static int obs_station_updated_checkbox = R.id.obs_station_updated_checkbox;

    public static int theme_layout = R.id.theme_layout;

    public static int theme_light_radio = R.id.theme_light_radio;

    public static int theme_dark_radio = R.id.theme_dark_radio;

    /**
     * The three location radio ids: locate, use the app's location, or a saved location.
     */
    public static int geo_locate_radio = R.id.geo_locate_radio;

    public static int use_app_location_radio = R.id.use_app_location_radio;

    public static int saved_location_radio = R.id.saved_location_radio;

    public static int use_short_name_checkbox = R.id.use_short_name_checkbox;

    public static int interval_spinner = R.id.interval_spinner;

    public static int color_picker = R.id.color_picker;

    public static int default_color_button = R.id.default_color_button;

    public static int units_spinner = R.id.units_spinner;

    public static int speed_units_spinner = R.id.speed_units_spinner;

    public static int length_units_spinner = R.id.length_units_spinner;
}
