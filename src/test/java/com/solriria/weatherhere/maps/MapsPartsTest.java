package com.solriria.weatherhere.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.WeatherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.alerts.model.Alert;
import layers.AlertsLayer;
import layers.NowCoastTileProvider;
import weather.tiles.ComposedTileProvider;
import weather.tiles.CompositeTileProvider;
import weather.tiles.MapTileProvider;
import weather.tiles.SatelliteTileProvider;
import weather.tiles.MesonetTileProvider;

/** The Maps tab's own parts: composed tiles, animation frames and labels, alerts at a tapped point, a picked place. */
@RunWith(RobolectricTestRunner.class)
public class MapsPartsTest {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private final FixtureServer server = FixtureServer.get();
    private Object cameraFactory;
    private WeatherActivity activity;

    @Before
    public void setUp() throws Exception {
        server.on(FixtureServer.exactly("/base.png"), 200, PNG).on(FixtureServer.exactly("/over.png"), 200, PNG)
                .on(FixtureServer.exactly("/empty.png"), 404, "");
        cameraFactory = FakeMap.initCameraFactory();
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        FakeMap.restoreCameraFactory(cameraFactory);
    }

    @Test
    public void composedTileDrawsEachOverlayOnTheBaseSkippingOneWithNoBytes() {
        String t = server.base();
        Tile tile = new ComposedTileProvider(activity, t + "/base.png", t + "/empty.png", t + "/over.png").getTile(1, 2, 3);
        assertNotNull(tile);
        assertTrue(tile.data.length > 0);
        assertEquals(List.of("/base.png", "/empty.png", "/over.png"), server.uris("\\.png$"));

        server.hits.clear();
        assertNull(new ComposedTileProvider(activity, t + "/empty.png", t + "/over.png").getTile(1, 2, 3));
        assertEquals(List.of("/empty.png"), server.uris("\\.png$"));
    }

    @Test
    public void animationFramesRunOldestToNewestWithTheirTimeLabels() {
        FakeMap map = new FakeMap();
        AnimatedTileOverlay animation = new AnimatedTileOverlay(map.map);
        MesonetTileProvider mesonet = new MesonetTileProvider(null, activity);
        animation.addFrames(mesonet, mesonet.getTimeSuffixes(), 0.5f, "png8", activity);
        assertEquals(11, animation.getFrameCount());
        assertEquals("50 min", animation.getFrameLabel(0, activity));
        assertEquals("5 min", animation.getFrameLabel(9, activity));
        assertEquals("Current", animation.getFrameLabel(10, activity));
        assertEquals(11, map.argsOf("addTileOverlay").size());
        assertFalse(animation.allFramesLoaded());
        // a second Mesonet batch only refreshes the frames
        animation.addFrames(mesonet, mesonet.getTimeSuffixes(), 0.5f, "png8", activity);
        assertEquals(11, animation.getFrameCount());

        // nowCOAST times in epoch milliseconds, newest first; a later batch adds only what is new
        long now = System.currentTimeMillis();
        String[] times = {String.valueOf(now - 20 * 60000L), String.valueOf(now - 30 * 60000L)};
        AnimatedTileOverlay radar = new AnimatedTileOverlay(new FakeMap().map);
        radar.addFrames(new NowCoastTileProvider(null, activity, "png8"), times, 0.5f, "png8", activity);
        radar.addFrames(new NowCoastTileProvider(null, activity, "png8"),
                new String[]{String.valueOf(now - 10 * 60000L), times[0], times[1]}, 0.5f, "png8", activity);
        assertEquals(3, radar.getFrameCount());
        assertEquals("30 minutes ago", radar.getFrameLabel(0, activity));
        assertEquals("10 minutes ago", radar.getFrameLabel(2, activity));
        radar.clear();
        assertEquals("Current", radar.getFrameLabel(0, activity));

        // NDFD forecast times, latest first: past times are dropped, the soonest becomes frame 0
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        AnimatedTileOverlay ndfd = new AnimatedTileOverlay(new FakeMap().map);
        ndfd.addFrames(new layers.NdfdLayer(null, activity, "png8"), new String[]{utc.format(new Date(now + 8 * 3600000L)),
                utc.format(new Date(now + 90 * 60000L)), utc.format(new Date(now - 3 * 3600000L))}, 0.5f, "png8", activity);
        assertEquals(2, ndfd.getFrameCount());
        assertEquals("In 1 hour", ndfd.getFrameLabel(0, activity));
        assertEquals("In 7 hours", ndfd.getFrameLabel(1, activity));
    }

