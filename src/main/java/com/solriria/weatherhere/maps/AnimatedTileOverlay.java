/*
 * Plays a timed series of map tile layers as animation frames. addFrames builds one tile provider
 * for each new timestamp and adds it to a TileOverlayBuffer. A RingBuffer of the same capacity,
 * 15, holds the timestamp strings that getFrameLabel turns into labels. A frame is shown by giving
 * its overlay the requested transparency and setting the previous frame back to 1.0, which hides
 * it in Google Maps. Tile sources report loading through frameChecker, which posts its overlay
 * work to the Handler and fires the loaded callback once every frame has requested its tiles. Most
 * methods read tiles without a null check, so initialize must run first.
 */
package com.solriria.weatherhere.maps;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;

import app.io.RingBuffer;
import layers.NdfdLayer;
import weather.tiles.CompositeTileProvider;
import weather.tiles.MapTileProvider;
import weather.tiles.MesonetTileProvider;
import weather.tiles.SatelliteTileProvider;
import app.resources2.WeatherView;
import weather.util.DateUtils;
import weather.util.TextHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class AnimatedTileOverlay {
    private Handler handler;
    private Runnable loadedCallback;
    private TileOverlayBuffer tiles;
    /**
     * Index of the frame now shown, or -1 when none has been shown since creation or clear.
     */
    private int currentFrame = -1;
    private RingBuffer timestamps;

    AnimatedTileOverlay() {
    }

    void initialize(GoogleMap map) {
        // A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
        // that has one; posted overlay changes then run on that thread.
        handler = new Handler();
        tiles = new TileOverlayBuffer(map, 15);
        timestamps = new RingBuffer(15);
    }

    public boolean isEmpty2() {
        return tiles.isEmpty();
    }

    boolean hasTiles() {
        return tiles != null;
    }

    /**
     * Returns the legend id of the first frame's tile source, not a frame index, and -1 when there
     * are no frames.
     */
    int getFirstFrameIndex() {
        if (tiles != null && !tiles.isEmpty())
            return tiles.getTileSource(0).getLegendId();
        else
            return -1;
    }

    /**
     * True only when every frame's source reports its tiles requested, and false when there are no
     * frames at all.
     */
    public boolean allFramesLoaded() {
        if (tiles == null || tiles.isEmpty())
            return false;

        for (int i = 0; i < tiles.size(); i++) {
            if (!tiles.getTileSource(i).isTileRequested())
                return false;
        }

        return true;
    }

    /**
     * Keeps the first size entries; null and arrays no longer than size are returned as they are.
     */
    private String[] truncate(String[] values, int size) {
        if (values != null && values.length > size) {
            String[] trunc = new String[size];

            System.arraycopy(values, 0, trunc, 0, size);
            return trunc;
        }

        return values;
    }

    private int indexOfString(String[] strings, String str) {
        // Returns the index of the array element equal to <str>.
        // Returns -1 if the array is null or is empty or doesn't contain <str>.
        if (strings == null) {
            return -1;
        }

        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals(str))
                return i;
        }

        return -1;
    }

    /**
     * Any transparency other than 1.0 means the overlay is at least partly visible, since 1.0 is
     * fully transparent in Google Maps.
     */
    private boolean isTranslucent(int index) {
        return tiles.getOverlay(index).getTransparency() != 1.0f;
    }

    private void resetTransparency(int index) {
        tiles.getOverlay(index).setTransparency(1.0f);
    }

    private void setTransparency2(int index, float value) {
        tiles.getOverlay(index).setTransparency(value);
    }

    public void addFrames(MapTileProvider provider, String[] values, float transparency, String product, WeatherView weatherView) {
        // Add tile overlays for the newly available times.

        // clone, the order is reversed below so newest last
        String[] times = values.clone();
        // clear leaves timestamps null, so the first batch after a clear starts a new buffer.
        if (timestamps == null)
            timestamps = new RingBuffer(15);

        // Composite and satellite providers wrap another provider; the wrapped one picks the
        // branch below and supplies the product and provider name.
        MapTileProvider currentProvider = provider;
        if (provider instanceof CompositeTileProvider)
            currentProvider = ((CompositeTileProvider) provider).getCurrentProvider();
        else if (provider instanceof SatelliteTileProvider)
            currentProvider = ((SatelliteTileProvider) provider).getCurrentProvider();


        if (currentProvider instanceof NdfdLayer) { // reverse and truncate first for NDFD
            // After reversing, leading times that are already past are dropped while more than one
            // entry is left, so at least one always remains, and then the first 15 are kept.
            TextHelper.reverseArray(times);

            // trim past NDFD times
            while (times.length > 1 &&
                    new Date().after(DateUtils.parseDate(times[0], DateUtils.getTimeStampFormat()))) {
                times = Arrays.copyOfRange(times, 1, times.length);
            }

            times = truncate(times, 15);
        } else { // truncate first for anything except NDFD
            // Truncating before reversing keeps the first 15 entries in their incoming order, and
            // the reverse then puts the last of them at the front.
            times = truncate(times, 15);

            TextHelper.reverseArray(times);
        }

        int overlapIdx = 0;
        if (currentProvider instanceof MesonetTileProvider) {
            // handle station layers as exception
            if (!(isEmpty2())) {
                clearTileCaches();
                return;
            } else {
                // add all the timestamps if this is the first batch
                for (int i = overlapIdx; i < times.length; i++) {
                    MesonetTileProvider station = new MesonetTileProvider(times[i], weatherView);
                    // getProduct gives Mesonet's layer id, so the display name whose layer id
                    // matches it is set.
                    for (String name : station.getProducts()) {
                        station.setProduct(name);
                        if (station.getProduct().equals(currentProvider.getProduct())) break;
                    }

                    tiles.add(station, transparency);
                    timestamps.add(times[i]);
                }
            }
        } else {
            // Skips times that are already loaded. Example: the newest stored value is t3 and
            // times is [t1,t2,t3,t4,t5], so the index is 2, then 3, and only t4 and t5 are added.
            // If t3 is absent, -1 becomes 0 and every time is added.
            if (!timestamps.isEmpty()) {
                overlapIdx = indexOfString(times, (String) timestamps.get(timestamps.size() - 1));
                overlapIdx++; // don't duplicate
            }

            Log.d("MapsFragment", "overlap: " + overlapIdx);
            Log.d("MapsFragment", "times.length: " + times.length);

            for (int i = overlapIdx; i < times.length; i++) {
                MapTileProvider layer = MapsFragment.createLayerFor(currentProvider.getProviderName(),
                        String.valueOf(times[i]), product, weatherView);
                layer.setProduct(currentProvider.getProduct());

                // Once the buffer holds 15 frames, each add removes the overlay in the oldest slot
                // and reuses that slot.
                tiles.add(layer, transparency);
                timestamps.add(times[i]);
            }
        }
    }

    /**
     * Relative codes are handled first: an empty string means the current frame, and a code
     * starting with "-m" shows its third and fourth characters as minutes, so "-m15m" gives "15
     * min".
     */
    public String getFrameLabel(int idx, Context ctx) {
        if (timestamps == null) {
            return "Current";
        } else {
            if (timestamps.get(idx) == null) {
                return "Error";
            } else if (((String) timestamps.get(idx)).isEmpty()) {
                return "Current";
            } else if (((String) timestamps.get(idx)).equals("-m05m")) {
                return "5 min";
            } else if (((String) timestamps.get(idx)).startsWith("-m")) {
                return ((String) timestamps.get(idx)).substring(2, 4) + " min";
            }
        }

        try {
            // A numeric timestamp is read as a long and shown relative to now; any other text
            // falls through to date parsing.
            long frameTime = Long.parseLong((String) timestamps.get(idx));
            return DateUtils.formatRelativeTime(frameTime, ctx);
        } catch (NumberFormatException exc) {
            Date frameTime = DateUtils.parseDate((String) timestamps.get(idx),
                    DateUtils.getTimeStampFormat());

            if (frameTime == null)
                return "NA";

            // Example: a frame 12 hours ahead that falls tomorrow gets a plain date, while a frame
            // 3 hours ahead keeps relative wording.
            if (Math.abs(System.currentTimeMillis() - frameTime.getTime())
                    > 36000000L && !DateUtils.isSameDay(frameTime, new Date())) {
                // frame more than 10 hours away and not today
                return DateUtils.formatDate(frameTime,
                        TimeZone.getDefault());
            }

            // use standard relative formatting
            return DateUtils.formatRelativeTime(frameTime.getTime(), ctx);
        }
    }

    /**
     * Hides every frame but leaves currentFrame unchanged.
     */
    void resetTransparencies() {
        for (int i = 0; i < tiles.size(); i++) {
            resetTransparency(i);
        }
    }

    // Remove the cached tiles to force Android to redownload the images.

    private void clearTileCaches() {
        for (int i = 0; i < tiles.size(); i++) {
            tiles.getOverlay(i).clearTileCache();
        }
    }

    public void clear() {
        // Remove the tile overlays and reset.
        timestamps = null;
        currentFrame = -1;
        // After this, getFrameCount is 0, so showFrame rejects every index until new frames are
        // added.
        tiles.clear();
    }

    /**
     * Only sources present at this moment receive frameChecker, or null when the callback is null;
     * frames added later are not wired up by this call.
     */
    void registerLoadedCallback(Runnable callback) {
        loadedCallback = callback;

        Runnable pendingCallback = callback == null ? null : frameChecker;

        if (tiles != null && !tiles.isEmpty()) {
            for (int i = 0; i < tiles.size(); i++) {
                tiles.getTileSource(i).setPendingCallback(pendingCallback);
            }
        }
    }

    /**
     * Applies the provided {@code transparency} to the current frame.
     */
    void applyCurrentTransparency(float transparency) {
        // Does nothing before any frame has been shown.
        if (tiles != null && currentFrame != -1)
            setTransparency2(currentFrame, transparency);
    }

    public void showFrame(int index, float transparency, Runnable onFrameShown) {
        if (index < 0 || index >= getFrameCount()) {
            Log.d("AnimatedTileOverlay", "Invalid index " + index);
            return;
        }

        // The new frame is made visible before the old one is hidden, so the map never goes blank
        // between the two steps.
        setTransparency2(index, transparency);

        // Showing the current frame again only updates its transparency.
        if (currentFrame != -1 && currentFrame != index) {
            resetTransparency(currentFrame);
        }

        currentFrame = index;

        if (onFrameShown != null) {
            onFrameShown.run();
        }
    }

    public int getFrameCount() {
        return tiles.size();
    }

    /**
     * Runs through the sources' pending callbacks. The overlay changes are posted to the handler,
     * while the completeness check runs on the calling thread.
     */
    private final Runnable frameChecker = new Runnable() {
        // Checks whether all frames have finished loading.
        @Override
        public void run() {
            // hide loaded translucent frames, then give the last of them the first frame's transparency
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Overlay 0 sets the reference value. Example: frame 0 is at 0.4 and
                        // frames 1 and 3 are loaded and visible; both are hidden, then frame 3
                        // gets 0.4. If nothing is reset, lastReset stays 0 and frame 0 gets its
                        // own value back.
                        float frameTransparency = tiles.getOverlay(0).getTransparency();
                        int lastReset = 0;

                        for (int i = 0; i < tiles.size(); i++) {
                            if (tiles.getTileSource(i).isTileRequested() && isTranslucent(i)) {
                                resetTransparency(i);
                                lastReset = i;
                            }
                        }

                        setTransparency2(lastReset, frameTransparency);
                    } catch (NullPointerException exc) {
                        exc.printStackTrace();
                    }
                }
            });

            // Check if all frames have loaded, or return.
            for (int i = 0; i < tiles.size(); i++) {
                if (!tiles.getTileSource(i).isTileRequested()) {
                    return;
                }
            }

            // All frames have loaded. Notify the callback.
            if (loadedCallback != null)
                handler.post(loadedCallback);
            // Cleared so that one registration posts the loaded callback at most once.
            loadedCallback = null;
        }
    };

    /**
     * The no-argument constructor leaves it to the caller to call initialize.
     */
    AnimatedTileOverlay(GoogleMap map) {
        initialize(map);
    }
}
