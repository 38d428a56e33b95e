/*
 * Checks the alert detail screen for each way it is opened: with a full Alert object, with only an
 * id that is completed from the weather service or the alert server, with no id, from a pushed
 * notification and from a map window. Each test builds the intent, starts the activity through
 * Robolectric, waits where details load in the background and compares the visible texts. The
 * fixture router records which lookups were made. The default time zone is set to New York for
 * every test so that shown times do not depend on the machine.
 */
package com.solriria.weatherhere.alerts;

import static com.solriria.weatherhere.FixtureServer.exactly;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import android.Manifest;
import com.solriria.weatherhere.StandIn;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solriria.weatherhere.MyFirebaseMessagingService;
import com.solriria.weatherhere.free.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import app.alerts.AlertMapFragment;
import app.alerts.model.Alert;
import app.alerts.model.GeoPoint;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
    private final FixtureServer server = FixtureServer.get();
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // In this zone an effective time of 15:05 at -0500 is shown as Dec 16 at 3:05pm EST.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
    }

    private static String text(FragmentActivity activity, int id) {
        View view = activity.findViewById(id);
        // A view that is not visible yields (hidden) instead of its text, so one assertEquals
        // checks both visibility and content. The cast to TextView is only reached for visible
        // views, which lets a hidden group be passed too.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    private static FragmentActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before the asserts read them.
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    @Test
    public void showsAPassedAlertAndItsMapButtonOpensTheAlertsAreaOnAMap() {
        Alert alert = new Alert();
        alert.id = "a1";
        alert.event = "Flood Warning";
        alert.title = "Flood Warning issued December 16 by NWS Mount Holly";
        alert.areaDesc = "Bucks";
        alert.setSeverity("Extreme");
        alert.setUrgency("Immediate");
        alert.effective = "2026-12-16T15:05:00-0500";
        alert.expires = "2026-12-17T06:00:00-0500";
        alert.description = "The river rises.";
        alert.instruction = "Move to higher ground.";
        alert.setPolygon("40,-76 40,-74 41,-74");
        FragmentActivity activity = start(new Intent(app, AlertActivity.class).putExtra("alert", alert)
                .putExtra("latitude", "40.1").putExtra("longitude", "-75.2"));

        assertEquals("Flood Warning", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Flood Warning issued December 16 by NWS Mount Holly", text(activity, R.id.titleText));
        assertEquals("Bucks", text(activity, R.id.areaDesc));
        assertEquals("EXTREME", text(activity, R.id.severityText));
        assertEquals("IMMEDIATE", text(activity, R.id.urgencyText));
        assertEquals("Dec 16 at 3:05pm EST", text(activity, R.id.effectiveText));
        assertEquals("Dec 17 at 6:00am EST", text(activity, R.id.endingText));
        assertEquals("The river rises.", text(activity, R.id.description));
        assertEquals("Move to higher ground.", text(activity, R.id.instructionText));
        // The status line is expected to be hidden when a whole alert is passed in.
        assertEquals("(hidden)", text(activity, R.id.statusText));

        activity.findViewById(R.id.mapButton).performClick();
        // The click only records the intent and Robolectric does not launch it, so the map
        // activity is built by hand from that intent.
        Intent map = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AlertMapActivity.class.getName(), map.getComponent().getClassName());
        FragmentActivity mapActivity = Robolectric.buildActivity(AlertMapActivity.class, map).setup().get();
        Fragment fragment = mapActivity.getSupportFragmentManager().findFragmentById(R.id.alertMapContainer);
        assertTrue(fragment instanceof AlertMapFragment);
        // The map receives the point built from the latitude and longitude strings given to the
        // detail screen, a count of alerts, and each alert stored under its index as a string key.
        assertEquals(new GeoPoint(40.1, -75.2), fragment.requireArguments().getSerializable("gps"));
        assertEquals(1, fragment.requireArguments().getInt("size"));
        assertEquals("a1", ((Alert) fragment.requireArguments().getSerializable("0")).id);
    }

    @Test
    public void aNotifiedAlertIsCompletedFromTheWeatherService() throws Exception {
        // The stub answers the exact path the detail screen requests. The asserts expect its
        // Cancel message type to show as a [CANCELED] title prefix and its Past urgency to show as
        // PAST.
        server.on(exactly("/alerts/urn:1"), 200, "{\"properties\":{\"id\":\"urn:1\",\"event\":\"Flood Warning\",\"messageType\":\"Cancel\","
                + "\"headline\":\"Flood Warning canceled\",\"areaDesc\":\"Bucks\",\"severity\":\"Severe\",\"urgency\":\"Past\","
                + "\"description\":\"The flooding has ended.\",\"ends\":\"2026-12-17T06:00:00-05:00\"}}");
        // The intent carries only the id, event and area, with useNOAAAPI set, so the description,
        // urgency and end time must come from /alerts/urn:1.
        FragmentActivity activity = start(new Intent(app, AlertActivity.class).putExtra("useNOAAAPI", true)
                .putExtra("id", "urn:1").putExtra("event", "Flood Warning").putExtra("areaDesc", "Bucks, PA"));

        // The details arrive after setup returns, so the test waits for the description before it
        // reads any view.
        RunApp.waitFor(() -> text(activity, R.id.description).startsWith("The"));
        assertEquals("[CANCELED] Flood Warning", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("The flooding has ended.", text(activity, R.id.description));
        assertEquals("PAST", text(activity, R.id.urgencyText));
        assertEquals("Ending:", text(activity, R.id.endingLabel));
        // the service's ISO offset (-05:00) is not read by the formatter: the time is shown as sent
        assertEquals("2026-12-17T06:00:00-05:00", text(activity, R.id.endingText));
        // The reply has no instruction, and both the instruction row and the map button are
        // expected to be hidden.
        assertEquals("(hidden)", text(activity, R.id.instructionText));
        assertEquals("(hidden)", text(activity, R.id.mapButton));
    }

    @Test
    public void anAlertThatCannotBeLoadedSaysSo() throws Exception {
        // This intent does not set useNOAAAPI, and nothing is stubbed for gone in this test. The
        // screen must show its unavailable message and keep the event from the intent as the
        // title.
        FragmentActivity expired = start(new Intent(app, AlertActivity.class).putExtra("id", "gone").putExtra("event", "Wind Advisory"));
        RunApp.waitFor(() -> text(expired, R.id.description).startsWith("Details"));
        assertEquals("Details unavailable. Alert may have expired.", text(expired, R.id.description));
        assertEquals("Wind Advisory", ((Toolbar) expired.findViewById(R.id.toolbar)).getTitle().toString());
        // The pattern keeps hits on /list or on /alerts/ paths other than /alerts/active. The
        // first of these must be the list lookup by id.
        assertTrue(server.hits(" /(list|alerts/(?!active))").get(0).uri.equals("/list?id=gone"));

        // No id is passed, and the test asserts right after setup without waiting: the error text
        // must show and the details group must be hidden.
        FragmentActivity noId = start(new Intent(app, AlertActivity.class).putExtra("event", "Wind Advisory"));
        assertEquals("Sorry, something went wrong loading information for this alert.", text(noId, R.id.statusText));
        assertEquals("(hidden)", text(noId, R.id.detailsGroup));
    }

    @Test
    public void aPushedAlertOpensWithItsTextFromTheAlertServer() throws Exception {
        // the alert server's push for a saved Denver place carries the listed alert's id and headline, not its text
        JsonObject listed;
        // Reads the fixture's alert list for the Denver point and keeps the first entry, the alert
        // that the push names.
        try (InputStream in = new URL(server.base() + "/list?latitude=39.7392&longitude=-104.9903").openStream()) {
            listed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray().get(0).getAsJsonObject();
        }
        Bundle data = new Bundle();
        data.putString("notificationType", "alert");
        // Only these seven list fields go into the push, so the description and instruction
        // checked later must be fetched by the opened screen.
        for (String field : new String[]{"id", "event", "title", "areaDesc", "severity", "urgency", "expires"})
            data.putString(field, listed.get(field).getAsString());
        data.putString("locationName", "Home");
        data.putString("latitude", "39.7392");
        data.putString("longitude", "-104.9903");
        // Granted so the service may post. The test then opens the screen from the saved content
        // intent of the first posted notification.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Notification shown = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);

        FragmentActivity activity = start(Shadows.shadowOf(shown.contentIntent).getSavedIntent());
        RunApp.waitFor(() -> text(activity, R.id.description).contains("Denver"));
        assertEquals("Wind Advisory", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The optional space after WHAT... lets the text match whether or not a space follows the
        // dots.
        assertTrue(text(activity, R.id.description), text(activity, R.id.description).matches("\\* WHAT\\.\\.\\. ?Wind Advisory for the Denver area\\."));
        assertEquals("Monitor later forecasts.", text(activity, R.id.instructionText));
        assertEquals("Denver area, CO", text(activity, R.id.areaDesc));
        assertEquals("MODERATE", text(activity, R.id.severityText));
        // Exactly one list lookup by the alert's id is expected across the whole push-and-open
        // flow.
        assertEquals(1, server.uris(exactly("/list?id=" + listed.get("id").getAsString())).size());
    }

    @Test
    public void anAlertOpenedFromTheMapByItsIdIsCompletedFromTheWeatherService() throws Exception {
        JSONObject listed = RunApp.fetch(StandIn.server().baseUrl() + "/alerts/active?point=39.7392,-104.9903")
                .getJSONArray("features").getJSONObject(0).getJSONObject("properties");
        // as the map's info window opens it: only the event and id are known
        Alert alert = new Alert();
        alert.id = listed.getString("id");
        alert.event = listed.getString("event");
        // With isPartial set and only the id and event filled in, every other field the asserts
        // check must come from the service.
        alert.isPartial = true;
        FragmentActivity activity = start(new Intent(app, AlertActivity.class).putExtra("showUpButton", false)
                .putExtra("useNOAAAPI", true).putExtra("alert", alert));

        RunApp.waitFor(() -> text(activity, R.id.description).startsWith("*"));
        assertEquals("Wind Advisory", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(listed.getString("headline"), text(activity, R.id.titleText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.titleLabel).getVisibility());
        assertEquals("Denver area, CO", text(activity, R.id.areaDesc));
        assertEquals("MODERATE", text(activity, R.id.severityText));
        assertEquals("* WHAT... Wind Advisory for the Denver area.", text(activity, R.id.description));
        assertEquals("Monitor later forecasts.", text(activity, R.id.instructionText));
        // Pattern.quote makes the id's characters match literally, and the anchors rule out longer
        // paths, so the count covers only fetches of exactly this alert.
        assertEquals(1, server.uris("^/alerts/" + java.util.regex.Pattern.quote(alert.id) + "$").size());
    }
}
