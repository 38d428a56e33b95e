/*
 * Exports air-quality raster images from an ImageServer service, one dataset at a time. The
 * selected product label picks the dataset name and the legend drawable. That dataset name is used
 * both as the dataset segment of the request path and as the layer id, so tile requests and time
 * lookups in AbstractWeatherLayer always refer to the same dataset.
 */
package app.weather;

import app.resources2.Drawables;
import app.resources2.WeatherView;

public class AirQualityLayer extends AbstractWeatherLayer
{
	/**
	 * Returned by both getDatasetName() and getLayerIds(). In a tile URL the folder, service,
	 * dataset, type and operation segments become raster, air_quality, this name, ImageServer and
	 * exportImage, and layers=show: carries this same name.
	 */
	private String datasetName;
	private String selectedOption;
	/**
	 * Holds a legend drawable id, not a title; getLegendId() returns it.
	 */
	private int titleResId;
	
	/**
	 * These defaults equal what setProduct("Surface Smoke") would assign, so a fresh layer matches
	 * its reported product.
	 */
	public AirQualityLayer( String providerName, WeatherView context, String imageFormat)
	{
		super( providerName, context, imageFormat);
		selectedOption = "Surface Smoke";
		datasetName = "ndgd_smoke_sfc_1hr_avg_time";
		titleResId = Drawables.legendSmoke;
	}
	
	@Override
	public void setProduct( String value)
	{	
		// Assigned before the switch. If the label matches no case, the label is still stored
		// while datasetName and titleResId keep their previous values. A null value throws
		// NullPointerException in the switch after this assignment.
		selectedOption = value;
		
		switch( value)
		{
			case "Surface Smoke":
				datasetName = "ndgd_smoke_sfc_1hr_avg_time";
				titleResId = Drawables.legendSmoke;
				break;
				
			case "Vertical Smoke":
				datasetName = "ndgd_smoke_vert_1hr_avg_time";
				titleResId = Drawables.legendSmoke;
				break;

			case "Surface Dust":
				datasetName = "ndgd_dust_sfc_time";
				titleResId = Drawables.legendDust;
				break;
				
			case "Vertical Dust":
				datasetName = "ndgd_dust_vert_time";
				titleResId = Drawables.legendDust;
				break;
			
			// All six PM 2.5 products share the particulates legend; only the dataset differs.
			case "PM 2.5 1 Hour Avg":
				datasetName = "ndgd_apm25_hr01";
				titleResId = Drawables.legendParticulates;
				break;

			// Each "Bias Corrected" label maps to its uncorrected dataset name plus "_bc", for
			// example ndgd_apm25_hr01 becomes ndgd_apm25_hr01_bc.
			case "PM 2.5 1 Hour Avg Bias Corrected":
				datasetName= "ndgd_apm25_hr01_bc";
				titleResId = Drawables.legendParticulates;
				break;

			case "PM 2.5 24 Hour Avg":
				datasetName = "ndgd_apm25_hr24";
				titleResId = Drawables.legendParticulates;
				break;

			case "PM 2.5 24 Hour Avg Bias Corrected":
				datasetName = "ndgd_apm25_hr24_bc";
				titleResId = Drawables.legendParticulates;
				break;
			
			case "PM 2.5 1 Hour Max":
				datasetName = "ndgd_mpm25_hr01";
				titleResId = Drawables.legendParticulates;
				break;
				
			case "PM 2.5 1 Hour Max Bias Corrected":
				datasetName = "ndgd_mpm25_hr01_bc";
				titleResId = Drawables.legendParticulates;
				break;

			// All eight ozone products share the ozone legend.
			case "1 Hour Avg Ozone":
				datasetName = "ndgd_ozone_1hr_avg_time";
				titleResId = Drawables.legendOzone;
				break;
				
			case "1 Hour Avg Ozone Bias Corrected":
				datasetName = "ndgd_ozone_1hr_avg_time_bc";
				titleResId = Drawables.legendOzone;
				break;

			case "1 Hour Daily Ozone Max":
				datasetName = "ndgd_ozone_1hr_max_time";
				titleResId = Drawables.legendOzone;
				break;
				
			case "1 Hour Daily Ozone Max Bias Corrected":
				datasetName = "ndgd_ozone_1hr_max_time_bc";
				titleResId = Drawables.legendOzone;
				break;

			case "8 Hour Avg Ozone":
				datasetName = "ndgd_ozone_8hr_avg_time";
				titleResId = Drawables.legendOzone;
				break;

			case "8 Hour Avg Ozone Bias Corrected":
				datasetName = "ndgd_ozone_8hr_avg_time_bc";
				titleResId = Drawables.legendOzone;
				break;

			case "8 Hour Daily Ozone Max":
				datasetName = "ndgd_ozone_8hr_max_time";
				titleResId = Drawables.legendOzone;
				break;
				
			case "8 Hour Daily Ozone Max Bias Corrected":
				datasetName = "ndgd_ozone_8hr_max_time_bc";
				titleResId = Drawables.legendOzone;
				break;
		}
	}
	
	@Override
	protected String getLayerIds() { return datasetName; }

	/**
	 * Widened to public here, although the base class declares it protected, as are getFolder and
	 * getDatasetName.
	 */
	@Override
	public String getServiceName() { return "air_quality"; }

	@Override
	protected String getExportOperation() { return "exportImage"; }

	@Override
	protected String getServiceType() { return "ImageServer"; }

	@Override
	public String getFolder() { return "raster"; }

	@Override
	public String getDatasetName() { return datasetName; }

	@Override
	public int getLegendId() { return titleResId; }
	
	@Override
	public String getProviderName() { return "Air Quality"; }
	
	@Override
	public String getProduct() { return selectedOption; }
	
	/**
	 * Returns a new array of the 18 labels, in the same order as the switch cases; each label must
	 * match its case string exactly for setProduct to change the dataset.
	 */
	@Override
	public String[] getProducts() 
	{ 
		return new String[] 
		{ 
			"Surface Smoke", 
			"Vertical Smoke",
			"Surface Dust",
			"Vertical Dust",
			"PM 2.5 1 Hour Avg",
			"PM 2.5 1 Hour Avg Bias Corrected",
			"PM 2.5 24 Hour Avg",
			"PM 2.5 24 Hour Avg Bias Corrected",
			"PM 2.5 1 Hour Max",
			"PM 2.5 1 Hour Max Bias Corrected",
			"1 Hour Avg Ozone",
			"1 Hour Avg Ozone Bias Corrected",
			"1 Hour Daily Ozone Max",
			"1 Hour Daily Ozone Max Bias Corrected",
			"8 Hour Avg Ozone",
			"8 Hour Avg Ozone Bias Corrected",
			"8 Hour Daily Ozone Max",
			"8 Hour Daily Ozone Max Bias Corrected"
		};
	}

	/**
	 * Returns false, unlike OutlookLayer and PrecipitationLayer.
	 */
	@Override
	public boolean isTimeSensitive() { return false; }	
}
