/*
 * Supplies AbstractWeatherLayer with fixed values for the tropical cyclone summary map. Each
 * override returns a constant: the folder, service and dataset names, service type, export
 * operation and layer ids, plus a legend, labels and one product. The constructor passes its
 * arguments straight to the base layer.
 */
package layers;

import app.resources2.Drawables;
import app.resources2.WeatherView;
import app.weather.AbstractWeatherLayer;

/**
 * NHC summary of the active tropical cyclones.
 */
public class TropicalCyclonesLayer extends AbstractWeatherLayer
{
	public TropicalCyclonesLayer(String providerName, WeatherView context, String imageFormat)
	{
		super(providerName, context, imageFormat);
	}

	/**
	 * Does nothing, since getProducts lists a single product and there is nothing to switch to.
	 */
	@Override
	public void setProduct(String value) { }

	/**
	 * Four comma-separated layer ids, 0 through 3, are requested together.
	 */
	@Override
	protected String getLayerIds() { return "0,1,2,3"; }

	@Override
	protected String getServiceName() { return "tropical"; }

	@Override
	protected String getDatasetName() { return "NHC_tropical_weather_summary"; }

	@Override
	protected String getExportOperation() { return "export"; }

	@Override
	protected String getServiceType() { return "MapServer"; }

	@Override
	protected String getFolder() { return "tropical"; }

	/**
	 * Shares its legend with the tropical storms layer.
	 */
	@Override
	public int getLegendId() { return Drawables.legendTropical; }

	@Override
	public String getProviderName() { return "Tropical Cyclones"; }

	@Override
	public String getProduct() { return "Tropical Cyclones"; }

	@Override
	public String[] getProducts() { return new String[] { "Tropical Cyclones" }; }

	@Override
	public boolean isTimeSensitive() { return true; }
}
