/*
 * Exports base reflectivity radar images from an ImageServer service as a single fixed product.
 * The dataset name also serves as the layer id. Time suffixes come from the service's latest time,
 * not from multi-dimensional values.
 */
package app.weather;

import app.resources2.Drawables;
import app.resources2.WeatherView;

public class RadarLayer extends AbstractWeatherLayer
{
	public RadarLayer( String providerName, WeatherView context, String imageFormat)
	{
		super( providerName, context, imageFormat);
	}
	
	@Override
	public boolean isRetryable() { return true; }

	/**
	 * Ignores its argument, since only one product exists and getProduct() always returns it.
	 */
	@Override
	public void setProduct( String value) { }
	
	@Override
	protected String getLayerIds() { return "radar_base_reflectivity_time"; }

	@Override
	protected String getServiceName() { return "radar"; }

	@Override
	protected String getExportOperation() { return "exportImage"; }

	@Override
	protected String getServiceType() { return "ImageServer"; }

	@Override
	public String getFolder() { return "eventdriven"; }

	@Override
	protected String getDatasetName() { return "radar_base_reflectivity_time"; }

	@Override
	public int getLegendId() { return Drawables.legendRadar; }
	
	@Override
	public String getProviderName() { return "Cloud GIS Radar"; }

	@Override
	public String[] getTimeSuffixes()
	{
		// Falls back to the current time when getLatestTime() reports an error with -1, or returns
		// any value at or below zero.
		long latestTime = getLatestTime();
		
        if( latestTime <= 0) 
        	latestTime = System.currentTimeMillis();
        
        // Gives 15 stamps, 10 minutes (600000 ms) apart, counting back from the latest time: T,
        // T−600000, down to T−8400000.
        return buildTimestamps( latestTime, 10);
	}
	
	@Override
	public String getProduct() { return "Base Reflectivity"; }
	
	@Override
	public String[] getProducts() 
	{ 
		return new String[] 
		{ 
			"Base Reflectivity"
		};
	}
	
	@Override
	public boolean isTimeSensitive() { return false; }
}
