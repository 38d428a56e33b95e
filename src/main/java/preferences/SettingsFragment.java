/*
 * Builds the whole settings hierarchy in code, with no XML resource. onCreatePreferences creates
 * one screen and adds five titled categories through addCategory. It fills them with addList and
 * addCheckBox plus a few preferences made by hand, then installs the screen. Each list stores a
 * value string and each check box a boolean under its key, so renaming a key or a value here
 * changes what the readers find. Only the upload check box is linked to another preference, and
 * that link is made after the screen is installed.
 */
package preferences;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.weather.note.WeatherNoteWidget;
import com.solriria.weatherhere.settings.RemoteConfigDashboardActivity;
import com.solriria.weatherhere.widget.WidgetConfiguration;

/**
 * The settings screen of SettingsActivity. Every preference writes, into the default shared
 * preferences, the key and the values the rest of the app reads, with the same defaults: units
 * (WeatherActivity.applySettings, MenuActions), buttons shown, sidebar mode, default tab, auto
 * update, default location, the web-page menu items (MenuActions), file logging
 * (WeatherApplication) and the user's own Mesowest token (AppConfig). Two entries open screens: the
 * ongoing weather note's configuration (WidgetConfiguration for the note's id) and the remote
 * config dashboard.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every preference is created with this context; the helpers read it back from the
        // category.
        Context context = getPreferenceManager().getContext();
        // rootKey is not used, so the same single screen is built whatever key is passed.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        // Values as Units' setters and MenuActions' unit items read them.
        PreferenceCategory units = addCategory(screen, "Units");
        // Entries are the labels shown and values the strings stored, paired by position, so both
        // arrays must keep the same length and order; here each label is also its stored value.
        addList(units, "tempUnits", "Temperature", "Fahrenheit",
                new String[] {"Fahrenheit", "Celsius", "Kelvin"},
                new String[] {"Fahrenheit", "Celsius", "Kelvin"});
        // Labels and stored values differ: choosing "Knots" stores "knots" and "M/s" stores "mps",
        // and the default "mph" must be one of the values.
        addList(units, "speedUnits", "Wind speed", "mph",
                new String[] {"mph", "kph", "Knots", "M/s"},
                new String[] {"mph", "kph", "knots", "mps"});
        // Choosing "Metric (km, mm)" stores "Metric", so one setting covers both distance and
        // precipitation.
        addList(units, "lengthUnits", "Distance and precipitation", "US",
                new String[] {"US (mi, in)", "Metric (km, mm)"},
                new String[] {"US", "Metric"});
        // Stores the short codes "in", "mb" or "pa", not the labels.
        addList(units, "pressureUnits", "Pressure", "in",
                new String[] {"Inches", "Millibars", "Pascals"},
                new String[] {"in", "mb", "pa"});

        PreferenceCategory buttons = addCategory(screen, "Buttons");
        // Of the four buttons, only locate and alerts default to shown.
        addCheckBox(buttons, "showUnitsButton", "Show units button", false);
        addCheckBox(buttons, "showLocateButton", "Show locate button", true);
        addCheckBox(buttons, "showTabOptionsButton", "Show tab options button", false);
        addCheckBox(buttons, "showAlertsButton", "Show alerts button", true);

        PreferenceCategory general = addCategory(screen, "General");
        // "Always shown" stores "sidebarDual", so the stored value does not follow the label.
        addList(general, "sidebarMode", "Saved locations sidebar", "sidebarAuto",
                new String[] {"Automatic", "Slide out", "Always shown"},
                new String[] {"sidebarAuto", "sidebarSlide", "sidebarDual"});
        // The fourth choice stores the text "Last Used", with its space, rather than a tab name.
        addList(general, "defaultTab", "Tab shown at start", "Forecast",
                new String[] {"Forecast", "Hourly", "Maps", "Last Used"},
                new String[] {"Forecast", "Hourly", "Maps", "Last Used"});
        // Milliseconds as a string; 0 turns automatic updates off.
        addList(general, "autoUpdate", "Auto update", "1800000",
                new String[] {"Never", "15 minutes", "30 minutes", "1 hour", "2 hours"},
                new String[] {"0", "900000", "1800000", "3600000", "7200000"});
        // The returned check box is kept so it can get a summary, which addCheckBox does not set.
        CheckBoxPreference useDefault = addCheckBox(general, "useDefaultLocation",
                "Start with the default location", false);
        useDefault.setSummary("Open the saved default location instead of locating");
        Preference note = new Preference(context);
        note.setKey("weatherNote");
        note.setTitle("Ongoing weather note");
        note.setSummary("Show the current weather in a notification");
        // Tapping the entry starts WidgetConfiguration with the note's id in the app widget id
        // extra, so that screen edits the note rather than a home screen widget.
        note.setIntent(new Intent(context, WidgetConfiguration.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WeatherNoteWidget.getNoteId()));
        general.addPreference(note);

        PreferenceCategory webPages = addCategory(screen, "Web page menu items");
        // All nine web page items default to unchecked.
        addCheckBox(webPages, "noaaStandard", "NOAA Web Page", false);
        addCheckBox(webPages, "noaaHourly", "Hourly Forecast", false);
        addCheckBox(webPages, "noaaMobileWeather", "Mobile Weather", false);
        addCheckBox(webPages, "noaaFireText", "Fire Forecast Text", false);
        addCheckBox(webPages, "noaaHourlyFire", "Hourly Fire Forecast", false);
        addCheckBox(webPages, "noaaClimateReport", "Climate Report", false);
        addCheckBox(webPages, "noaaTidePredictions", "Tide Predictions", false);
        addCheckBox(webPages, "noaaWPCNFC", "WPC Forecast Charts", false);
        addCheckBox(webPages, "noaaWeatherStory", "Weather Story", false);

        PreferenceCategory advanced = addCategory(screen, "Advanced");
        // Made by hand because it takes free text, which neither helper builds.
        EditTextPreference mesowestToken = new EditTextPreference(context);
        mesowestToken.setKey("mesowestToken");
        mesowestToken.setTitle("Mesowest token");
        mesowestToken.setDialogTitle("Your Mesowest API token");
        mesowestToken.setDefaultValue("");
        mesowestToken.setSummary("Used first for station data when set");
        advanced.addPreference(mesowestToken);
        // Read when the app starts.
        addCheckBox(advanced, "fileLoggingEnabled", "File logging", false);
        // Kept so its dependency on file logging can be set once the screen is installed.
        CheckBoxPreference upload = addCheckBox(advanced, "fileLogUploadEnabled", "Upload log file", false);
        Preference dashboard = new Preference(context);
        dashboard.setKey("remoteConfigDashboard");
        dashboard.setTitle("Remote config dashboard");
        // With no click listener set, tapping the preference starts this intent.
        dashboard.setIntent(new Intent(context, RemoteConfigDashboardActivity.class));
        advanced.addPreference(dashboard);

        setPreferenceScreen(screen);
        // While "fileLoggingEnabled" is unchecked, the upload box stays disabled.
        upload.setDependency("fileLoggingEnabled"); // found only once the screen is set
    }

    /**
     * The category is added to the screen before it is returned, so callers fill a category that
     * is already in the hierarchy.
     */
    private static PreferenceCategory addCategory(PreferenceScreen screen, String title) {
        PreferenceCategory category = new PreferenceCategory(screen.getContext());
        category.setTitle(title);
        screen.addPreference(category);
        return category;
    }

    private static void addList(PreferenceCategory category, String key, String title,
                                String defaultValue, String[] entries, String[] values) {
        ListPreference list = new ListPreference(category.getContext());
        list.setKey(key);
        list.setTitle(title);
        list.setDialogTitle(title);
        list.setEntries(entries);
        list.setEntryValues(values);
        // The default applies only while nothing is stored under the key, and it has to be one of
        // the values for a label to show.
        list.setDefaultValue(defaultValue);
        // The summary shows the label of the stored value, so a stored "mb" reads "Millibars".
        list.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        category.addPreference(list);
    }

    private static CheckBoxPreference addCheckBox(PreferenceCategory category, String key, String title,
                                                  boolean defaultValue) {
        CheckBoxPreference checkBox = new CheckBoxPreference(category.getContext());
        checkBox.setKey(key);
        checkBox.setTitle(title);
        // Used only while no boolean is stored under the key yet.
        checkBox.setDefaultValue(defaultValue);
        category.addPreference(checkBox);
        return checkBox;
    }
}
