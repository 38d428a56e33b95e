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

	public void closeDrawer();

	public void updateLocation(Location l, boolean refresh);

	public void reset();

	/**
	 * Back is taken by a tab whose drawer is showing; handling it closes the drawer.
	 */
	public default boolean canHandleBack() {
		return isReady();
	}

	public default void handleBack() {
		closeDrawer();
	}

}
