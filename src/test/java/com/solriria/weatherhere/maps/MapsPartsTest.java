/*
 * Tests the Maps tab's parts one by one against the fixture server: composed tiles, animation
 * frames and their labels, alerts looked up at a point, the map-click picker, each layer's tiles
 * and legend, and the times layers build frames from. No real map runs, so components get a
 * FakeMap whose GoogleMap records every call, and the assertions read those recorded arguments,
 * such as those of addTileOverlay and addMarker, or the URIs the server received. setUp swaps
 * CameraUpdateFactory's static delegate for a recording proxy before building the activity, and
 * tearDown puts the earlier delegate back so the change does not outlast the test.
 */
package com.solriria.weatherhere.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.free.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.alerts.model.Alert;
import app.weather.AirQualityLayer;
import app.weather.RadarLayer;
import layers.AlertsLayer;
import layers.NowCoastTileProvider;
import weather.tiles.ComposedTileProvider;
import weather.tiles.CompositeTileProvider;
import weather.tiles.MapTileProvider;
import weather.tiles.SatelliteTileProvider;
import weather.tiles.MesonetTileProvider;

/** The Maps tab's own parts: composed tiles, animation frames and labels, alerts at a tapped point, a picked place, each layer's tiles and frame times. */
@RunWith(RobolectricTestRunner.class)
public class MapsPartsTest {
    private final FixtureServer server = FixtureServer.get();
    /**
     * Whatever delegate CameraUpdateFactory held before setUp, restored in tearDown.
     */
    private Object cameraFactory;
    private WeatherActivity activity;

    @Before
    public void setUp() throws Exception {
        // Done before the activity is built, so every camera update from then on goes through the
        // proxy.
        cameraFactory = FakeMap.initCameraFactory();
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        FakeMap.restoreCameraFactory(cameraFactory);
    }

    @Test
    public void composedTileDrawsEachOverlayOnTheBaseSkippingOneWithNoBytes() {
        // the stand-in's tiles: a Mesonet one as the base, a colorized satellite one over it; a path it doesn't know is a 404
        String base = "/cache/tile.py/1.0.0/nexrad-n0q-900913/3/1/2.png", over = "/arcgis/rest/services/GOES/GOES31C/MapServer/tile/3/2/1",
                empty = "/cache/tile.py/none.png", t = server.base();
        // The base URL comes first, then the overlays; getTile(1, 2, 3) is x 1, y 2, zoom 3, which
        // matches ".../3/1/2.png" in zoom/x/y order and ".../tile/3/2/1" in zoom/y/x order.
        Tile tile = new ComposedTileProvider(activity, t + base, t + empty, t + over).getTile(1, 2, 3);
        assertNotNull(tile);
        assertTrue(tile.data.length > 0);
        // Every source is requested in order, the empty one included, and a tile still results
        // because the base has bytes.
        assertEquals(List.of(base, empty, over), server.uris("^/(cache|arcgis)/"));

        server.hits.clear();
        // With the base itself empty there is nothing to draw on, so the result is null and the
        // overlay after it is never requested.
        assertNull(new ComposedTileProvider(activity, t + empty, t + over).getTile(1, 2, 3));
        assertEquals(List.of(empty), server.uris("^/(cache|arcgis)/"));
    }

