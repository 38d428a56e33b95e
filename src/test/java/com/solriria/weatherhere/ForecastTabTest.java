/*
 * Drives the Forecast tab through WeatherActivity under Robolectric, with every request going to
 * the shared FixtureServer, which forwards anything unmatched to the StandIn server. Expected
 * values are read from that same server with fetch and compared with the text the views show.
 * Tests force failures by registering 404 or 500 routes, and they switch between code paths by
 * setting static flags in NwsUrls and ForecastFragmentLoader. Helpers find views by id in a
 * depth-first walk and poll on RunApp's clock until a condition holds, and tearDown destroys the
 * activity and puts every flag back.
 */
package com.solriria.weatherhere;

import static com.solriria.weatherhere.RunApp.fetch;
import static com.solriria.weatherhere.RunApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.Ids;
import app.forecast.ForecastFragmentLoader;
import app.forecast.loader.NwsUrls;
import app.forecast.loader.ObservationLoader;

import com.solriria.weatherhere.forecast.ForecastFragment;
import com.solriria.weatherhere.forecast.StationsLoader;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Station;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import resources.ViewIds;

/** The Forecast tab's jobs besides the day cards (WeatherActivityTest), through WeatherActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTabTest {
    private static final String PHILADELPHIA = "39.9526,-75.1652";
    private static final String DENVER = "39.7392,-104.9903";

    /**
     * A single router per JVM, taken from FixtureServer.get(), so routes and records are shared by
     * every test in the class.
     */
    private final FixtureServer fixture = FixtureServer.get();
    /**
     * Stays null in tests that never start an activity, such as the StationsLoader test; tearDown
     * checks for that before destroying.
     */
    private ActivityController<WeatherActivity> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        // These flags are static and outlive the test in the same JVM, so each is set back to its
        // default here; useNewApi defaults to true and the others to false.
        NwsUrls.useJsonFormat = false;
        NwsUrls.disableObservations = false;
        ForecastFragmentLoader.hazardsNewApi = false;
        ForecastFragmentLoader.useNewApi = true;
    }

    /** Runs the activity, its clock moving, until done holds. */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Delegates with RunApp.STEP as the step size; the condition is evaluated repeatedly while
        // the activity's clock advances.
        return RunApp.waitFor(RunApp.STEP, done);
    }

    /** The views with this id under root, in layout order. */
    private static List<View> withId(View root, int id) {
        // Pre-order walk: a root comes before its children, and children are visited in index
        // order, so get(0) is the first match in layout order.
        List<View> found = new ArrayList<>();
        if (root.getId() == id)
            found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(withId(((ViewGroup) root).getChildAt(i), id));
        return found;
    }

    /** The text of the first TextView with this id under root, or null. */
    private static String text(View root, int id) {
        List<View> views = withId(root, id);
        // Casts the first match to TextView without a check, and returns null when nothing has the
        // id; callers that split the result need the view to exist.
        return views.isEmpty() ? null : ((TextView) views.get(0)).getText().toString();
    }

    /** The card holding the view. */
    private static View card(View v) {
        // Precondition: v must have a CardView ancestor, because the loop climbs parents until it
        // reaches one.
        while (!(v instanceof CardView))
            v = (View) v.getParent();
        return v;
    }

    private static boolean updated(WeatherActivity a) {
        TextView status = a.findViewById(com.solriria.weatherhere.free.R.id.statusText);
        // Most tests use this as the start condition: the status line must begin with "Updated ".
        return status.getText().toString().startsWith("Updated ");
    }

    private View content() {
        // The decor view is the root of the whole window, so lookups reach views in any of the
        // activity's fragments.
        return controller.get().getWindow().getDecorView();
    }

    private List<String> hazardTitles() {
        return hazardTitles(content());
    }

    private static List<String> hazardTitles(View root) {
        List<String> titles = new ArrayList<>();
        for (View v : withId(root, Ids.hazardTitle))
            titles.add(((TextView) v).getText().toString());
        return titles;
    }

    private View hazardCard(String title) {
        return hazardCard(title, content());
    }

    private static View hazardCard(String title, View root) {
        // Returns the card of the first title equal to the given string, or null; tests pass
        // hazardTitles() as the assertNotNull message so a miss shows what was there.
        for (View v : withId(root, Ids.hazardTitle))
            if (((TextView) v).getText().toString().equals(title))
                return card(v);
        return null;
    }

    private static String loc(String position) {
        String[] p = position.split(",");
        // Formats with Locale.US so the decimal separator is a dot on any device locale, and pads
        // to four places: "40.7608,-111.8910" keeps its trailing zero.
        return String.format(java.util.Locale.US, "%.4f,%.4f", Double.parseDouble(p[0]), Double.parseDouble(p[1]));
    }

    @Test
    public void stationCardShowsTheNearestStationsLatestObservationInUsUnitsWithSunriseAndSunset() throws Exception {
        controller = start(PHILADELPHIA, ForecastTabTest::updated);
        View station = card(withId(content(), Ids.stationName).get(0));
        // The station line starts with the station id, followed by a space.
        String id = text(station, Ids.stationName).split(" ")[0];

        // the nearest of the grid's stations (the service lists them nearest first)
        JSONObject points = fetch(StandIn.server().baseUrl() + "/points/" + loc(PHILADELPHIA)).getJSONObject("properties");
        String nearest = fetch(points.getString("observationStations")).getJSONArray("features").getJSONObject(0)
                .getJSONObject("properties").getString("stationIdentifier");
        assertEquals(nearest, id);

        JSONObject obs = fetch(StandIn.server().baseUrl() + "/stations/" + id + "/observations/latest").getJSONObject("properties");
        double celsius = obs.getJSONObject("temperature").getDouble("value");
        // Celsius to Fahrenheit, rounded: for example -1.1 °C gives 30.02, which rounds to "30°".
        assertEquals(Math.round(celsius * 9 / 5 + 32) + "\u00b0", text(station, Ids.obsTemperature));
        assertEquals(obs.getString("textDescription"), text(station, Ids.rowSummary));
        // The service gives km/h, and dividing by 1.609344 gives mph: 20 km/h becomes 12.43, which
        // rounds to 12. The delta of 1 allows for the app rounding differently.
        long mph = Math.round(obs.getJSONObject("windSpeed").getDouble("value") / 1.609344);
        assertEquals(mph, Long.parseLong(text(station, Ids.windSpeedCollapsed)), 1);
        assertEquals(Math.round(obs.getJSONObject("relativeHumidity").getDouble("value")) + "%", text(station, Ids.obsHumidity));
        // Pascals divided by 3386.389 give inches of mercury, so 101325 Pa is about 29.92; the
        // 0.011 delta covers display at two decimals.
        double inches = obs.getJSONObject("barometricPressure").getDouble("value") / 3386.389;
        assertEquals(inches, Double.parseDouble(text(station, Ids.obsPressure).trim().split(" ")[0]), 0.011);

        // sunrise in the morning and sunset in the afternoon, in the place's zone (UTC-5 in winter, UTC-4 in summer)
        assertTrue(text(station, Ids.sunrise), text(station, Ids.sunrise).matches("(?i)[4-8]:\\d\\d AM \\w{3}"));
        assertTrue(text(station, Ids.sunset), text(station, Ids.sunset).matches("(?i)[4-8]:\\d\\d PM \\w{3}"));
    }

    @Test
    public void withoutGridStationsTheBundledStationListGivesTheStation() throws Exception {
        // Only Denver's grid station list fails, so the station has to come from the bundled asset
        // list.
        fixture.on("/gridpoints/BOU/\\d+,\\d+/stations", 404, "{}");
        controller = start(DENVER, ForecastTabTest::updated);
        // assets/stations: KDEN is the only listed station within 100 miles of Denver
        assertEquals("KDEN", text(content(), Ids.stationName).split(" ")[0]);
    }

    @Test
    public void aStationListLoadedAgainWhileTheFirstIsOutstandingWaitsForItsOwnList() throws Exception {
        Location philadelphia = new Location("gps"), denver = new Location("gps");
        philadelphia.setLatitude(39.9526);
        philadelphia.setLongitude(-75.1652);
        denver.setLatitude(39.7392);
        denver.setLongitude(-104.9903);
        JSONObject points = fetch(StandIn.server().baseUrl() + "/points/" + loc(DENVER)).getJSONObject("properties");
        // The grid station path is built from the points answer's office and grid coordinates, in
        // the same form the loader requests.
        String denverStations = "/gridpoints/" + points.getString("cwa") + "/" + points.getInt("gridX") + "," + points.getInt("gridY") + "/stations";
        JSONObject phl = fetch(StandIn.server().baseUrl() + "/points/" + loc(PHILADELPHIA)).getJSONObject("properties");
        // Set before either load, so Denver's request blocks inside the router's handler until
        // release, while other requests are still answered.
        fixture.hold(denverStations);
        StationsLoader loader = new StationsLoader();
        // A one-element array, so the callbacks can change the count from inside the lambdas.
        int[] finished = {0};
        loader.load(philadelphia, phl.getString("cwa"), phl.getInt("gridX") + "," + phl.getInt("gridY"), () -> finished[0]++, RuntimeEnvironment.getApplication());
        // The router records a request before answering it, and hit.toString() puts a space after
        // the uri, so "/stations " matches a path that ends in /stations; this loop waits for
        // Philadelphia's request.
        while (fixture.hits("/stations ").isEmpty()) // the first list asked for, its answer not taken yet
            Thread.sleep(10);
        // The second load starts while the first list may still be on its way.
        loader.load(denver, points.getString("cwa"), points.getInt("gridX") + "," + points.getInt("gridY"), () -> finished[0]++, RuntimeEnvironment.getApplication());
        // the first list comes in while Denver's is held: the load goes on waiting
        assertTrue(RunApp.waitFor(() -> fixture.uris("").contains(denverStations)));
        RunApp.settle();
        // Philadelphia's answer has had time to arrive, but the loader must keep waiting for the
        // newer load's list.
        assertFalse(loader.isFinished());
        fixture.release(denverStations);
        assertTrue(RunApp.waitFor(loader::isFinished));
        // Only one of the two callbacks may run in total.
        assertEquals(1, finished[0]);
        // Denver's grid stations, not the bundled list's
        JSONArray listed = fetch(StandIn.server().baseUrl() + denverStations).getJSONArray("features");
        List<String> ids = new ArrayList<>(), loaded = new ArrayList<>();
        // The loaded stations must equal the first ten of Denver's grid list, in the service's
        // order.
        for (int i = 0; i < Math.min(10, listed.length()); i++)
            ids.add(listed.getJSONObject(i).getJSONObject("properties").getString("stationIdentifier"));
        for (Object station : loader.getStations())
            loaded.add(((Station) station).getId());
        assertEquals(ids, loaded);
    }

    @Test
    public void activeAlertsBecomeHazardCardsThatOpenToTheirText() throws Exception {
        // Waits for the hazard card as well as the status line, so the alerts have been shown
        // before the click.
        controller = start(DENVER, a -> updated(a) && hazardCard("Wind Advisory", a.getWindow().getDecorView()) != null);
        View hazard = hazardCard("Wind Advisory");
        assertNotNull(hazardTitles().toString(), hazard);
        // Clicking the card shows the body text that is checked below.
        hazard.performClick();
        JSONObject alert = fetch(StandIn.server().baseUrl() + "/alerts/active?point=" + loc(DENVER))
                .getJSONArray("features").getJSONObject(0).getJSONObject("properties");
        // headline, description, instruction and area, with a space after each "..."
        assertEquals(alert.getString("headline") + "\n\n* WHAT... Wind Advisory for the Denver area.\n\nMonitor later forecasts.\n\n"
                + "TARGET AREA... Denver area, CO", text(hazard, Ids.hazardBody));
    }

    @Test
    public void failedAlertsFallBackToTheHazardPage() throws Exception {
        fixture.on("/alerts/active", 500, "");
        controller = start(DENVER, a -> updated(a) && hazardCard("Wind Advisory", a.getWindow().getDecorView()) != null);
        View hazard = hazardCard("Wind Advisory");
        assertNotNull(hazardTitles().toString(), hazard);
        hazard.performClick();
        assertTrue(text(hazard, Ids.hazardBody), text(hazard, Ids.hazardBody).contains("* WHAT... Wind Advisory for the Denver area."));
        // The pattern fixes the order of the query parameters and the trailing "&".
        assertTrue(fixture.uris("^/showsigwx\\.php\\?warnzone=COZ\\d+&warncounty=COC\\d+&firewxzone=COZ\\d+&$").size() > 0);
    }

    @Test
    public void hazardErrorCardRetriesTheAlerts() throws Exception {
        // With the new hazards path, and both the alerts and the hazard page failing, the load
        // shows an error card instead of hazards.
        ForecastFragmentLoader.hazardsNewApi = true;
        fixture.on("/alerts/active", 500, "").on("/showsigwx\\.php", 500, "");
        controller = start(DENVER, a -> updated(a) && hazardCard("Error Downloading Weather Hazards", a.getWindow().getDecorView()) != null);
        View error = hazardCard("Error Downloading Weather Hazards");
        assertNotNull(hazardTitles().toString(), error);

        // Removes the two-argument route, which was stored under ".* /alerts/active"; the hazard
        // page keeps failing.
        fixture.off("/alerts/active");
        controller.get().retryHazards(withId(error, Ids.hazardError).get(0));
        // The error card must be replaced by exactly one card, the advisory.
        assertTrue(hazardTitles().toString(), waitFor(() -> hazardTitles().equals(List.of("Wind Advisory"))));
    }

    @Test
    public void aHazardRetryAnsweringAfterANewLoadLeavesTheNewPlaceAlone() throws Exception {
        ForecastFragmentLoader.hazardsNewApi = true;
        fixture.on("/alerts/active", 500, "").on("/showsigwx\\.php", 500, "");
        controller = start(DENVER, a -> updated(a) && hazardCard("Error Downloading Weather Hazards", a.getWindow().getDecorView()) != null);
        // The retry is started for Denver, and then the place changes to Philadelphia before its
        // answer is used.
        fixture.off("/alerts/active");
        controller.get().retryHazards(withId(hazardCard("Error Downloading Weather Hazards"), Ids.hazardError).get(0));
        Location philadelphia = new Location("gps");
        philadelphia.setLatitude(39.9526);
        philadelphia.setLongitude(-75.1652);
        controller.get().showLocation(philadelphia);
        // "39\.7" matches Denver's latitude and "39\.9" matches Philadelphia's: this waits for the
        // failed request plus the retry for Denver, and one request for Philadelphia.
        assertTrue(waitFor(() -> fixture.hits("/alerts/active\\?point=39\\.7").size() >= 2 && fixture.hits("/alerts/active\\?point=39\\.9").size() >= 1
                && updated(controller.get())));
        // Gives any late answer from the retry time to be applied before the check.
        RunApp.settle();
        // Denver's advisory must not appear on Philadelphia's screen.
        assertFalse(hazardTitles().toString(), hazardTitles().contains("Wind Advisory"));
    }

    @Test
    public void outlookAndDiscussionCardsShowTheNewestProductsAndCopyAndShareIt() throws Exception {
        // commit() writes synchronously, so the first load already reads includeDiscussion as
        // true.
        RuntimeEnvironment.getApplication().getSharedPreferences("forecastSettings", 0).edit()
                .putBoolean("includeDiscussion", true).commit();
        controller = start(PHILADELPHIA, a -> updated(a) && hazardCard("Hazardous Weather Outlook", a.getWindow().getDecorView()) != null
                && ((ForecastFragment) a.getForecastView()).getCurrentForecast().hasDiscussion());

        View outlook = hazardCard("Hazardous Weather Outlook");
        assertNotNull(hazardTitles().toString(), outlook);
        outlook.performClick();
        // the office's newest outlook: no alert areas near Philadelphia
        assertTrue(text(outlook, Ids.hazardBody), text(outlook, Ids.hazardBody).contains("National Weather Service Mount Holly NJ"));
        assertTrue(text(outlook, Ids.hazardBody), text(outlook, Ids.hazardBody).contains("No hazardous weather is expected at this time."));

        View discussion = card(withId(content(), Ids.discussionTitle).get(0));
        discussion.performClick();
        String body = text(discussion, Ids.discussionBody);
        assertTrue(body, body.contains("High pressure over the Ohio Valley builds east through the middle of the week."));

        discussion.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Menu item 0 copies the discussion text and item 1 shares it, as the assertions below
        // show.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(body, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        discussion.performLongClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser intent wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(body, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aStationChosenFromTheListIsShownAndRemembered() throws Exception {
        controller = start(PHILADELPHIA, ForecastTabTest::updated);
        String shown = text(content(), Ids.stationName).split(" ")[0];
        // The list is opened with a null view argument.
        controller.get().stationsList(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(ViewIds.stationList);
        // every listed station gets its latest observation
        assertTrue(waitFor(() -> {
            // The rows are checked only after a measure and layout pass at 1000×3000, so this is
            // repeated on every poll.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 3000);
            // Exactly three stations are expected, and each must show a non-empty temperature
            // before the condition holds.
            if (list.getChildCount() != 3)
                return false;
            for (int i = 0; i < 3; i++)
                if (text(list.getChildAt(i), ViewIds.stationTemp).equals(""))
                    return false;
            return true;
        }));
        View other = null;
        // Skips the shown station, whose row ends with " (Selected)", and keeps the last other row
        // it finds.
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = text(list.getChildAt(i), ViewIds.stationName);
            if (name.equals(shown + " (Selected)"))
                continue;
            other = list.getChildAt(i);
        }
        String chosen = text(other, ViewIds.stationName);
        other.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals(chosen, text(content(), Ids.stationName).split(" ")[0]);
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(39.9526);
        here.setLongitude(-75.1652);
        // The choice is saved for the location, so reading it with the same coordinates must
        // return the chosen id.
        assertEquals(chosen, ObservationLoader.getSavedStationId(here, controller.get()));

        // the next load reads the remembered station
        ForecastFragment fragment = (ForecastFragment) controller.get().getForecastView();
        Object before = fragment.getCurrentForecast();
        controller.get().load();
        // The new forecast object must differ from the one held before the load, which shows the
        // load has finished.
        assertTrue(waitFor(() -> fragment.getCurrentForecast() != null && fragment.getCurrentForecast() != before && updated(controller.get())
                && !withId(content(), Ids.stationName).isEmpty()));
        assertEquals(chosen, text(content(), Ids.stationName).split(" ")[0]);
    }

    @Test
    public void aFailedLoadShowsTheErrorDialogAndAsksForTheErrorNote() throws Exception {
        // The negative lookahead sends a 500 for every path except those starting with /ping.
        fixture.on("^/(?!ping)", 500, ""); // the ping page still answers: the service is at fault
        controller = start(PHILADELPHIA, a -> a.getSupportFragmentManager().findFragmentByTag("error") != null);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("error"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", Shadows.shadowOf(dialog).getTitle().toString());
        assertTrue(Shadows.shadowOf(dialog).getMessage().toString(),
                Shadows.shadowOf(dialog).getMessage().toString().startsWith("There were errors downloading the forecast."));
        boolean noteAsked = false;
        // Drains every started service; String.valueOf turns a missing extra into "null" instead
        // of throwing.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            noteAsked |= String.valueOf(i.getStringExtra("url")).endsWith("/weather/weather_error");
        assertTrue(noteAsked);

        // The neutral button must open the error report fragment.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("errorReport") != null));
    }

    /** The day cards show the days of the stand-in's forecast for the position. */
    private void assertServiceDays(String position) throws Exception {
        String screen = RunApp.screen(content());
        JSONArray periods = RunApp.periods(position);
        // Checks the first six periods: a temperature for every period, and a name only for
        // daytime ones.
        for (int i = 0; i < 6; i++) {
            JSONObject period = periods.getJSONObject(i);
            assertTrue(period + " in\n" + screen, screen.contains(period.getInt("temperature") + "\u00b0"));
            if (period.getBoolean("isDaytime"))
                assertTrue(period.getString("name") + " in\n" + screen, screen.contains(period.getString("name") + "\n"));
        }
    }

    /** The current conditions' source and temperature, and the temperature of the station's latest observation. */
    private String[] currentConditions(String station) throws Exception {
        Forecast forecast = ((ForecastFragment) controller.get().getForecastView()).getCurrentForecast();
        JSONObject obs = fetch(StandIn.server().baseUrl() + "/stations/" + station + "/observations/latest").getJSONObject("properties");
        // Holds the reported source, the shown temperature, and the temperature expected from the
        // station's latest observation, in that order.
        return new String[]{forecast.getObservations().getStationId(), text(content(), Ids.obsTemperature),
                Math.round(obs.getJSONObject("temperature").getDouble("value") * 9 / 5 + 32) + "\u00b0"};
    }

    /** Loads the shown place again and waits until the new load has finished. */
    private void reload() throws InterruptedException {
        ForecastFragment fragment = (ForecastFragment) controller.get().getForecastView();
        Object before = fragment.getCurrentForecast();
        controller.get().load();
        // Also waits for !isSelected(), beyond the checks done in the station-choice test.
        assertTrue(waitFor(() -> fragment.getCurrentForecast() != null && fragment.getCurrentForecast() != before && !fragment.isSelected()
                && updated(controller.get())));
    }

    @Test
    public void withoutTheGridForecastTheJsonPointForecastFillsTheDays() throws Exception {
        NwsUrls.useJsonFormat = true;
        // The "$" limits the 404 to the plain grid forecast, not longer paths that start the same
        // way.
        fixture.on("/gridpoints/PHI/\\d+,\\d+/forecast$", 404, "{}");
        controller = start(PHILADELPHIA, ForecastTabTest::updated);
        assertServiceDays(PHILADELPHIA);
    }

    @Test
    public void theLegacyApiReadsTheDwmlAndTheJsonPointForecastWithTheirCurrentObservation() throws Exception {
        ForecastFragmentLoader.useNewApi = false;
        controller = start(PHILADELPHIA, ForecastTabTest::updated);
        assertServiceDays(PHILADELPHIA);
        // the nearest station's reading of the hour
        String[] now = currentConditions("KPHL");
        // getStationId() names the source of the conditions, here the DWML forecast, and "Forecast
        // JSON" after the reload.
        assertEquals("Forecast DWML", now[0]);
        assertEquals(now[2], now[1]);

        NwsUrls.useJsonFormat = true;
        reload();
        assertServiceDays(PHILADELPHIA);
        now = currentConditions("KPHL");
        assertEquals("Forecast JSON", now[0]);
        assertEquals(now[2], now[1]);
    }

    @Test
    public void withoutTheLatestObservationTheCardComesFromTheCurrentObsFeedThenFromTheMetar() throws Exception {
        NwsUrls.disableObservations = true; // the remote test_error_api_obs flag
        controller = start(PHILADELPHIA, ForecastTabTest::updated);
        String station = text(content(), Ids.stationName).split(" ")[0];
        String[] now = currentConditions(station);
        assertEquals("XML Feed", now[0]);
        // The feed's reading may differ from the latest observation by rounding, hence the delta
        // of one degree.
        assertEquals(Integer.parseInt(now[2].replace("\u00b0", "")), Integer.parseInt(now[1].replace("\u00b0", "")), 1);

        // With the current-observation feed failing too, the conditions must come from the METAR,
        // shown as "Aviation Weather".
        fixture.on("/xml/current_obs/", 500, "");
        reload();
        now = currentConditions(station);
        assertEquals("Aviation Weather", now[0]);
        assertEquals(Integer.parseInt(now[2].replace("\u00b0", "")), Integer.parseInt(now[1].replace("\u00b0", "")), 1);
    }

    @Test
    public void aDeviceZoneInDaylightTimeGivesThePlacesOwnSunriseAndSunset() throws Exception {
        java.util.TimeZone device = java.util.TimeZone.getDefault();
        // a device zone in daylight time now: Sydney's summer, else New York's
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.util.TimeZone.getTimeZone("Australia/Sydney")
                .inDaylightTime(new java.util.Date()) ? "Australia/Sydney" : "America/New_York"));
        try {
            controller = start(PHILADELPHIA, ForecastTabTest::updated);
        } finally {
            // Restored in finally, so a failed start cannot leave the JVM's default zone changed
            // for later tests.
            java.util.TimeZone.setDefault(device);
        }
        View station = card(withId(content(), Ids.stationName).get(0));
        java.util.TimeZone place = java.util.TimeZone.getTimeZone("America/New_York");
        String[] latLon = PHILADELPHIA.split(",");
        com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator sun = new com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator(
                new com.luckycatlabs.sunrisesunset.dto.Location(latLon[0], latLon[1]), place);
        // The trailing space makes startsWith compare whole minutes, and upper-casing both sides
        // ignores the case of AM/PM.
        java.text.SimpleDateFormat clock = new java.text.SimpleDateFormat("h:mm a ", java.util.Locale.US);
        clock.setTimeZone(place);
        String rise = clock.format(sun.getOfficialSunriseCalendarForDate(java.util.Calendar.getInstance(place)).getTime());
        String set = clock.format(sun.getOfficialSunsetCalendarForDate(java.util.Calendar.getInstance(place)).getTime());
        assertTrue(text(station, Ids.sunrise), text(station, Ids.sunrise).toUpperCase().startsWith(rise.toUpperCase()));
        assertTrue(text(station, Ids.sunset), text(station, Ids.sunset).toUpperCase().startsWith(set.toUpperCase()));
    }

    @Test
    public void withoutTheProductListTheDiscussionComesFromTheOfficesProductPage() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("forecastSettings", 0).edit()
                .putBoolean("includeDiscussion", true).commit();
        fixture.on("/products/types/AFD/", 500, "");
        controller = start(DENVER, a -> updated(a) && ((ForecastFragment) a.getForecastView()).getCurrentForecast().hasDiscussion());
        View discussion = card(withId(content(), Ids.discussionTitle).get(0));
        discussion.performClick();
        String body = text(discussion, Ids.discussionBody);
        assertTrue(body, body.contains("National Weather Service Denver/Boulder CO"));
        assertTrue(body, body.contains("Strong westerly flow aloft keeps gusty winds over the foothills"));
        // The office's product page must be fetched exactly once.
        assertEquals(1, fixture.uris("^/product\\.php\\?site=NWS&issuedby=BOU&product=AFD&format=txt$").size());
    }

    @Test
    public void londonIsOutsideTheServicesAreaAndAFarUsPointGetsItsNearestOfficesForecast() throws Exception {
        controller = start("51.5074,-0.1278", a -> a.getSupportFragmentManager().findFragmentByTag("error") != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(dialog).getMessage().toString(),
                Shadows.shadowOf(dialog).getMessage().toString().startsWith("This location appears to be outside of the United States."));
        // The first activity is destroyed here because the field is reassigned, and tearDown only
        // destroys the second one.
        controller.pause().stop().destroy();

        // Salt Lake City: the service's nearest listed office is Denver's, hundreds of miles away
        String saltLake = "40.7608,-111.8910";
        controller = start(saltLake, ForecastTabTest::updated);
        JSONObject first = RunApp.periods(saltLake).getJSONObject(0);
        String screen = RunApp.screen(content());
        assertTrue(screen, screen.contains(first.getString("name") + "\n") && screen.contains(first.getInt("temperature") + "\u00b0"));
        // The forecast must be read from the Denver office's grid.
        assertTrue(fixture.uris("^/gridpoints/BOU/\\d+,\\d+/forecast$").size() > 0);
    }
}
