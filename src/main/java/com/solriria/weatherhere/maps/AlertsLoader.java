/*
 * Shows weather alerts for a tapped map point. loadAlertsAt drops a "Loading..." marker and starts
 * a FetchThread, which queries a WMS GetFeatureInfo endpoint around the point. The result is
 * posted back on a Handler as a ResultTask. ResultTask either discards the result or calls
 * bindAlertMarker, which titles the marker with the distinct event names. Tapping the info window
 * then opens AlertActivity for one alert or an AlertListDialog to choose among several. The marker
 * field always holds the newest marker, and stale results are recognised by comparing against it.
 * The static accessors let those same-package helper classes reach private members.
 */
package com.solriria.weatherhere.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.alerts.AlertActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.io.AnalyticsLogger;
import app.resources2.WeatherView;
import app.io.IOManager;
import layers.AlertsLayer;
import services.ServiceUrls;
import app.alerts.model.Alert;
import weather.tiles.MapTileProvider;

public class AlertsLoader {

    /**
     * Lists alert event names; a choice rebuilds a partial Alert from the parallel name and id
     * arrays and opens AlertActivity. The data lives in the fragment arguments, so it survives the
     * dialog being recreated.
     */
    public static class AlertListDialog extends DialogFragment {

        public DialogFragment setAlerts(List<Alert> alerts) {
            Bundle args = new Bundle();
            // Index i of both arrays describes the same alert; an empty list gives empty arrays
            // and therefore an empty item list. Returns this for chaining.
            String[] alertNames = new String[alerts.size()];
            String[] alertIDs = new String[alerts.size()];
            for (int i = 0; i < alerts.size(); i++) {
                alertNames[i] = alerts.get(i).event;
                alertIDs[i] = alerts.get(i).id;
            }
            args.putStringArray("alertNames", alertNames);
            args.putStringArray("alertIDs", alertIDs);
            setArguments(args);
            return this;
        }


        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select Alert");
            builder.setItems(getArguments().getStringArray("alertNames"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Alert alert = new Alert();
                    alert.event = getArguments().getStringArray("alertNames")[which];
                    // Only event and id come through the arguments, so the Alert is marked
                    // partial, as the single-alert path in bindAlertMarker does.
                    alert.id = getArguments().getStringArray("alertIDs")[which];
                    alert.isPartial = true;

                    Intent i = new Intent(getActivity(), AlertActivity.class);
                    i.putExtra("showUpButton", false);
                    i.putExtra("useNOAAAPI", true);
                    i.putExtra("alert", alert);
                    getActivity().startActivity(i);
                }
            });
            return builder.create();
        }

    }

    /**
     * WMS 1.3.0 GetFeatureInfo on the watches_warnings_advisories layer, returning JSON for up to
     * 50 features sampled at pixel (50, 50). With CRS:84, the bounding box is ordered longitude
     * then latitude; time receives the current milliseconds.
     */
    private static final String queryUrlFormat = ServiceUrls.WMS_BASE_URL
            + "SERVICE=WMS"
            + "&VERSION=1.3.0"
            + "&REQUEST=GetFeatureInfo"
            + "&FORMAT=image/png8"
            + "&TRANSPARENT=true"
            + "&QUERY_LAYERS=watches_warnings_advisories"
            + "&LAYERS=watches_warnings_advisories"
            + "&STYLES="
            + "&INFO_FORMAT=application/json"
            + "&FEATURE_COUNT=50"
            + "&I=50"
            + "&J=50"
            + "&CRS=CRS:84"
            + "&WIDTH=%s"
            + "&HEIGHT=%s"
            + "&BBOX=%s,%s,%s,%s"
            + "&time=%s";
    private AlertsLayer query;
    private Marker marker;

    /**
     * Runs on the FetchThread and may block on the rate limiter and network. Returns null on any
     * exception and an empty list when no features match; ResultTask reports these differently.
     */
    private ArrayList queryAlerts(AlertsLayer query, LatLng coord) {
        if (query == null) return null;
        try {
            // The box spans 0.001 degrees around the point: for (40.0, -100.0) it is
            // -100.001,39.999,-99.999,40.001. Locale.US keeps a decimal point in the numbers.
            String url = String.format(Locale.US, queryUrlFormat,
                    query.getServiceName(),
                    query.getWidth(),
                    query.getHeight(),
                    coord.longitude - 0.001,
                    coord.latitude - 0.001,
                    coord.longitude + 0.001,
                    coord.latitude + 0.001,
                    System.currentTimeMillis()
            );

            // Rate-limited layers wait for a permit from the limiter shared with MapTileProvider,
            // which blocks this background thread.
            if (query.isRateLimited() && MapTileProvider.burstyLimiter != null) {
                Log.d("AlertsLoader", "getAlertsForPoint: requesting permit");
                MapTileProvider.burstyLimiter.acquire();
                Log.d("AlertsLoader",
                        "getAlertsForPoint: permit granted");
            }
            JSONArray alerts = IOManager.fetchJson(url,
                    true).getJSONArray("features");
            ArrayList<Alert> warns = new ArrayList<Alert>();
            AnalyticsLogger an = AnalyticsLogger.INSTANCE;
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = alerts.getJSONObject(i).getJSONObject("properties");
                Alert w = new Alert();
                // prod_type and cap_id are read with getString, so a missing one makes the whole
                // query return null; the optString fields fall back to an empty string.
                w.event = a.getString("prod_type");
                w.id = a.getString("cap_id");
                w.published = a.optString("issuance");
                w.expires = a.optString("expiration");
                w.onset = a.optString("onset");
                w.eventEndingTime = a.optString("ends");
                warns.add(w);
            }
            return warns;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void bindAlertMarker(final List<Alert> alerts, final Marker marker, GoogleMap map, final WeatherView contentListener) {
        // Event names are deduplicated in a HashSet, so the title order is unspecified. For
        // example, two "Flood Warning" alerts and one "Wind Advisory" give a title with two names.
        HashSet<String> alertTypes = new HashSet<String>(alerts.size());
        for (Alert a : alerts)
            alertTypes.add(a.event);

        StringBuilder alertText = new StringBuilder();
        for (String s : alertTypes) {
            if (alertText.length() > 0)
                alertText.append(", ");
            alertText.append(s);
        }
        marker.setTitle(alertText.toString());
        marker.setSnippet("Press for details");
        marker.showInfoWindow();

        // The listener is installed on the map itself, replacing any earlier one, and keeps this
        // alerts list until the next bind.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker m) {
                // Clicks are ignored while the marker is still loading; after launching,
                // refreshMarker reshows the info window of whatever marker is current.
                if (!m.getTitle().equals("Loading...")) {
                    if (!alerts.isEmpty()) {
                        if (alerts.size() > 1) {
                            AlertListDialog d = new AlertListDialog();
                            d.setAlerts(alerts);
                            d.show(
                                    ((FragmentActivity) contentListener)
                                            .getSupportFragmentManager(), "alertList");
                        } else {
                            Alert alert = alerts.get(0);
                            // The shared Alert in the list is modified in place, so it stays
                            // marked partial for later clicks.
                            alert.isPartial = true;

                            Intent intent = new Intent((Context) contentListener, AlertActivity.class);
                            intent.putExtra("showUpButton", false);
                            intent.putExtra("useNOAAAPI", true);
                            intent.putExtra("alert", alert);
                            ((WeatherActivity)contentListener).startActivity(intent);

                        }
                        refreshMarker();
                    }
                }
            }

            ;
        });
    }

    void removeMarker() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    LatLng getMarkerPosition() {
        return marker != null ? marker.getPosition() : null;
    }

    boolean hasMarker() {
        return marker != null;
    }

    void refreshMarker() {
        if (marker != null) {
            marker.setSnippet("Press for details");
            marker.showInfoWindow();
        }
    }

    void setQuery(AlertsLayer query) {
        this.query = query;
    }

    /**
     * new Handler() requires a Looper on the calling thread, and ResultTask is posted back to it.
     * The previous marker is removed before the new one becomes current, so ResultTask discards
     * any fetch still running for the old one.
     */
    synchronized void loadAlertsAt(LatLng latLng, GoogleMap map, WeatherView contentListener) {

        Handler handler = new Handler();

        MarkerOptions markerat = new MarkerOptions();
        markerat.position(latLng);
        markerat.title("Loading...");
        removeMarker();
        Marker marker = map.addMarker(markerat);
        marker.showInfoWindow();

        this.marker = marker;
        new FetchThread(this, latLng, handler, marker, contentListener, map)
                .start();
    }

    /**
     * Package-level accessors that give FetchThread and ResultTask access to the private query,
     * marker and methods.
     */
    static AlertsLayer getQuery(AlertsLoader loader) {
        return loader.query;
    }

    static Marker getMarker(AlertsLoader loader) {
        return loader.marker;
    }

    static ArrayList queryAlertsFor(AlertsLoader loader, AlertsLayer query, LatLng latLng) {
        return loader.queryAlerts(query, latLng);
    }

    static void bindAlertMarkerFor(AlertsLoader loader, List<Alert> alerts, Marker marker, GoogleMap map, WeatherView contentListener) {
        loader.bindAlertMarker(alerts, marker, map, contentListener);
    }
}
