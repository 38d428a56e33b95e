/*
 * Shows the national forecast chart as an overlay, drawn from a MapServer export. The product
 * picks a forecast day, and each day maps to its own run of eleven layer ids. The dataset name
 * stays the same for every day.
 */
package app.weather;

import app.resources2.Drawables;
import app.resources2.WeatherView;

public class OutlookLayer extends AbstractWeatherLayer
{
	/**
	 * Comma-separated ids sent in layers=show:. Day n starts at 1 + 12 × (n − 1): Day 2 gives 13
	 * through 23, and Day 3 gives 25 through 35.
	 */
	private String layerIds;
	private String selectedOption;
	
	public OutlookLayer( String providerName, WeatherView context, String imageFormat)
	{
		super( providerName, context, imageFormat);
		selectedOption = "Day 1";
		layerIds = "1,2,3,4,5,6,7,8,9,10,11";
		
		// Day 1 1,2,3,4,5,6,7,8,9,10,11
		// Day 2 13,14,15,16,17,18,19,20,21,22,23
		// Day 3 25,26,27,28,29,30,31,32,33,34,35
	}
	
	@Override
	public void setProduct( String value)
	{	
		// An unmatched label is stored here, but layerIds keeps the previous day's ids.
		selectedOption = value;
		
		switch( value)
		{
			case "Day 1":
				layerIds = "1,2,3,4,5,6,7,8,9,10,11";
				break;
				
			case "Day 2":
				layerIds = "13,14,15,16,17,18,19,20,21,22,23";
				break;
				
			case "Day 3":
				layerIds = "25,26,27,28,29,30,31,32,33,34,35";
				break;
		}
	}
	
	@Override
	protected String getLayerIds() { return layerIds; }

	@Override
	protected String getServiceName() { return "outlooks"; }

	@Override
	protected String getExportOperation() { return "export"; }

	@Override
	protected String getServiceType() { return "MapServer"; }

	@Override
	public String getFolder() { return "vector"; }

	@Override
	protected String getDatasetName() { return "natl_fcst_wx_chart"; }

	/**
	 * Overrides the inherited maximum zoom with a value from Drawables.
	 */
	@Override
	public int getMaxZoom() { return Drawables.forecastChartMaxZoom; }

	@Override
	public int getLegendId() { return Drawables.legendForecastChart; }
	
	@Override
	public String getProviderName() { return "Forecast Charts / Fronts"; }
	
	/**
	 * Returns true; none of the other layers shown override this.
	 */
	@Override
	public boolean isOverlay() { return true; }

	@Override
	public String getProduct() { return selectedOption; }
	
	@Override
	public String[] getProducts() 
	{ 
		return new String[] 
		{ 
			"Day 1", 
			"Day 2",
			"Day 3"
		};
	}
	
	@Override
	public boolean isTimeSensitive() { return true; }
}
