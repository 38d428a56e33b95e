/*
 * Wraps three radar tile sources behind one provider and forwards nearly every query to the
 * selected one. All three delegates are built up front with the same layer, host and time suffix,
 * and NowCOAST starts selected. setProduct switches the delegate by provider name, so getProducts
 * lists provider names while getProduct reports the delegate's own product. getTile is inherited,
 * so fetching, caching and limiting run in this wrapper, while URLs and the permit choice come
 * from the delegate.
 */
package weather.tiles;

import app.resources2.WeatherView;

import app.weather.RadarLayer;

import layers.NowCoastTileProvider;

public class CompositeTileProvider extends MapTileProvider
{
	private final NowCoastTileProvider nowCoastProvider;
	private final RadarLayer cloudGisProvider;
	private final MesonetTileProvider mesonetProvider;
	private MapTileProvider currentProvider;

	/**
	 * Gives a provider name's position in getProducts: "Cloud GIS" is 1 and "Mesonet" is 2. Any
	 * other name, "NowCOAST" included, falls through to 0.
	 */
	public static int getProviderIndex(String name) {
		switch (name) {
			case "Cloud GIS": return 1;
			case "Mesonet": return 2;
		}
		return 0;
	}
	public CompositeTileProvider(String layer, WeatherView host, String timeSuffix)
	{
		super(layer, host);
		nowCoastProvider = new NowCoastTileProvider(layer, host, timeSuffix);
		cloudGisProvider = new RadarLayer(layer, host, timeSuffix);
		mesonetProvider = new MesonetTileProvider(layer, host);
		currentProvider = nowCoastProvider;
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
	public void setProduct(String provider)
	{
		// A name matching no case keeps the current delegate.
		switch (provider)
		{
			case "NowCOAST":
				currentProvider = nowCoastProvider;
				break;
			case "Cloud GIS":
				currentProvider = cloudGisProvider;
				break;
			case "Mesonet":
				currentProvider = mesonetProvider;
				break;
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
		// These names are the values setProduct accepts, in the order getProviderIndex numbers
		// them.
		return new String[]{
				"NowCOAST",
				"Cloud GIS",
				"Mesonet",
		};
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
