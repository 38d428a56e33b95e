/*
 * Drives the widget configuration screen under Robolectric from start to finish. It grants the
 * location permissions, sets a device position, creates a medium widget, sets every control and
 * saves. It then checks the per-widget keys in the appWidget preferences, the OK result, the
 * finish and the scheduled job interval. Next it runs an update, taps the widget and expects the
 * resulting intent to reopen the screen showing the saved values. After switching to open-app mode
 * and saving again, a tap must start WeatherActivity carrying the widget id. WidgetsTest supplies
 * the application, the preferences and the update run this order relies on.
 */
package com.solriria.weatherhere.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.free.R;

import net.margaritov.preference.colorpicker.ColorPickerPanelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationTest {

    /**
     * Clicks widget_content in the host's current view for the widget and returns the next
     * activity the application started. Each call here follows an update, so the view carries what
     * the latest saved settings produced.
     */
    private static Intent tap(ShadowAppWidgetManager widgets, int id) {
        widgets.getViewFor(id).findViewById(R.id.widget_content).performClick();
        return Shadows.shadowOf(WidgetsTest.app()).getNextStartedActivity();
    }

    @Test
    public void savesItsSettingsAndReadsThemBackOnReconfigure() throws Exception {
        // All three location permissions are granted up front, so nothing in the flow is refused
        // for lack of one.
        Shadows.shadowOf(WidgetsTest.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        com.solriria.weatherhere.StandIn.placeDevice(39.7392, -104.9903);
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(WidgetsTest.app()));
        int id = widgets.createWidget(WeatherAppWidgetProviderMedium.class, R.layout.widget_medium);
        // Gives the id a provider component, the medium provider class, before the configuration
        // screen is built for it.
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new android.content.ComponentName(WidgetsTest.app(), WeatherAppWidgetProviderMedium.class);
        widgets.putWidgetInfo(id, info); // as the host knows the widget it is adding

        // setup() takes the activity through create, start and resume, so the screen has read the
        // configure intent's widget id before any control is touched.
        ActivityController<WidgetConfiguration> controller = Robolectric.buildActivity(WidgetConfiguration.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        WidgetConfiguration screen = controller.get();
        screen.findViewById(R.id.use_app_location_radio).performClick();
        ((Spinner) screen.findViewById(R.id.interval_spinner)).setSelection(3); // 2 hours
        ((Spinner) screen.findViewById(R.id.units_spinner)).setSelection(1); // Celsius
        ((Spinner) screen.findViewById(R.id.speed_units_spinner)).setSelection(1); // kph
        ((Spinner) screen.findViewById(R.id.length_units_spinner)).setSelection(1); // Metric
        ((CheckBox) screen.findViewById(R.id.use_short_name_checkbox)).setChecked(false);
        // The colour goes in through the change callback rather than the picker dialog. 0xff336699
        // is a fully opaque ARGB value that must come back unchanged from the preferences and
        // later from the picker panel.
        screen.onColorChanged(0xff336699);
        // Saves the settings; null is passed where the click handler's view argument would go.
        screen.configurationComplete(null);

        SharedPreferences prefs = WidgetsTest.widgetPrefs();
        assertEquals("useAppLocation", prefs.getString(id + ".locationType", null));
        // Spinner position 3 is saved as 7,200,000 ms, that is 2 h × 3,600,000 ms.
        assertEquals(7200000, prefs.getInt(id + ".interval", -1));
        assertEquals("Celsius", prefs.getString(id + ".units", null));
        assertEquals("kph", prefs.getString(id + ".speedUnits", null));
        assertEquals("Metric", prefs.getString(id + ".lengthUnits", null));
        assertEquals(0xff336699, prefs.getInt(id + ".color", 0));
        // A default of true makes this fail if the key was never written; it must exist and be
        // false.
        assertFalse(prefs.getBoolean(id + ".useShortName", true));
        assertTrue(prefs.getBoolean(id + ".reconfigure", false)); // a tap reconfigures, by default
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        // The same interval reaches the JobScheduler, where the pending job is looked up by the
        // widget id itself.
        assertEquals(7200000, WidgetsTest.app().getSystemService(android.app.job.JobScheduler.class).getPendingJob(id).getIntervalMillis());

        // a tap on the widget opens the configuration again, showing what was saved
        WidgetsTest.update(id, R.layout.widget_medium, 80, 40);
        Intent reconfigure = tap(widgets, id);
        assertEquals(WidgetConfiguration.class.getName(), reconfigure.getComponent().getClassName());
        // Building a fresh screen from the tap's intent shows that the intent alone carries enough
        // to reload this widget's settings.
        screen = Robolectric.buildActivity(WidgetConfiguration.class, reconfigure).setup().get();
        assertTrue(((RadioButton) screen.findViewById(R.id.use_app_location_radio)).isChecked());
        // The interval is checked by position and the other spinners by item text, matching how
        // each was saved.
        assertEquals(3, ((Spinner) screen.findViewById(R.id.interval_spinner)).getSelectedItemPosition());
        assertEquals("Celsius", ((Spinner) screen.findViewById(R.id.units_spinner)).getSelectedItem());
        assertEquals("kph", ((Spinner) screen.findViewById(R.id.speed_units_spinner)).getSelectedItem());
        assertEquals("Metric", ((Spinner) screen.findViewById(R.id.length_units_spinner)).getSelectedItem());
        assertEquals(0xff336699, ((ColorPickerPanelView) screen.findViewById(R.id.color_picker)).getColor());
        assertFalse(((CheckBox) screen.findViewById(R.id.use_short_name_checkbox)).isChecked());

        // now a tap is to open the app
        screen.findViewById(R.id.open_app_radio).performClick();
        screen.configurationComplete(null);
        // The default of true again means the key must be present and false after the second save.
        assertFalse(prefs.getBoolean(id + ".reconfigure", true));
        WidgetsTest.update(id, R.layout.widget_medium, 80, 40);
        Intent open = tap(widgets, id);
        assertEquals(WeatherActivity.class.getName(), open.getComponent().getClassName());
        // A default of -1 makes a missing widget-id extra fail.
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
