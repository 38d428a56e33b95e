/*
 * Runs the setup screen shown when a weather widget is placed or reconfigured, and turns the
 * user's choices into stored widget settings and a scheduled update. onCreate reads the widget id,
 * sets a cancelled result, resolves the provider class and calls loadSettings, which fills the
 * form from the launch intent's extras. Pressing done calls configurationComplete, which may first
 * request notification and location permissions and then resume through
 * onRequestPermissionsResult. completeConfiguration then writes every option to the "appWidget"
 * preferences under keys prefixed with the widget id, sets RESULT_OK and starts the update. The
 * picker dialogs call back into this activity to change selectedLocation and the color panel.
 */
package com.solriria.weatherhere.widget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import app.io.AnalyticsLogger;

import com.solriria.weatherhere.location.LocationsFragment;
import com.solriria.weatherhere.model.WLocation;

import dialog.ColorPickerDialog;
import dialog.LocationPickerDialog;

import net.margaritov.preference.colorpicker.ColorPickerPanelView;

import app.weather.note.WeatherNoteWidget;
import app.weather.note.WidgetLoader;

import res.Arrays;
import res.Colors;
import res.Ids;
import app.resources2.Layouts;

/**
 * The two listener interfaces let LocationPickerDialog and ColorPickerDialog call back into this
 * activity for the location names, the chosen or skipped location, and the picked color.
 */
public class WidgetConfiguration extends FragmentActivity implements LocationPickerDialog.LocationPickerListener, ColorPickerDialog.ColorPickerListener{

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launch extra. It prefixes every
     * preference key, so widget 17 writes keys such as "17.units" and "17.interval".
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Set in onCreate. loadSettings compares it with WeatherAppWidgetProviderSmall, and
     * completeConfiguration instantiates it to get the default size and layout.
     */
    private Class providerClass;

    private RadioButton geoLocateButton;
    private RadioButton useAppLocationButton;
    private RadioButton savedLocationButton;
    private CheckBox useShortNameBox;
    private Spinner intervalSpinner;
    private ColorPickerPanelView colorPicker;
    private Spinner unitsSpinner;
    private Spinner speedUnitsSpinner;
    private Spinner lengthUnitsSpinner;
    private RadioButton darkThemeButton;
    private RadioButton lightThemeButton;
    /**
     * This spinner and the obs checkboxes below are assigned only in loadSettings, on S and later,
     * when WeatherNoteWidget.isNegative holds; saveSettings reads them only under the same two
     * conditions.
     */
    private Spinner collapsedObsSpinner;
    private CheckBox obsConditionsBox;
    private CheckBox obsTempBox;
    private CheckBox obsWindBox;
    private CheckBox obsHumidityBox;
    private CheckBox obsDewpointBox;
    private CheckBox obsPressureBox;
    private CheckBox obsSunBox;
    private CheckBox obsStationBox;
    private CheckBox obsStationUpdatedBox;

    /**
     * Loaded once in onCreate; the picker's positions index into this array.
     */
    private WLocation[] locations;
    /**
     * Set by the picker or restored from saved state; null means no location has been picked in
     * this session.
     */
    private WLocation selectedLocation;

