/*
 * Maps layout ids from R.layout onto static fields so inflating code can name layouts briefly.
 * Each field is a mutable public int that is set when the class is first used.
 */
package app;

import com.solriria.weatherhere.free.R;

/**
 * Layout ids, each initialised from R.
 */
public class Layouts {
    public static int fragmentLocate = R.layout.fragment_locate;
    public static int activityMapClick = R.layout.maps_activity_map_click;
    /**
     * From here each layout name starts with forecast_, and the field drops that prefix, as
     * dayCard does for forecast_day_card. forecast_fragment keeps its full name.
     */
    public static int dayCard = R.layout.forecast_day_card;
    public static int discussionCard = R.layout.forecast_discussion_card;
    public static int forecast_fragment = R.layout.forecast_fragment;
    public static int hazardCard = R.layout.forecast_hazard_card;
    public static int hazardCheckingCard = R.layout.forecast_hazard_checking_card;
    public static int rowSpacer = R.layout.forecast_row_spacer;
    public static int spinner_item = R.layout.forecast_spinner_item;
    public static int stationCard = R.layout.forecast_station_card;
    public static int stationData = R.layout.forecast_station_data;
    public static int stationDataCompact = R.layout.forecast_station_data_compact;
}
