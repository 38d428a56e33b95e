/*
 * Map picker. A tap places a single marker titled "Loading..." with the rounded coordinates,
 * fetches the NWS points document for that spot, and retitles the marker with a formatted address
 * or "Not Available". Clicking the info window of a resolved marker returns its location and title
 * as the activity result. The map arrives asynchronously, and onMapReady wires all listeners once.
 * The first camera change centres on the intent's "location" extra or a default view, then
 * unregisters itself. The popup and the options menu share the map-type handling.
 */
package com.solriria.weatherhere.maps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.util.FileContainer;

import app.Ids;
import app.Layouts;
import app.Menus;
import app.forecast.loader.AddressFormatter;
import app.forecast.loader.NwsUrls;

import weather.util.GeoMath;

public class MapClickActivity extends FragmentActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener,
		OnMapReadyCallback {
	private GoogleMap map;
	private MarkerOptions markerOptions;

	private void loadMapAsync() {
		// Called from both onCreate and onResume; onMapReady ignores every callback after the
		// first.
		SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(Ids.map));

		mapFragment.getMapAsync(this);
	}

	private void redrawMarker() {
		// clear() removes everything, so at most one marker is ever on the map. markerOptions is
		// reused, so each redraw shows the latest position and title.
		map.clear();
		map.addMarker(this.markerOptions).showInfoWindow();
	}

	public boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Runs once, since the listener removes itself. Without a location the camera moves to
		// (40, -100) at the current zoom; otherwise it moves to the given point at zoom 10.
		Location loc = this.getIntent().getParcelableExtra("location");
		CameraUpdate cam;
		if (loc == null) {
			cam = CameraUpdateFactory.newLatLng(new LatLng(40, -100));
		} else {
			cam = CameraUpdateFactory.newLatLngZoom(
					new LatLng(loc.getLatitude(), loc.getLongitude()), 10);
		}
		map.moveCamera(cam);
		map.setOnCameraChangeListener(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.activityMapClick);
		getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		loadMapAsync();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(Menus.mapLayers, menu);
		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Placeholder titles are excluded so only a resolved address is returned; "desc" carries
		// that address text.
		if (marker.getTitle() != null
				&& !marker.getTitle().equals("Loading...")
				&& !marker.getTitle().equals("Not Available")) {
			Intent resultIntent = new Intent();
			LatLng coord = marker.getPosition();
			resultIntent.putExtra("location", GeoLocator.createLocation(coord.latitude, coord.longitude));
			resultIntent.putExtra("desc", marker.getTitle());
			setResult(Activity.RESULT_OK, resultIntent);
			MapClickActivity.this.finish();
		}
	}

	public void onLayerPressed(View v) {
		final PopupMenu popup = new PopupMenu(this, v);
		// Reuses the options-menu resource and routes choices to onOptionsItemSelected;
		// onPrepareOptionsMenu lets the activity adjust the items before showing.
		popup.getMenuInflater().inflate(Menus.mapLayers,
				popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				onOptionsItemSelected(item);
				return true;
			}
		});
		onPrepareOptionsMenu(popup.getMenu());
		popup.show();
	}

	@Override
	public void onMapClick(final LatLng coord) {
			// The tap listener is only registered in onMapReady, after markerOptions exists.
			// Coordinates are rounded to six decimals for the snippet.
			final String loc = GeoMath.roundTo(coord.latitude, 6) + ", "
					+ GeoMath.roundTo(coord.longitude, 6);
			markerOptions.position(coord);
			markerOptions.title("Loading...");
			markerOptions.snippet("GPS: " + loc);
			redrawMarker();
			final String url = NwsUrls.pointsUrl(GeoLocator.createLocation(coord.latitude, coord.longitude));
			final FileContainer fileContainer = new FileContainer(new Handler());
			fileContainer.fetch(url, new Runnable() {
				public void run() {
					// A newer tap has moved the marker; this result belongs to an older point.
					if (!coord.equals(markerOptions.getPosition())) {
						return;
					}
					// AddressFormatter returns null when no address can be formed, which becomes
					// "Not Available"; onInfoWindowClick refuses that title.
					String address = AddressFormatter.format(fileContainer.getData(url));
					if(address == null) {
						address = "Not Available";
					}
					markerOptions.title(address);
					redrawMarker();
					Log.d("MapClickActivity", "onGeocodedComplete");
				}
			});
	}

	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false keeps the map's default marker behaviour of centring and showing the
		// info window.
		return false;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// onResume requests the map again, so later callbacks return here instead of
		// re-registering listeners and discarding markerOptions.
		if (this.map != null) return;

		map = googleMap;

		map.getUiSettings().setZoomControlsEnabled(true);
		if (hasLocationPermission()) {
			map.setMyLocationEnabled(true);
		}
		map.setOnMapClickListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);
		map.setOnCameraChangeListener(this);
		// A one-pixel scroll causes a camera change, which triggers onCameraChange to apply the
		// initial position.
		map.moveCamera(CameraUpdateFactory.scrollBy(1, 1));
		markerOptions = new MarkerOptions();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before the map is ready, the choice goes straight to the superclass.
		if (this.map == null) return super.onOptionsItemSelected(item);
		if (item.getItemId() == Ids.mapTypeNormal) {
			this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (item.getItemId() == Ids.mapTypeSatellite) {
			this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if (item.getItemId() == Ids.mapTypeHybrid) {
			this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (item.getItemId() == Ids.mapTypeTerrain) {
			this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadMapAsync();
	}
}
