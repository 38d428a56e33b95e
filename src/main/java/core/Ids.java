/*
 * Holds view ids of the maps tab as static fields, each copied from the generated R class when Ids
 * is first loaded, so code can look the views up through this class.
 */
package core;

import com.solriria.weatherhere.free.R;

/**
 * View ids of the maps tab, each initialised from R.
 */
public class Ids {
    /**
     * The fields are not final: they take their values from R when the class is initialised, any
     * code may overwrite them, and every lookup sees the current value rather than the one from R.
     */
    public static int mapTypeSpinner = R.id.mapTypeSpinner;
    public static int mapFragment = R.id.mapFragment;
    public static int imageTypeSpinner = R.id.imageTypeSpinner;
    public static int imageLayerSpinner = R.id.imageLayerSpinner;
    public static int opacitySeekBar = R.id.opacitySeekBar;
    public static int legendAltImage = R.id.legendAltImage;
    public static int legendImage = R.id.legendImage;
    public static int legendCheckBox = R.id.legendCheckBox;
    public static int myLocationCheckBox = R.id.myLocationCheckBox;
    public static int savedLocationsCheckBox = R.id.savedLocationsCheckBox;
    public static int alertsCheckBox = R.id.alertsCheckBox;
    public static int alertsToggle = R.id.alertsToggle;
    public static int alertsOpacitySeekBar = R.id.alertsOpacitySeekBar;
    public static int countyLinesCheckBox = R.id.countyLinesCheckBox;
    public static int highResCheckBox = R.id.highResCheckBox;
    public static int highResLabel = R.id.highResLabel;
    public static int highResHolder = R.id.highResHolder;
    public static int playButton = R.id.playButton;
    public static int speedSeekBar = R.id.speedSeekBar;
    public static int speedLabel = R.id.speedLabel;
    public static int frameControls = R.id.frameControls;
    public static int timeLabel = R.id.timeLabel;
    public static int frameSeekBar = R.id.frameSeekBar;
    public static int drawerLayout = R.id.drawerLayout;
    public static int spinnerContainer = R.id.spinnerContainer;
    public static int myLocationSpacer = R.id.myLocationSpacer;
}
