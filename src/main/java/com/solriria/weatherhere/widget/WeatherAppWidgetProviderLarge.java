/*
 * Large home-screen widget provider. It supplies its layout id and a default size of 120 by 80,
 * the tallest of the providers here. customizeViews makes both extra title and text rows visible
 * and sets every text size in sp. onUpdate only logs before passing the work to the base class.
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
 * Large widget.
 */
public class WeatherAppWidgetProviderLarge extends BaseWeatherAppWidgetProvider {

    @Override
    protected int getLayoutId() {
        return LayoutIds.widgetLarge;
    }


    @Override
    protected void customizeViews(RemoteViews rv) {
        // Shows the extra rows this layout carries; the Medium and Small providers leave the base
        // class's view setup untouched.
        rv.setViewVisibility(ViewIds.extraTitle1, View.VISIBLE);
        rv.setViewVisibility(ViewIds.extraText1, View.VISIBLE);
        rv.setViewVisibility(ViewIds.extraTitle2, View.VISIBLE);
        rv.setViewVisibility(ViewIds.extraText2, View.VISIBLE);

        // Headers at 14 sp stay below the 16 sp used for row, extra and main-label text.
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
        // Main values at 20 sp are the largest text here, 4 sp above their labels, and 2 sp above
        // the Wide widget's values.
        rv.setTextViewTextSize(ViewIds.mainValue1, TypedValue.COMPLEX_UNIT_SP, 20);
        rv.setTextViewTextSize(ViewIds.mainLabel2, TypedValue.COMPLEX_UNIT_SP, 16);
        rv.setTextViewTextSize(ViewIds.mainValue2, TypedValue.COMPLEX_UNIT_SP, 20);
    }

    /**
     * 120 by 80 gives a wider-than-tall default, compared with 80 by 40 for Medium.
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
        Log.d("WeatherAppWidgetLarge", "onUpdate large");
        // Adds nothing but the log line, so update behaviour comes wholly from the base class.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
