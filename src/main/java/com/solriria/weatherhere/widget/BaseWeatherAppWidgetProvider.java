/*
 * Acts as the shared widget provider. Subclasses supply a layout id and a default size, and this
 * class turns system update and delete broadcasts into work for WidgetUpdateService. onUpdate
 * builds one update intent per widget, carrying its layout, its size and whether to show cached
 * data. It hands that intent to the job scheduler on API 23+ or starts the service directly on
 * older systems. onDeleted reverses this for each widget: it clears the widget's prefixed settings
 * and cancels its job or alarm.
 */
package com.solriria.weatherhere.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import app.weather.note.WeatherNoteWidget;

import res.Layouts;

public abstract class BaseWeatherAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Hook that WidgetUpdateService calls on a fresh instance before drawing; the default leaves
	 * the views unchanged.
	 */
	protected void customizeViews(RemoteViews views) {

	}
	protected abstract int getLayoutId();
	protected abstract int getDefaultWidth();
	protected abstract int getDefaultHeight();

	/**
	 * Maps a layout id back to the provider that owns it, because the service only receives the
	 * layout id in its intent. An unknown id yields the abstract base class, which cannot be
	 * instantiated, so updateWidgetView skips customization for it.
	 */
	public static Class getProviderClass(int layoutId) {
		if (layoutId == Layouts.widgetSmall) {
			return WeatherAppWidgetProviderSmall.class;
		} else
		if (layoutId == Layouts.widgetMedium) {
			return WeatherAppWidgetProviderMedium.class;
		} else
		if (layoutId == Layouts.widgetWide) {
			return WeatherAppWidgetProviderWide.class;
		} else
		if (layoutId == Layouts.widgetLarge) {
			return WeatherAppWidgetProviderLarge.class;
		} else
		if (layoutId == Layouts.widgetLockscreen) {
			return WeatherAppWidgetProviderLockscreen.class;
		} else
		if (layoutId == Layouts.widgetNote) {
			return WeatherNoteWidget.class;
		} else {
			return BaseWeatherAppWidgetProvider.class;
		}
	}

	public static boolean isWidgetInstalled(Context context, int widgetId) {
		return AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId) != null;
	}

	/**
	 * loadFromCache is stored under "loadFromSettings". When the device is offline, the service
	 * reads it to decide whether to show the cached forecast.
	 */
	public Intent buildUpdateIntent(Context context, int widgetId, boolean loadFromCache) {
		return new Intent(context, WidgetUpdateService.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
				.putExtra("layoutId", getLayoutId())
				.putExtra("width", getDefaultWidth())
				.putExtra("height", getDefaultHeight())
				.putExtra("fromUser", false)
				.putExtra("loadFromSettings", loadFromCache);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences prefs = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
		SharedPreferences retry = Build.VERSION.SDK_INT >= 23 ? null : context.getSharedPreferences("appWidgetRetryList", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		for (int appWidgetId: appWidgetIds) {
			Log.d("WeatherAppWidget", "removing widget "+appWidgetId);
			// Every setting of a widget is keyed "<id>.<name>". Matching the prefix with the dot
			// removes widget 12's keys without touching widget 123's.
			for (String item: prefs.getAll().keySet()) {
				if (item.startsWith(appWidgetId + ".")) {
					editor.remove(item);
				}
			}
			editor.commit();

			if (Build.VERSION.SDK_INT >= 23) {
				JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
				jobScheduler.cancel(appWidgetId);
			} else {
				boolean loadFromSettings = false;
				// The rebuilt PendingIntent matches the alarm set by scheduleUpdate by component,
				// action and request code (the widget id). Extras are ignored in that match, so
				// their values here don't matter.
				Intent update = buildUpdateIntent(context, appWidgetId, loadFromSettings);
				update.setAction("com.solriria.weatherhere.UPDATE_WIDGET_FROM_ALARM");
				int flag = PendingIntent.FLAG_UPDATE_CURRENT;
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pending = PendingIntent.getService(context, appWidgetId, update, flag);
				alarmManager.cancel(pending);
			}

			// The retry list is only opened below API 23. It holds widgets that were offline when
			// an automatic update ran.
			if (retry != null && retry.contains(String.valueOf(appWidgetId))) {
				retry.edit().remove(String.valueOf(appWidgetId)).commit();
			}
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("WeatherAppWidget", "Broadcast " + intent.getAction());
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId: appWidgetIds) {
			Log.d("WeatherAppWidget", "Updating widget "+appWidgetId);

			boolean loadFromSettings = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Offline widgets are told to load from settings, so the service shows the cached
			// forecast instead of going straight to the failure path.
			if (connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnected()) {
				loadFromSettings = true;
			}

			if (Build.VERSION.SDK_INT >= 23) {
				WidgetUpdateJobService.scheduleJob(buildUpdateIntent(context, appWidgetId, loadFromSettings), context);
			} else {
				context.startService(buildUpdateIntent(context, appWidgetId, loadFromSettings));
			}
		}
	}
}
