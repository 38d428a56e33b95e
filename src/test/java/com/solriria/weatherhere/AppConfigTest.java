/*
 * Checks how AppConfig.configLoader.load turns Firebase Remote Config defaults and the user's
 * shared preferences into static settings spread over several classes. The statics and the
 * defaults cache outlast a test. Each test therefore starts from the statics copied in save, and
 * ends by emptying the remote defaults and writing the copies back. A second test reads a private
 * field by reflection to confirm that load does not register a new realtime listener.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solriria.weatherhere.forecast.StationsLoader;
import com.solriria.weatherhere.util.FileLog;

import app.forecast.loader.NwsUrls;
import app.forecast.loader.ObservationLoader;
import app.io.IOManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * Copies of the static settings the tests change, written back after each test.
     */
    private String token;
    private boolean hasToken, synoptic, fallback, refresh, prefetch;
    private int connectTimeout, maxLines;
    private boolean newApi;

    @Before
    public void save() {
        token = NwsUrls.synopticApiToken;
        hasToken = AppConfig.hasMesowestToken;
        synoptic = ObservationLoader.synopticEnabled;
        fallback = ObservationLoader.allowFallbackSources;
        refresh = ObservationLoader.forceRefresh;
        prefetch = StationsLoader.mesowestPrefetch;
        connectTimeout = IOManager.connectTimeout;
        maxLines = FileLog.maxLines;
        newApi = app.forecast.ForecastFragmentLoader.useNewApi;
    }

    @After
    public void restore() throws InterruptedException {
        // the remote config's defaults cache outlives the test's app: leave it empty for the next tests
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(new HashMap<String, Object>()));
        NwsUrls.synopticApiToken = token;
        AppConfig.hasMesowestToken = hasToken;
        ObservationLoader.synopticEnabled = synoptic;
        ObservationLoader.allowFallbackSources = fallback;
        ObservationLoader.forceRefresh = refresh;
        StationsLoader.mesowestPrefetch = prefetch;
        IOManager.connectTimeout = connectTimeout;
        FileLog.maxLines = maxLines;
        app.forecast.ForecastFragmentLoader.useNewApi = newApi;
    }

    /**
     * Blocks until the Firebase task completes, then fails the test if it did not succeed, so
     * later loads see the new defaults.
     */
    private static void await(Task<?> task) throws InterruptedException {
        RunApp.waitFor(task::isComplete);
        assertTrue(task.isSuccessful());
    }

    @Test
    public void remoteValuesMapOntoSettingsAfterTheUsersToken() throws Exception {
        // The same default preferences go to every load; the user's values are added to them
        // later.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // no remote values and no token of the user's: station-data flags off, the rest as declared
        int timeout = IOManager.connectTimeout;
        AppConfig.configLoader.load(sp, RuntimeEnvironment.getApplication());
        assertFalse(AppConfig.hasMesowestToken);
        assertFalse(ObservationLoader.synopticEnabled);
        assertFalse(ObservationLoader.allowFallbackSources);
        assertFalse(StationsLoader.mesowestPrefetch);
        // The timeout read before the load is unchanged, so load leaves it alone when no remote
        // value is set.
        assertEquals(timeout, IOManager.connectTimeout);

        Map<String, Object> remote = new HashMap<>();
        remote.put("mesowest_token", "remote-token");
        remote.put("mesowest_use_first", true);
        remote.put("connect_timeout", 2.5);
        remote.put("max_log_lines", 300);
        // An unknown key does not stop the other values from applying.
        remote.put("a_key_of_a_newer_build", "x");
        remote.put("use_new_api_forecast", false);
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(remote));
        AppConfig.configLoader.load(sp, RuntimeEnvironment.getApplication());
        assertEquals("remote-token", NwsUrls.synopticApiToken);
        // mesowest_use_first set to true turns synopticEnabled on.
        assertTrue(ObservationLoader.synopticEnabled);
        assertEquals(2500, IOManager.connectTimeout); // seconds -> ms
        assertEquals(300, FileLog.maxLines);
        assertFalse(app.forecast.ForecastFragmentLoader.useNewApi);

        // the user's own token wins over the remote token and its flags
        remote.put("mesowest_use_first", false);
        // The defaults now say not to use Synoptic first, yet with the user's token,
        // synopticEnabled and mesowestPrefetch below both come out true.
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(remote));
        remote.put("use_new_api_forecast", true);
        // commit writes synchronously, so the load right after reads both values.
        sp.edit().putString("mesowestToken", "users-token").putBoolean("userSelectedNewAPI", true).commit();
        AppConfig.configLoader.load(sp, RuntimeEnvironment.getApplication());
        assertTrue(AppConfig.hasMesowestToken);
        // The user's token replaces the remote one and also sets hasMesowestToken.
        assertEquals("users-token", NwsUrls.synopticApiToken);
        assertTrue(ObservationLoader.synopticEnabled);
        assertTrue(StationsLoader.mesowestPrefetch);
        assertFalse(app.forecast.ForecastFragmentLoader.useNewApi); // the user picked the API: remote keys leave it
    }

    @Test
    public void theRealtimeListenerIsAddedOnce() throws Exception {
        // realtimeRegistration is private, so it is read by reflection after setAccessible.
        Field field = AppConfig.ConfigLoader.class.getDeclaredField("realtimeRegistration");
        field.setAccessible(true);
        Object first = field.get(AppConfig.configLoader); // added when the application started
        assertNotNull(first);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AppConfig.configLoader.load(sp, RuntimeEnvironment.getApplication()); // as WeatherActivity.onResume does
        // The same object after another load means no second listener was registered.
        assertSame(first, field.get(AppConfig.configLoader));
    }
}
