/*
 * Finds the device's position with a GeoLocator and hands the best fix to the hosting activity
 * through its WeatherView interface. updateLocation sets the "locate" source to updating and
 * registers the three runnables with the locator once. It then either feeds a supplied or cached
 * location straight in, or starts or resumes the locator. On a found fix, the "notification"
 * dialog is dismissed and the location shown; on a timeout, the locate layout appears, and
 * clicking it opens that dialog. The locator is parcelled into the saved state, released in onStop
 * and restarted in onStart when it was marked running.
 */
package com.solriria.weatherhere.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.Ids;
import app.Layouts;
import app.resources2.LocationCallback;
import app.resources2.WeatherView;

import dialog.NotificationFragment;

public class LocateFragment extends Fragment implements LocationCallback {
	private WeatherView contentListener;
	/**
	 * A Handler binds to the Looper of the thread that creates it; this one is handed to
	 * GeoLocator.init together with the callbacks.
	 */
	private Handler handler = new Handler();
	private GeoLocator geoLocator;
	final Runnable locationFoundTask = new Runnable() {
		public void run() {
			geoLocator.stop();
			// The early return matters because getActivity() is null once the fragment is
			// detached, and the dialog lookup below needs it; the locator is stopped either way.
			if (getActivity() == null) return;
			
			// dismiss the notification if it is shown
			NotificationFragment fragment
					= (NotificationFragment) getActivity().getSupportFragmentManager().findFragmentByTag("notification");
			if (fragment != null) {
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(fragment).commitAllowingStateLoss();
			}
			
			// Shows the locator's best location rather than any single fix, then clears the
			// "locate" updating flag that updateLocation set.
			contentListener.showLocation(geoLocator.getBestLocation());
			contentListener.setUpdating("locate", false);
		}
	};
	/**
	 * The failure callback does nothing, so a failed lookup leaves the updating flag and the
	 * layout as they were.
	 */
	final Runnable noOpTask = new Runnable() {
		public void run() {

		}
	};
	final Runnable showIfLocatingTask = new Runnable() {
		public void run() {
			// The layout is revealed only while the locator still reports running, so a timeout
			// that arrives after refresh() or stopLocating() shows nothing.
			if (isSelected()) {
				setLocateVisible(true);
			}
		}
	};
	private LinearLayout locateLayout;
	private LocateViewState viewState;
	
	public LocateFragment(){}
	
	private void startGeoUpdates() {
		// The isInitialized guard makes repeated calls from onActivityCreated, onStart and
		// updateLocation register callbacks and init only once per locator instance.
		if (!geoLocator.isInitialized()) {
			// add listeners
			geoLocator.setOnLocationFound(locationFoundTask);
			geoLocator.setOnFailure(noOpTask);
			geoLocator.setOnTimeout(showIfLocatingTask);
			geoLocator.init(getActivity(), handler);
		}
	}
	
