/*
 * Wide widget provider: supplies its layout id and a 160 by 40 default size, the widest here at
 * the same height as Small and Medium. Its only view change resizes the main label and value
 * pairs, and onUpdate logs and then delegates to the base class.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import resources.LayoutIds;
import resources.ViewIds;

/**
 * Wide widget.
 */
public class WeatherAppWidgetProviderWide extends BaseWeatherAppWidgetProvider {

    @Override
    protected int getLayoutId() {
        return LayoutIds.widgetWide;
    }

    @Override
    protected void customizeViews(RemoteViews rv) {
        // Labels at 14 sp and values at 18 sp are each 2 sp smaller than in the Large and
        // Lockscreen providers, and the extra rows keep their layout visibility.
        rv.setTextViewTextSize(ViewIds.mainLabel1, TypedValue.COMPLEX_UNIT_SP, 14);
        rv.setTextViewTextSize(ViewIds.mainValue1, TypedValue.COMPLEX_UNIT_SP, 18);
        rv.setTextViewTextSize(ViewIds.mainLabel2, TypedValue.COMPLEX_UNIT_SP, 14);
        rv.setTextViewTextSize(ViewIds.mainValue2, TypedValue.COMPLEX_UNIT_SP, 18);
    }

    @Override
    protected int getDefaultWidth() {
        return 160;
    }

    @Override
    protected int getDefaultHeight() {
        return 40;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WeatherAppWidgetWide", "onUpdate wide");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