    @Test
    public void alertsAtAPointComeFromTheWmsFeatureInfoAroundIt() throws Exception {
        server.on(FixtureServer.exactly("/alerts/ows"), 200, "{\"features\":[{\"properties\":{\"prod_type\":\"Winter Storm Warning\",\"cap_id\":\"urn:a\","
                + "\"issuance\":\"2026-12-16T10:00:00Z\",\"expiration\":\"2026-12-17T10:00:00Z\"}},"
                + "{\"properties\":{\"prod_type\":\"Wind Advisory\",\"cap_id\":\"urn:b\"}}]}");
        AlertsLoader loader = new AlertsLoader();
        AlertsLayer query = new AlertsLayer(null, activity, "png8");
        List<Alert> alerts = AlertsLoader.queryAlertsFor(loader, query, new LatLng(39.5, -75.25));
        assertEquals(2, alerts.size());
        assertEquals("Winter Storm Warning", alerts.get(0).event);
        assertEquals("urn:a", alerts.get(0).id);
        assertEquals("2026-12-17T10:00:00Z", alerts.get(0).expires);
        assertEquals("", alerts.get(1).expires);
        List<String> queries = server.uris("^/alerts/ows");
        String request = queries.get(queries.size() - 1);
        assertTrue(request, request.startsWith("/alerts/ows?SERVICE=WMS&") && request.contains("&REQUEST=GetFeatureInfo&")
                && request.contains("&WIDTH=101&HEIGHT=101&BBOX=-75.251,39.499,-75.249,39.501&"));

        assertNull(AlertsLoader.queryAlertsFor(loader, null, new LatLng(39.5, -75.25)));
        server.on(FixtureServer.exactly("/alerts/ows"), 200, "{\"features\":[{\"properties\":{\"prod_type\":\"Wind Advisory\"}}]}");
        assertNull(AlertsLoader.queryAlertsFor(loader, query, new LatLng(39.5, -75.25)));
        server.on(FixtureServer.exactly("/alerts/ows"), 500, "");
        assertNull(AlertsLoader.queryAlertsFor(loader, query, new LatLng(39.5, -75.25)));
    }

    @Test
    public void tappingThePointTitlesTheMarkerWithTheAlertsOrSaysThereAreNone() throws Exception {
        FakeMap map = new FakeMap();
        AlertsLoader loader = new AlertsLoader();
        loader.setQuery(new AlertsLayer(null, activity, "png8"));
        server.on(FixtureServer.exactly("/alerts/ows"), 200, "{\"features\":[{\"properties\":{\"prod_type\":\"Flood Watch\",\"cap_id\":\"urn:c\"}}]}");
        loader.loadAlertsAt(new LatLng(39.5, -75.25), map.map, activity);
        assertEquals("Loading...", ((MarkerOptions) map.argsOf("addMarker").get(0)).getTitle());
        // the marker gets the alert's name as its title
        BooleanSupplier titled = () -> map.calls.stream().anyMatch(c -> c[1] != null && ((Object[]) c[1]).length == 1
                && "Flood Watch".equals(((Object[]) c[1])[0]));
        RunApp.waitFor(titled);
        assertTrue(titled.getAsBoolean());
        assertTrue(loader.hasMarker());

        server.on(FixtureServer.exactly("/alerts/ows"), 200, "{\"features\":[]}");
        loader.loadAlertsAt(new LatLng(40, -75), map.map, activity);
        RunApp.waitFor(() -> "No alerts for this location".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No alerts for this location", ShadowToast.getTextOfLatestToast());
        assertFalse(loader.hasMarker());
    }

    @Test
    public void pickingAPointOnTheMapReturnsItsPlaceName() throws Exception {
        MapClickActivity picker = Robolectric.buildActivity(MapClickActivity.class).setup().get();
        FakeMap map = new FakeMap();
        picker.onMapReady(map.map);
        LatLng philadelphia = new LatLng(39.9526, -75.1652);
        picker.onMapClick(philadelphia);
        MarkerOptions options = (MarkerOptions) map.argsOf("addMarker").get(0);
        assertEquals("Loading...", options.getTitle());
        RunApp.waitFor(() -> !"Loading...".equals(options.getTitle()));
        assertEquals("Philadelphia, PA", options.getTitle());

        Marker marker = new Marker((zzaj) FakeMap.fake(zzaj.class, null)) {
            @Override public String getTitle() { return options.getTitle(); }
            @Override public LatLng getPosition() { return options.getPosition(); }
        };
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
        RunApp.waitFor(() -> otherMap.argsOf("addMarker").size() > 1);
        assertEquals("Not Available", ((MarkerOptions) otherMap.argsOf("addMarker").get(1)).getTitle());
        other.onInfoWindowClick(new Marker((zzaj) FakeMap.fake(zzaj.class, null)) {
            @Override public String getTitle() { return "Not Available"; }
        });
        assertFalse(other.isFinishing());
    }

    @Test
    public void everyLayerAndProductCanMakeItsAnimationFramesWithTheSameProductAndLegend() {
        String[] imageTypes = {"Radar", "Satellite ", "Air Quality", "Tropical Storms", "Lightning Detection",
                "Precipitation Forecast (QPF)", "Surface Forecasts (NDFD)", "Forecast Charts / Fronts", "Precipitation Type",
                "Alerts", "Hazards"};
        for (String type : imageTypes) {
            MapTileProvider layer = MapsFragment.createLayerFor(type, null, "png8", activity);
            for (String product : layer.getProducts()) {
                layer.setProduct(product);
                MapTileProvider current = layer instanceof CompositeTileProvider ? ((CompositeTileProvider) layer).getCurrentProvider()
                        : layer instanceof SatelliteTileProvider ? ((SatelliteTileProvider) layer).getCurrentProvider() : layer;
                if (current instanceof MesonetTileProvider)
                    continue; // its frames are made apart
                // as AnimatedTileOverlay.addFrames makes a frame
                MapTileProvider frame = MapsFragment.createLayerFor(current.getProviderName(), "1765000000000", "png8", activity);
                String what = type + " / " + product;
                assertNotNull(what, frame);
                frame.setProduct(current.getProduct());
                assertEquals(what, current.getProduct(), frame.getProduct());
                assertEquals(what, current.getLegendId(), frame.getLegendId());
                assertNotNull(what, frame.buildTileUrl(1, 2, 3, null));
            }
        }
    }
}