	private void setupLocateButton() {
		// getView() is only non-null after onCreateView, which is why onActivityCreated calls
		// this; the dialog is added under the same "notification" tag that locationFoundTask
		// removes.
		locateLayout = (LinearLayout) getView().findViewById(Ids.locateLayout);
		locateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() == null) return;
				NotificationFragment fragment = new NotificationFragment();
				fragment.setTargetFragment(LocateFragment.this, 0);
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(fragment, "notification").commitAllowingStateLoss();
			}
		});
	}
	
	public GeoLocator getGeoLocator() {
		return geoLocator;
	}

	public void stopLocating() {
		setLocateVisible(false);
		// Only clears the gathered locations; the locator keeps running, unlike refresh(), which
		// stops it.
		if(geoLocator != null) {
			geoLocator.clearLocations();
		}
	}
	
	public void setLocateVisible(boolean visible) {
		if (locateLayout != null) {
			locateLayout.setVisibility(visible ? View.VISIBLE:View.GONE);
		}
	}

	@Override
	public void setLocation(Location location) {
		// The location argument is ignored; the host is only told to end typing.
		if (contentListener != null) {
			contentListener.endTyping();
		}
	}

	@Override
	public boolean isReady() {
		return false;
	}
	
	@Override
	public boolean isSelected() {
		// False after onDestroy, because onDestroy nulls the locator.
		return geoLocator != null && geoLocator.isRunning();
	}
	
	@Override
	public String getName() {
		return "locate";
	}

	@Override
	public void refresh() {
		if (geoLocator != null) {
			geoLocator.stop();
		}
		
		if (locateLayout != null) {
			locateLayout.setVisibility(View.GONE);
		}
		
		if(contentListener != null) {
			contentListener.setUpdating("locate", false);
		}
	}
	
	@Override
	public void updateLocation(Location location, boolean alwaysUpdate) {
		// Before onActivityCreated or after onDestroy, the request is deferred: "loadOnCreate"
		// makes onActivityCreated call contentListener.load() later. setArguments throws
		// IllegalStateException once state is saved; that is caught and logged, so the request is
		// then lost.
		if (geoLocator == null) {
			Log.d("LocateFragment", "load: geo == null");
			try {
				Bundle bundle = new Bundle();
				bundle.putBoolean("loadOnCreate", true);
				setArguments(bundle);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return;
		}
		
		contentListener.setUpdating("locate", true);
		startGeoUpdates();
		
		// Order of sources: an explicit location, then LocationService's last location while it is
		// listening, then resuming a running locator or starting it. Both shortcuts pass the fix
		// to geoLocator.onLocationFound instead of to the host directly.
		if (location != null) {
			geoLocator.onLocationFound(location);
			return;
		} else {
            LocationService serv = LocationService.getInstance(getContext());
            if (serv.isListening() && serv.getLastLocation() != null) {
                Log.d("LocateFragment", "Location from LocationService");
                geoLocator.onLocationFound(serv.getLastLocation());
                return;
            }
			if (geoLocator.isRunning()) {
				geoLocator.resume();
			} else {
				geoLocator.start();
			}
		}
	}
	
	@Override
	public void reset() {}
	
	@Override
	public void hide() {}
	
	@Override
	public void closeDrawer() {}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With a retained instance, the fields survive configuration changes, so the locator below
		// is only rebuilt when it is actually null.
		setRetainInstance(true);
		setupLocateButton();
		
		// restore view state
		if (savedInstanceState != null) {
			// A bundled state replaces the field; without a bundle, a retained instance falls back
			// to the state kept from its last onSaveInstanceState.
			viewState = savedInstanceState.getParcelable("viewState");
		}
		if (viewState != null) {
            locateLayout.setVisibility(viewState.visibility);
		}
		
		if (geoLocator == null) {
			// The locator is unparcelled from "geo" when restoring, otherwise a fresh one is made.
			geoLocator = savedInstanceState != null ?
					(GeoLocator)savedInstanceState.getParcelable("geo")
					:new GeoLocator();
			startGeoUpdates();
		}
		
		// Runs a load deferred by updateLocation; removing the key keeps it from firing again on
		// the next recreation.
		if (getArguments() != null
				&& getArguments().containsKey("loadOnCreate")) {
			this.contentListener.load();
			getArguments().remove("loadOnCreate");
		}
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host must implement WeatherView; otherwise attaching fails with a
			// ClassCastException naming the activity.
			contentListener = (WeatherView) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() +
					" must implement ContentListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Layouts.fragmentLocate,
				container, false);
	}
	
	@Override
	public void onDestroy() {
		Log.d("LocateFragment", "LocateFragment.onDestroy()");
		geoLocator = null;
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// save view state
		this.viewState = new LocateViewState();
		// Visibility is captured here so onActivityCreated can restore whether the locate layout
		// was showing.
		this.viewState.visibility = this.locateLayout.getVisibility();
		outState.putParcelable("viewState", this.viewState);
		outState.putParcelable("geo", geoLocator);
		super.onSaveInstanceState(outState);
	}
	
	// restores GPS updates for geoLocator
	// if needed
	@Override
	public void onStart() {
		Log.d("LocateFragment", "LocateFragment.onStart()");
		startGeoUpdates();
		// Restarts a locator that onStop released but left marked as running.
		if (geoLocator.isRunning()) {
			geoLocator.start();
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		Log.d("LocateFragment", "LocateFragment.onStop()");
		if (geoLocator.isRunning()) {
			geoLocator.release();
			// release() stops it and is followed by re-marking the locator as running, so
			// onStart() knows to restart it.
			geoLocator.setRunning(true);
		}
		// Cleared on every stop, so the host never shows locating as in progress while this
		// fragment is stopped.
		contentListener.setUpdating("locate", false);
		if (!geoLocator.isRunning()) geoLocator.release();
		super.onStop();
	}
}
