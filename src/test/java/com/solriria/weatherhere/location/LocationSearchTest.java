/*
 * Tests LocationSearch's ways of turning typed text into a location, against GeocoderShadow for
 * the device geocoder and a shared FixtureServer for the ArcGIS suggest and find paths and the
 * geonames "/search.html" page. Direct tests call parseCoordinates, findLocation, geocodeMagicKey
 * and the suggestion adapter's filter. Two sidebar tests go through the real search box in
 * WeatherActivity. findLocation is expected to try typed coordinates first, then the device
 * geocoder, then geonames. GeocoderShadow keeps its answer list and its query log in static
 * fields, so setUp must reset them for each test.
 */
package com.solriria.weatherhere.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Location;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class LocationSearchTest {
    /**
     * ArcGIS request paths; query() and answer() match them exactly, without the query string.
     */
    private static final String SUGGEST = "/arcgis/rest/services/World/GeocodeServer/suggest";
    private static final String FIND = "/arcgis/rest/services/World/GeocodeServer/find";
    private final FixtureServer places = FixtureServer.get();

    @Before
    public void setUp() throws Exception {
        // An empty, non-null list means the geocoder answers with nothing; null would make it
        // throw instead.
        GeocoderShadow.results = new ArrayList<>();
        GeocoderShadow.queries.clear();
    }

    /** The raw query of the first request to path, or null. */
    private String query(String path) {
        List<String> uris = places.uris(FixtureServer.exactly(path));
        // Drops the path and the "?" that follows it, so "/search.html?q=Chicago&country=US" gives
        // "q=Chicago&country=US".
        return uris.isEmpty() ? null : uris.get(0).substring(path.length() + 1);
    }

    private void answer(String path, String body) {
        // Overrides the fixture's reply for this exact path with a 200 and the given body.
        places.on(FixtureServer.exactly(path), 200, body);
    }

    private static Address address(String countryCode, double lat, double lon) {
        Address address = new Address(Locale.US);
        address.setCountryCode(countryCode);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    /** Runs findLocation and waits for its callback: "found", "not found" or "command". */
    private static String find(LocationSearch search, String input) throws InterruptedException {
        // Stays null until one of the three callbacks fires, so if none fires before waitFor gives
        // up the helper returns null.
        AtomicReference<String> outcome = new AtomicReference<>();
        search.findLocation(input, () -> outcome.set("found"), () -> outcome.set("not found"),
                () -> outcome.set("command"), RuntimeEnvironment.getApplication());
        RunApp.waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    /** Filters prefix through a fresh suggestion adapter and waits for the published list. */
    private static LocationSearch.SuggestionAdapter suggest(String prefix) throws InterruptedException {
        LocationSearch.SuggestionAdapter adapter = new LocationSearch.SuggestionAdapter(
                RuntimeEnvironment.getApplication(), android.R.layout.simple_dropdown_item_1line);
        AtomicReference<Integer> count = new AtomicReference<>();
        // The filter reports its item count through the listener once results are published, which
        // is the signal to stop waiting.
        adapter.getFilter().filter(prefix, count::set);
        RunApp.waitFor(() -> count.get() != null);
        return adapter;
    }

    @Test
    public void sidebarSearchShowsThePickedSuggestion() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start("39.9526,-75.1652");
        WeatherActivity activity = controller.get();
        LocationsFragment sidebar = (LocationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locationsFragment);
        AutoCompleteTextView box = activity.findViewById(R.id.locationSearch);

        box.setText("Boulder");
        // Setting the text alone triggers the box's suggestion filter; the first item comes from
        // the fixture's suggest answer.
        assertTrue(RunApp.waitFor(() -> "Boulder, CO".equals(box.getAdapter().getItem(0))));
        assertTrue(query(SUGGEST), query(SUGGEST).endsWith("&text=Boulder"));
        // Picking the suggestion should look it up by its magic key on the find path rather than
        // by name.
        box.getOnItemClickListener().onItemClick(null, box, 0, 0);

        assertTrue(RunApp.waitFor(() -> sidebar.getCurrentLocation() != null
                && sidebar.getCurrentLocation().getLatitude() == 40.0150));
        assertTrue(query(FIND), query(FIND).startsWith("f=json&magicKey="));
        assertEquals(-105.2705, sidebar.getCurrentLocation().getLongitude(), 0);
        // named after the searched town, not the nearest office city (Denver)
        assertEquals("Boulder, CO", activity.getLocationName());
        controller.pause().stop().destroy();
    }

    @Test
    public void enterInTheSidebarSearchLooksUpTheTypedPlace() throws Exception {
        ActivityController<WeatherActivity> controller = RunApp.start("39.9526,-75.1652");
        WeatherActivity activity = controller.get();
        LocationsFragment sidebar = (LocationsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.locationsFragment);
        AutoCompleteTextView box = activity.findViewById(R.id.locationSearch);
        // The surrounding spaces are trimmed before lookup, as the recorded geocoder query
        // "[Chicago]" shows.
        box.setText(" Chicago ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the device's geocoder finds nothing (as under Robolectric): geonames
        assertTrue(RunApp.waitFor(() -> sidebar.getCurrentLocation().getLatitude() == 41.8781));
        assertEquals("[Chicago]", GeocoderShadow.queries.toString());
        // The empty geocoder answer sends the search on to geonames, limited to the US.
        assertEquals("q=Chicago&country=US", query("/search.html"));
        assertEquals(-87.6298, sidebar.getCurrentLocation().getLongitude(), 0);
        assertTrue(activity.getLocationName(), activity.getLocationName().startsWith("Chicago"));
        controller.pause().stop().destroy();
    }

    @Test
    public void typedCoordinatesParse() {
        // Comma-separated decimal pair with surrounding spaces; the resulting Location has the
        // provider "User Entered".
        Location decimal = LocationSearch.parseCoordinates(" 40.5, -80.25 ");
        assertEquals(40.5, decimal.getLatitude(), 0);
        assertEquals(-80.25, decimal.getLongitude(), 0);
        assertEquals("User Entered", decimal.getProvider());
        Location spaced = LocationSearch.parseCoordinates("40.5 -80.25");
        assertEquals(-80.25, spaced.getLongitude(), 0);
        // Degrees, minutes and seconds: 40 + 26/60 + 46/3600 is about 40.4461. The W hemisphere
        // makes the longitude negative.
        Location dms = LocationSearch.parseCoordinates("40°26'46\"N, 79°58'56\"W");
        assertEquals(40 + 26 / 60.0 + 46 / 3600.0, dms.getLatitude(), 1e-9);
        assertEquals(-(79 + 58 / 60.0 + 56 / 3600.0), dms.getLongitude(), 1e-9);
        // Lower-case s and w hemisphere letters negate too.
        Location southWest = LocationSearch.parseCoordinates("14.25s, 170.5w");
        assertEquals(-14.25, southWest.getLatitude(), 0);
        assertEquals(-170.5, southWest.getLongitude(), 0);

        // Rejected inputs: null, three bare numbers, a place name, a missing half, and non-numeric
        // halves. Each must give null rather than throw.
        for (String bad : new String[]{null, "40 26 46", "Pittsburgh", "40.5,", ",80", "abc, def"})
            assertNull(bad, LocationSearch.parseCoordinates(bad));
    }

    @Test
    public void searchTriesCoordinatesThenTheGeocoderThenGeonames() throws Exception {
        LocationSearch search = new LocationSearch();
        // Typed coordinates are resolved on the spot; the geocoder is never asked.
        assertEquals("found", find(search, "39.74, -104.99"));
        assertEquals(-104.99, search.getLocation().getLongitude(), 0);
        assertTrue(GeocoderShadow.queries.isEmpty());

        // the first US address with coordinates wins
        Address noCoordinates = new Address(Locale.US);
        noCoordinates.setCountryCode("US");
        // The shadow returns the first maxResults entries. Because the third entry is picked,
        // findLocation must ask for at least three. The Canadian entry and the US entry without
        // coordinates are skipped, and the later US entry at 1, 2 is never reached.
        GeocoderShadow.results = Arrays.asList(address("CA", 45.42, -75.69), noCoordinates,
                address("US", 44.98, -93.27), address("US", 1, 2));
        assertEquals("found", find(search, "Minneapolis"));
        assertEquals(44.98, search.getLocation().getLatitude(), 0);
        assertEquals(-93.27, search.getLocation().getLongitude(), 0);

        // no US address: geonames, US only, query encoded
        GeocoderShadow.results = Arrays.asList(address("GB", 51.5, -0.12));
        assertEquals("found", find(search, "Miami Beach"));
        // The space is form-encoded as "+".
        assertEquals("q=Miami+Beach&country=US", query("/search.html"));
        assertEquals(25.7907, search.getLocation().getLatitude(), 0);
        assertEquals(-80.13, search.getLocation().getLongitude(), 0);

        // geocoder failing also falls back; a page without coordinates, or none, is "not found"
        GeocoderShadow.results = null;
        assertEquals("not found", find(search, "Nowhere"));
        // A 500 from geonames gives "not found" too, not an exception.
        places.on(FixtureServer.exactly("/search.html"), 500, "");
        assertEquals("not found", find(search, "Nowhere"));
    }

    @Test
    public void suggestionsComeFromArcGisWithTheCountryStripped() throws Exception {
        // Trailing space is trimmed before the request, as the "&text=Austin" ending shows.
        LocationSearch.SuggestionAdapter adapter = suggest("Austin ");
        assertEquals(2, adapter.getCount());
        assertEquals("Austin, TX", adapter.getItem(0));
        assertEquals("Austin, MN", adapter.getItem(1));
        assertTrue(adapter.getItemReference(1), adapter.getItemReference(1).matches("magicKey=\\w+"));
        // Suggestions are limited to these country codes, and the text is shown without a country
        // suffix.
        assertTrue(query(SUGGEST).contains("countryCode=USA,PRI,VIR,GUM,ASM&"));
        assertTrue(query(SUGGEST).endsWith("&maxSuggestions=10&text=Austin"));

        // typed coordinates are offered as they are, without asking the service
        places.hits.clear();
        adapter = suggest("39.74, -104.99");
        assertEquals(1, adapter.getCount());
        // Coordinates become a single item tagged "(GPS)" with "GPS" as its reference.
        assertEquals("39.74, -104.99 (GPS)", adapter.getItem(0));
        assertEquals("GPS", adapter.getItemReference(0));
        assertTrue(places.uris(SUGGEST).isEmpty());

        // one letter asks nothing; a failed or malformed answer gives the placeholder
        assertEquals(0, suggest("A").getCount());
        assertTrue(places.uris(SUGGEST).isEmpty());
        // A suggestion with no magicKey counts as malformed and yields the placeholder with an
        // empty reference.
        answer(SUGGEST, "{\"suggestions\":[{\"text\":\"No key\"}]}");
        adapter = suggest("Nokey");
        assertEquals("No suggestions...", adapter.getItem(0));
        assertEquals("", adapter.getItemReference(0));
        // Removing the answer makes the request fail, which also yields the placeholder.
        places.off(FixtureServer.exactly(SUGGEST));
        assertEquals("No suggestions...", suggest("Nowhere").getItem(0));
    }

    @Test
    public void magicKeyFindsTheFirstEntryWithGeometry() throws Exception {
        // Entries without a feature, or with a feature but no geometry, are skipped. The first
        // geometry wins, with x read as longitude and y as latitude, and the later entry at 1, 2
        // is ignored.
        answer(FIND, "{\"locations\":[{\"name\":\"no feature\"},{\"feature\":{}},"
                + "{\"feature\":{\"geometry\":{\"x\":-97.74,\"y\":30.27}}},{\"feature\":{\"geometry\":{\"x\":1,\"y\":2}}}]}");
        LocationSearch search = new LocationSearch();
        AtomicReference<String> outcome = new AtomicReference<>();
        search.geocodeMagicKey("a b/1", () -> outcome.set("found"), () -> outcome.set("not found"));
        RunApp.waitFor(() -> outcome.get() != null);
        assertEquals("found", outcome.get());
        // The magic key is URL-encoded: the space becomes "+" and "/" becomes "%2F".
        assertEquals("f=json&magicKey=a+b%2F1", query(FIND));
        assertEquals(30.27, search.getLocation().getLatitude(), 0);
        assertEquals(-97.74, search.getLocation().getLongitude(), 0);

        answer(FIND, "{\"locations\":[{\"feature\":{}}]}");
        // Reset so the wait below sees only the second lookup's outcome.
        outcome.set(null);
        search.geocodeMagicKey("b", () -> outcome.set("found"), () -> outcome.set("not found"));
        RunApp.waitFor(() -> outcome.get() != null);
        assertEquals("not found", outcome.get());
    }
}
