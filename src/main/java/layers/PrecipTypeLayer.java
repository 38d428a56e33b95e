/*
 * Points AbstractWeatherLayer at the MRMS precipitation type image service with fixed values, a
 * single product and png32 output; setProduct has nothing to switch, and frame times are left to
 * the base class.
 */
package layers;

import app.resources2.Drawables;
import app.resources2.WeatherView;
import app.weather.AbstractWeatherLayer;

/**
 * MRMS surface precipitation type from NOAA's map services. Its frames come from the service's
 * time extent.
 */
public class PrecipTypeLayer extends AbstractWeatherLayer
{
	public PrecipTypeLayer(String providerName, WeatherView context)
	{
		super(providerName, context, "png32");
	}

	@Override
	public void setProduct(String value) { }

	/**
	 * The layer id is the dataset name rather than a number as in the MapServer layers.
	 */
	@Override
	protected String getLayerIds() { return "mrms_precip_type"; }

	@Override
	protected String getServiceName() { return "obs"; }

	@Override
	protected String getDatasetName() { return "mrms_precip_type"; }

	/**
	 * exportImage pairs with the ImageServer type below; the MapServer layers use export.
	 */
	@Override
	protected String getExportOperation() { return "exportImage"; }

	@Override
	protected String getServiceType() { return "ImageServer"; }

	@Override
	protected String getFolder() { return "raster"; }

	@Override
	public int getLegendId() { return Drawables.legendPrecipitation; }

	@Override
	public String getProviderName() { return "Precipitation Type"; }

	@Override
	public String getProduct() { return "Precipitation Type"; }

	@Override
	public String[] getProducts() { return new String[] { "Precipitation Type" }; }

	@Override
	public boolean isTimeSensitive() { return false; }
}
