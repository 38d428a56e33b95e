package com.solriria.weatherhere;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;

/**
 * WeatherApplication as Robolectric starts it for tests (it picks Test + the manifest's application class):
 * a fresh FirebaseApp, a test WorkManager, and the app's hosts on the stand-in service before onCreate runs.
 */
public class TestWeatherApplication extends WeatherApplication {
    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        StandIn.pointHostsAt(StandIn.server().baseUrl());
        super.onCreate();
    }
}
