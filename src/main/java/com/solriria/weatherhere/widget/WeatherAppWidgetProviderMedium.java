/*
 * Medium widget provider: supplies its layout id and an 80 by 40 default size, twice the Small
 * widget's width. It does not override customizeViews, so the base class's view setup applies.
 * onUpdate logs and then delegates.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;

import resources.LayoutIds;

/**
 * Medium widget.
 */
public class WeatherAppWidgetProviderMedium extends BaseWeatherAppWidgetProvider {

    @Override
    protected int getLayoutId() {
        return LayoutIds.widgetMedium;
    }

    @Override
    protected int getDefaultWidth() {
        return 80;
    }

    @Override
    protected int getDefaultHeight() {
        return 40;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WeatherAppWidgetMedium", "onUpdate medium");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
