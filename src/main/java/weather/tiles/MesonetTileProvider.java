/*
 * Builds tile URLs for the Mesonet radar and precipitation cache around one selected layer id held
 * in layerName. setProduct turns a display name from getProducts into that id. getLegendId,
 * getProduct, isTimeSensitive and buildTileUrl all read it. Requests skip the permit limiter.
 */
package weather.tiles;

import java.util.Locale;

import app.resources2.Drawables;
import app.resources2.WeatherView;

public class MesonetTileProvider extends MapTileProvider
{
	/** Host of the Mesonet tile cache; a run can point it elsewhere. */
	public static String mesonetHost = "https://mesonet.agron.iastate.edu";

	private String layerName = "nexrad-n0q-900913";

	public MesonetTileProvider(String layer, WeatherView host)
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
		// A name matching no case keeps the current layer. "HSR" is accepted here although
		// getProducts does not list it.
		switch (product)
		{
			case "Base Reflectivity":
				layerName = "nexrad-n0q-900913";
				break;
			case "Composite Reflectivity":
				layerName = "nexrad-n0r-900913";
				break;
			case "1 Hr Precipitation":
				layerName = "q2-n1p-900913";
				break;
			case "24 Hr Precipitation":
				layerName = "q2-p24h-900913";
				break;
			case "48 Hr Precipitation":
				layerName = "q2-p48h-900913";
				break;
			case "72 Hr Precipitation":
				layerName = "q2-p72h-900913";
				break;
			case "HSR":
				layerName = "q2-hsr-900913";
				break;
		}
	}

	@Override
	public int getLegendId()
	{
		// The checks run in this order so the one-hour layer gets its own legend before the "q2"
		// prefix gives the remaining precipitation layers the shared one.
		if (layerName.equals("nexrad-n0q-900913")) return Drawables.legendBaseReflectivity;
		if (layerName.equals("nexrad-n0r-900913")) return Drawables.legendCompositeReflectivity;
		if (layerName.equals("q2-n1p-900913")) return Drawables.legendOneHourPrecipitation;
		if (layerName.startsWith("q2")) return Drawables.legendPrecipitation;
		return -1;
	}

	@Override
	public String getProviderName()
	{
		return "Mesonet";
	}

	@Override
	public String[] getTimeSuffixes()
	{
		return new String[] { "", "-m05m", "-m10m", "-m15m", "-m20m", "-m25m", "-m30m", "-m35m", "-m40m", "-m45m", "-m50m" };
	}

	@Override
	public String getProduct()
	{
		// Returns the layer id, not the display name: after setProduct("24 Hr Precipitation") this
		// is "q2-p24h-900913".
		return layerName;
	}

	@Override
	public String[] getProducts()
	{
		return new String[] {
				"Base Reflectivity",
				"Composite Reflectivity",
				"1 Hr Precipitation",
				"24 Hr Precipitation",
				"48 Hr Precipitation",
				"72 Hr Precipitation",
		};
	}


	@Override
	public String buildTileUrl(int x, int y, int zoomLevel, String product)
	{
		String url;
		if (product == null)
		{
			url = String.format(Locale.US, mesonetHost + "/cache/tile.py/1.0.0/%s/%d/%d/%d.png", layerName, zoomLevel, x, y);
		}
		else
		{
			// The product is appended to the layer id as a suffix: "-m05m" at zoom 5, x 8, y 12
			// gives ".../nexrad-n0q-900913-m05m/5/8/12.png".
			url = String.format(Locale.US, mesonetHost + "/cache/tile.py/1.0.0/%s%s/%d/%d/%d.png", layerName, product, zoomLevel, x, y);
		}
		// Appending the current time in milliseconds gives each request a distinct URL.
		return url + "?" + System.currentTimeMillis();
	}

	@Override
	public boolean isTimeSensitive()
	{
		// Only the two reflectivity layers report false.
		return !(layerName.equals("nexrad-n0q-900913") || layerName.equals("nexrad-n0r-900913"));
	}
}
