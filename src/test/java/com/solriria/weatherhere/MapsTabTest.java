/*
 * Drives the Maps tab of WeatherActivity under Robolectric against the fixture server. The test
 * opens the tab and hands the fragment a FakeMap as its ready map, then reads the tile overlays
 * the fragment added from FakeMap's recorded addTileOverlay arguments. The radar overlay's
 * providers are asked for tiles directly, and the fixture server's recorded request URIs show
 * which source, layer, tile box and frame times were fetched. Setup and teardown swap a camera
 * factory in and back out around each test so the fake map can be built.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.solriria.weatherhere.free.R;
import com.solriria.weatherhere.maps.FakeMap;
import com.solriria.weatherhere.maps.MapsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import layers.NowCoastTileProvider;
import weather.tiles.CompositeTileProvider;
import weather.tiles.MesonetTileProvider;

/** The Maps tab: the map made ready, the radar layer, its legend and tiles, the animation frames and their time labels, another source and its frames. */
@RunWith(RobolectricTestRunner.class)
public class MapsTabTest {
    /**
     * The assertions read this server's hits and uris; clearing hits before a round of tile
     * requests leaves only that round's URIs to check.
     */
    private final FixtureServer server = FixtureServer.get();
    /**
     * Holds what initCameraFactory returned, so tearDown can hand it back to restoreCameraFactory
     * after each test.
     */
    private Object cameraFactory;

    @Before
    public void setUp() throws Exception {
        cameraFactory = FakeMap.initCameraFactory();
    }

    @After
    public void tearDown() throws Exception {
        FakeMap.restoreCameraFactory(cameraFactory);
    }

