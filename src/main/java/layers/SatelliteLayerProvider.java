/*
 * The band chosen by setProduct sets the WMS layer name that NowCoastTileProvider uses for both
 * tile requests and the capabilities lookup of frame times, so each band reads its own times.
 */
package layers;

import app.resources2.WeatherView;

/**
 * GOES satellite bands from the nowCOAST WMS. Unknown band names keep the current band.
 */
public class SatelliteLayerProvider extends NowCoastTileProvider
{
	private String product = "Long Wave";
	private String layerName = "goes_longwave_imagery";

	public SatelliteLayerProvider(String layer, WeatherView host, String imageFormat)
	{
		super(layer, host, imageFormat);
	}

	@Override
	public String getServiceName()
	{
		return "satellite";
	}

	@Override
	protected String getLayerName()
	{
		return layerName;
	}

	@Override
	public void setProduct(String product)
	{
		// Each accepted name is one of getProducts, so the label and the layer name always stay in
		// step.
		switch (product)
		{
			case "Long Wave":
				layerName = "goes_longwave_imagery";
				break;
			case "Short Wave":
				layerName = "goes_shortwave_imagery";
				break;
			case "Visible":
				layerName = "goes_visible_imagery";
				break;
			case "Water Vapor":
				layerName = "goes_water_vapor_imagery";
				break;
			default:
				return;
		}
		this.product = product;
	}

	@Override
	public int getLegendId()
	{
		// Returns -1 instead of a Drawables legend id.
		return -1;
	}

	@Override
	public String getProviderName()
	{
		return "Satellite";
	}

	@Override
	public String getProduct()
	{
		return product;
	}

	@Override
	public String[] getProducts()
	{
		return new String[] { "Long Wave", "Short Wave", "Visible", "Water Vapor" };
	}
}
