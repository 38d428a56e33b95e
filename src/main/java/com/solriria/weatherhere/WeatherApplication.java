/*
 * Application startup, in order: it initializes Firebase, reads three boolean resources and the
 * installer and version, and on devices before Android M asks Play services to update the security
 * provider. It then optionally turns on file logging, fetches the Firebase installation ID until
 * one is stored, loads AppConfig, creates notification channels, starts the weather note widget,
 * and schedules alert syncing when a token exists. super.onCreate runs last. The static fields
 * expose install details and build flags to the rest of the app.
 */
package com.solriria.weatherhere;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import app.io.AnalyticsLogger;
import base.BaseApplication;
import app.weather.note.WeatherNoteWidget;
import app.resources2.Colors;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.solriria.weatherhere.alerts.AlertRegistrar;
import com.solriria.weatherhere.alerts.SyncAlertsWorker;
import com.solriria.weatherhere.util.FileLog;

public class WeatherApplication extends BaseApplication {

    public static boolean resourceFlagA, resourceFlagB, resourceFlagC;
    public static String installerPackage = null;
    public static int versionCode = 0;
    /**
     * The store is judged by the installer package name; an unknown installer (null) never counts.
     */
    public static boolean isAmazonInstall() {
        return installerPackage != null && installerPackage.startsWith("com.amazon");
    }

    public static boolean featureEnabled = true;
    /**
     * Flavour flags of this (free) build: the alerts-only variant, beta, the store link in the
     * menu, debug logging and the extra station details are all off here.
     */
    public static boolean alertsVariant = false, isBeta = false, storeLinkEnabled = true;
    public static boolean debug = false, debugMode = false, showExtraInfo = false, showObservationSource = false;
    public static boolean extendedFeatures = false, serverUpdatesEnabled = false;

    /** Amazon installs come without Google Play services. */
    public static boolean usesPlayServices() {
        return !isAmazonInstall();
    }

    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        // Initialized first, because FirebaseAnalytics and FirebaseInstallations are used further
        // down.
        FirebaseApp.initializeApp(this);
        Log.d("WeatherApplication", "onCreate");
        resourceFlagC = getResources().getBoolean(Colors.colorC);
        resourceFlagB = getResources().getBoolean(Colors.colorB);
        resourceFlagA = getResources().getBoolean(Colors.colorA);
        // If either lookup throws, installerPackage stays null or versionCode stays 0, and startup
        // continues.
        try {
            installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ProviderInstaller.installIfNeededAsync(getApplicationContext(), new ProviderInstaller.ProviderInstallListener() {
                @Override
                public void onProviderInstalled() {
                    Log.d("WeatherApplication", "onProviderInstalled: success");
                }

                @Override
                public void onProviderInstallFailed(int i, Intent intent) {
                    Log.d("WeatherApplication", "onProviderInstallFailed() called with: i = [" + i + "], intent = [" + intent + "]");
                }
            });
        }


        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // File logging starts only when enabled in preferences; uploading is a second, separate
        // switch.
        if (preferences.getBoolean("fileLoggingEnabled", false)) {
            FileLog.init(this);
            FileLog.uploadEnabled = preferences.getBoolean("fileLogUploadEnabled", false);
        }

        AnalyticsLogger.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // "no_id" marks that no ID has been stored yet; once storeFirebaseId saves one, later
        // launches skip the fetch.
        if (preferences.getString("firebaseId", "no_id").equals("no_id")) {
            FirebaseInstallations.getInstance().getId()
                    .addOnCompleteListener(task -> storeFirebaseId(task));
        }

        AppConfig.configLoader.load(preferences, this);

        AlertRegistrar.createNotificationChannels(this, preferences);
        WeatherNoteWidget.startIfNeeded(this);
        // Sync is scheduled only when an alerts token is saved and syncing is enabled.
        if (preferences.contains("alertsToken") && SyncAlertsWorker.companion.isSyncEnabled()) {
            SyncAlertsWorker.companion.setSync(this);
        }

        // The base class runs only after all of the setup above is done.
        super.onCreate();
    }

    private void storeFirebaseId(Task task) {
        // A failed task leaves the preference at "no_id", so the next launch asks again.
        if (task.isSuccessful()) {
            String token = (String) task.getResult();
            preferences.edit().putString("firebaseId", token).apply();
            AnalyticsLogger.setUserProperty("token", token);
        }
    }

    @Override
    public void onTerminate() {
        Log.d("WeatherApplication", "onTerminate");
        super.onTerminate();
    }

}
