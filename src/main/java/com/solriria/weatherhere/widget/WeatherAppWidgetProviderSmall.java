/*
 * Small widget provider: supplies its layout id and a square 40 by 40 default size, the smallest
 * here. It does not override customizeViews, so the base class's view setup applies. onUpdate only
 * logs, then delegates.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;

import resources.LayoutIds;

/**
 * Small widget.
 */
public class WeatherAppWidgetProviderSmall extends BaseWeatherAppWidgetProvider {

    @Override
    protected int getLayoutId() {
        return LayoutIds.widgetSmall;
    }

    @Override
    protected int getDefaultWidth() {
        return 40;
    }

    @Override
    protected int getDefaultHeight() {
        return 40;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WeatherAppWidgetSmall", "onUpdate small");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
