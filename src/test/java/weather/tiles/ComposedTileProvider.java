/*
 * Gives every tile the same URL array, whatever the x, y, zoom or product, so a test can feed a
 * fixed stack of layers to code that composes tiles. Every other member returns a fixed answer.
 */
package weather.tiles;

import app.resources2.WeatherView;

/** Test helper: a provider whose tiles are composed from the given URLs (base first), as a layered source's are. */
public class ComposedTileProvider extends MapTileProvider {
    /**
     * The array is stored as passed, not copied, so changes to a caller's explicit array show in
     * later tiles.
     */
    private final String[] urls;

    public ComposedTileProvider(WeatherView host, String... urls) {
        super("composed", host);
        this.urls = urls;
    }

    @Override public String[] getOverlayTileUrls(int x, int y, int zoomLevel, String product) { return urls; }
    @Override public String getProviderName() { return "composed"; }
    @Override public String[] getProducts() { return new String[]{"composed"}; }
    @Override public String getProduct() { return "composed"; }
    /**
     * The value is ignored, so getProduct stays "composed".
     */
    @Override public void setProduct(String product) { }
    @Override public boolean isTimeSensitive() { return false; }
    @Override public boolean usesPermits() { return false; }
    @Override public String buildTileUrl(int x, int y, int zoomLevel, String product) { return null; }
    @Override public int getLegendId() { return -1; }
    @Override public String[] getTimeSuffixes() { return null; }
}
