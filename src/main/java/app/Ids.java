/*
 * Maps view ids from the generated R.id class onto static fields, so code that finds views can use
 * short names without the resource prefixes. Each field is a public static int that is not final
 * and is set from R when the class is first used. Anything that assigns to a field changes it for
 * every later reader. The class has no methods and no other state.
 */
package app;

import com.solriria.weatherhere.free.R;

/**
 * View ids, each initialised from R.
 */
public class Ids {
    /**
     * These six fields keep the resource names as they are, and the ids they read carry no prefix.
     */
    public static int locateLayout = R.id.locateLayout;
    public static int map = R.id.map;
    public static int mapTypeNormal = R.id.mapTypeNormal;
    public static int mapTypeSatellite = R.id.mapTypeSatellite;
    public static int mapTypeHybrid = R.id.mapTypeHybrid;
    public static int mapTypeTerrain = R.id.mapTypeTerrain;
    /**
     * From here on every id read starts with forecast_ and the field drops that prefix. Some
     * fields keep the underscored remainder, as always_show_date_box does for
     * forecast_always_show_date_box. Others turn it into camel case, as cardContent does for
     * forecast_card_content. Renaming a field means updating its readers, not the layout.
     */
    public static int always_show_date_box = R.id.forecast_always_show_date_box;
    public static int bottom_padding_view = R.id.forecast_bottom_padding_view;
    public static int bright_text_box = R.id.forecast_bright_text_box;
    public static int cardContent = R.id.forecast_card_content;
    public static int card_style_box = R.id.forecast_card_style_box;
    public static int collapsedLabel = R.id.forecast_collapsed_label;
    public static int content_layout = R.id.forecast_content_layout;
    public static int dayContent = R.id.forecast_day_content;
    public static int dayDetail = R.id.forecast_day_detail;
    public static int dayHigh = R.id.forecast_day_high;
    public static int dayLow = R.id.forecast_day_low;
    public static int discussionBody = R.id.forecast_discussion_body;
    public static int discussionTitle = R.id.forecast_discussion_title;
    public static int expand_mode_spinner = R.id.forecast_expand_mode_spinner;
    public static int expandedLabel = R.id.forecast_expanded_label;
    /**
     * This field keeps forecast_ in its own name, so forecast_drawer reads R.id.forecast_drawer
     * and forecast_drawer_panel reads R.id.forecast_drawer_panel.
     */
    public static int forecast_drawer = R.id.forecast_drawer;
    public static int forecast_drawer_panel = R.id.forecast_drawer_panel;
    public static int gustLabel = R.id.forecast_gust_label;
    public static int gustUnit = R.id.forecast_gust_unit;
    public static int hazardBody = R.id.forecast_hazard_body;
    public static int hazardError = R.id.forecast_hazard_error;
    public static int hazardProgress = R.id.forecast_hazard_progress;
    public static int hazardTitle = R.id.forecast_hazard_title;
    /**
     * This field reads the same id as hazardProgress above, R.id.forecast_hazard_progress, so both
     * hold one number and find the same view.
     */
    public static int hazard_progress = R.id.forecast_hazard_progress;
    public static int include_discussion_box = R.id.forecast_include_discussion_box;
    public static int include_hwo_box = R.id.forecast_include_hwo_box;
    public static int loading_layout = R.id.forecast_loading_layout;
    public static int nightDetail = R.id.forecast_night_detail;
    public static int nightIcon = R.id.forecast_night_icon;
    public static int nightLabel = R.id.forecast_night_label;
    public static int obsDewpoint = R.id.forecast_obs_dewpoint;
    public static int obsFeelsLike = R.id.forecast_obs_feels_like;
    public static int obsHumidity = R.id.forecast_obs_humidity;
    public static int obsPressure = R.id.forecast_obs_pressure;
    public static int obsTemperature = R.id.forecast_obs_temperature;
    public static int obsTimestamp = R.id.forecast_obs_timestamp;
    public static int obsVisibility = R.id.forecast_obs_visibility;
    public static int progress_bar = R.id.forecast_progress_bar;
    public static int refreshButton = R.id.forecast_refresh_button;
    public static int rowIcon = R.id.forecast_row_icon;
    public static int rowSummary = R.id.forecast_row_summary;
    public static int rowTitle = R.id.forecast_row_title;
    public static int single_column_box = R.id.forecast_single_column_box;
    public static int sourceLabel = R.id.forecast_source_label;
    public static int sourceLayout = R.id.forecast_source_layout;
    public static int sourceLink = R.id.forecast_source_link;
    public static int speedUnit = R.id.forecast_speed_unit;
    /**
     * The collapsed fields read their own resource names, so they are ids distinct from speedUnit,
     * windDir and windSpeed.
     */
    public static int speedUnitCollapsed = R.id.forecast_speed_unit_collapsed;
    public static int stationCurrent = R.id.forecast_station_current;
    public static int stationDataStub = R.id.forecast_station_data_stub;
    public static int stationDistance = R.id.forecast_station_distance;
    public static int stationElevation = R.id.forecast_station_elevation;
    public static int stationName = R.id.forecast_station_name;
    public static int status_text = R.id.forecast_status_text;
    public static int sunrise = R.id.forecast_sunrise;
    public static int sunset = R.id.forecast_sunset;
    public static int use_alt_stations_box = R.id.forecast_use_alt_stations_box;
    public static int windDir = R.id.forecast_wind_dir;
    public static int windDirCollapsed = R.id.forecast_wind_dir_collapsed;
    public static int windGust = R.id.forecast_wind_gust;
    public static int windLabel = R.id.forecast_wind_label;
    public static int windSpeed = R.id.forecast_wind_speed;
    /**
     * windSpeedCollapsed reads R.id.forecast_wind_speed_collapsed, an id distinct from windSpeed's
     * R.id.forecast_wind_speed.
     */
    public static int windSpeedCollapsed = R.id.forecast_wind_speed_collapsed;
}
