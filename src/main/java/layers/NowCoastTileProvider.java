package layers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.io.IOManager;
import app.resources2.Drawables;
import app.resources2.WeatherView;
import services.ServiceUrls;
import weather.tiles.MapTileProvider;
import weather.util.DateUtils;
import weather.util.TextHelper;

/**
 * nowCOAST radar mosaic, drawn from the nowCOAST WMS. The layer given to the constructor is the
 * frame time in epoch milliseconds, or null for the latest image. Subclasses pick another
 * workspace and layer of the same server.
 */
public class NowCoastTileProvider extends MapTileProvider
{
	private static final Pattern PERIOD = Pattern.compile("PT(\\d+)([HM])");
	private final String imageFormat;

	public NowCoastTileProvider(String layer, WeatherView host, String imageFormat)
	{
		super(layer, host);
		this.imageFormat = imageFormat;
	}

	/**
	 * The nowCOAST workspace the layer belongs to.
	 */
	public String getServiceName()
	{
		return "observations";
	}

	protected String getLayerName()
	{
		return "weather_radar_base_reflectivity_mosaic";
	}

	@Override
	public boolean usesPermits()
	{
		return ServiceUrls.rateLimitNowcoast;
	}

	@Override
	public void setProduct(String product)
	{
	}

	@Override
	public int getLegendId()
	{
		return Drawables.legendRadar;
	}

	@Override
	public String getProviderName()
	{
		return "Radar NowCOAST";
	}

	@Override
	public String getProduct()
	{
		return "Base Reflectivity";
	}

	@Override
	public String[] getProducts()
	{
		return new String[] { "Base Reflectivity" };
	}

	@Override
	public boolean isTimeSensitive()
	{
		return false;
	}

	private String getServiceUrl()
	{
		return ServiceUrls.nowcoastBaseUrl + "/" + getServiceName() + "/ows?SERVICE=WMS&VERSION=1.3.0";
	}

	/**
	 * Web Mercator bounds of the tile as minX,minY,maxX,maxY, rows counting down from the top.
	 */
	private String computeBbox(int x, int y, int zoom)
	{
		double size = 4.007501669578488E7 / Math.pow(2.0, zoom);
		return String.format(Locale.US, "%f,%f,%f,%f",
				-2.003750834789244E7 + x * size,
				2.003750834789244E7 - (y + 1) * size,
				-2.003750834789244E7 + (x + 1) * size,
				2.003750834789244E7 - y * size);
	}

	@Override
	public String buildTileUrl(int x, int y, int zoomLevel, String time)
	{
		String timeParam = "";
		if (time != null && !time.isEmpty())
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			timeParam = "&TIME=" + format.format(new Date(Long.parseLong(time)));
		}
		return String.format(Locale.US, "%s&REQUEST=GetMap&FORMAT=%s&TRANSPARENT=true&LAYERS=%s&STYLES=&CRS=EPSG:3857&WIDTH=%d&HEIGHT=%d%s&BBOX=%s",
				getServiceUrl(),
				"png32".equals(imageFormat) ? "image/png" : "image/png8",
				getLayerName(),
				getTileWidth(),
				getTileHeight(),
				timeParam,
				computeBbox(x, y, zoomLevel));
	}

	/**
	 * Reads the layer's time dimension from the capabilities document: either a list of times or
	 * a start/end/period interval. Returns up to 15 times in epoch milliseconds, newest first, or
	 * null when the document cannot be read.
	 */
	@Override
	public String[] getTimeSuffixes()
	{
		String caps = IOManager.fetchWebPage(getServiceUrl() + "&REQUEST=GetCapabilities");
		if (caps == null) return null;
		int at = caps.indexOf("<Name>" + getLayerName() + "</Name>");
		String dimension = TextHelper.substringBetweenFrom(caps, "<Dimension name=\"time\"", "</Dimension>", at);
		if (at < 0 || dimension == null) return null;
		String values = dimension.substring(dimension.indexOf('>') + 1).trim();

		List<String> times = new ArrayList<>();
		String[] interval = values.split("/");
		if (interval.length == 3)
		{
			Date end = parseTime(interval[1]);
			if (end == null) return null;
			Date start = parseTime(interval[0]);
			long step = 10 * 60000L;
			Matcher m = PERIOD.matcher(interval[2]);
			if (m.find())
			{
				step = Long.parseLong(m.group(1)) * ("H".equals(m.group(2)) ? 3600000L : 60000L);
			}
			for (int i = 0; i < 15 && (start == null || end.getTime() - i * step >= start.getTime()); i++)
			{
				times.add(String.valueOf(end.getTime() - i * step));
			}
		}
		else
		{
			String[] list = values.split(",");
			for (int i = list.length - 1; i >= 0 && times.size() < 15; i--)
			{
				Date date = parseTime(list[i]);
				if (date != null) times.add(String.valueOf(date.getTime()));
			}
		}
		return times.isEmpty() ? null : times.toArray(new String[0]);
	}

	private static Date parseTime(String text)
	{
		return DateUtils.parseDate(text, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US),
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US));
	}
}
