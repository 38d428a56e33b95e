package app.weather;

import app.io.IOManager;
import app.resources2.WeatherView;

import weather.tiles.MapTileProvider;
import weather.util.TextHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractWeatherLayer extends MapTileProvider
{
	/** Host of the map services (layer time info and image export); a run can point it elsewhere. */
	public static String mapservicesHost = "https://mapservices.weather.noaa.gov";
	private final String imageFormat;
	
	protected AbstractWeatherLayer( String providerName, WeatherView context, String imageFormat)
	{
		super( providerName, context);
		this.imageFormat = imageFormat;
	}
	
	@Override
	public boolean usesPermits() { return false; }

	/**
	 * Returns minX,minY,maxX,maxY in Web Mercator meters. Rows count down from the top, hence y +
	 * 1 for the bottom edge. Example: zoom 1, x 1, y 0 gives 0,0 to 20037508.34,20037508.34.
	 * Locale.US keeps '.' as the decimal mark, so commas only separate the values.
	 */
	private String computeBbox( int x, int y, int zoom)
	{
		// Width of one tile in Web Mercator meters at this zoom
		double originResolution = 4.007501669578488E7 / Math.pow( 2.0, zoom);
	
		// Get the x and y cell minimum (bottom-left) filters
		double min_x_res = -2.003750834789244E7 + ((double)x) * originResolution;
		double min_y_res = 2.003750834789244E7 - ((double)(y + 1)) * originResolution;
	
		// Get the x and y cell maximum (top-right) filters
		double max_x_res = -2.003750834789244E7 + ((double)(x + 1)) * originResolution;
		double max_y_res = 2.003750834789244E7 - ((double)y) * originResolution;
	
		// Bounds in Web Mercator (EPSG:3857)
		return String.format( Locale.US, "%f,%f,%f,%f", min_x_res, min_y_res, max_x_res, max_y_res);
	}
	
	protected abstract String getLayerIds();
	
	/**
	 * Returns the service name.
	 * 
	 * @return The service name
	 */
	protected abstract String getServiceName();
	
	/**
	 * Returns the dataset name.
	 * 
	 * @return The dataset name
	 */
	protected abstract String getDatasetName();
	
	/**
	 * Returns the operation to perform on the service to create an image of the dataset.
	 * 
	 * @return The service operation
	 */
	protected abstract String getExportOperation();
	
	/**
	 * Returns the REST service type.
	 * 
	 * @return The REST service type
	 */
	protected abstract  String getServiceType();
	
	/**
	 * Returns the REST folder where the service/dataset can be found.
	 * 
	 * @return The REST folder that the service resides beneath
	 */
	protected abstract String getFolder();
	
	/** 
	 * Gets the latest available date and time in milliseconds.
	 * 
	 * @return The latest available time in milliseconds, returns -1 in the case of an error
	 */
	protected long getLatestTime()
	{
		try
		{
			// Index 1 is taken as the latest time. A null extent makes getLong throw, and the
			// broad catch turns that, like any failure, into -1.
			return fetchTimeExtent().getLong( 1);
		}
		catch( Exception ex)
		{
			ex.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Retrieves the json for the time extent range supported by the service for the call to {@link #getLatestTime()}
	 * 
	 * @return The JSONArray containing the time extent range
	 */
	protected JSONArray fetchTimeExtent()
	{
		JSONObject json = 
			IOManager.fetchJson
			( 
				String.format
				( 
					Locale.US, 
					mapservicesHost + "/%s/rest/services/%s/%s/%s/%s?f=pjson", 
					getFolder(),
					getServiceName(),
					getDatasetName(),
					getServiceType(),
					""
				),
				true
			);
		
		try
		{
			// A failed fetch gives null. A response without timeInfo or timeExtent throws, which
			// also ends in null.
			if( json != null)
				return json.getJSONObject( "timeInfo").getJSONArray( "timeExtent");
		}
		catch( JSONException ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds a set of timestamps Spaced at intervalMinutes starting at the supplied time and working backwards in time
	 * 
	 * @param startTime Beginning time for the timestamps
	 * @param intervalMinutes Number of minutes between each timestamp
	 * 
	 * @return A String[] containing the list of time stamp params
	 */
	protected String[] buildTimestamps( long startTime, long intervalMinutes)
	{
		// Always 15 entries, newest first. Example: 10 minutes gives steps of 600000 ms, so the
		// last entry is startTime minus 8400000.
		String[] values = new String[ 15];
		long interval = intervalMinutes * 60000L;
		values[ 0] = "" + startTime;
		
		for( int i = 1; i < 15; i++)
			values[ i] = "" + ( startTime - ( i * interval));
		
		return values;
	}
	
	/**
	 * Builds a set of timestamps with even spacing within smallest and largest. The first entry is
	 * empty and the remaining values are in reverse (ie largest to smallest)
	 * 
	 * @param smallest Smallest time value to work with
	 * @param largest Largest time value to work with
	 * 
	 * @return A String[] containing the list of time stamp params built with an even distribution
	 */
	protected String[] buildEvenTimestamps( long smallest, long largest)
	{
		// Integer division truncates, and neither bound is emitted. Example: 0 and 1500 give "",
		// then 1400, 1300 down to 100.
		long increment = ( largest - smallest) / 15L;
		String[] timeStamps = new String[ 15];
		timeStamps[ 0] = "";
		
		for( int count = 1; count < timeStamps.length; count++)
			timeStamps[ count] = "" + ( largest - ( count * increment));
		
		return timeStamps;
	}

	protected String[] fetchMultiDimensionalValues()
	{
		String htmlCode = 
			IOManager.fetchWebPage
			( 
				String.format
				( 
					Locale.US,
					mapservicesHost + "/%s/rest/services/%s/%s/%s/%s?f=pjson",
					getFolder(),
			        getServiceName(),
			        getDatasetName(),
			        getServiceType(),
			        "multiDimensionalInfo"
				)
			);
		
		if( htmlCode == null) 
			return null;
		
		String text =
			TextHelper.substringBetween
			( 
				htmlCode, 
				"\"values\": [", 
				"]"
			);
		
		// With no "values" list, this returns null and the caller falls back to the time extent.
		if( text == null) 
			return null;
		
		// If no '[' remains, indexOf returns -1 and substring(0) keeps the whole text.
		text = 
			text.substring
			( 
				text.indexOf( "[") + 
				1
			);
		
		String[] timeStamps = text.split( ",");
		
		for( int count = 0; count < timeStamps.length; count++)
			timeStamps[ count] = timeStamps[ count].trim();

		TextHelper.reverseArray( timeStamps);
		return timeStamps;
	}
	
	@Override
	public String[] getTimeSuffixes()
	{
		// Fallback order: dimension values, then an even split of the time extent, then 15 stamps
		// 10 minutes apart from now. A missing extent returns null without the last fallback.
		String[] timeValues = fetchMultiDimensionalValues();
		
		if( timeValues != null) 
			return timeValues;
		
		JSONArray range = fetchTimeExtent();
        
		if( range == null) 
			return null;
		
		try
		{
			return buildEvenTimestamps( range.getLong( 0), range.getLong( 1));
		}
		catch( JSONException ex)
		{
			ex.printStackTrace();
		}
		
		return buildTimestamps( System.currentTimeMillis(), 10);
	}
	
	@Override
	public synchronized String buildTileUrl( int x, int y, int zoom, String time)
	{
		// Without this, String.format would write a null time as the text "null".
		if( time == null) 
			time = "";
		
		return 
			String.format
			(
				Locale.US,
				mapservicesHost + "/%s/rest/services/%s/%s/%s/%s?bboxSR=3857&imageSR=3857&transparent=true&f=image&dpi=96&layers=show:%s&bbox=%s&format=%s&size=%s,%s&time=%s",
		        getFolder(),
		        getServiceName(),
		        getDatasetName(),
		        getServiceType(),
		        getExportOperation(),
		        getLayerIds(),
		        computeBbox( x,  y,  zoom),
		        imageFormat,
		        getTileWidth(),
		        getTileHeight(), 
		        time
		    );
	}
}
