/*
 * Drives AlertLoader against the fixture server under Robolectric and checks what lands in the
 * loader's alert cache. Each helper clears the shared calls list, passes callbacks that only
 * record their own names, and blocks in RunApp.waitFor until a callback that ends the load has
 * run. The tests then compare the exact order of callbacks and read the parsed alerts back from
 * getAlertCache(). A request count taken before a repeat load shows whether a cached copy was
 * reused.
 */
package app.alerts;

import static com.solriria.weatherhere.FixtureServer.exactly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.alerts.model.Alert;
import app.alerts.model.GeoPoint;

@RunWith(RobolectricTestRunner.class)
public class AlertLoaderTest {
    /**
     * Routes are registered on this server with on(path pattern, status, body); its hits() lists
     * the requests it has received.
     */
    private final FixtureServer server = FixtureServer.get();
    private AlertLoader loader;
    /**
     * Callback names in the order they ran; the tests compare it to exact lists, so both order and
     * repeats matter.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own loader and so its own cache object.
        loader = new AlertLoader();
    }

    /**
     * Returns a callback that appends name to calls when the loader runs it.
     */
    private Runnable call(String name) {
        return () -> calls.add(name);
    }

    /**
     * Returns the loader's own result, which the tests expect to be true when a fetch was made and
     * false when a complete cached copy was used.
     */
    private boolean loadAlert(String id, boolean refresh, boolean geoJson) throws InterruptedException {
        calls.clear();
        boolean fetched = loader.loadAlert(id, call("partial"), call("loaded"), call("error"), refresh, geoJson);
        // "partial" does not end the wait, because a partial copy is reported before the fetch has
        // finished.
        RunApp.waitFor(() -> calls.contains("loaded") || calls.contains("error"));
        return fetched;
    }

    private void loadAlerts(GeoPoint point, String fips) throws InterruptedException {
        calls.clear();
        loader.loadAlerts(point, fips, call("loaded"), call("error"));
        // Only the loaded and error callbacks are passed here, so any recorded name means the load
        // has ended.
        RunApp.waitFor(() -> !calls.isEmpty());
    }

    @Test
    public void loadsOneAlertFromTheWeatherServiceOrTheAlertServerAndReusesACompleteCopy() throws Exception {
        // The body has a JSON null instruction, an ends time and one SAME geocode.
        server.on(exactly("/alerts/urn:1"), 200, "{\"id\":\"x\",\"properties\":{\"id\":\"urn:1\",\"event\":\"Flood Warning\","
                + "\"headline\":\"Flood Warning issued by NWS\",\"severity\":\"Severe\",\"urgency\":\"Expected\","
                + "\"certainty\":\"Likely\",\"areaDesc\":\"Bucks\",\"description\":\"* WHAT...Flooding\",\"instruction\":null,"
                + "\"messageType\":\"Update\",\"ends\":\"2026-12-17T06:00:00-05:00\",\"geocode\":{\"SAME\":[\"042017\"]}}}");
        assertTrue(loadAlert("urn:1", false, true));
        assertEquals(List.of("loaded"), calls);
        Alert alert = loader.getAlertCache().getAlert("urn:1");
        assertEquals("Flood Warning", alert.event);
        assertEquals(Alert.Severity.SEVERE, alert.severity);
        assertEquals(Alert.Certainty.LIKELY, alert.certainty);
        assertEquals("Update", alert.msgType);
        assertEquals("2026-12-17T06:00:00-05:00", alert.eventEndingTime);
        // The parsed description gains a space after the ellipsis: "* WHAT...Flooding" becomes "*
        // WHAT... Flooding".
        assertEquals("* WHAT... Flooding", alert.description);
        // A JSON null comes through as a Java null, not as the text "null".
        assertNull(alert.instruction);

        // Counts the requests so far to either endpoint, so the repeat load below can be shown to
        // add none.
        int requests = server.hits(" /(list|alerts/)").size();
        // The cached copy is complete, so no fetch is made, yet "loaded" is still reported.
        assertFalse(loadAlert("urn:1", false, true));
        assertEquals(List.of("loaded"), calls);
        assertEquals(requests, server.hits(" /(list|alerts/)").size());
    }

    @Test
    public void aPartialAlertIsShownFirstAndAFailedOrUnreadableLoadReportsAnError() throws Exception {
        Alert partial = new Alert();
        partial.id = "urn:2";
        partial.isPartial = true;
        // A cached partial copy is reported through the partial callback before the fetch is
        // tried.
        loader.getAlertCache().addAlert(partial);
        assertTrue(loadAlert("urn:2", false, true));
        assertEquals(List.of("partial", "error"), calls);
        // When the fetch fails, the partial copy stays in the cache.
        assertTrue(loader.getAlertCache().getAlert("urn:2").isPartial);

        // A feature without properties cannot be read, and with nothing cached only "error" is
        // reported.
        server.on(exactly("/alerts/urn:3"), 200, "{\"type\":\"Feature\"}");
        loadAlert("urn:3", false, true);
        assertEquals(List.of("error"), calls);
        // With geoJson false the alert is requested from /list?id=; an array where an object is
        // expected is an error.
        server.on(exactly("/list?id=a4"), 200, "[1,2]");
        loadAlert("a4", false, false);
        assertEquals(List.of("error"), calls);
    }

    @Test
    public void loadsAPlacesAlertListByPointAndCounty() throws Exception {
        GeoPoint denver = new GeoPoint(39.7392, -104.9903);
        loadAlerts(denver, "08031");
        assertEquals(List.of("loaded"), calls);
        // The list is stored under the pair of point and county code that it was loaded for.
        Alert[] alerts = loader.getAlertCache().getAlertsFor(denver, "08031");
        assertEquals("Wind Advisory", alerts[0].event);
        assertEquals(Alert.Severity.MODERATE, alerts[0].severity);
        assertTrue(alerts[0].isInEffectFor(denver));

        loadAlerts(null, "42101");
        // With a county code and no point, the place gets an empty list, not a null one.
        assertEquals(0, loader.getAlertCache().getAlertsFor(null, "42101").length);

        // a JSON null is loaded without listing the place; no answer or an unreadable one is an error
        server.on(exactly("/list?latitude=39.9&longitude=-75.1"), 200, "null");
        loadAlerts(new GeoPoint(39.9, -75.1), null);
        assertEquals(List.of("loaded"), calls);
        // Null means the place has no list at all, unlike the empty list above.
        assertNull(loader.getAlertCache().getAlertsFor(new GeoPoint(39.9, -75.1), null));
        // The county code is added to the query when one is given, and coordinates are printed as
        // doubles, so 41 becomes "41.0".
        server.on(exactly("/list?latitude=41.0&longitude=-76.0&fips=42089"), 500, "");
        loadAlerts(new GeoPoint(41, -76), "42089");
        assertEquals(List.of("error"), calls);
        // A truncated body cannot be parsed and ends in error.
        server.on(exactly("/list?latitude=41.0&longitude=-77.0"), 200, "[{\"id\":");
        loadAlerts(new GeoPoint(41, -77), null);
        assertEquals(List.of("error"), calls);
    }
}
