package com.solriria.weatherhere.maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import weather.tiles.MapTileProvider;

/**
 * Circular buffer that keeps up to {@code capacity} tiles. Access to the
 * tiles should go through this class, which maps logical indices to slots.
 */
public class TileOverlayBuffer {
    // Total capacity (number of tiles)
    private int capacity;

    // modulo the capacity, corresponds to 0th tile
    private int start;

    // number of tiles. invariant: size <= capacity
    private int size;

    // slot of the most recently written tile
    private int lastIndex = -1;

    private GoogleMap map;
    private TileOverlay[] overlays;
    private MapTileProvider[] tileSources;

    /**
     * Slots start empty. Overlays reach the map only through add.
     */
    TileOverlayBuffer(GoogleMap map, int capacity) {
        this.map = map;
        this.capacity = capacity;
        this.tileSources = new MapTileProvider[capacity];
        this.overlays = new TileOverlay[capacity];
    }

    /**
     * Logical 0 is the oldest tile. With capacity 15, full and start 3, logical 0 maps to slot 3
     * and logical 12 maps to slot 0. Until full, start stays 0, so logical and physical indices
     * match.
     */
    private int toPhysicalIndex(int index) {
        if (index + start >= size) {
            return index + start - size;
        } else {
            return index + start;
        }
    }

    private boolean isFull() {
        return size == capacity;
    }

    public void add(MapTileProvider provider, float transparency) {
        // The write slot advances cyclically. When full, start moves past the slot about to be
        // overwritten, which drops the oldest tile.
        lastIndex++;

        if (lastIndex == capacity) {
            lastIndex = 0;
        }

        if (isFull()) {
            start++;
        }

        if (start == capacity) {
            start = 0;
        }

        // first physical write should not remove an overlay
        if (overlays[lastIndex] != null) {
            // A reused slot's old overlay is removed from the map so the replaced frame is no
            // longer drawn.
            overlays[lastIndex].remove();
        }

        TileOverlayOptions layerOptions = new TileOverlayOptions();
        layerOptions.tileProvider(provider);
        layerOptions.transparency(transparency);
        tileSources[lastIndex] = provider;
        overlays[lastIndex] = map.addTileOverlay(layerOptions);

        // size can't be larger than capacity
        if (size < capacity)
            size++;
    }

    /**
     * Capacity is kept. Every slot is emptied and its overlay removed from the map.
     */
    public void clear() {
        for (int i = 0; i < capacity; i++) {
            if (overlays[i] != null) {
                overlays[i].remove();
            }

            overlays[i] = null;
            tileSources[i] = null;
        }

        size = 0;
        start = 0;
        lastIndex = -1;
    }

    public MapTileProvider getTileSource(int i) {
        return tileSources[toPhysicalIndex(i)];
    }

    TileOverlay getOverlay(int i) {
        return overlays[toPhysicalIndex(i)];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }
}
