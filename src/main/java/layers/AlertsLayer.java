package layers;

import app.resources2.Drawables;
import app.resources2.WeatherView;

/**
 * Watches, warnings and advisories from the nowCOAST WMS. AlertsLoader queries the same layer
 * for the alerts at a tapped point.
 */
public class AlertsLayer extends NowCoastTileProvider
{
	public AlertsLayer(String layer, WeatherView host, String imageFormat)
	{
		super(layer, host, imageFormat);
	}

	@Override
	public String getServiceName()
	{
		return "alerts";
	}

	@Override
	protected String getLayerName()
	{
		return "watches_warnings_advisories";
	}

	/**
	 * Size in pixels of the feature query image. The query point I=50, J=50 is its centre.
	 */
	public int getWidth()
	{
		return 101;
	}

	public int getHeight()
	{
		return 101;
	}

	/**
	 * Queries take a permit from the shared limiter when the tiles do.
	 */
	public boolean isRateLimited()
	{
		return usesPermits();
	}

	@Override
	public int getLegendId()
	{
		return Drawables.legendAlerts;
	}

	@Override
	public String getProviderName()
	{
		return "Alerts";
	}

	@Override
	public String getProduct()
	{
		return "Watches, Warnings, Advisories";
	}

	@Override
	public String[] getProducts()
	{
		return new String[] { "Watches, Warnings, Advisories" };
	}

	@Override
	public boolean isTimeSensitive()
	{
		return true;
	}
}
