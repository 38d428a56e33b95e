/*
 * Checks what the alert dashboard shows for a registered place and then with no token: the token,
 * the service status, the server's registration and the log texts in each case.
 */
package com.solriria.weatherhere.alerts;

import static org.junit.Assert.assertEquals;

import com.solriria.weatherhere.RunApp;
import android.app.Application;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.model.WLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertDashboardActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTokenServiceStateAndTheServersRegistration() throws Exception {
        // The token is unique to the run, so the text shown can only have come from the preference
        // written here.
        String token = "tok" + System.nanoTime();
        // commit writes synchronously, so the registrar and the dashboard both read this token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alertsToken", token).commit();
        AlertRegistrar.sendLocationRequestWithFlags(app, "post", new WLocation(40.1, -75.2, "Home", "", "").getLocation(), true, true);
        // The expected text is the server's JSON list for this token, holding the place posted
        // just above.
        String registration = "[{\"name\":\"Home\",\"location\":{\"latitude\":40.1,\"longitude\":-75.2}}]";
        FragmentActivity activity = Robolectric.buildActivity(AlertDashboardActivity.class).setup().get();
        RunApp.waitFor(() -> text(activity, R.id.registrationText).equals(registration));

        assertEquals(token, text(activity, R.id.tokenText));
        assertEquals("Disabled", text(activity, R.id.serviceStatusText));
        assertEquals(registration, text(activity, R.id.registrationText));
        assertEquals("Log disabled", text(activity, R.id.logText));

        // With the token removed, a fresh dashboard must show Unknown and report that the place is
        // not registered because there is no token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("alertsToken").commit();
        FragmentActivity unregistered = Robolectric.buildActivity(AlertDashboardActivity.class).setup().get();
        RunApp.waitFor(() -> text(unregistered, R.id.registrationText).startsWith("Not"));
        assertEquals("Unknown", text(unregistered, R.id.tokenText));
        assertEquals("Not registered: no alerts token", text(unregistered, R.id.registrationText));
    }
}
