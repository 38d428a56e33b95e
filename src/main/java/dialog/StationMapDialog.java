/*
 * Shows a full-screen map of stations with a marker for the forecast location, and lets the user
 * pick a station by tapping its info window. When the map is ready, onMapReady reads the stations
 * from the activity's StationProvider, starts fetching missing observations and sets a default
 * camera. Each finished fetch runs a StationDataTask that posts a RefreshRunnable back here to
 * redraw markers and camera. The first camera-idle event refits the camera to the station
 * coordinates and then unregisters itself. The "currentLocation" and "currentStation" arguments
 * mark the forecast point and the station whose info window opens.
 */
package dialog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;

import java.util.List;

import dialog.StationListDialog.StationProvider;
import app.forecast.loader.ObservationLoader;
import resources.Layouts;
import resources.ViewIds;

public class StationMapDialog extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener {

    private GoogleMap map;
    private SupportMapFragment mapFragment = new SupportMapFragment();

    public StationMapDialog() {
        mapFragment.getMapAsync(this);
    }

    /**
     * Redraws from scratch. map.clear removes old markers first, so repeated calls from
     * RefreshRunnable do not stack duplicates. Stations that lack coordinates or observations are
     * skipped until their fetch fills in data or a placeholder.
     */
    void addStationMarkers(List<Station> stations) {
        if (stations != null) {
            map.clear();
            Location currentLocation = getArguments().getParcelable("currentLocation");
            String currentStation = getArguments().getString("currentStation");
            if (currentLocation != null) {
                LatLng location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(location);
                markerOptions.title("Forecast location");
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                map.addMarker(markerOptions);
            }
            Units units = Units.getInstance();
            for (Station station : stations) {
                if (station.hasCoordinates() && station.getObservations() != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    LatLng stationLocation = new LatLng(station.getLatitude(), station.getLongitude());
                    markerOptions.position(stationLocation);
                    markerOptions.title(station.getId());
                    Observations obs = station.getObservations();
                    String temp = "";
                    if (obs.hasTemperature()) {
                        // Example snippet shape: "Temp: <temp><unit>  Wind: <dir> <speed> <unit>".
                        // The direction is added only inside the wind part, so it disappears when
                        // there is no wind speed.
                        temp = "Temp: " + obs.getRoundedTemperature(units) + units.getTemperatureUnitName();
                    }
                    String winddir = "";
                    if (obs.hasValidWindDirection()) {
                        winddir = obs.getWindDirectionMedium() + " ";
                    }
                    String ws = "";
                    if (obs.hasWindSpeed()) {
                        ws = "  Wind: " + winddir + obs.getRoundedWindSpeed(units) + " " + units.getSpeedUnitName();
                    }
                    markerOptions.snippet(temp + ws);
                    Marker marker = map.addMarker(markerOptions);
                    // Only the current station's info window is opened, since the map shows one
                    // info window at a time.
                    if (currentStation != null && currentStation.equals(station.getId())) {
                        marker.showInfoWindow();
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null list or when no station has coordinates. moveCameraToBounds treats
     * null as "use the default centre".
     */
    private LatLngBounds boundsOf(List<Station> stations) {
        if (stations == null) {
            return null;
        }
        LatLngBounds.Builder builder = LatLngBounds.builder();
        boolean foundBounds = false;
        for (Station station : stations) {
            if (station.hasCoordinates()) {
                LatLng stationLoc = new LatLng(station.getLatitude(), station.getLongitude());
                builder.include(stationLoc);
                foundBounds = true;
            }
        }
        if (foundBounds) {
            return builder.build();
        }
        return null;
    }

    private void loadObservationsAsync(List<Station> stations) {
        fetchMissingObservations(stations);
    }

    private void fetchMissingObservations(List<Station> stations) {
        if (stations != null) {
            // The Handler is bound to the calling thread's looper. When this runs from onMapReady,
            // that is the UI thread, so RefreshRunnable can touch the map.
            Handler handler = new Handler();
            for (Station station : stations) {
                if (station.getObservations() == null) {
                    // One StationDataTask per missing station. Each completion redraws markers for
                    // the whole list, not just its own station.
                    ObservationLoader.mergeStationAsync(station, new StationDataTask(this, station, stations, handler));
                }
            }
        }
    }

    void moveCameraToBounds(List<Station> stations) {
        LatLngBounds bounds = boundsOf(stations);
        if (bounds == null) {
            //center on united states
            LatLng center = new LatLng(40, -100);
            map.moveCamera(CameraUpdateFactory.newLatLng(center));
        } else {
            //pad the bounds by 20% of the smaller screen dimension
            int border = (int)(0.2 * Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
            // Worked example: on a 1080x1920 screen the padding is 0.2 × 1080 = 216 px around the
            // bounds.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, border));
        }
    }

    public boolean hasLocationPermission() {
        // Either fine or coarse location permission is enough to turn on the my-location layer.
        return (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the dialog fill the screen. The dialog window only exists at this point in the
        // lifecycle.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCameraIdle() {
        Log.d("StationMapDialog", "onCameraIdle() called");
        if (map != null && getActivity() != null) {
            // Unregistered on the first idle so later pans and zooms are not overridden. Fitting
            // bounds with padding needs the map to have been laid out, which is true by the time
            // it goes idle.
            map.setOnCameraIdleListener(null);
            StationProvider sp = ((WeatherActivity) getActivity()).getStationProvider();
            moveCameraToBounds(sp.getStations());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.mapDialog, container, false);

        getChildFragmentManager().beginTransaction().add(ViewIds.mapContainer, mapFragment).commit();
        //remove DIM_BEHIND flag if possible
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The title feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (getActivity() != null) {
            StationProvider stationProvider = ((WeatherActivity) getActivity()).getStationProvider();
            // Marker titles are station ids set in addStationMarkers. A title that matches no
            // station id leaves the dialog open.
            String stationId = marker.getTitle();
            List<Station> stations = stationProvider.getStations();
            for (Station station : stations) {
                if (station != null && station.getId().equals(stationId)) {
                    stationProvider.selectStation(station);
                    //dismiss dialog once the click has been handled
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                    // Stops at the first station whose id matches.
                    break;
                }
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The my-location layer is enabled only after this permission check, which is why the
        // missing-permission warning is suppressed on this method.
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        StationProvider stationProvider = ((WeatherActivity) getActivity()).getStationProvider();
        final List<Station> stations = stationProvider.getStations();
        //populate the station list first when the station list search is available
        if (ObservationLoader.allowStationListSearch && ObservationLoader.synopticEnabled) {
            ObservationLoader.populateStationsAsync(stations, () -> StationMapDialog.this.loadObservationsAsync(stations));
        } else {
            fetchMissingObservations(stations);
        }
        // Starts at the fixed default centre rather than the station bounds. The bounds are
        // applied later in onCameraIdle, once the map has a size.
        moveCameraToBounds(null);
        // Draws markers now for stations that already have observations. The rest appear as their
        // fetches finish.
        addStationMarkers(stations);
    }
}
