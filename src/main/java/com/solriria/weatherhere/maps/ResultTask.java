/*
 * Applies one alerts fetch on the handler's thread. A fetch for a marker that is no longer current
 * is dropped along with its marker; a null result shows an error toast and an empty one a "no
 * alerts" toast. Otherwise the alerts are bound to the marker.
 */
package com.solriria.weatherhere.maps;

import android.content.Context;
import android.widget.Toast;

import java.util.List;

class ResultTask implements Runnable {

    final FetchThread fetchThread;
    final List alerts;

    ResultTask(FetchThread fetchThread, List alerts) {
        this.fetchThread = fetchThread;
        this.alerts = alerts;
    }

    @Override
    public void run() {

        // The marker no longer matches the loader's current one once a newer loadAlertsAt has
        // replaced it.
        if (!fetchThread.marker.equals(AlertsLoader.getMarker(fetchThread.loader))) {
            fetchThread.marker.remove();
            return;
        }

        if (alerts == null) {
            fetchThread.loader.removeMarker();
            // The cast requires the WeatherView host to also be a Context.
            Toast.makeText((Context) fetchThread.weatherView, "Error getting alerts",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (alerts.isEmpty()) {
            fetchThread.loader.removeMarker();
            Toast.makeText((Context) fetchThread.weatherView, "No alerts for this location",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        AlertsLoader.bindAlertMarkerFor(
                fetchThread.loader, alerts, fetchThread.marker, fetchThread.map,
                fetchThread.weatherView);
    }
}
