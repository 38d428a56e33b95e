package com.solriria.weatherhere.alerts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import app.resources2.Drawables;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers the places that receive weather alerts with the alert server, keyed by this device's
 * push token, and shows the alert and registration notifications the server pushes back.
 * Saved places travel as Locations named "Saved" + name and the device location as
 * "autoLocation"; the server knows them by name without the prefix.
 */
public final class AlertRegistrar {

    /** Firebase app ids of the alternate alert project, one per build ("alternate_alert_app_id_*"). */
    public static String alternateAppId = "";
    public static String defaultAppId = "";
    /** The free build's app id in the alternate project. */
    public static String debugAppId = "";
    public static String serverProject = "";
    public static String firebaseApiKey = "";
    /** Protocol version sent with every registration ("alert_server_version"). */
    public static String serverVersion = "1";

    /** Event types with a notification channel each; any other event is "Other". */
    private static final String[] EVENT_TYPES = {"Warning", "Watch", "Advisory", "Statement", "Emergency"};
    private static final String REGISTRATION_CHANNEL = "registration";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static boolean useAlternateAccount = false;

    private AlertRegistrar() {
    }

    /**
     * The server's name for a place: the saved name without its "Saved" prefix, or "autoLocation"
     * for any other location (the device's).
     */
    private static String nameFor(Location location) {
        String provider = location.getProvider();
        if (provider != null && provider.startsWith("Saved")) {
            return provider.substring("Saved".length());
        }
        return "autoLocation";
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Sends one request and returns the response body, or null when it fails.
     */
    private static String request(String url, String method, String body) {
        Request.Builder builder = new Request.Builder().url(url);
        builder.method(method.toUpperCase(Locale.US), body == null ? null : RequestBody.create(body, JSON));
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                Log.d("AlertRegistrar", method + " " + url + ": HTTP " + response.code());
                return null;
            }
            return response.body() == null ? "" : response.body().string();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void sendRequestAsync(String url, String method, String body) {
        new Thread(() -> request(url, method, body)).start();
    }

    public static void sendLocationRequest(Context context, String method, Location location) {
        sendLocationRequestWithFlags(context, method, location, false, false);
    }

    /**
     * Posts or deletes the registration of one place. Waiting runs the request on the calling
     * thread; quiet asks the server to send no registration notification for it. Nothing is sent
     * before the device has a push token.
     */
    public static void sendLocationRequestWithFlags(Context context, String method, Location location, boolean wait, boolean quiet) {
        String token = preferences(context).getString("alertsToken", null);
        if (token == null || location == null) {
            Log.d("AlertRegistrar", "sendLocationRequest: no token or location, " + method + " skipped");
            return;
        }
        JsonObject point = new JsonObject();
        point.addProperty("latitude", location.getLatitude());
        point.addProperty("longitude", location.getLongitude());
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("name", nameFor(location));
        body.add("location", point);
        body.addProperty("notify", !quiet);
        body.addProperty("version", serverVersion);
        if (wait) {
            request(AlertRegistration.getRegistrationUrl(), method, body.toString());
        } else {
            sendRequestAsync(AlertRegistration.getRegistrationUrl(), method, body.toString());
        }
    }

    private static String registrationQuery(Context context) {
        String token = preferences(context).getString("alertsToken", null);
        if (token == null) return null;
        try {
            return AlertRegistration.getRegistrationUrl() + "?token=" + URLEncoder.encode(token, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The places the server holds for this device, each {"name", "location": {"latitude",
     * "longitude"}}, or null when there is no token or the server cannot be read. Blocks.
     */
    public static JsonArray fetchRegistration(Context context) {
        String url = registrationQuery(context);
        String body = url == null ? null : request(url, "get", null);
        if (body == null) return null;
        try {
            return JsonParser.parseString(body).getAsJsonArray();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The server's answer for this device's registration, as text to show. Blocks.
     */
    public static String getRegistrationStatusUrl(Context context) {
        String url = registrationQuery(context);
        if (url == null) return "Not registered: no alerts token";
        String body = request(url, "get", null);
        return body == null ? "Registration unavailable" : body;
    }

    /**
     * Alerts of this event for this place are not notified again before expireTime.
     */
    public static void hideAlertOfEventType(Context context, Location location, String eventName, long expireTime) {
        context.getSharedPreferences("hiddenAlerts", Context.MODE_PRIVATE).edit()
                .putLong(nameFor(location) + "|" + eventName, expireTime).apply();
    }

    public static int getNotificationId(String locationName, String eventType) {
        return (locationName + "|" + eventType).hashCode();
    }

    public static String toKnownEventType(String eventName) {
        if (eventName != null) {
            for (String type : EVENT_TYPES) {
                if (eventName.endsWith(type)) return type;
            }
        }
        return "Other";
    }

    public static void createNotificationChannels(Context context, SharedPreferences preferences) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String type : EVENT_TYPES) {
            manager.createNotificationChannel(new NotificationChannel(type, type + " alerts", NotificationManager.IMPORTANCE_HIGH));
        }
        manager.createNotificationChannel(new NotificationChannel("Other", "Other alerts", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(REGISTRATION_CHANNEL, "Alert registration", NotificationManager.IMPORTANCE_LOW));
    }

    private static int immutable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * Shows a pushed alert. The data carries the alert's fields under AlertActivity's extra names
     * plus "locationName", "latitude" and "longitude"; all of them go to AlertActivity. The
     * notification offers to hide this event type for the place until the end of the day.
     */
    public static void showAlertNotification(Context context, Map<String, String> data) {
        String event = data.get("event");
        String locationName = data.get("locationName");
        long hiddenUntil = context.getSharedPreferences("hiddenAlerts", Context.MODE_PRIVATE)
                .getLong(locationName + "|" + event, 0);
        if (hiddenUntil > System.currentTimeMillis()) {
            Log.d("AlertRegistrar", "showAlertNotification: hidden " + event + " for " + locationName);
            return;
        }
        String type = toKnownEventType(event);
        int id = getNotificationId(locationName, type);

        Intent intent = new Intent(context, AlertActivity.class);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        PendingIntent open = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable());

        Intent hide = new Intent(context, AlertActivity.Companion.AlertReceiver.class);
        hide.putExtra("event", event);
        hide.putExtra("locationName", locationName);
        hide.putExtra("latitude", data.get("latitude"));
        hide.putExtra("longitude", data.get("longitude"));
        PendingIntent hideToday = PendingIntent.getBroadcast(context, id, hide, PendingIntent.FLAG_UPDATE_CURRENT | immutable());

        String place = "autoLocation".equals(locationName) ? "your location" : locationName;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, type)
                .setSmallIcon(Drawables.smallIcon)
                .setContentTitle(event + " for " + place)
                .setContentText(data.get("title"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("areaDesc")))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(open)
                .addAction(0, "Hide today", hideToday)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Tells the user the server has added or removed a place; tapping opens the alert settings.
     */
    public static void showRegistrationNotification(Context context, RemoteMessage.Notification notification, Map<String, String> data) {
        Intent intent = new Intent(context, AlertsActivity.class);
        PendingIntent open = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, REGISTRATION_CHANNEL)
                .setSmallIcon(Drawables.smallIcon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setContentIntent(open)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(getNotificationId(data.get("locationName"), REGISTRATION_CHANNEL), builder.build());
    }

    private static Task<String> fetchToken(Context context) {
        if (!useAlternateAccount) {
            return FirebaseMessaging.getInstance().getToken();
        }
        FirebaseApp app;
        try {
            app = FirebaseApp.getInstance("alerts");
        } catch (IllegalStateException e) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(debugAppId)
                    .setProjectId(serverProject)
                    .setApiKey(firebaseApiKey)
                    .build();
            app = FirebaseApp.initializeApp(context, options, "alerts");
        }
        return app.get(FirebaseMessaging.class).getToken();
    }

    /**
     * Stores the current push token as "alertsToken" and registers the alerting places under it.
     */
    public static void updateRegistration(Context context) {
        Context appContext = context.getApplicationContext();
        fetchToken(appContext).addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                Log.d("AlertRegistrar", "updateRegistration: no token", task.getException());
                return;
            }
            preferences(appContext).edit().putString("alertsToken", task.getResult()).apply();
            new Thread(() -> SyncAlertsWorker.companion.ensureAlertState(appContext)).start();
        });
    }

    /**
     * Switches the push token between the app's own Firebase project and the alternate alert
     * project. A change registers again under the new token.
     */
    public static void setUseAlternateFirebaseAccount(Context context, SharedPreferences preferences, boolean use) {
        boolean changed = preferences.getBoolean("useAlternateAlertAccount", false) != use;
        useAlternateAccount = use;
        preferences.edit().putBoolean("useAlternateAlertAccount", use).apply();
        if (changed) {
            updateRegistration(context);
        }
    }
}
