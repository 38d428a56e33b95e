package app.resources2;

import android.location.Location;

/**
 * Registered with WeatherView.registerCallback under a string key.
 */
public interface LocationCallback {

	public void setLocation(Location l);

	public boolean isReady();

	public boolean isSelected();

	public String getName();

	public void refresh();

	public boolean isVisible();

	public void hide();

	public void show2();

	public void updateLocation(Location l, boolean refresh);

	public void reset();

}
