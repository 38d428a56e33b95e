/*
 * Shows precipitation forecast totals from a single MapServer dataset. The selected period label
 * chooses which single layer id is exported.
 */
package app.weather;

import app.resources2.Drawables;
import app.resources2.WeatherView;

public class PrecipitationLayer extends AbstractWeatherLayer
{
	/**
	 * Holds one layer id, not a list. The ids do not follow the order of the labels; for example
	 * "6 Hours" is layer 7 and "24 hours" is layer 1.
	 */
	private String layerId;
	private String selectedOption;
	
	public PrecipitationLayer( String providerName, WeatherView context, String imageFormat)
	{
		super( providerName, context, imageFormat);
		selectedOption = "6 Hours";
		layerId = "7";
	}

	/**
	 * Returns true, as RadarLayer does.
	 */
	@Override
	public boolean isRetryable() { return true; }

	@Override
	public void setProduct( String value)
	{	
		selectedOption = value;
		
		// Matching is exact and case-sensitive. An unknown label is stored in selectedOption while
		// layerId keeps its earlier value.
		switch( value)
		{
			case "6 Hours":
				layerId = "7";
				break;
				
			// Lower-case "hours" matches the getProducts entry; a label of "24 Hours" would fall
			// through with no change.
			case "24 hours":
				layerId = "1";
				break;
				
			case "2 Days":
				layerId = "8";
				break;
				
			case "3 Days":
				layerId = "9";
				break;
				
			case "5 Days":
				layerId = "10";
				break;
				
			case "7 Days":
				layerId = "11";
				break;
				
			case "Day 2 Only":
				layerId = "2";
				break;
				
			case "Day 3 Only":
				layerId = "3";
				break;
				
			case "Days 4 & 5":
				layerId = "4";
				break;
				
			case "Days 6 & 7":
				layerId = "5";
				break;
		}
	}
	
	@Override
	protected String getLayerIds() { return layerId; }

	@Override
	protected String getServiceName() { return "precip"; }

	@Override
	protected String getExportOperation() { return "export"; }

	@Override
	protected String getServiceType() { return "MapServer"; }

	@Override
	public String getFolder() { return "vector"; }

	@Override
	protected String getDatasetName() { return "wpc_qpf"; }

	@Override
	public int getLegendId() { return Drawables.legendPrecipitation; }
	
	@Override
	public String getProviderName() { return "Precipitation Forecast (QPF)"; }
	
	@Override
	public String getProduct() { return selectedOption; }
	
	/**
	 * Ten labels, listed in switch order; each call returns a new array.
	 */
	@Override
	public String[] getProducts() 
	{ 
		return new String[] 
		{ 
			"6 Hours", 
			"24 hours",
			"2 Days",
			"3 Days",
			"5 Days",
			"7 Days",
			"Day 2 Only",
			"Day 3 Only",
			"Days 4 & 5",
			"Days 6 & 7"
		};
	}

	@Override
	public boolean isTimeSensitive() { return true; }	
}
