/*
 * Supplies AbstractWeatherLayer with fixed values for the tropical weather map of outlook areas
 * and storm tracks. Each override returns a constant: the folder, service and dataset names,
 * service type, export operation and layer ids, plus a legend, labels and one product. The
 * constructor forwards its arguments to the base layer.
 */
package layers;

import app.resources2.Drawables;
import app.resources2.WeatherView;
import app.weather.AbstractWeatherLayer;

/**
 * NHC tropical weather: outlook areas and active storm tracks and cones.
 */
public class TropicalStormsLayer extends AbstractWeatherLayer
{
	public TropicalStormsLayer(String providerName, WeatherView context, String imageFormat)
	{
		super(providerName, context, imageFormat);
	}

	/**
	 * Does nothing, since the layer offers only the one product from getProducts.
	 */
	@Override
	public void setProduct(String value) { }

	/**
	 * Nine comma-separated layer ids, 0 through 8, are requested in one go.
	 */
	@Override
	protected String getLayerIds() { return "0,1,2,3,4,5,6,7,8"; }

	@Override
	protected String getServiceName() { return "tropical"; }

	@Override
	protected String getDatasetName() { return "NHC_tropical_weather"; }

	@Override
	protected String getExportOperation() { return "export"; }

	@Override
	protected String getServiceType() { return "MapServer"; }

	@Override
	protected String getFolder() { return "tropical"; }

	/**
	 * Uses the same legend as the tropical cyclones layer.
	 */
	@Override
	public int getLegendId() { return Drawables.legendTropical; }

	@Override
	public String getProviderName() { return "Tropical Storms"; }

	@Override
	public String getProduct() { return "Tropical Weather"; }

	@Override
	public String[] getProducts() { return new String[] { "Tropical Weather" }; }

	@Override
	public boolean isTimeSensitive() { return true; }
}