    @Test
    public void animationFramesRunOldestToNewestWithTheirTimeLabels() {
        FakeMap map = new FakeMap();
        AnimatedTileOverlay animation = new AnimatedTileOverlay(map.map);
        MesonetTileProvider mesonet = new MesonetTileProvider(null, activity);
        // Mesonet gives 11 frames labelled in 5-minute steps back from "50 min" at index 0 to "5
        // min" at index 9, with index 10 "Current"; each frame adds its own tile overlay to the
        // map.
        animation.addFrames(mesonet, mesonet.getTimeSuffixes(), 0.5f, "png8", activity);
        assertEquals(11, animation.getFrameCount());
        assertEquals("50 min", animation.getFrameLabel(0, activity));
        assertEquals("5 min", animation.getFrameLabel(9, activity));
        assertEquals("Current", animation.getFrameLabel(10, activity));
        assertEquals(11, map.argsOf("addTileOverlay").size());
        assertFalse(animation.allFramesLoaded());
        // a second Mesonet batch only refreshes the frames
        animation.addFrames(mesonet, mesonet.getTimeSuffixes(), 0.5f, "png8", activity);
        // The count stays at 11 and the map is not given a second set of overlays to count here.
        assertEquals(11, animation.getFrameCount());

        // nowCOAST times in epoch milliseconds, newest first; a later batch adds only what is new
        long now = System.currentTimeMillis();
        // Times are given newest first; the later batch repeats both and adds a newer one, giving
        // 3 frames ordered oldest first: index 0 is 30 minutes ago and index 2 is 10 minutes ago.
        String[] times = {String.valueOf(now - 20 * 60000L), String.valueOf(now - 30 * 60000L)};
        AnimatedTileOverlay radar = new AnimatedTileOverlay(new FakeMap().map);
        radar.addFrames(new NowCoastTileProvider(null, activity, "png8"), times, 0.5f, "png8", activity);
        radar.addFrames(new NowCoastTileProvider(null, activity, "png8"),
                new String[]{String.valueOf(now - 10 * 60000L), times[0], times[1]}, 0.5f, "png8", activity);
        assertEquals(3, radar.getFrameCount());
        radar.applyCurrentTransparency(0.3f); // opacity moved while the frames load, before one is shown
        assertEquals("30 minutes ago", radar.getFrameLabel(0, activity));
        assertEquals("10 minutes ago", radar.getFrameLabel(2, activity));
        // After clear, frame 0 is labelled "Current".
        radar.clear();
        assertEquals("Current", radar.getFrameLabel(0, activity));

        // NDFD forecast times, latest first: past times are dropped, the soonest becomes frame 0
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        AnimatedTileOverlay ndfd = new AnimatedTileOverlay(new FakeMap().map);
        // Three times, latest first: 8 hours ahead, 90 minutes ahead and 3 hours past; the past
        // one is dropped, leaving 2 frames, and the 90-minute one becomes frame 0.
        ndfd.addFrames(new layers.NdfdLayer(null, activity, "png8"), new String[]{utc.format(new Date(now + 8 * 3600000L)),
                utc.format(new Date(now + 90 * 60000L)), utc.format(new Date(now - 3 * 3600000L))}, 0.5f, "png8", activity);
        assertEquals(2, ndfd.getFrameCount());
        assertEquals("In 1 hour", ndfd.getFrameLabel(0, activity));
        assertEquals("In 7 hours", ndfd.getFrameLabel(1, activity));
    }

    @Test
    public void alertsAtAPointComeFromTheWmsFeatureInfoAroundIt() throws Exception {
        AlertsLoader loader = new AlertsLoader();
        AlertsLayer query = new AlertsLayer(null, activity, "png8");
        // Denver lies in an alert area: the alert the active alerts give for it
        List<Alert> alerts = AlertsLoader.queryAlertsFor(loader, query, new LatLng(39.7392, -104.9903));
        // The fixture's active-alerts answer for Denver, fetched to compare its event, id and
        // expiry with what the WMS query parsed.
        JSONArray active = RunApp.fetch(server.base() + "/alerts/active?point=39.7392,-104.9903").getJSONArray("features");
        assertEquals(1, active.length());
        JSONObject alert = active.getJSONObject(0).getJSONObject("properties");
        assertEquals(1, alerts.size());
        assertEquals(alert.getString("event"), alerts.get(0).event);
        assertEquals(alert.getString("id"), alerts.get(0).id);
        assertEquals(alert.getString("expires"), alerts.get(0).expires);

        // a point in no alert area: none, which is not a failure
        assertEquals(List.of(), AlertsLoader.queryAlertsFor(loader, query, new LatLng(39.5, -75.25)));
        // The last query's box is the point plus or minus 0.001 degrees in longitude,latitude
        // order: -75.25 gives -75.251 to -75.249 and 39.5 gives 39.499 to 39.501, over a 101 by
        // 101 image.
        List<String> queries = server.uris("^/alerts/ows");
        String request = queries.get(queries.size() - 1);
        assertTrue(request, request.startsWith("/alerts/ows?SERVICE=WMS&") && request.contains("&REQUEST=GetFeatureInfo&")
                && request.contains("&WIDTH=101&HEIGHT=101&BBOX=-75.251,39.499,-75.249,39.501&"));

        // Without a query layer the result is null, the same as a failure, unlike the empty list
        // for a point with no alerts.
        assertNull(AlertsLoader.queryAlertsFor(loader, null, new LatLng(39.5, -75.25)));
        // optional fields missing are empty; a feature without its cap_id or a server error fails the query
        server.on(FixtureServer.exactly("/alerts/ows"), 200, "{\"features\":[{\"properties\":{\"prod_type\":\"Flood Watch\",\"cap_id\":\"urn:c\"}}]}");
        assertEquals("", ((Alert) AlertsLoader.queryAlertsFor(loader, query, new LatLng(39.5, -75.25)).get(0)).expires);
        server.on(FixtureServer.exactly("/alerts/ows"), 200, "{\"features\":[{\"properties\":{\"prod_type\":\"Wind Advisory\"}}]}");
        assertNull(AlertsLoader.queryAlertsFor(loader, query, new LatLng(39.5, -75.25)));
        server.on(FixtureServer.exactly("/alerts/ows"), 500, "");
        assertNull(AlertsLoader.queryAlertsFor(loader, query, new LatLng(39.5, -75.25)));
    }

