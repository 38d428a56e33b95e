/*
 * Supplies AbstractWeatherLayer with fixed values for the peak storm surge map. Each override
 * returns a constant: the folder, service and dataset names, service type, export operation and
 * layer id, plus the legend, provider label and a single product. The base layer is handed the
 * provider name, view and image format unchanged.
 */
package layers;

import app.resources2.Drawables;
import app.resources2.WeatherView;
import app.weather.AbstractWeatherLayer;

/**
 * NHC peak storm surge forecast of the active storms.
 */
public class StormSurgeLayer extends AbstractWeatherLayer
{
	public StormSurgeLayer(String providerName, WeatherView context, String imageFormat)
	{
		super(providerName, context, imageFormat);
	}

	/**
	 * Does nothing, since getProducts offers only one product and there is nothing to switch to.
	 */
	@Override
	public void setProduct(String value) { }

	/**
	 * Asks for only layer "0" of the dataset.
	 */
	@Override
	protected String getLayerIds() { return "0"; }

	@Override
	protected String getServiceName() { return "tropical"; }

	@Override
	protected String getDatasetName() { return "NHC_PeakStormSurge"; }

	@Override
	protected String getExportOperation() { return "export"; }

	@Override
	protected String getServiceType() { return "MapServer"; }

	@Override
	protected String getFolder() { return "tropical"; }

	@Override
	public int getLegendId() { return Drawables.legendStormSurge; }

	@Override
	public String getProviderName() { return "Storm Surge"; }

	@Override
	public String getProduct() { return "Peak Storm Surge"; }

	@Override
	public String[] getProducts() { return new String[] { "Peak Storm Surge" }; }

	@Override
	public boolean isTimeSensitive() { return true; }
}
