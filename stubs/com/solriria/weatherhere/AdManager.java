package com.solriria.weatherhere;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the main screen's ad service: it keeps the state the screen reports (error,
 * loaded, paused) and shows no ad.
 */
public class AdManager {

    private static final String TAG = "AdManager";

    private final Activity activity;
    private final int screenWidthPx;
    private final float density;
    private boolean errorState;
    private boolean loaded;
    private boolean paused;

    public AdManager(Activity activity, int screenWidthPx, float density) {
        this.activity = activity;
        this.screenWidthPx = screenWidthPx;
        this.density = density;
    }

    public void setErrorState(boolean errorState) {
        this.errorState = errorState;
    }

    /** Nothing is loaded while the screen shows an error. */
    public void loadAd2() {
        if (errorState) return;
        loaded = true;
        Log.d(TAG, "loadAd: no ad shown (" + screenWidthPx / density + "dp wide)");
    }

    public void removeAdView2() {
        loaded = false;
    }

    public void pauseAds() {
        paused = true;
    }

    public void resumeAds() {
        paused = false;
    }
}
