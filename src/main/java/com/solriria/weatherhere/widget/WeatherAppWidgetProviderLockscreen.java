/*
 * Lockscreen widget provider. It uses the same visible extra rows, text sizes and 120 by 80
 * default size as the Large provider, differing only in its layout id and log tag. onUpdate logs
 * and then delegates to the base class.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import resources.LayoutIds;
import resources.ViewIds;

/**
 * Lockscreen widget.
 */
public class WeatherAppWidgetProviderLockscreen extends BaseWeatherAppWidgetProvider {

    @Override
    protected int getLayoutId() {
        return LayoutIds.widgetLockscreen;
    }


    @Override
    protected void customizeViews(RemoteViews rv) {
        // Both extra title and text rows are forced visible, as in the Large provider.
        rv.setViewVisibility(ViewIds.extraTitle1, View.VISIBLE);
        rv.setViewVisibility(ViewIds.extraText1, View.VISIBLE);
        rv.setViewVisibility(ViewIds.extraTitle2, View.VISIBLE);
        rv.setViewVisibility(ViewIds.extraText2, View.VISIBLE);

        // Header text is 14 sp, 2 sp smaller than the rows.
        rv.setTextViewTextSize(ViewIds.headerText2, TypedValue.COMPLEX_UNIT_SP, 14);
        rv.setTextViewTextSize(ViewIds.headerText1, TypedValue.COMPLEX_UNIT_SP, 14);

        rv.setTextViewTextSize(ViewIds.rowTitle2, TypedValue.COMPLEX_UNIT_SP, 16);
        rv.setTextViewTextSize(ViewIds.rowText2, TypedValue.COMPLEX_UNIT_SP, 16);
        rv.setTextViewTextSize(ViewIds.extraTitle2, TypedValue.COMPLEX_UNIT_SP, 16);
        rv.setTextViewTextSize(ViewIds.extraText2, TypedValue.COMPLEX_UNIT_SP, 16);
        rv.setTextViewTextSize(ViewIds.rowTitle1, TypedValue.COMPLEX_UNIT_SP, 16);
        rv.setTextViewTextSize(ViewIds.rowText1, TypedValue.COMPLEX_UNIT_SP, 16);

        rv.setTextViewTextSize(ViewIds.extraTitle1, TypedValue.COMPLEX_UNIT_SP, 16);
        rv.setTextViewTextSize(ViewIds.extraText1, TypedValue.COMPLEX_UNIT_SP, 16);
        rv.setTextViewTextSize(ViewIds.mainLabel1, TypedValue.COMPLEX_UNIT_SP, 16);
        // Main values are 20 sp against 16 sp labels, the largest text in this layout.
        rv.setTextViewTextSize(ViewIds.mainValue1, TypedValue.COMPLEX_UNIT_SP, 20);
        rv.setTextViewTextSize(ViewIds.mainLabel2, TypedValue.COMPLEX_UNIT_SP, 16);
        rv.setTextViewTextSize(ViewIds.mainValue2, TypedValue.COMPLEX_UNIT_SP, 20);
    }

    /**
     * Width 120 and height 80 match the Large provider exactly, so a change to one size does not
     * carry over to the other.
     */
    @Override
    protected int getDefaultWidth() {
        return 120;
    }

    @Override
    protected int getDefaultHeight() {
        return 80;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Only logs, so the update flow is the base class's.
        Log.d("WeatherAppWidgetLock", "onUpdate lockscreen");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
