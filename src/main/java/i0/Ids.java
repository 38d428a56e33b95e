/*
 * Holds the note forecast layout's view ids as public static int fields copied from R: the watch
 * stub, the views used when data is present, and NO_DATA counterparts for day, description and
 * icon.
 */
package i0;

import com.solriria.weatherhere.free.R;

/**
 * View ids of NoteForecastActivity's layout, each initialised from R.
 */
public class Ids {
    public static int WATCH_STUB = R.id.note_watch_stub;
    public static int DATA_LAYOUT = R.id.note_data_layout;
    public static int NO_DATA_LAYOUT = R.id.note_no_data_layout;
    public static int TEMPERATURE = R.id.note_temperature;
    public static int THUMBNAIL = R.id.note_thumbnail;
    public static int DAY = R.id.note_day;
    public static int DESCRIPTION = R.id.note_description;
    public static int ICON = R.id.note_icon;
    public static int NO_DATA_DAY = R.id.note_no_data_day;
    public static int NO_DATA_DESCRIPTION = R.id.note_no_data_description;
    public static int NO_DATA_ICON = R.id.note_no_data_icon;
}
