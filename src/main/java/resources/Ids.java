package resources;

import com.solriria.weatherhere.free.R;

/**
 * View and menu item ids, each initialised from R.
 */
public class Ids {
    public static int actionDetails = R.id.actionDetails;
    public static int actionRenameLocation = R.id.actionRenameLocation;
    public static int actionAddLocation = R.id.actionAddLocation;
    public static int actionToggleDefault = R.id.actionToggleDefault;
    public static int actionToggleAlerts = R.id.actionToggleAlerts;
    public static int locationName = R.id.locationName;
    public static int locationGps = R.id.locationGps;
    public static int locationDefault = R.id.locationDefault;
    public static int locationMenu = R.id.locationMenu;
    public static int locationDragHandle = R.id.locationDragHandle;
    public static int locationsList = R.id.locationsList;
    public static int locationSearch = R.id.locationSearch;
    public static int actionSaveLocation = R.id.actionSaveLocation;
    public static int actionExportLocations = R.id.actionExportLocations;
    public static int actionImportLocations = R.id.actionImportLocations;
}
