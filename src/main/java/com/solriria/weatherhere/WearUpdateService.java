/*
 * Moves weather data between the phone and a wearable over the Wearable Data API. Started intents
 * choose what to push: SYNC_NOTE_WEARABLE sends current conditions and up to two forecast days
 * under /notification, REMOVE_NOTE_WEARABLE writes /notification/remove, SYNC_APP_WEARABLE sends
 * current conditions under /app, and SYNC_APP_WEARABLE_ERROR writes /app/error. In the other
 * direction, onDataChanged turns /app/request items from the wearable into WearLoaderService
 * loads, which later return here as SYNC_APP_WEARABLE or its error action. All calls share one
 * GoogleApiClient that is connected in onCreate. An intent that arrives while connecting is held
 * and replayed once the connection is up.
 */
package com.solriria.weatherhere;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Observations;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearUpdateService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;
    /**
     * Holds only one intent, so a second intent arriving while still connecting replaces the
     * first.
     */
    private Intent pendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("WearUpdateService", "Connecting to Google API client");
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connects asynchronously; the outcome arrives in onConnected or onConnectionFailed.
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent is deferred only while a connection is in progress. If the client is
            // neither connected nor connecting, the action still runs and each send method logs
            // and returns.
            if (!apiClient.isConnected() && apiClient.isConnecting()) {
                Log.d("WearUpdateService", "Waiting for API connection...");
                this.pendingIntent = intent;
            } else if ("com.solriria.weatherhere.SYNC_NOTE_WEARABLE".equals(intent.getAction())) {
                Location location = intent.getParcelableExtra("location");
                Forecast forecast = intent.getParcelableExtra("forecast");
                if (forecast != null) {
                    // Current conditions need both a location and a station; forecast days are
                    // checked and sent separately, so either item can go out alone.
                    if (location != null && forecast.hasStation()) {

                        sendCurrentConditions(forecast, location, "/notification");
                    }
                    if (forecast.hasDays()) {
                        sendForecast(forecast, "/notification");
                    }
                }
            } else if ("com.solriria.weatherhere.REMOVE_NOTE_WEARABLE".equals(intent.getAction())) {
                sendRemoveNotification();
            } else if ("com.solriria.weatherhere.SYNC_APP_WEARABLE".equals(intent.getAction())) {
                Location location = intent.getParcelableExtra("location");
                Forecast forecast = intent.getParcelableExtra("forecast");
                // The app path sends only current conditions and its icon, not the forecast days.
                sendCurrentConditions(forecast, location, "/app");
            } else if ("com.solriria.weatherhere.SYNC_APP_WEARABLE_ERROR".equals(intent.getAction())) {
                sendAppError();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("WearUpdateService", "onConnected(): Successfully connected to Google API client");
        if (pendingIntent != null) {
            // Re-delivers the deferred intent through startService, so onStartCommand handles it
            // again now that the client is connected.
            startService(pendingIntent);
            pendingIntent = null;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("WearUpdateService", "onConnectionSuspended(): Connection to Google API client was suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("WearUpdateService", "onConnectionFailed(): Failed to connect, with result: " + connectionResult);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        if (Log.isLoggable("WearUpdateService", Log.DEBUG)) {
            Log.d("WearUpdateService", "onDataChanged: " + dataEvents);
        }

        // The events are copied because the buffer is only valid during this callback.
        final List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);

        // Waits up to 30 seconds for the shared client; if it cannot connect, every event in this
        // batch is dropped.
        ConnectionResult connectionResult =
                apiClient.blockingConnect(30, TimeUnit.SECONDS);

        if (!connectionResult.isSuccess()) {
            Log.e("WearUpdateService", "Failed to connect to GoogleApiClient.");
            return;
        }

        Log.e("WearUpdateService", "Processing request");

        // Start a weather load for each request sent by the wearable.
        for (DataEvent event : events) {
            Uri uri = event.getDataItem().getUri();
            String path = uri.getPath();
            // Only wearable requests at /app/request are handled; other data items are ignored.
            if (path.equals("/app/request")) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                String provider = dataMap.getString("provider");
                Intent intent = new Intent(this, WearLoaderService.class);
                intent.setAction("com.solriria.weatherhere.WearLoaderService.WEARABLE_LOAD");
                intent.putExtra("provider", provider);
                // A null provider makes WearLoaderService pick the saved default or the device
                // location; otherwise the wearable's coordinates are passed along.
                if (provider != null) {
                    intent.putExtra("lat", dataMap.getDouble("lat"));
                    intent.putExtra("lon", dataMap.getDouble("lon"));
                }
                startService(intent);
            }
        }
    }

    private void sendRemoveNotification() {
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }

        PutDataMapRequest dataMap = PutDataMapRequest.create("/notification/remove");
        // The timestamp makes each put differ from the last, so the Data API registers a change
        // even when nothing else differs.
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        PutDataRequest request = dataMap.asPutDataRequest();

        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                .putDataItem(apiClient, request);

        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Log.e("WearUpdateService", "/notification/remove: " + (result.getStatus().isSuccess() ? "success" : "failed")
                        + ", status: " + result.getStatus().getStatusCode());
            }
        });
    }

    private void sendAppError() {
        Log.e("WearUpdateService", "Failed to download forecast.");
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }

        // Create a new dataMap object, assign the value and push it.
        PutDataMapRequest dataMap = PutDataMapRequest.create("/app/error");
        // As with the remove item, the fresh timestamp is what makes a repeated error show up on
        // the wearable as a new change.
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        PutDataRequest request = dataMap.asPutDataRequest();

        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                .putDataItem(apiClient, request);

        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Log.e("WearUpdateService", "/app/error: " + (result.getStatus().isSuccess() ? "success" : "failed")
                        + ", status: " + result.getStatus().getStatusCode());
            }
        });
    }

    private void sendCurrentConditions(Forecast forecast, final Location location, final String path) {
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }

        final Observations observations = forecast.getObservations();
        if (observations == null) {
            Log.e("WearUpdateService", "Error loading current observations.");
            return;
        }

        // The icon loads in the background and is pushed as its own /currentIcon item when ready,
        // while the text item below goes out straight away.
        observations.getIcon().loadInBackground(new Runnable() {
            @Override
            public void run() {
                sendCurrentIcon(observations, path);
            }
        }, this);

        // Create a new dataMap object, assign the value and push it.
        PutDataMapRequest dataMap = PutDataMapRequest.create(path + "/current");
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        // A saved location shows its own name by dropping the five-character "Saved" prefix
        // ("SavedHome" gives "Home"); any other provider shows the forecast's nearest city.
        dataMap.getDataMap().putString("location",
                location.getProvider().startsWith("Saved") ? location.getProvider().substring(5)
                : forecast.getNearestCity());
        dataMap.getDataMap().putString("conditions", observations.getText());
        // Temperature and wind are rounded in the forecast's units, and the unit names travel
        // alongside as separate strings.
        dataMap.getDataMap().putString("temp", String.valueOf(observations.getRoundedTemperature(forecast.getUnits())));
        dataMap.getDataMap().putString("tempDegree", forecast.getUnits().getTemperatureUnitName());
        dataMap.getDataMap().putString("wind", observations.getRoundedWindSpeed(forecast.getUnits()) + " " + forecast.getUnits().getSpeedUnitName());
        dataMap.getDataMap().putString("windDirShort", observations.getWindDirectionMedium());
        dataMap.getDataMap().putString("windDir", observations.getWindDirectionShort());
        dataMap.getDataMap().putBoolean("hazards", forecast.hasHazards());

        PutDataRequest request = dataMap.asPutDataRequest();

        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                .putDataItem(apiClient, request);

        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Log.e("WearUpdateService", path + "/current: " + (result.getStatus().isSuccess() ? "success" : "failed")
                        + ", status: " + result.getStatus().getStatusCode());
            }
        });
    }

    private void sendCurrentIcon(Observations observations, final String path) {
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }

        // Create a new dataMap object, assign the value and push it.
        PutDataMapRequest dataMap = PutDataMapRequest.create(path + "/currentIcon");
        // The item has only a timestamp and the icon asset, and is written under the same path
        // prefix as its conditions item.
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        Asset asset = toPngAsset(observations.getIcon().getBitmap());
        dataMap.getDataMap().putAsset("icon", asset);
        PutDataRequest request = dataMap.asPutDataRequest();

        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                .putDataItem(apiClient, request);

        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Log.e("WearUpdateService", path + "/currentIcon: " + (result.getStatus().isSuccess() ? "success" : "failed")
                        + ", status: " + result.getStatus().getStatusCode());
            }
        });
    }

    private void sendForecast(Forecast forecast, final String path) {
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }

        PutDataMapRequest dataMap = PutDataMapRequest.create(path + "/forecast");
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        Day[] days = forecast.getDays();
        // Sends at most two days: five days give a count of 2, and one day gives 1.
        int dayCount = days.length > 2 ? 2 : days.length;

        // Create a new dataMap object, assign the value and push it.

        dataMap.getDataMap().putInt("dayCount", dayCount);

        for (int i = 0; i < dayCount; i++) {
            // Keys carry the day index as a prefix, such as "0dayName" or "1nightTemp", and the
            // wearable reads them back up to dayCount.
            dataMap.getDataMap().putString(i + "dayName", days[i].getName());
            dataMap.getDataMap().putString(i + "dayTemp", days[i].getHighTemp(forecast.getUnits()) + forecast.getUnits().getTemperatureSymbol());
            dataMap.getDataMap().putString(i + "nightTemp", days[i].getLowTemp(forecast.getUnits()) + forecast.getUnits().getTemperatureSymbol());

            // get day icons
            days[i].getDayIcon().load(this);
            // Unlike the current-conditions icon, day and night icons are loaded in line here and
            // embedded in the forecast item itself.
            Asset dayIcon = toPngAsset(days[i].getDayIcon().getBitmap());
            dataMap.getDataMap().putAsset(i + "dayIcon", dayIcon);

            // get night icons
            days[i].getNightIcon().load(this);
            Asset nightIcon = toPngAsset(days[i].getNightIcon().getBitmap());
            dataMap.getDataMap().putAsset(i + "nightIcon", nightIcon);
        }

        PutDataRequest request = dataMap.asPutDataRequest();

        PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                .putDataItem(apiClient, request);

        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Log.e("WearUpdateService", path + "/forecast: " + (result.getStatus().isSuccess() ? "success" : "failed")
                        + ", status: " + result.getStatus().getStatusCode());
            }
        });
    }

    /**
     * Encodes the bitmap as PNG, where the quality value has no effect, and wraps the bytes as a
     * Data API asset; the stream is closed even if encoding throws.
     */
    private static Asset toPngAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);

            return Asset.createFromBytes(byteStream.toByteArray());
        } finally {
            if (null != byteStream) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
