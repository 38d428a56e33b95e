/*
 * Displays alerts as outlined polygons on a Google Map, along with the user's position.
 * newInstance packs the point and alerts into the arguments, and onViewCreated requests the map.
 * onMapReady stores it and registers listeners, and the first onCameraIdle removes its own
 * listener and calls zoomToAlerts, which draws the alerts colored by severity and fits the camera.
 * Taps are matched through polygonAlerts and shown as an invisible marker whose info window names
 * the event; clicking that window shows the title in a Toast.
 */
package app.alerts;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import app.alerts.model.Alert;
import app.alerts.model.GeoPoint;

import java.util.HashMap;

public class AlertMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener
{
    private GoogleMap map;
    private Marker selectedMarker;
    /**
     * Maps each drawn Polygon to its Alert. HashMap order is unspecified, so when alerts overlap,
     * which one findAlertAt returns is not defined.
     */
    private HashMap polygonAlerts = new HashMap();

    /**
     * Returns the first alert, in map iteration order, whose isInEffectFor accepts the point, or
     * null.
     */
    private Alert findAlertAt(LatLng latLng)
    {
        for(Object alert : polygonAlerts.values())
        {
            if(((Alert) alert).isInEffectFor(latLng.latitude, latLng.longitude)) return (Alert) alert;
        }
        return null;
    }

    private void zoomToAlerts()
    {
        // Expects the Bundle built by newInstance, with "size" plus the alerts under keys "0" to
        // size-1.
        Bundle b = getArguments();
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        int len = b.getInt("size", 0);
        for(int i = 0; i < len; i++)
        {
            Alert alert = (Alert) b.getSerializable(i + "");

            // Alerts without a readable polygon are neither drawn nor included in the bounds.
            if(alert == null || alert.polygon == null || alert.polygon.getPoints() == null) continue;

            switch(alert.severity)
            {
                case EXTREME: drawAlert(alert, Color.RED); break;
                case SEVERE: drawAlert(alert, severeColor); break;
                case MODERATE: drawAlert(alert, Color.YELLOW); break;
                case MINOR: drawAlert(alert, Color.BLUE); break;
                default: drawAlert(alert, 0x20000000);
            }

            for(GeoPoint p : alert.polygon.getPoints())
            {
                boundsBuilder.include(new LatLng(p.latitude, p.longitude));
            }
        }
        GeoPoint gps = (GeoPoint) b.getSerializable("gps");
        if(gps != null)
        {
            LatLng latLng = new LatLng(gps.latitude, gps.longitude);
            boundsBuilder.include(latLng);
            map.addMarker(new MarkerOptions().position(latLng).title("Your location"));
        }
        // LatLngBounds.Builder.build throws when nothing was included, for example with no
        // drawable alert and no gps; the camera then falls back to a fixed point.
        try
        {
            DisplayMetrics m = getResources().getDisplayMetrics();
            int smallestEdge = Math.min(m.widthPixels, m.heightPixels);
            // Padding is 20% of the shorter screen edge, for example 216 px on a 1080 by 1920
            // display.
            int padding = (int) (smallestEdge * 0.2);
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
        } catch(Exception e)
        {
            e.printStackTrace();
            LatLng center = new LatLng(40, -100); // center of US
            map.moveCamera(CameraUpdateFactory.newLatLng(center));
        }
    }

    public static AlertMapFragment newInstance(GeoPoint gps, Alert[] alerts)
    {
        AlertMapFragment f = new AlertMapFragment();

        Bundle b = new Bundle();
        b.putSerializable("gps", gps);
        // A null array is stored as size 0, so zoomToAlerts draws nothing.
        b.putInt("size", alerts == null ? 0 : alerts.length);
        if(alerts != null)
        {
            for(int i = 0; i < alerts.length; i++)
            {
                b.putSerializable(i + "", alerts[i]);
            }
        }

        f.setArguments(b);
        return f;
    }

    /**
     * Registers the polygon in polygonAlerts so that taps can find the alert; only the stroke
     * varies, and every alert gets the same fill.
     */
    private void drawAlert(Alert alert, int color)
    {
        PolygonOptions options = new PolygonOptions();
        for(GeoPoint p : alert.polygon.getPoints())
        {
            options.add(new LatLng(p.latitude, p.longitude));
        }
        options.strokeColor(color);
        options.fillColor(0x20000000);
        options.strokeWidth(5);
        Polygon polygon = map.addPolygon(options);
        polygonAlerts.put(polygon, alert);
    }

    @Override
    public void onCameraIdle()
    {
        Log.d("AlertMapFragment", "onCameraIdle() called");
        if(map == null) return;
        // Removed before zooming because moveCamera ends in another idle event, which would
        // otherwise draw every polygon again.
        map.setOnCameraIdleListener(null);
        zoomToAlerts();
    }
    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // The marker sits on the tapped point, so this finds the alert that onMapClick found. For
        // the location marker it finds the alert covering the user, if any.
        Alert alert = findAlertAt(marker.getPosition());
        if(alert != null)
        {
            Toast.makeText(getContext(), alert.title, Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onMapClick(LatLng latLng)
    {
        if(selectedMarker != null)
        {
            // The old marker is removed even when the new tap hits no alert, so tapping outside
            // clears the selection.
            selectedMarker.remove();
        }
        Alert alert = findAlertAt(latLng);
        if(alert != null)
        {
            // Alpha 0 hides the marker itself, leaving only its info window visible.
            selectedMarker = map.addMarker(new MarkerOptions().position(latLng).title(alert.event).alpha(0f));
            selectedMarker.showInfoWindow();
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        Log.d("AlertMapFragment", "onMapReady: ");
        map = googleMap;
        map.setOnMapClickListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnCameraIdleListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getMapAsync(this);
    }

    /**
     * Stroke color for SEVERE alerts, parsed once when the class loads.
     */
    private static final int severeColor = Color.parseColor("#FF7F00");
}