    /**
     * Reads the resource id the ImageView's current drawable was created from, through
     * Robolectric's shadow, so the legend can be compared with R.drawable ids.
     */
    private static int legend(ImageView image) {
        return Shadows.shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The radar overlays the map got (the alerts overlay aside), in order. */
    private static List<CompositeTileProvider> radarOverlays(FakeMap map) {
        // The type filter skips non-radar overlays the map also receives, and the recorded order
        // is kept, so index 0 is the first radar overlay added.
        List<CompositeTileProvider> found = new java.util.ArrayList<>();
        for (Object options : map.argsOf("addTileOverlay"))
            if (((TileOverlayOptions) options).getTileProvider() instanceof CompositeTileProvider)
                found.add((CompositeTileProvider) ((TileOverlayOptions) options).getTileProvider());
        return found;
    }

    @Test
    public void mapsTabShowsTheRadarLayerWithItsLegendAndDrawsTilesOfTheChosenSource() throws Exception {
        // start waits for the first load at this position to finish before returning.
        ActivityController<WeatherActivity> controller = RunApp.start("39.7392,-104.9903");
        WeatherActivity activity = controller.get();
        activity.findViewById(R.id.mapsTab).performClick();
        // Idling the main looper lets the tab switch commit, so the fragment can be found by its
        // tag.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        MapsFragment maps = (MapsFragment) activity.getSupportFragmentManager().findFragmentByTag("maps");
        assertTrue(maps.isVisible());

        FakeMap map = new FakeMap();
        // onMapReady is called by hand with the FakeMap's map, so every overlay the fragment adds
        // lands in that map's record.
        maps.onMapReady(map.map);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<CompositeTileProvider> overlays = radarOverlays(map);
        assertEquals(1, overlays.size());
        CompositeTileProvider radar = overlays.get(0);
        // the radar starts on the NowCOAST source, with the radar legend, and draws its tiles from nowCOAST's server
        assertTrue(radar.getCurrentProvider() instanceof NowCoastTileProvider);
        ImageView legendImage = activity.findViewById(R.id.legendImage);
        assertEquals(R.drawable.maps_legend_radar, legend(legendImage));
        // Asks for tile x 3, y 5 at zoom 4; at zoom 4 a tile spans 2504688.54 m, so x runs from
        // -20037508.34 + 3 × 2504688.54 = -12523442.72, and y from 20037508.34 - 6 × 2504688.54 to
        // 20037508.34 - 5 × 2504688.54. That gives the BBOX the request must end with.
        Tile tile = radar.getTile(3, 5, 4);
        assertNotNull(tile);
        assertEquals(256, tile.width);
        assertTrue(tile.data.length > 0);
        assertTrue(server.hits.toString(), server.uris("").stream().anyMatch(r -> r.startsWith("/observations/ows?SERVICE=WMS")
                && r.contains("&REQUEST=GetMap&") && r.contains("&LAYERS=weather_radar_base_reflectivity_mosaic&")
                && r.endsWith("&BBOX=-12523442.717433,5009377.086973,-10018754.173946,7514065.630460")));

        // play: the frame times from nowCOAST's capabilities (every 10 minutes back from now), one overlay a frame; once
        // each has drawn a tile the animation starts at the oldest frame, with its time on the label
        long newest = System.currentTimeMillis() / 600000L * 600000L;
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Counting overlays first lets the checks below take only those added by play.
        int before = map.argsOf("addTileOverlay").size();
        activity.findViewById(R.id.playButton).performClick();
        TextView time = activity.findViewById(R.id.timeLabel);
        // While frames are being fetched the label reads "Loading...", and all the frame overlays
        // are added by then.
        RunApp.waitFor(() -> "Loading...".equals(time.getText().toString()));
        List<Object> frames = map.argsOf("addTileOverlay");
        assertEquals(15, frames.size() - before);
        // Clearing hits here leaves only the frame tiles' GetMap requests in the list read below.
        server.hits.clear();
        for (Object frame : frames.subList(before, frames.size()))
            assertNotNull(((TileOverlayOptions) frame).getTileProvider().getTile(3, 5, 4));
        RunApp.waitFor(() -> !"Loading...".equals(time.getText().toString()));
        // The oldest of the 15 frames is 14 × 10 = 140 minutes back, shown as "2 hours ago".
        assertEquals("2 hours ago", time.getText().toString());
        // A maximum of 14 gives seek positions 0 to 14, one for each of the 15 frames.
        assertEquals(14, ((android.widget.SeekBar) activity.findViewById(R.id.frameSeekBar)).getMax());
        // the frames run oldest to newest
        List<String> times = new java.util.ArrayList<>(), expected = new java.util.ArrayList<>();
        for (String r : server.uris("^/observations/ows\\?.*&REQUEST=GetMap&"))
            times.add(r.replaceAll(".*&TIME=([^&]*)&.*", "$1"));
        // Builds the expected times oldest first, from newest - 140 min up to newest.
        for (int i = 14; i >= 0; i--)
            expected.add(iso.format(new java.util.Date(newest - i * 600000L)));
        assertEquals(expected, times);
        activity.findViewById(R.id.playButton).performClick();

        // the user picks the Mesonet source: a new overlay, the base reflectivity legend
        Spinner source = activity.findViewById(R.id.imageLayerSpinner);
        assertEquals("Mesonet", source.getItemAtPosition(2));
        source.setSelection(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        overlays = radarOverlays(map);
        // Picking a source adds a second radar overlay to the record rather than replacing the
        // first one.
        assertEquals(2, overlays.size());
        assertTrue(overlays.get(1).getCurrentProvider() instanceof MesonetTileProvider);
        assertEquals(R.drawable.maps_legend_base_reflectivity, legend(legendImage));
        // play on Mesonet: its eleven frames from 50 minutes ago to now, drawn from its tile cache
        int mesonet = map.argsOf("addTileOverlay").size();
        activity.findViewById(R.id.playButton).performClick();
        // Eleven frames at 5-minute steps cover 50/5 + 1 = 11 times, from 50 minutes ago to now.
        RunApp.waitFor(() -> map.argsOf("addTileOverlay").size() - mesonet == 11);
        frames = map.argsOf("addTileOverlay");
        assertEquals(11, frames.size() - mesonet);
        server.hits.clear();
        for (Object frame : frames.subList(mesonet, frames.size()))
            assertNotNull(((TileOverlayOptions) frame).getTileProvider().getTile(3, 5, 4));
        RunApp.waitFor(() -> "50 min".equals(time.getText().toString()));
        assertEquals("50 min", time.getText().toString());
        // Tile paths are zoom/x/y, 4/3/5. The first cache request, for the oldest frame, carries
        // the m50m layer suffix, and the eleventh, for the newest frame, carries none. Query
        // strings are stripped before comparing.
        assertEquals(List.of("/cache/tile.py/1.0.0/nexrad-n0q-900913-m50m/4/3/5.png", "/cache/tile.py/1.0.0/nexrad-n0q-900913/4/3/5.png"),
                List.of(server.uris("^/cache/").get(0).replaceAll("\\?.*", ""), server.uris("^/cache/").get(10).replaceAll("\\?.*", "")));
        // Walks the activity through the rest of its lifecycle so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
