/*
 * setProduct keeps the product label, dataset and layer id in step, and the base class builds
 * requests from them. Frame times come from fetchTimeExtent as a start and an end in epoch
 * milliseconds and are turned into UTC time stamps here; buildTileUrl turns each stamp back into
 * milliseconds before the base request is built.
 */
package layers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

import app.resources2.Drawables;
import app.resources2.WeatherView;
import app.weather.AbstractWeatherLayer;
import weather.util.DateUtils;

/**
 * National Digital Forecast Database surface forecasts. Frames are forecast times: the layer given
 * to the constructor is an ISO 8601 time stamp in UTC, which the request sends as epoch
 * milliseconds.
 */
public class NdfdLayer extends AbstractWeatherLayer
{
	private String product = "Temperature";
	private String datasetName = "NDFD_temp";
	private String layerIds = "0";

	public NdfdLayer(String providerName, WeatherView context, String imageFormat)
	{
		super(providerName, context, imageFormat);
	}

	@Override
	public void setProduct(String value)
	{
		// Unknown products keep the current dataset.
		switch (value)
		{
			case "Temperature":
				datasetName = "NDFD_temp";
				layerIds = "0";
				break;
			case "Wind Speed":
				datasetName = "NDFD_wind";
				layerIds = "0";
				break;
			case "Sky Cover":
				datasetName = "NDFD_sky";
				layerIds = "0";
				break;
			case "Precipitation Chance":
				datasetName = "NDFD_precip";
				layerIds = "0";
				break;
			// Shares the precipitation dataset with Precipitation Chance and differs only by layer
			// id 1.
			case "Precipitation Amount":
				datasetName = "NDFD_precip";
				layerIds = "1";
				break;
			default:
				return;
		}
		product = value;
	}

	@Override
	protected String getLayerIds() { return layerIds; }

	@Override
	protected String getServiceName() { return "NDFD"; }

	@Override
	protected String getDatasetName() { return datasetName; }

	@Override
	protected String getExportOperation() { return "export"; }

	@Override
	protected String getServiceType() { return "MapServer"; }

	@Override
	protected String getFolder() { return "raster"; }

	@Override
	public int getLegendId() { return Drawables.legendNdfd; }

	@Override
	public String getProviderName() { return "Surface Forecasts (NDFD)"; }

	@Override
	public String getProduct() { return product; }

	@Override
	public String[] getProducts()
	{
		return new String[] { "Temperature", "Wind Speed", "Sky Cover", "Precipitation Chance", "Precipitation Amount" };
	}

	@Override
	public boolean isTimeSensitive() { return false; }

	/**
	 * Forecast times every 3 hours across the service's time extent, latest first, as UTC time
	 * stamps. Null when the extent cannot be read.
	 */
	@Override
	public String[] getTimeSuffixes()
	{
		JSONArray range = fetchTimeExtent();
		if (range == null) return null;
		try
		{
			// Index 0 is the start and index 1 the end of the extent; a missing or non-numeric
			// entry throws JSONException and the method returns null.
			long start = range.getLong(0);
			long end = range.getLong(1);
			SimpleDateFormat format = DateUtils.getTimeStampFormat();
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			List<String> times = new ArrayList<>();
			// Steps back 3 hours from end while still at or after start; for example start 03:00
			// and end 12:00 give 12:00, 09:00, 06:00, 03:00. If end is before start the array is
			// empty, not null.
			for (long time = end; time >= start; time -= 3 * 3600000L)
			{
				times.add(format.format(new Date(time)));
			}
			return times.toArray(new String[0]);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public synchronized String buildTileUrl(int x, int y, int zoom, String time)
	{
		Date date = DateUtils.parseDate(time, DateUtils.getTimeStampFormat());
		// A null time, or one that does not parse, reaches the base as null.
		return super.buildTileUrl(x, y, zoom, date == null ? null : String.valueOf(date.getTime()));
	}
}
