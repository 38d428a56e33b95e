/*
 * Every method returns a constant, so the layer always requests the same folder, service, dataset
 * and layers, drawn as png32, and offers one product.
 */
package layers;

import app.resources2.Drawables;
import app.resources2.WeatherView;
import app.weather.AbstractWeatherLayer;

/**
 * NWS watches, warnings and advisories from NOAA's map services, the alerts overlay used when
 * the alerts provider is not nowCOAST.
 */
public class HazardsLayer extends AbstractWeatherLayer
{
	public HazardsLayer(String providerName, WeatherView context)
	{
		// The image format is fixed here rather than taken from the caller as the nowCOAST layers
		// do.
		super(providerName, context, "png32");
	}

	/**
	 * Left empty because getProducts offers a single product, so there is nothing to switch.
	 */
	@Override
	public void setProduct(String value) { }

	@Override
	protected String getLayerIds() { return "0,1"; }

	@Override
	protected String getServiceName() { return "WWA"; }

	@Override
	protected String getDatasetName() { return "watch_warn_adv"; }

	@Override
	protected String getExportOperation() { return "export"; }

	@Override
	protected String getServiceType() { return "MapServer"; }

	@Override
	protected String getFolder() { return "eventdriven"; }

	@Override
	public int getLegendId() { return Drawables.legendAlerts; }

	@Override
	public String getProviderName() { return "Hazards"; }

	@Override
	public String getProduct() { return "Watches, Warnings, Advisories"; }

	@Override
	public String[] getProducts() { return new String[] { "Watches, Warnings, Advisories" }; }

	@Override
	public boolean isTimeSensitive() { return true; }
}
