/*
 * Resizable widget provider that chooses its layout from the widget's current minimum size. On
 * update and on resize it reads the host's size options and picks a layout with getLayoutForSize.
 * It records the raw sizes and a layout label to analytics and to the appWidget preferences under
 * the widget-id prefix. It then requests a redraw with the layout's nominal size from
 * getSizeForLayout. onUpdate schedules the job directly, while onAppWidgetOptionsChanged sends the
 * same extras as a broadcast to WidgetUpdateJobService.WidgetJobStarter.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solriria.weatherhere.free.R;

import app.io.AnalyticsLogger;
import unnamed.WidgetDataSource;

public class WeatherAppWidgetProviderUnified extends WeatherAppWidgetProvider {
    /**
     * Height picks the band first: 140 or more gives the two tall layouts, under 46 the compact
     * row layouts, and otherwise the regular row layouts. Within a band, the first width threshold
     * met wins. For example, 300x40 gives 3x1_compact (300 is under 320 but at least 180), while
     * 300x60 gives wide. Height under 46 with width under 90 falls through to the regular checks
     * and ends at small.
     */
    public static int getLayoutForSize(int minWidth, int minHeight) {
        if (minHeight >= 140) {
            if (minWidth >= 200) return R.layout.appwidget_large;
            return R.layout.appwidget_2x2;
        }
        if (minHeight < 46) {
            if (minWidth >= 320) return R.layout.appwidget_wide_compact;
            if (minWidth >= 180) return R.layout.appwidget_3x1_compact;
            if (minWidth >= 90) return R.layout.appwidget_2x1_compact;
        }
        if (minWidth >= 250) return R.layout.appwidget_wide;
        if (minWidth >= 180) return R.layout.appwidget_3x1;
        if (minWidth >= 90) return R.layout.appwidget_2x1;
        return R.layout.appwidget_small;
    }

    /**
     * The label uses the same thresholds as getLayoutForSize, written as strings, so the two must
     * change together. The label comes from the minWidth/minHeight arguments, which callers read
     * with defaults 110 and 40. The logged and stored sizes come from extras, with -1 for any
     * missing option.
     */
    public static void saveWidgetSize(Context context, int appWidgetId, Bundle extras, int minWidth, int minHeight) {
        int minW = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1);
        int maxWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
        int minH = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1);
        int maxHeight = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);

        String layout;
        if (minHeight >= 140) {
            if (minWidth >= 200) layout = "large";
            else layout = "2x2";
        } else if (minHeight < 46) {
            if (minWidth >= 320) layout = "wide_compact";
            else if (minWidth >= 180) layout = "3x1_compact";
            else if (minWidth >= 90) layout = "2x1_compact";
            else layout = "small";
        } else {
            if (minWidth >= 250) layout = "wide";
            else if (minWidth >= 180) layout = "3x1";
            else if (minWidth >= 90) layout = "2x1";
            else layout = "small";
        }

        Log.d("WeatherAppWidgetUnified", "widget_size min=" + minW + "x" + minH +
                " max=" + maxWidth + "x" + maxHeight + " layout=" + layout);

        Bundle sizeBundle = new Bundle();
        sizeBundle.putInt("min_width", minW);
        sizeBundle.putInt("max_width", maxWidth);
        sizeBundle.putInt("min_height", minH);
        sizeBundle.putInt("max_height", maxHeight);
        sizeBundle.putString("layout", layout);
        AnalyticsLogger.logEvent("widget_size", sizeBundle);

        // The keys carry the widget-id prefix that onDeleted matches, so they are cleared when the
        // widget is removed. apply writes asynchronously.
        context.getSharedPreferences("appWidget", Context.MODE_PRIVATE)
                .edit()
                .putInt(appWidgetId + ".sizeMinW", minW)
                .putInt(appWidgetId + ".sizeMaxW", maxWidth)
                .putInt(appWidgetId + ".sizeMinH", minH)
                .putInt(appWidgetId + ".sizeMaxH", maxHeight)
                .putString(appWidgetId + ".sizeLayout", layout)
                .apply();
    }

    /**
     * Nominal {width, height} sent as the width and height extras. Any layout not listed,
     * including small, gets {40, 40}.
     */
    public static int[] getSizeForLayout(int layout) {
        if (layout == R.layout.appwidget_large) {
            return new int[]{120, 80};
        } else if (layout == R.layout.appwidget_2x2) {
            return new int[]{110, 110};
        } else if (layout == R.layout.appwidget_wide) {
            return new int[]{294, 40};
        } else if (layout == R.layout.appwidget_wide_compact) {
            return new int[]{250, 40};
        } else if (layout == R.layout.appwidget_3x1) {
            return new int[]{180, 40};
        } else if (layout == R.layout.appwidget_2x1) {
            return new int[]{110, 40};
        } else if (layout == R.layout.appwidget_3x1_compact) {
            return new int[]{180, 40};
        } else if (layout == R.layout.appwidget_2x1_compact) {
            return new int[]{110, 40};
        } else {
            return new int[]{40, 40};
        }
    }

    /**
     * Fixed values used by the inherited getUpdateIntent. This class's own update paths compute
     * layout and size per widget instead.
     */
    @Override
    public final int getLayoutId() {
        return R.layout.appwidget_wide;
    }

    @Override
    public final int getWidth() {
        return 294;
    }

    @Override
    public final int getHeight() {
        return 40;
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        Log.d("WeatherAppWidgetUnified", "onAppWidgetOptionsChanged " + appWidgetId);

        Bundle extras = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // When the host gives no size, the defaults 110 and 40 select appwidget_2x1_compact,
        // because 40 is under 46 and 110 is at least 90.
        int minWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        int minHeight = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40);

        int layoutId = getLayoutForSize(minWidth, minHeight);
        saveWidgetSize(context, appWidgetId, extras, minWidth, minHeight);

        int[] size = getSizeForLayout(layoutId);
        boolean loadFromBackground = !WidgetDataSource.isLive(context);

        Intent baseIntent = new Intent(context, WidgetUpdateService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("layoutId", layoutId)
                .putExtra("width", size[0])
                .putExtra("height", size[1])
                .putExtra("fromUser", false)
                .putExtra("loadFromSettings", loadFromBackground);

        Intent intent = new Intent(context, WidgetUpdateJobService.WidgetJobStarter.class);
        // fillIn copies baseIntent's extras into the starter broadcast, so the starter receives
        // the same extras that onUpdate passes straight to scheduleJob.
        intent.fillIn(baseIntent, 2);
        context.sendBroadcast(intent);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WeatherAppWidgetUnified", "onUpdate unified");
        // Each id is sized and resolved on its own, so widgets of different sizes get different
        // layouts in the same pass.
        for (int appWidgetId : appWidgetIds) {
            Bundle extras = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
            int minHeight = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40);

            int layoutId = getLayoutForSize(minWidth, minHeight);
            saveWidgetSize(context, appWidgetId, extras, minWidth, minHeight);

            int[] size = getSizeForLayout(layoutId);
            boolean loadFromBackground = !WidgetDataSource.isLive(context);

            Intent intent = new Intent(context, WidgetUpdateService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    .putExtra("layoutId", layoutId)
                    .putExtra("width", size[0])
                    .putExtra("height", size[1])
                    .putExtra("fromUser", false)
                    .putExtra("loadFromSettings", loadFromBackground);
            WidgetUpdateJobService.scheduleJob(intent, context);
        }
    }
}
