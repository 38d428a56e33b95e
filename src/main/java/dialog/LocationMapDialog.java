/*
 * Shows a full-screen, untitled dialog holding a map with one marker for a location passed in the
 * arguments. The child map fragment is created with the dialog and its map is requested right
 * away. onCreateView adds that fragment to the layout. When the map is ready, onMapReady places
 * the marker from the "location", "label" and "details" arguments and zooms to it. Tapping the
 * marker's info window closes the dialog.
 */
package dialog;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import resources.Layouts;
import resources.ViewIds;

public class LocationMapDialog extends DialogFragment implements OnMapReadyCallback {

    /**
     * Set only in onMapReady. The marker and camera helpers are called from there, so they always
     * see it non-null.
     */
    private GoogleMap map;
    private SupportMapFragment mapFragment = new SupportMapFragment();

    public LocationMapDialog() {
        // Requests the map at construction, and the result arrives through onMapReady.
        mapFragment.getMapAsync(this);
    }

    private void addLabeledMarker(String label, String details, LatLng location) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        if (label != null) {
            markerOptions.title(label);
        }
        if (details != null) {
            markerOptions.snippet(details);
        }
        Marker marker = map.addMarker(markerOptions);
        // The info window is opened only when there is a title or snippet to show in it.
        if (label != null || details != null) {
            marker.showInfoWindow();
        }
    }

    private void moveCameraTo(LatLng location) {
        // 18 is a close zoom, so the map shows the area right around the point.
        int zoom = 18;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the dialog fill the screen. This is done here because the dialog window exists
        // only once the dialog has been created.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.mapDialog, container, false);

        // Goes through the child fragment manager so the map fragment lives inside this dialog's
        // layout and is tied to its lifecycle.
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
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                //dismiss dialog once the click has been handled
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        });
        // Without arguments or a location, no marker is added and the camera stays at the map's
        // default position.
        Bundle args = getArguments();
        if (args != null) {
            Location loc = args.getParcelable("location");
            if (loc != null) {
                LatLng location = new LatLng(loc.getLatitude(), loc.getLongitude());
                String label = args.getString("label");
                String details = args.getString("details");
                addLabeledMarker(label, details, location);
                moveCameraTo(location);
            }
        }
    }
}
