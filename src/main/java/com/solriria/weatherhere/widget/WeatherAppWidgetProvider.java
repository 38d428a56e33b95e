/*
 * Base weather app widget provider. For each widget id it builds a WidgetUpdateService intent and
 * hands it to WidgetUpdateJobService.scheduleJob. Subclasses supply the layout, size and class
 * through the overridable getters, which here return -1 or this base class. Per-widget state lives
 * in the "appWidget" SharedPreferences under keys that start with the widget id and a dot.
 * onDeleted clears those keys and cancels the job scheduled under the same id. Static helpers
 * remove every widget of the listed provider classes and map a layout resource back to its
 * provider class.
 */
package com.solriria.weatherhere.widget;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.solriria.weatherhere.free.R;

import unnamed.WidgetDataSource;

public class WeatherAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "WeatherAppWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            Log.d(TAG, "Updating widget " + appWidgetId);

            // loadFromSettings is true whenever WidgetDataSource reports not live. The intent
            // carries this provider's layout and size getters, so a subclass override changes what
            // each update requests.
            WidgetUpdateJobService.scheduleJob(getUpdateIntent(context, appWidgetId, !WidgetDataSource.isLive(context)), context);
        }
    }

    /**
     * Divides width by height in portrait and height by width otherwise. For example, a 1080x2400
     * portrait display gives 0.45.
     */
    private float getAspectRatio(Context context) {
        DisplayMetrics dm =  context.getResources().getDisplayMetrics();
        Log.d(TAG, "aspect ratio " + dm.widthPixels);
        Log.d(TAG, "aspect ratio " + dm.heightPixels);

        // Check if the screen is wider or taller
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return (float)dm.widthPixels / (float)dm.heightPixels;
        } else {
            return (float)dm.heightPixels / (float)dm.widthPixels;
        }
    }

    public boolean isLong(Context context) {
        float aspectRatio = getAspectRatio(context);
        Log.d(TAG, "aspect ratio " + aspectRatio);

        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Broadcast " + intent.getAction());
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Keys are matched by the id prefix plus a dot, so widget 12 owns keys such as
        // "12.sizeLayout". The dot keeps id 1 from matching the keys of id 12.
        SharedPreferences prefs = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // for each deleted widget, delete all shared preference entries if found
        for (int id : appWidgetIds) {
            Log.d(TAG, "removing widget " + id);
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(id + ".")) {
                    editor.remove(key);
                }
            }
            // One editor collects all removals, and commit writes them synchronously after each
            // id.
            editor.commit();

            // makes sure any running job for that widget is canceled
            context.getSystemService(JobScheduler.class).cancel(id);
        }

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * An id counts as an app widget only while the manager still returns provider info for it.
     * Deleted or unbound ids give null.
     */
    public static boolean isAppWidgetId(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        return appWidgetInfo != null;
    }

    /**
     * Deletes the widget ids of the five listed provider classes, then cancels every job this app
     * has scheduled, not just widget jobs.
     */
    public static void removeAllAppWidgets(Context context) {
        removeAllWidgetsFrom(new ComponentName(context, WeatherAppWidgetProviderSmall.class), context);
        removeAllWidgetsFrom(new ComponentName(context, WeatherAppWidgetProviderMedium.class), context);
        removeAllWidgetsFrom(new ComponentName(context, WeatherAppWidgetProviderWide.class), context);
        removeAllWidgetsFrom(new ComponentName(context, WeatherAppWidgetProviderLarge.class), context);
        removeAllWidgetsFrom(new ComponentName(context, WeatherAppWidgetProviderUnified.class), context);

        context.getSystemService(JobScheduler.class).cancelAll();
    }

    private static void removeAllWidgetsFrom(ComponentName componentName, Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        // The host is used only to delete each id returned for the component. An empty id array
        // deletes nothing.
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, 0);
        for (int id : appWidgetIds) {
            appWidgetHost.deleteAppWidgetId(id);
        }
    }

    /**
     * With the base getters, the layout, width and height extras are all -1. Subclasses override
     * the getters to supply real values.
     */
    public Intent getUpdateIntent(Context context, int appWidgetId, boolean loadFromSettings) {
        return new Intent(context, WidgetUpdateService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("layoutId", getLayoutId())
                .putExtra("width", getWidth())
                .putExtra("height", getHeight())
                .putExtra("fromUser", false)
                .putExtra("loadFromSettings", loadFromSettings);
    }

    public int getLayoutId() {
        return -1;
    }

    public int getWidth()
    {
        return -1;
    }

    public int getHeight()
    {
        return -1;
    }

    public Class<?> getWidgetClass()
    {
        return WeatherAppWidgetProvider.class;
    }

    public void applyLayoutChanges(RemoteViews views) {}

    /**
     * The first matching branch wins. The 2x1, 3x1 and 2x2 layouts resolve to the Medium provider,
     * the three compact layouts to Unified, and notification to Note. Any other id, including -1,
     * falls back to this base class.
     */
    public static Class<?> getClassFromLayout(int layoutId) {
        if (layoutId == R.layout.appwidget_small) {
            return WeatherAppWidgetProviderSmall.class;
        } else if (layoutId == R.layout.appwidget_medium) {
            return WeatherAppWidgetProviderMedium.class;
        } else if (layoutId == R.layout.appwidget_wide) {
            return WeatherAppWidgetProviderWide.class;
        } else if (layoutId == R.layout.appwidget_large) {
            return WeatherAppWidgetProviderLarge.class;
        } else if (layoutId == R.layout.appwidget_2x1 || layoutId == R.layout.appwidget_3x1 || layoutId == R.layout.appwidget_2x2) {
            return WeatherAppWidgetProviderMedium.class;
        } else if (layoutId == R.layout.appwidget_2x1_compact || layoutId == R.layout.appwidget_3x1_compact || layoutId == R.layout.appwidget_wide_compact) {
            return WeatherAppWidgetProviderUnified.class;
        } else if (layoutId == R.layout.notification) {
            return WeatherAppWidgetProviderNote.class;
        }
        return WeatherAppWidgetProvider.class;
    }
}
