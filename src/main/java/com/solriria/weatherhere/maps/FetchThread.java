/*
 * Runs one alerts lookup off the calling thread, carrying the loader, point, marker, host and map
 * that ResultTask needs. The result, possibly null, is posted to the Handler created in
 * loadAlertsAt.
 */
package com.solriria.weatherhere.maps;

import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import app.resources2.WeatherView;

class FetchThread extends Thread {

    final AlertsLoader loader;
    final LatLng latLng;
    final Handler handler;
    final Marker marker;
    final WeatherView weatherView;
    final GoogleMap map;

    FetchThread(AlertsLoader loader, LatLng latLng,
                        Handler handler, Marker marker, WeatherView contentListener, GoogleMap map) {
        this.loader = loader;
        this.latLng = latLng;
        this.handler = handler;
        this.marker = marker;
        this.weatherView = contentListener;
        this.map = map;
    }

    @Override
    public void run() {
        // The query is read when the thread runs, so a setQuery made after loadAlertsAt but before
        // run takes effect.
        ArrayList alerts = AlertsLoader.queryAlertsFor(loader, AlertsLoader.getQuery(loader), latLng);
        handler.post(new ResultTask(this, alerts));
    }
}