    @Test
    public void tappingThePointTitlesTheMarkerWithTheAlertsOrSaysThereAreNone() throws Exception {
        FakeMap map = new FakeMap();
        AlertsLoader loader = new AlertsLoader();
        // The query layer has to be set before loadAlertsAt can look anything up.
        loader.setQuery(new AlertsLayer(null, activity, "png8"));
        // a tap in Denver's alert area
        loader.loadAlertsAt(new LatLng(39.7392, -104.9903), map.map, activity);
        // The marker is added at once titled "Loading...", before any answer arrives.
        assertEquals("Loading...", ((MarkerOptions) map.argsOf("addMarker").get(0)).getTitle());
        // the marker gets the alert's name as its title
        BooleanSupplier titled = () -> map.calls.stream().anyMatch(c -> c[1] != null && ((Object[]) c[1]).length == 1
                && "Wind Advisory".equals(((Object[]) c[1])[0]));
        RunApp.waitFor(titled);
        assertTrue(titled.getAsBoolean());
        assertTrue(loader.hasMarker());

        // a tap at Philadelphia, where there is none
        loader.loadAlertsAt(new LatLng(39.9526, -75.1652), map.map, activity);
        RunApp.waitFor(() -> "No alerts for this location".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No alerts for this location", ShadowToast.getTextOfLatestToast());
        // With no alerts a toast says so and the loader no longer holds a marker.
        assertFalse(loader.hasMarker());
    }

    @Test
    public void pickingAPointOnTheMapReturnsItsPlaceName() throws Exception {
        MapClickActivity picker = Robolectric.buildActivity(MapClickActivity.class).setup().get();
        FakeMap map = new FakeMap();
        // The picker gets the recording map directly, not from a map fragment.
        picker.onMapReady(map.map);
        LatLng philadelphia = new LatLng(39.9526, -75.1652);
        picker.onMapClick(philadelphia);
        MarkerOptions options = (MarkerOptions) map.argsOf("addMarker").get(0);
        assertEquals("Loading...", options.getTitle());
        // The recorded MarkerOptions is the very object whose title later changes from
        // "Loading..." to the place name, so the wait can poll it.
        RunApp.waitFor(() -> !"Loading...".equals(options.getTitle()));
        assertEquals("Philadelphia, PA", options.getTitle());

        // A Marker over a recording proxy, with its title and position read from those options so
        // the info-window click sees what the picker showed.
        Marker marker = new Marker((zzaj) FakeMap.fake(zzaj.class, null)) {
            @Override public String getTitle() { return options.getTitle(); }
            @Override public LatLng getPosition() { return options.getPosition(); }
        };
        // Clicking the info window of a named place finishes with RESULT_OK, the name as "desc"
        // and the point as a Location.
        picker.onInfoWindowClick(marker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        assertEquals("Philadelphia, PA", result.getStringExtra("desc"));
        Location location = result.getParcelableExtra("location");
        assertEquals(39.9526, location.getLatitude(), 1e-9);
        assertEquals(-75.1652, location.getLongitude(), 1e-9);

        // a point the service has no place for cannot be picked
        server.on("^/points/", 404, "");
        MapClickActivity other = Robolectric.buildActivity(MapClickActivity.class).setup().get();
        FakeMap otherMap = new FakeMap();
        other.onMapReady(otherMap.map);
        other.onMapClick(philadelphia);
        // The second recorded marker is the one that replaces "Loading..." once the lookup fails.
        RunApp.waitFor(() -> otherMap.argsOf("addMarker").size() > 1);
        assertEquals("Not Available", ((MarkerOptions) otherMap.argsOf("addMarker").get(1)).getTitle());
        other.onInfoWindowClick(new Marker((zzaj) FakeMap.fake(zzaj.class, null)) {
            @Override public String getTitle() { return "Not Available"; }
        });
        // Clicking a "Not Available" marker leaves the picker open.
        assertFalse(other.isFinishing());
    }

    @Test
    public void everyLayerAndProductCanMakeItsAnimationFramesWithTheSameProductAndLegend() {
        // Layer names as createLayerFor takes them, "Satellite " with its trailing space included.
        String[] imageTypes = {"Radar", "Satellite ", "Air Quality", "Tropical Storms", "Lightning Detection",
                "Precipitation Forecast (QPF)", "Surface Forecasts (NDFD)", "Forecast Charts / Fronts", "Precipitation Type",
                "Alerts", "Hazards"};
        for (String type : imageTypes) {
            MapTileProvider layer = MapsFragment.createLayerFor(type, null, "png8", activity);
            for (String product : layer.getProducts()) {
                layer.setProduct(product);
                // Composite and satellite layers hand out a provider per product; the frame is
                // checked against that inner provider.
                MapTileProvider current = layer instanceof CompositeTileProvider ? ((CompositeTileProvider) layer).getCurrentProvider()
                        : layer instanceof SatelliteTileProvider ? ((SatelliteTileProvider) layer).getCurrentProvider() : layer;
                if (current instanceof MesonetTileProvider)
                    continue; // its frames are made apart
                // as AnimatedTileOverlay.addFrames makes a frame
                MapTileProvider frame = MapsFragment.createLayerFor(current.getProviderName(), "1765000000000", "png8", activity);
                String what = type + " / " + product;
                assertNotNull(what, frame);
                // A frame built from the provider's name must take the same product, keep the same
                // legend and still build a tile URL.
                frame.setProduct(current.getProduct());
                assertEquals(what, current.getProduct(), frame.getProduct());
                assertEquals(what, current.getLegendId(), frame.getLegendId());
                assertNotNull(what, frame.buildTileUrl(1, 2, 3, null));
            }
        }
    }

    @Test
    public void atDenverEachLayerDrawsTilesOfItsServiceWithItsLegendAndTheChosenOpacity() throws Exception {
        // Starts at Denver, opens the map tab and hands the fragment the recording map directly.
        ActivityController<WeatherActivity> controller = RunApp.start("39.7392,-104.9903");
        WeatherActivity app = controller.get();
        app.findViewById(R.id.mapsTab).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        MapsFragment maps = (MapsFragment) app.getSupportFragmentManager().findFragmentByTag("maps");
        FakeMap map = new FakeMap();
        maps.onMapReady(map.map);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Spinner type = app.findViewById(R.id.imageTypeSpinner), layer = app.findViewById(R.id.imageLayerSpinner);
        ImageView legend = app.findViewById(R.id.legendImage);
        // Opacity comes from the seek bar's progress and must lie strictly between 0 and 1; each
        // overlay checked below must carry it as its transparency.
        float opacity = MapsFragment.progressToOpacity(((SeekBar) app.findViewById(R.id.opacitySeekBar)).getProgress());
        assertTrue(opacity > 0 && opacity < 1);
        // the tile of Denver at zoom 8 from the layer the map got last (the alerts overlay has its own opacity)
        java.util.function.Function<String, String> shows = request -> {
            List<Object> overlays = map.argsOf("addTileOverlay");
            TileOverlayOptions options = null;
            // The last non-alerts overlay added wins, which is the layer most recently chosen.
            for (Object o : overlays)
                if (!(((TileOverlayOptions) o).getTileProvider() instanceof AlertsLayer))
                    options = (TileOverlayOptions) o;
            MapTileProvider provider = (MapTileProvider) options.getTileProvider();
            assertEquals(request, opacity, options.getTransparency(), 1e-6);
            // A legend id of -1 means the layer has none, and the legend image is then not
            // checked.
            if (provider.getLegendId() != -1)
                assertEquals(request, provider.getLegendId(), Shadows.shadowOf(legend.getDrawable()).getCreatedFromResId());
            server.hits.clear();
            // x 53 and y 97 at zoom 8 cover Denver; the colorized satellite path below ends in
            // "/8/97/53", zoom/y/x order.
            Tile tile = provider.getTile(53, 97, 8);
            assertNotNull(request, tile);
            assertTrue(request, tile.data.length > 0);
            List<String> uris = server.uris(request);
            // Exactly one request per tile must match the given pattern.
            assertEquals(server.hits.toString(), 1, uris.size());
            return uris.get(0);
        };
        // Before any spinner change the map shows the radar layer.
        shows.apply("^/observations/ows\\?.*&REQUEST=GetMap&.*&LAYERS=weather_radar_base_reflectivity_mosaic&");
        for (String[] pick : new String[][]{
                {"Lightning Detection", "^/lightning_detection/ows\\?.*&REQUEST=GetMap&.*&LAYERS=ldn_lightning_strike_density&"},
                {"Satellite ", "^/satellite/ows\\?.*&REQUEST=GetMap&.*&LAYERS=goes_longwave_imagery&"},
                {"Air Quality", "^/raster/rest/services/air_quality/ndgd_smoke_sfc_1hr_avg_time/ImageServer/exportImage\\?.*&f=image&"}}) {
            // Picks the type by its label; idling the main looper lets the spinner's listener swap
            // the layer before the tile is checked.
            for (int i = 0; i < type.getCount(); i++)
                if (type.getItemAtPosition(i).equals(pick[0]))
                    type.setSelection(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            shows.apply(pick[1]);
        }
        // the colorized satellite source of the satellite layer
        assertEquals("Satellite ", type.getItemAtPosition(1));
        type.setSelection(1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Colorized Satellite", layer.getItemAtPosition(4));
        layer.setSelection(4);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/arcgis/rest/services/GOES/GOES31C/MapServer/tile/8/97/53", shows.apply("^/arcgis/"));
        controller.pause().stop().destroy();
    }

    @Test
    public void layerFramesComeFromTheMapServicesTimeInfo() {
        // Cloud GIS radar: 15 frames 10 minutes apart back from the newest time the service has
        long newest = System.currentTimeMillis() / 600000L * 600000L;
        String[] radar = new RadarLayer(null, activity, "png8").getTimeSuffixes();
        assertEquals(15, radar.length);
        assertEquals(String.valueOf(newest), radar[0]);
        assertEquals(String.valueOf(newest - 140 * 60000L), radar[14]);
        // air quality: the dataset's times (hourly), newest first
        String[] smoke = new AirQualityLayer(null, activity, "png8").getTimeSuffixes();
        assertTrue(smoke.length > 15);
        // The first two air-quality times are exactly one hour (3600000 ms) apart.
        assertEquals(3600000L, Long.parseLong(smoke[0]) - Long.parseLong(smoke[1]));
        // nowCOAST alerts: an interval holding one time gives one frame
        assertEquals(1, new layers.AlertsLayer(null, activity, "png8").getTimeSuffixes().length);
        // The frame times came from each service's JSON info request, seen in the server's
        // recorded URIs.
        assertTrue(server.uris("").stream().anyMatch(r -> r.equals("/eventdriven/rest/services/radar/radar_base_reflectivity_time/ImageServer/?f=pjson")));
        assertTrue(server.uris("").stream().anyMatch(r -> r.startsWith("/raster/rest/services/air_quality/ndgd_smoke_sfc_1hr_avg_time/ImageServer/multiDimensionalInfo?f=pjson")));
    }
}
