/*
 * Checks the alert registrar against the fixture router. It posts and deletes places under the
 * saved token and sends nothing once the token is gone. It reads the server's registration list,
 * or gets null when the reply is not a list or is an error.
 */
package com.solriria.weatherhere.alerts;

import static com.solriria.weatherhere.FixtureServer.exactly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import android.app.Application;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solriria.weatherhere.model.WLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertRegistrarTest {
    private final FixtureServer server = FixtureServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The token holds a slash and a plus, so the tests also show it sent unchanged in JSON
        // bodies but percent-encoded as tok%2F1%2Bx in the query.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alertsToken", "tok/1+x").commit();
    }

    @Test
    public void placesAreRegisteredAndRemovedUnderTheDevicesTokenOnlyOnceItHasOne() throws Exception {
        AlertRegistrar.sendLocationRequestWithFlags(app, "post", new WLocation(40.1, -75.2, "Home", "", "").getLocation(), true, true);
        AlertRegistrar.sendLocationRequest(app, "delete", new Location("autoLocation"));
        // The two requests are awaited here rather than assumed done. The trailing space in the
        // pattern leaves /register?token= reads out of the count.
        RunApp.waitFor(() -> server.hits(" /register ").size() == 2);

        FixtureServer.Hit post = server.hits("^POST ").get(0);
        assertEquals("/register", post.uri);
        JsonObject body = JsonParser.parseString(post.body).getAsJsonObject();
        assertEquals("tok/1+x", body.get("token").getAsString());
        assertEquals("Home", body.get("name").getAsString());
        assertEquals(-75.2, body.getAsJsonObject("location").get("longitude").getAsDouble(), 0);
        // The post made with flags true, true carries notify false, while the delete sent through
        // sendLocationRequest carries notify true.
        assertEquals(false, body.get("notify").getAsBoolean());
        JsonObject delete = JsonParser.parseString(server.hits("^DELETE ").get(0).body).getAsJsonObject();
        assertEquals("autoLocation", delete.get("name").getAsString());
        assertEquals(true, delete.get("notify").getAsBoolean());

        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("alertsToken").commit();
        AlertRegistrar.sendLocationRequestWithFlags(app, "post", new WLocation(40.1, -75.2, "Home", "", "").getLocation(), true, false);
        assertNull(AlertRegistrar.fetchRegistration(app));
        // This pattern, with no trailing space, also matches /register?token= reads, so a count
        // still at 2 shows that neither the post nor the fetch went out without a token.
        assertEquals(2, server.hits(" /register").size());
    }

    @Test
    public void theServersRegistrationsAreReadAsAListOrNullWhenUnreadable() {
        AlertRegistrar.sendLocationRequestWithFlags(app, "post", new WLocation(40.1, -75.2, "Home", "", "").getLocation(), true, true);
        assertEquals("Home", AlertRegistrar.fetchRegistration(app).get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, server.uris(exactly("/register?token=tok%2F1%2Bx")).size());
        // A 200 reply that is an object rather than a list makes fetchRegistration return null,
        // and so does the 500 reply below.
        server.on(exactly("/register?token=tok%2F1%2Bx"), 200, "{\"error\":\"unknown token\"}");
        assertNull(AlertRegistrar.fetchRegistration(app));
        server.on(exactly("/register?token=tok%2F1%2Bx"), 500, "{\"status\":500}");
        assertNull(AlertRegistrar.fetchRegistration(app));
    }
}
