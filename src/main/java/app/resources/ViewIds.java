/*
 * Holds the widget's view ids as static ints set from R when the class initialises. They are not
 * final, so an assignment anywhere changes the id that every later reader of the field gets.
 */
package app.resources;

import com.solriria.weatherhere.free.R;

/**
 * Widget view ids (WidgetLoader), each initialised from R.
 */
public abstract class ViewIds {

  public static int widgetIcon = R.id.widget_icon;

  public static int progressIndicator = R.id.widget_progress;

  public static int refreshButton = R.id.widget_refresh;

  public static int locationName = R.id.widget_location_name;

  public static int lastUpdated = R.id.widget_last_updated;

  public static int currentTemp = R.id.widget_current_temp;

  public static int highTemp = R.id.widget_high_temp;

  public static int lowTemp = R.id.widget_low_temp;

  public static int windSpeed = R.id.widget_wind_speed;

  public static int windDirection = R.id.widget_wind_direction;

  public static int humidity = R.id.widget_humidity;

  public static int dewpoint = R.id.widget_dewpoint;

  public static int visibility = R.id.widget_visibility;
}
