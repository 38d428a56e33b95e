/*
 * Only the workspace, layer name, legend and labels differ from NowCoastTileProvider, so URL
 * building, frame times and permit use are inherited; like the radar base it is not time sensitive
 * and ignores setProduct.
 */
package layers;

import app.resources2.Drawables;
import app.resources2.WeatherView;

/**
 * Lightning strike density from the nowCOAST WMS.
 */
public class LightningLayer extends NowCoastTileProvider
{
	public LightningLayer(String layer, WeatherView host, String imageFormat)
	{
		super(layer, host, imageFormat);
	}

	@Override
	public String getServiceName()
	{
		return "lightning_detection";
	}

	@Override
	protected String getLayerName()
	{
		return "ldn_lightning_strike_density";
	}

	@Override
	public int getLegendId()
	{
		return Drawables.legendLightning;
	}

	@Override
	public String getProviderName()
	{
		return "Lightning Detection";
	}

	@Override
	public String getProduct()
	{
		return "Strike Density";
	}

	@Override
	public String[] getProducts()
	{
		return new String[] { "Strike Density" };
	}
}
