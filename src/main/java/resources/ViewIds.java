/*
 * Gives view ids from R under this class's own names: mapContainer, generic slot names for the
 * shared widget layouts, and the station list item views. The slot names do not match R:
 * mainLabel1 and mainValue1 hold the high temperature label and value, and headerText1 the
 * location name.
 */
package resources;

import com.solriria.weatherhere.free.R;

/**
 * View ids, each initialised from R.
 */
public class ViewIds {
    public static int mapContainer = R.id.mapContainer;
    // Widget sizes (widget/WeatherAppWidgetProvider*): labels and values of the shared widget layouts.
    public static int mainLabel1 = R.id.widget_high_label;
    public static int mainValue1 = R.id.widget_high_temp;
    public static int mainLabel2 = R.id.widget_low_label;
    public static int mainValue2 = R.id.widget_low_temp;
    public static int headerText1 = R.id.widget_location_name;
    public static int headerText2 = R.id.widget_last_updated;
    /**
     * rowTitle1 holds the wind direction view and rowText1 the wind speed, so a "title" slot here
     * can carry data.
     */
    public static int rowTitle1 = R.id.widget_wind_direction;
    public static int rowText1 = R.id.widget_wind_speed;
    public static int rowTitle2 = R.id.widget_humidity_label;
    public static int rowText2 = R.id.widget_humidity;
    public static int extraTitle1 = R.id.widget_dewpoint_label;
    public static int extraText1 = R.id.widget_dewpoint;
    public static int extraTitle2 = R.id.widget_visibility_label;
    public static int extraText2 = R.id.widget_visibility;
    /**
     * The station_item_ views, named without their prefix; stationList holds station_item_list.
     */
    public static int stationAlert = R.id.station_item_alert;
    public static int stationCondition = R.id.station_item_condition;
    public static int stationDistance = R.id.station_item_distance;
    public static int stationExtraLabel = R.id.station_item_extra_label;
    public static int stationExtraValue = R.id.station_item_extra_value;
    public static int stationHumidity = R.id.station_item_humidity;
    public static int stationIcon = R.id.station_item_icon;
    public static int stationList = R.id.station_item_list;
    public static int stationName = R.id.station_item_name;
    public static int stationTemp = R.id.station_item_temp;
    public static int stationTime = R.id.station_item_time;
    public static int stationWind = R.id.station_item_wind;
    public static int stationWindUnit = R.id.station_item_wind_unit;
}
