package com.solriria.weatherhere;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.solriria.weatherhere.location.LocationService;
import com.solriria.weatherhere.model.Units;

import org.robolectric.util.ReflectionHelpers;

/**
 * WeatherApplication as Robolectric starts it for tests (it picks Test + the manifest's application class):
 * a fresh FirebaseApp, a test WorkManager, no LocationService or Units left from an earlier test (a new process
 * has none),
 * and the app's hosts on the fixture router (FixtureServer, cleared) before onCreate runs.
 */
public class TestWeatherApplication extends WeatherApplication {
    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        ReflectionHelpers.setStaticField(LocationService.class, "instance", null);
        ReflectionHelpers.setStaticField(Units.class, "instance", null);
        FixtureServer.get().reset();
        StandIn.pointHostsAt(FixtureServer.get().base());
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        FixtureServer.get().reset();
        super.onTerminate();
    }
}
