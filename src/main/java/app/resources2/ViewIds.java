package app.resources2;

import com.solriria.weatherhere.free.R;

/**
 * View ids, each initialised from R. Not final, like the other tables here.
 */
public abstract class ViewIds {

  // Weather note (WeatherNoteWidget): the same views WidgetLoader fills in the note layout.
  public  static int  locationName = R.id.widget_location_name;

  public  static int  temperature = R.id.widget_current_temp;

  public  static int  wind = R.id.widget_wind_speed;

  public  static int  windLabel = R.id.widget_wind_direction;

  public  static int  lastUpdated = R.id.widget_last_updated;

  public  static int  conditionIcon = R.id.widget_icon;

  public  static int  refreshButton = R.id.widget_refresh;

  public  static int  background = R.id.note_background;

  public  static int  secondaryLabel = R.id.note_secondary_label;

  // Hourly list (HourlyAdapter): the hour and column views of a row and of the header rows, and the
  // scroll view of a compact (vertical) or full (horizontal) row.
  public  static int  hourLabel = R.id.hourly_hour_label;

  public  static int  temperatureText = R.id.hourly_temperature_text;

  public  static int  feelsLikeText = R.id.hourly_feels_like_text;

  public  static int  dewPointText = R.id.hourly_dew_point_text;

  public  static int  windSpeedText = R.id.hourly_wind_speed_text;

  public  static int  windGustsText = R.id.hourly_wind_gusts_text;

  public  static int  precipChanceText = R.id.hourly_precip_chance_text;

  public  static int  liquidPrecipText = R.id.hourly_liquid_precip_text;

  public  static int  snowText = R.id.hourly_snow_text;

  public  static int  humidityText = R.id.hourly_humidity_text;

  public  static int  cloudText = R.id.hourly_cloud_text;

  public  static int  pressureText = R.id.hourly_pressure_text;

  public  static int  rowScroll = R.id.hourly_vertical_sv;

  public  static int  rowScrollFallback = R.id.hourly_horizontal_sv;

}
