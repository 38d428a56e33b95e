/*
 * Serves colorized satellite imagery from one fixed tile service, with no product choice, legend
 * or time frames. Requests skip the shared permit limiter, and buildTileUrl reads earthliveHost on
 * every call, so a changed host applies to tiles built after the change.
 */
package weather.tiles;

import java.util.Locale;

import app.resources2.WeatherView;

public class ColorizedSatelliteProvider extends MapTileProvider
{
	/** Host of the colorized satellite tiles; a run can point it elsewhere. */
	public static String earthliveHost = "https://earthlive.maptiles.arcgis.com";

	public ColorizedSatelliteProvider(String layer, WeatherView host)
	{
		super(layer, host);
	}

	@Override
	public boolean usesPermits()
	{
		return false;
	}

	@Override
	public void setProduct(String product)
	{

	}

	@Override
	public int getLegendId()
	{
		return -1;
	}

	@Override
	public String getProviderName()
	{
		return "Colorized Satellite";
	}

	@Override
	public String[] getTimeSuffixes()
	{
		return null;
	}

	@Override
	public String getProduct()
	{
		return "Colorized Satellite";
	}

	@Override
	public String[] getProducts()
	{
		return new String[]{"Colorized Satellite"};
	}

	@Override
	public synchronized String buildTileUrl(int x, int y, int zoomLevel, String product)
	{
		// The service path puts the row before the column, so x=3, y=5, zoomLevel=4 gives
		// ".../tile/4/5/3". The product argument is ignored.
		return String.format(Locale.US, earthliveHost + "/arcgis/rest/services/GOES/GOES31C/MapServer/tile/%d/%d/%d", zoomLevel, y, x);
	}

	@Override
	public boolean isTimeSensitive()
	{
		return true;
	}

}
