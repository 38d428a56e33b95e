/*
 * Offers four satellite bands and a colorized view through one provider. It forwards URL, legend,
 * permit, retry and timing queries to whichever delegate is selected. The band delegate is built
 * with the given layer, host and time suffix and is selected at start. setProduct chooses the
 * delegate by product name.
 */
package weather.tiles;

import layers.SatelliteLayerProvider;

import app.resources2.WeatherView;

public class SatelliteTileProvider extends MapTileProvider
{
	private final SatelliteLayerProvider satelliteLayerProvider;
	private final ColorizedSatelliteProvider colorizedProvider;
	private MapTileProvider currentProvider;

	public SatelliteTileProvider(String layer, WeatherView host, String timeSuffix)
	{
		super(layer, host);
		satelliteLayerProvider = new SatelliteLayerProvider(layer, host, timeSuffix);
		colorizedProvider = new ColorizedSatelliteProvider(layer, host);
		currentProvider = satelliteLayerProvider;
	}

	@Override
	public boolean usesPermits()
	{
		return currentProvider.usesPermits();
	}

	@Override
	public boolean isRetryable()
	{
		return currentProvider.isRetryable();
	}

	@Override
	public void setProduct(String product)
	{
		// A band name selects the band delegate and is passed on so that delegate switches band.
		// "Colorized Satellite" only switches the delegate, and any other name changes nothing.
		switch (product)
		{
			case "Short Wave":
			case "Long Wave":
			case "Visible":
			case "Water Vapor":
				currentProvider = satelliteLayerProvider;
				satelliteLayerProvider.setProduct(product);
				break;
			case "Colorized Satellite":
				currentProvider = colorizedProvider;
		}
	}

	public MapTileProvider getCurrentProvider()
	{
		return currentProvider;
	}

	@Override
	public int getLegendId()
	{
		return currentProvider.getLegendId();
	}

	@Override
	public String getProviderName()
	{
		return currentProvider.getProviderName();
	}

	@Override
	public String[] getTimeSuffixes()
	{
		return currentProvider.getTimeSuffixes();
	}

	@Override
	public String getProduct()
	{
		return currentProvider.getProduct();
	}

	@Override
	public String[] getProducts()
	{
		// Lists the product names of both delegates; getProduct instead returns the current
		// delegate's own value.
		return new String[] { "Long Wave", "Short Wave", "Visible", "Water Vapor", "Colorized Satellite" };
	}

	@Override
	public String buildTileUrl(int x, int y, int zoomLevel, String product)
	{
		return currentProvider.buildTileUrl(x, y, zoomLevel, product);
	}

	@Override
	public boolean isTimeSensitive()
	{
		return currentProvider.isTimeSensitive();
	}

}
