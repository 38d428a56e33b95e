/*
 * Drives the settings screen and the web page activity under Robolectric. The first test changes
 * unit, tab and button preferences, closes the settings and starts the main screen through RunApp,
 * then checks that Units and the screen's views follow the choices. The second applies every entry
 * value of each unit list to a fresh Units and checks that no two values land on the same unit.
 * The third checks that WebViewActivity loads a url or inline data, shows the message extra as a
 * toast, handles back and close, and finishes when given neither.
 */
package com.solriria.weatherhere.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.util.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsChosenAreWhatTheMainScreenApplies() throws Exception {
        // setup takes the activity through create, start and resume, so the preference fragment is
        // attached before findPreference runs.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.get().getSupportFragmentManager().findFragmentById(R.id.container);
        ListPreference temp = fragment.findPreference("tempUnits");
        // Indexes follow each list's entry order; the trailing comments name the entry expected
        // there.
        temp.setValueIndex(1); // "Celsius"
        ListPreference speed = fragment.findPreference("speedUnits");
        speed.setValueIndex(2); // "Knots"
        ListPreference pressure = fragment.findPreference("pressureUnits");
        pressure.setValueIndex(1); // "Millibars"
        ListPreference tab = fragment.findPreference("defaultTab");
        tab.setValueIndex(1); // "Hourly"
        ((CheckBoxPreference) fragment.findPreference("showUnitsButton")).performClick();
        ((CheckBoxPreference) fragment.findPreference("showLocateButton")).performClick();
        // The settings screen is torn down first, so the main screen starts alone and reads the
        // stored choices.
        settings.pause().stop().destroy();

        // The argument is a latitude,longitude pair for the place the main screen shows.
        ActivityController<WeatherActivity> main = RunApp.start("39.9526,-75.1652");
        WeatherActivity activity = main.get();
        Units units = Units.getInstance();
        assertEquals(Units.TemperatureUnit.CELSIUS, units.temperatureUnit);
        assertEquals(Units.SpeedUnit.KNOTS, units.speedUnit);
        assertEquals(Units.PressureUnit.MILLIBARS, units.pressureUnit);
        // Each checkbox click flipped its stored value; as a result the units button is expected
        // shown and the locate button hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unitsButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.locateButton).getVisibility());
        // Hourly as the default tab makes the fragment tagged "hourly" the visible one.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("hourly").isVisible());
        main.pause().stop().destroy();
    }

    @Test
    public void everyUnitChoiceIsOneTheUnitsUnderstand() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.get().getSupportFragmentManager().findFragmentById(R.id.container);
        for (String key : new String[]{"tempUnits", "speedUnits", "lengthUnits", "pressureUnits"}) {
            CharSequence[] values = ((ListPreference) fragment.findPreference(key)).getEntryValues();
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (CharSequence value : values) {
                // A fresh Units per value, with every field preset, keeps one value's result from
                // carrying into the next.
                Units units = new Units();
                units.setTemperatureUnit("Kelvin");
                units.setSpeedUnit("knots");
                units.setUnitSystem("Metric");
                units.setPressureUnit("pa");
                switch (key) {
                    case "tempUnits": units.setTemperatureUnit(value.toString()); seen.add("" + units.temperatureUnit); break;
                    case "speedUnits": units.setSpeedUnit(value.toString()); seen.add("" + units.speedUnit); break;
                    case "lengthUnits": units.setUnitSystem(value.toString()); seen.add("" + units.unitSystem); break;
                    default: units.setPressureUnit(value.toString()); seen.add("" + units.pressureUnit); break;
                }
            }
            // Fewer distinct units than values would mean two entry values select the same unit.
            assertEquals(key, values.length, seen.size()); // each value selects its own unit
        }
        settings.pause().stop().destroy();
    }

    /**
     * Depth-first search of the view tree, returning the first WebView met or null when there is
     * none.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView)
            return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView found = webView(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void webPageOpensTheUrlOrTheDataAndCloses() {
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1/page").putExtra("msg", "No location, showing default NOAA page")).setup();
        // The WebView is found by walking the window's view tree.
        WebView web = webView(page.get().getWindow().getDecorView());
        // The shadow records loads and back calls and lets the test set canGoBack.
        ShadowWebView shadow = Shadows.shadowOf(web);
        assertEquals("http://127.0.0.1/page", shadow.getLastLoadedUrl());
        assertEquals("No location, showing default NOAA page", ShadowToast.getTextOfLatestToast());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // back goes back in the page's history first
        shadow.setCanGoBack(true);
        // onKeyDown returns true when it consumes back by going back one page.
        assertTrue(page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
        // The close menu item finishes the activity.
        page.get().onOptionsItemSelected(new RoboMenuItem(R.id.closeItem));
        assertTrue(page.get().isFinishing());

        ActivityController<WebViewActivity> data = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("data", "<p>Hi</p>")).setup();
        web = webView(data.get().getWindow().getDecorView());
        // With a data extra instead of a url, the page is loaded from that string.
        assertEquals("<p>Hi</p>", Shadows.shadowOf(web).getLastLoadData().data);

        ActivityController<WebViewActivity> none = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup();
        // With neither extra the activity finishes itself during setup.
        assertTrue(none.get().isFinishing());
        assertEquals("Can't find webpage", ShadowToast.getTextOfLatestToast());
    }
}