    private void applyInsetsPadding() {
        View rootView = findViewById(Ids.root_layout);
        if(rootView == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(
                    Math.max(systemBars.left, ime.left),
                    Math.max(systemBars.top, ime.top),
                    Math.max(systemBars.right, ime.right),
                    Math.max(nav.bottom, Math.max(systemBars.bottom, ime.bottom)));
            return insets;
        });
        // requestApplyInsets runs at once if the root view is attached. Otherwise it waits for the
        // first attach, and the listener removes itself so this runs only once.
        if(rootView.isAttachedToWindow()) {
            ViewCompat.requestApplyInsets(rootView);
        } else {
            rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    /**
     * Any value from WidgetLoader.getLocationPermission other than "FULL_LOCATION_ACCESS" sends
     * configurationComplete into the permission request path.
     */
    private boolean hasFullLocationAccess() {
        return WidgetLoader.getLocationPermission(this).equals("FULL_LOCATION_ACCESS");
    }

    /**
     * Returns true when a request was sent, in which case the caller must stop and wait for
     * onRequestPermissionsResult; returns false only when fine and background access are both
     * granted. Below Q, background access counts as granted because that permission is not checked
     * there.
     */
    private boolean requestLocationPermissions() {
        int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean fineAccess = fineLocation == PackageManager.PERMISSION_GRANTED;

        boolean backgroundAccess = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int backLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            backgroundAccess = backLocation == PackageManager.PERMISSION_GRANTED;
        }

        if(!fineAccess && !backgroundAccess) {
            // From R on, background location must be requested on its own after fine is granted.
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION}
                    : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            ActivityCompat.requestPermissions(this, permissions, 42);
            return true;
        } else if(!fineAccess) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 42);
            return true;
        } else if(!backgroundAccess){
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 42);
            return true;
        }

        return false;
    }

    /**
     * Below TIRAMISU this returns false, so callers continue without waiting for a result.
     */
    private boolean requestNotificationPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 43);
                return true;
            }
        }
        return false;
    }

    /**
     * When the saved radio is checked, the location fields are written only if selectedLocation is
     * set; completeConfiguration fills it from the stored values first. Latitude and longitude are
     * stored as strings, and completeConfiguration parses them back with Double.parseDouble.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences("appWidget", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if(geoLocateButton.isChecked()) {
            editor.putString(widgetId + ".locationType", "geoLocate");
        } else if(useAppLocationButton.isChecked()) {
            editor.putString(widgetId + ".locationType", "useAppLocation");
        } else if(selectedLocation != null) {
            editor.putString(widgetId + ".locationType", "saved");
            editor.putString(widgetId + ".lat", selectedLocation.getLatitude() + "");
            editor.putString(widgetId + ".lon", selectedLocation.getLongitude() + "");
            editor.putString(widgetId + ".name", selectedLocation.getDisplayName());
        }
        editor.putBoolean(widgetId + ".useShortName", useShortNameBox.isChecked());

        // The stored interval is the array value at the spinner's position, so the spinner entries
        // and update_intervals must have the same order and length.
        int[] updateIntervals = getResources().getIntArray(Arrays.update_intervals);

        editor.putInt(widgetId + ".interval",
                updateIntervals[intervalSpinner.getSelectedItemPosition()]);

        editor.putInt(widgetId + ".color",
                colorPicker.getColor());
        // Mirrors the branches in loadSettings: on S and later the observation options are saved,
        // earlier the theme is saved, and other widgets get neither key.
        if(WeatherNoteWidget.isNegative(widgetId)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                editor.putInt(widgetId + ".collapsedObs",
                        collapsedObsSpinner.getSelectedItemPosition());
                editor.putBoolean(widgetId + ".obsConditions", obsConditionsBox.isChecked());
                editor.putBoolean(widgetId + ".obsTemp", obsTempBox.isChecked());
                editor.putBoolean(widgetId + ".obsWind", obsWindBox.isChecked());
                editor.putBoolean(widgetId + ".obsHumidity", obsHumidityBox.isChecked());
                editor.putBoolean(widgetId + ".obsDewpoint", obsDewpointBox.isChecked());
                editor.putBoolean(widgetId + ".obsPressure", obsPressureBox.isChecked());
                editor.putBoolean(widgetId + ".obsSun", obsSunBox.isChecked());
                editor.putBoolean(widgetId + ".obsStation", obsStationBox.isChecked());
                editor.putBoolean(widgetId + ".obsStationUpdated", obsStationUpdatedBox.isChecked());
            } else {
                if (darkThemeButton.isChecked()) {
                    editor.putString(widgetId + ".theme", "dark");
                } else if (lightThemeButton.isChecked()) {
                    editor.putString(widgetId + ".theme", "light");
                }
            }
        }

        // The spinner's item text is stored as it is; loadSettings selects items by comparing
        // against these strings.
        editor.putString(widgetId + ".units", (String) unitsSpinner.getSelectedItem());
        editor.putString(widgetId + ".speedUnits", (String) speedUnitsSpinner.getSelectedItem());
        editor.putString(widgetId + ".lengthUnits", (String) lengthUnitsSpinner.getSelectedItem());

        // The reconfigure radio is looked up by id here rather than kept in a field.
        boolean reconfigure = ((RadioButton)findViewById(Ids.reconfigure_radio)).isChecked();
        editor.putBoolean(widgetId + ".reconfigure", reconfigure);

        // commit finishes writing before it returns, so the settings are stored before
        // completeConfiguration schedules the update.
        editor.commit();
    }

    /**
     * Each option falls back to a default when its extra is missing. This must run after onCreate
     * sets widgetId and providerClass, because it branches on both.
     */
    private void loadSettings() {
        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras();

        boolean isNegativeWidget = WeatherNoteWidget.isNegative(widgetId);

        // For these widgets widget_only_layout is hidden. On S and later the observation options
        // are shown instead of the color controls; earlier versions get the theme choice.
        if(isNegativeWidget) {
            TextView optionsTitle = findViewById(Ids.options_title);
            findViewById(Ids.widget_only_layout).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                findViewById(Ids.collapsed_obs_text).setVisibility(View.VISIBLE);
                collapsedObsSpinner = findViewById(Ids.collapsed_obs_spinner);
                collapsedObsSpinner.setVisibility(View.VISIBLE);
                // The collapsed choice is kept as a spinner position, not a value, and defaults to
                // position 2.
                collapsedObsSpinner.setSelection(extras.getInt("collapsedObs", 2));
                optionsTitle.setText("Expanded Observations");
                findViewById(Ids.color_layout).setVisibility(View.GONE);

                findViewById(Ids.color_divider).setVisibility(View.GONE);
                findViewById(Ids.obs_layout).setVisibility(View.VISIBLE);
                obsConditionsBox = findViewById(Ids.obs_conditions_checkbox);
                obsConditionsBox.setChecked(extras.getBoolean("obsConditions", false));
                obsTempBox = findViewById(Ids.obs_temp_checkbox);
                obsTempBox.setChecked(extras.getBoolean("obsTemp", true));
                obsWindBox = findViewById(Ids.obs_wind_checkbox);
                obsWindBox.setChecked(extras.getBoolean("obsWind", true));
                obsHumidityBox = findViewById(Ids.obs_humidity_checkbox);
                obsHumidityBox.setChecked(extras.getBoolean("obsHumidity", true));
                obsDewpointBox = findViewById(Ids.obs_dewpoint_checkbox);
                obsDewpointBox.setChecked(extras.getBoolean("obsDewpoint", false));
                obsPressureBox = findViewById(Ids.obs_pressure_checkbox);
                obsPressureBox.setChecked(extras.getBoolean("obsPressure", false));
                obsSunBox = findViewById(Ids.obs_sun_checkbox);
                obsSunBox.setChecked(extras.getBoolean("obsSun", false));
                obsStationBox = findViewById(Ids.obs_station_checkbox);
                obsStationBox.setChecked(extras.getBoolean("obsStation", true));
                obsStationUpdatedBox = findViewById(Ids.obs_station_updated_checkbox);
                obsStationUpdatedBox.setChecked(extras.getBoolean("obsStationUpdated", true));
            } else {
                optionsTitle.setText("Theme");
                findViewById(Ids.theme_layout).setVisibility(View.VISIBLE);
                lightThemeButton = findViewById(Ids.theme_light_radio);
                darkThemeButton = findViewById(Ids.theme_dark_radio);
                String themeType = extras.getString("theme");
                if (themeType == null) {
                    // default theme depends on android version
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        lightThemeButton.setChecked(true);
                    } else {
                        darkThemeButton.setChecked(true);
                    }
                } else if (themeType.equals("light")) {
                    lightThemeButton.setChecked(true);
                } else if (themeType.equals("dark")) {
                    darkThemeButton.setChecked(true);
                }
            }
        }

        geoLocateButton = findViewById(Ids.geo_locate_radio);
        useAppLocationButton = findViewById(Ids.use_app_location_radio);
        savedLocationButton = findViewById(Ids.saved_location_radio);

        String locationType;
        // A missing type defaults to geoLocate; an unrecognised type leaves all three radios
        // unchecked.
        if(extras.getString("locationType") == null) {
            locationType = "geoLocate";
        } else {
            locationType = extras.getString("locationType");
        }

        if(locationType.equals("geoLocate")) {
            geoLocateButton.setChecked(true);
        } else if(locationType.equals("useAppLocation")) {
            useAppLocationButton.setChecked(true);
        } else if(locationType.equals("saved")) {
            savedLocationButton.setChecked(true);
        }

        // Each click opens a new picker, and its answer comes back through onLocationSelected or
        // onNoLocationSelected.
        savedLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationPickerDialog locationPickerDialog = new LocationPickerDialog();
                locationPickerDialog.show(getSupportFragmentManager(), null);
            }
        });

        useShortNameBox = findViewById(Ids.use_short_name_checkbox);

        // The small provider hides the box, but saveSettings still writes its checked state.
        if(providerClass == WeatherAppWidgetProviderSmall.class) {
            useShortNameBox.setVisibility(View.GONE);
        } else if(extras.containsKey("useShortName")) {
            useShortNameBox.setChecked(extras.getBoolean("useShortName"));
        }

        intervalSpinner = (Spinner) findViewById(Ids.interval_spinner);
        int[] updateIntervals = getResources().getIntArray(Arrays.update_intervals);
        // one hour by default
        int startInterval = extras.getInt("interval", 3600000);

        // If the stored interval is not in update_intervals, the loop finds no match and the
        // spinner keeps its initial selection.
        for(int i = 0; i < updateIntervals.length; i++) {
            if(updateIntervals[i] == startInterval) {
                intervalSpinner.setSelection(i);
                break;
            }
        }

        // The dialog starts from the panel's current color with the alpha slider shown, so the
        // stored color can be translucent; the chosen color returns through onColorChanged.
        colorPicker = findViewById(Ids.color_picker);
        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
                colorPickerDialog.setInitialColor(colorPicker.getColor());
                colorPickerDialog.setAlphaSliderVisible(true);
                colorPickerDialog.show(getSupportFragmentManager(), null);
            }
        });

        Button defaultColorButton = findViewById(Ids.default_color_button);
        defaultColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPicker
                        .setColor(getResources().getColor(Colors.widget_default));
            }
        });

        int color = extras.getInt("color", getResources().getColor(Colors.widget_default));
        colorPicker.setColor(color);

        unitsSpinner = findViewById(Ids.units_spinner);
        String units;
        // With no stored units the default is "Fahrenheit". The loop has no break, so the last
        // matching item wins, and if nothing matches the spinner keeps its initial selection.
        if(extras.getString("units") == null) {
            units = "Fahrenheit";
        } else {
            units = extras.getString("units");
        }
        for(int i = 0; i < unitsSpinner.getCount(); i++) {
            if(unitsSpinner.getItemAtPosition(i).equals(units)) {
                unitsSpinner.setSelection(i);
            }
        }

        speedUnitsSpinner = findViewById(Ids.speed_units_spinner);
        String speedUnits;
        // The same matching is used here, with "Mph" as the default speed unit and "US" as the
        // default length unit below.
        if(extras.getString("unitsS") == null) {
            speedUnits = "Mph";
        } else {
            speedUnits = extras.getString("unitsS");
        }
        for(int i = 0; i < speedUnitsSpinner.getCount(); i++) {
            if(speedUnitsSpinner.getItemAtPosition(i).equals(speedUnits)) {
                speedUnitsSpinner.setSelection(i);
            }
        }

        lengthUnitsSpinner = findViewById(Ids.length_units_spinner);
        String lengthUnits;
        if(extras.getString("unitsL") == null) {
            lengthUnits = "US";
        } else {
            lengthUnits = extras.getString("unitsL");
        }
        for(int i = 0; i < lengthUnitsSpinner.getCount(); i++) {
            if(lengthUnitsSpinner.getItemAtPosition(i).equals(lengthUnits)) {
                lengthUnitsSpinner.setSelection(i);
            }
        }
    }

    /**
     * Order: fill in a missing saved location, call WeatherNoteWidget.removeNote when isNegative
     * holds, save the settings, set RESULT_OK, then start the first update and finish.
     */
    public void completeConfiguration() {
        Log.d("WidgetConfiguration", "id: " + widgetId);
        if(savedLocationButton.isChecked()
                && selectedLocation == null) {
            // load location from settings
            SharedPreferences prefs = getSharedPreferences("appWidget", MODE_PRIVATE);
            // If the saved radio is checked but nothing was picked this session, the location
            // stored earlier is reused. A missing key falls back to "0", which gives 0.0.
            double lat = Double.parseDouble(prefs.getString(widgetId + ".lat", "0"));
            double lon = Double.parseDouble(prefs.getString(widgetId + ".lon", "0"));
            String name = prefs.getString(widgetId + ".name", null);
            selectedLocation = new WLocation(lat, lon, name, null, null);
        }

        if(WeatherNoteWidget.isNegative(widgetId)) {
            WeatherNoteWidget.removeNote(this);
        }

        saveSettings();

        Intent returnIntent = new Intent();
        returnIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Replaces the RESULT_CANCELED set in onCreate, so the host sees the configuration as
        // accepted.
        setResult(RESULT_OK, returnIntent);

        BaseWeatherAppWidgetProvider baseWeatherAppWidgetProvider;
        // These stay -1 if the provider cannot be instantiated.
        int layoutId = -1;
        int width = -1;
        int height = -1;
        try {
            // providerClass must be a BaseWeatherAppWidgetProvider subclass with an accessible
            // no-argument constructor for newInstance and this cast to succeed.
            baseWeatherAppWidgetProvider = (BaseWeatherAppWidgetProvider) providerClass.newInstance();
            width = baseWeatherAppWidgetProvider.getDefaultWidth();
            height = baseWeatherAppWidgetProvider.getDefaultHeight();
            layoutId = baseWeatherAppWidgetProvider.getLayoutId();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
            finish();
        } catch (IllegalAccessException e) {
            finish();
            e.printStackTrace();
        }

        Intent intent = new Intent(this, WidgetUpdateService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("layoutId", layoutId)
                .putExtra("width", width)
                .putExtra("height", height);

        // On M and later the update goes through WidgetUpdateJobService. Earlier versions enable
        // the NetworkStateReceiver component and start WidgetUpdateService directly with the same
        // intent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WidgetUpdateJobService.scheduleJob(intent, this);
        } else {
            ComponentName receiver = new ComponentName(this, NetworkStateReceiver.class);
            PackageManager pm = this.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            startService(intent);
        }

        AnalyticsLogger.logSelectContentVariant("WidgetConfiguration", "widget", "add", widgetId + "");
        finish();
    }

    /**
     * Returns null when no saved locations were loaded. Otherwise the names are in the same order
     * as locations, so a picked position maps straight back in onLocationSelected.
     */
    @Override
    public String[] getLocationNames() {
        String[] names;

        if(locations == null) {
            return null;
        }

        names = new String[locations.length];

        for(int i = 0; i < locations.length; i++) {
            names[i] = locations[i].getDisplayName();
        }

        return names;
    }

    @Override
    public void onLocationSelected(int position) {
        selectedLocation = locations[position];
    }

    /**
     * Finishing without completeConfiguration leaves the RESULT_CANCELED set in onCreate.
     */
    public void cancel(View view) {
        finish();
    }

    /**
     * Complete the configuration of the widget.
     * Ask for notification permissions first if this is a notification widget
     * Then if location is required, ask for appropriate location permissions
     */
    public void configurationComplete(View view) {
        // A sent request ends this call; the code 43 result calls configurationComplete again, and
        // the location check below runs only then.
        if(WeatherNoteWidget.isNegative(widgetId)) {
            Log.d("WidgetConfiguration", "configurationComplete: need notification permission first");
            boolean waitForPermission = requestNotificationPermission();
            if(waitForPermission) {
                return;
            }
        }
        // Only geoLocate and useAppLocation need location permissions; a saved location goes
        // straight to completeConfiguration.
        if(geoLocateButton.isChecked() || useAppLocationButton.isChecked()) {
            if (!hasFullLocationAccess()) {
                Log.d("WidgetConfiguration", "configurationComplete: need location permission first");
                boolean waitForPermission = requestLocationPermissions();
                if (waitForPermission) {
                    return;
                }
            }
        }

        completeConfiguration();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().getExtras() != null) {
            widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Setting a cancelled result up front means that leaving by back, cancel or an early
        // finish reports a cancelled configuration.
        setResult(RESULT_CANCELED, resultValue);

        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout now draws behind the system bars, which is why applyInsetsPadding pads the
        // root view.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(Layouts.widget_configuration);
        applyInsetsPadding();

        // For these ids WeatherNoteWidget is the provider and AppWidgetManager is not consulted.
        // For other ids a null AppWidgetProviderInfo ends the activity; otherwise the provider
        // class is resolved from its class name.
        if(WeatherNoteWidget.isNegative(widgetId)) {
            providerClass = WeatherNoteWidget.class;
        } else {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
            if (info == null) {
                finish();
                return;
            }
            String provider = info.provider.getClassName();
            try {
                providerClass = Class.forName(provider);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        locations = LocationsFragment.getSavedLocations(this);
        if(savedInstanceState != null) {
            // Restores the pick saved by onSaveInstanceState, so a recreated activity does not
            // lose it.
            selectedLocation = savedInstanceState.getParcelable("selectedLocation");
        }

        loadSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 42 results are acted on while geoLocateButton or useAppLocationButton is checked,
        // the two choices that request it. permissions and grantResults are read in parallel,
        // index for index.
        if(requestCode == 42 && (geoLocateButton.isChecked() || useAppLocationButton.isChecked())
                && permissions.length > 0) {
            // denied is set by any refused permission, but the toast is shown only for the two
            // location permissions.
            boolean denied = false;
            for(int i = 0; i < permissions.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                            || permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // if either permission fails, warn that it won't work
                        Log.d("WidgetConfiguration", "onRequestPermissionsResult: denied location permission");
                        Toast.makeText(this,
                                "Location permission required for auto locate",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            // when all were granted, ask for any location permission still missing
            if(!denied && requestLocationPermissions()) {
                return;
            }

            // continue configuration even if a permission was denied
            completeConfiguration();
        } else if(requestCode == 43 && permissions.length > 0) {
            // Request 43 carries a single permission, so only the first result is read. A refusal
            // ends the activity with the cancelled result; a grant re-enters
            // configurationComplete, which now passes the notification check and moves on to the
            // location check.
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d("WidgetConfiguration", "onRequestPermissionsResult: denied notification permission");
                Toast.makeText(this, "Notification permission required for notifications", Toast.LENGTH_LONG).show();
                cancel(null);
            } else {
                configurationComplete(null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // selectedLocation may be null here; onCreate reads it back from the same key.
        outState.putParcelable("selectedLocation", selectedLocation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onColorChanged(int color) {
        // Only the panel changes; the color reaches the preferences when saveSettings reads
        // colorPicker.
        ColorPickerPanelView colorPicker = findViewById(Ids.color_picker);
        colorPicker.setColor(color);
    }

    @Override
    public void onNoLocationSelected() {
        // When the picker closes without a choice and nothing was picked before, the selection
        // switches back to geoLocate.
        if(selectedLocation == null) {
            geoLocateButton.setChecked(true);
        }
    }
}
