/*
 * Builds and refreshes the weather widgets. Each start command carries one widget's id, layout and
 * size, and handleUpdateIntent wires its tap targets, paints the background, schedules the next
 * refresh and hands the fetch to WidgetLoader. A static count of pending updates is raised in
 * onStartCommand and lowered by finishedCallback; the service stops itself once the count reaches
 * zero. Per-widget settings are read from the "appWidget" preferences under "<id>.<name>" keys.
 * prefs is only set in onCreate, which the Service lifecycle runs before any command.
 */
package com.solriria.weatherhere.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.location.GeoLocator;

import app.weather.note.WeatherNoteWidget;
import app.weather.note.WidgetLoader;

import res.Colors;
import res.Ids;

public class WidgetUpdateService extends Service {

	private SharedPreferences prefs;

	/**
	 * Static, so all instances share it, but onCreate resets it to zero each time the service is
	 * created.
	 */
	private static int pendingUpdates;
	private int startId;

	static int getPendingUpdates() {
        return pendingUpdates;
    }

	static void setPendingUpdates(int pendingUpdates) {
        WidgetUpdateService.pendingUpdates = pendingUpdates;
    }

	/**
	 * Runs once per finished update. Clamping at zero keeps extra calls from driving the count
	 * negative, and stopSelf only fires once nothing is outstanding.
	 */
	private final Runnable finishedCallback = new Runnable() {
		@Override
		public void run() {
			Log.d("WidgetUpdateService", "Widget - finished");
			// check if there are no pending services
			setPendingUpdates(getPendingUpdates() < 1 ? 0 : getPendingUpdates() - 1);
			if (getPendingUpdates() == 0) {
				stopSelf();
			}
		}
	};

	/**
	 * Returns null if any step throws. Brightness is lowered by 0.1 and then raised by 0.3, so the
	 * gradient runs from value-0.1 to value+0.2. For example, a value of 0.5 gives 0.4 on the left
	 * and 0.7 on the right.
	 */
	public static Bitmap createWidgetBackground(int color, int w, int h, Context context) {
		// horizontal gradient from a darker to a lighter shade of the color, with rounded corners
		int alpha;
		float[] hsv;
		int[] gradientColors;
		GradientDrawable gradientDrawable;
		float density;
		try {
			alpha = Color.alpha(color);
			hsv = new float[3];
			Color.colorToHSV(color, hsv);
			hsv[2] -= 0.1;
			int startColor = Color.HSVToColor(alpha, hsv);
			hsv[2] += 0.3;
			int endColor = Color.HSVToColor(alpha, hsv);
			gradientColors = new int[]{startColor, endColor};
			GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
			gradientDrawable = new GradientDrawable(orientation, gradientColors);
			gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			// setCornerRadii takes an x and a y radius for each of the four corners, hence eight
			// entries. The radius is in bitmap pixels and is not scaled by density.
			float radius = 4.0f;
			gradientDrawable.setCornerRadii(new float[]{
					radius,
					radius,
					radius,
					radius,
					radius,
					radius,
					radius,
					radius
			});
			density = context.getResources().getDisplayMetrics().density;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}

		// Widths and heights arrive in dp. For a 110 by 40 widget on a density-2 screen the scale
		// is 3, which gives a 330 by 120 pixel bitmap.
		float scale = density * 1.5f;

		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(java.lang.Math.round(w * scale), java.lang.Math.round(h * scale), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			gradientDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			gradientDrawable.draw(canvas);

			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs customizeViews on a new provider instance, paints the background, swaps the placeholder
	 * for the content and pushes the views to the widget. The provider class needs a public
	 * no-argument constructor, or the customization step is skipped.
	 */
	public static void updateWidgetView(SharedPreferences prefs, int appWidgetId, Class providerClass, RemoteViews views, int widgetWidthDp, int widgetHeightDp, Context context) {
		try {
			BaseWeatherAppWidgetProvider provider = (BaseWeatherAppWidgetProvider) providerClass.newInstance();
			provider.customizeViews(views);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		Bitmap bitmap;
		// 52762 serves as both the fallback and the compared value, so a widget with no stored
		// color takes the default-color branch. That branch sets the bitmap even when it is null.
		int color = prefs.getInt(appWidgetId+".color", 52762);
		Log.d("WidgetUpdateService", "color "+color);
		if (color == 52762) { // default color
			//noinspection deprecation
			int darker = context.getResources().getColor(Colors.widgetDefault);
			bitmap = createWidgetBackground(darker, widgetWidthDp, widgetHeightDp, context);
			views.setImageViewBitmap(Ids.widgetBackground, bitmap);
		} else {
			bitmap = createWidgetBackground(color, widgetWidthDp, widgetHeightDp, context);
			if (bitmap != null) {
				views.setImageViewBitmap(Ids.widgetBackground, bitmap);
			}
		}
		views.setViewVisibility(Ids.placeholder, View.GONE);
		views.setViewVisibility(Ids.content, View.VISIBLE);
		// if widget isn't negative side of note widget
		if (!WeatherNoteWidget.isNegative(appWidgetId)) {
			// The negative side of a note widget is not pushed by this method.
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(appWidgetId, views);
		}
	}

	private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                return connectivityManager.getActiveNetworkInfo().isConnected();
            }
        } catch (NullPointerException np) {
            np.printStackTrace();
        }
        return false;
	}

	/**
	 * On API 23+ any leftover alarm for this widget is cancelled, because refreshes there go
	 * through the job scheduler. Below that, a one-shot alarm fires after updateInterval
	 * milliseconds (3600000, one hour, by default), and an interval of zero or less cancels it.
	 * The request code is the widget id, so each widget keeps at most one such alarm.
	 */
	private void scheduleUpdate(int updateInterval, Intent update, int appWidgetId) {
		Log.d("WidgetUpdateService", "setting alarm/job: "+appWidgetId+" - "+updateInterval);
		update.putExtra("fromUser", false);
		update.setAction("com.solriria.weatherhere.UPDATE_WIDGET_FROM_ALARM");

		int flag;
		if (Build.VERSION.SDK_INT >= 23) {
			flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
		} else {
			flag = PendingIntent.FLAG_UPDATE_CURRENT;
		}
		PendingIntent pending = PendingIntent.getService(this, appWidgetId, update, flag);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long time = SystemClock.elapsedRealtime();
		// in SDK23 and above the JobScheduler is used instead so we need to cancel the Alarm if it exists
		if (Build.VERSION.SDK_INT >= 23) {
			alarmManager.cancel(pending);
		} else {
			// if not set to manual update
			if (updateInterval > 0) {
				// An ELAPSED_REALTIME alarm does not wake the device; one that falls due during
				// sleep is delivered at the next wake.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, time + updateInterval, pending);
			} else {
				alarmManager.cancel(pending);
			}
		}
	}

	private void handleUpdateIntent(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			final int layoutId = intent.getExtras().getInt("layoutId");
			final int widgetWidthDp = intent.getExtras().getInt("width");
			final int widgetHeightDp = intent.getExtras().getInt("height");
			final boolean fromUser = intent.getExtras().getBoolean("fromUser");

			RemoteViews views = new RemoteViews(getPackageName(), layoutId);
			final Class providerClass = BaseWeatherAppWidgetProvider.getProviderClass(layoutId);

			Log.d("WidgetUpdateService", "running service for "+appWidgetId+" ("+providerClass.getSimpleName()+") from user:"+fromUser+", action:"+intent.getAction()+", layoutId:"+layoutId+", w:"+widgetWidthDp+", h:"+widgetHeightDp);

			final boolean loadFromSettings = intent.getExtras().getBoolean("loadFromSettings");
			// Cleared on the incoming intent before it is copied into the refresh action and
			// reused for the alarm. As a result only this run may show the cached forecast, and
			// later refreshes fetch normally.
			intent.putExtra("loadFromSettings", false);

			// The refresh, reconfigure, open and alarm PendingIntents all use the widget id as
			// request code. They stay distinct because their target component or action differs,
			// and FLAG_UPDATE_CURRENT refreshes their extras on each run.
			Intent update = new Intent(this, getClass()).putExtras(intent);
			update.setAction(getPackageName() + ".UPDATE_WIDGET_FROM_USER");
			update.putExtra("fromUser", true);
			final PendingIntent updatePending;
			if (Build.VERSION.SDK_INT >= 23) {
                updatePending = PendingIntent.getService(this, appWidgetId, update, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                updatePending = PendingIntent.getService(this, appWidgetId, update, PendingIntent.FLAG_UPDATE_CURRENT);
            }
			views.setOnClickPendingIntent(Ids.refresh, updatePending);

			final String locationType = prefs.getString(appWidgetId+".locationType", null);

			Intent reconfigIntent = new Intent(this, WidgetConfiguration.class);
			reconfigIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			reconfigIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			reconfigIntent.putExtra("locationType", locationType);
			reconfigIntent.putExtra("useShortName", prefs.getBoolean(appWidgetId + ".useShortName", true));
			// The reconfiguration screen is preloaded with the current settings. Keys that were
			// never written fall back to defaults such as an hourly interval and the widgetDefault
			// color.
			reconfigIntent.putExtra("interval", prefs.getInt(appWidgetId+".interval", 3600000));
			reconfigIntent.putExtra("color", prefs.getInt(appWidgetId+".color", getResources().getColor(Colors.widgetDefault)));
			reconfigIntent.putExtra("theme", prefs.getString(appWidgetId+".theme", "gray"));
			reconfigIntent.putExtra("units", prefs.getString(appWidgetId+".units", "Fahrenheit"));
			reconfigIntent.putExtra("unitsS", prefs.getString(appWidgetId+".speedUnits", "mph"));
			reconfigIntent.putExtra("unitsL", prefs.getString(appWidgetId+".lengthUnits", "US"));
			reconfigIntent.putExtra("collapsedObs", prefs.getInt(appWidgetId+".collapsedObs", 2));
			reconfigIntent.putExtra("obsConditions", prefs.getBoolean(appWidgetId+".obsConditions", false));
			reconfigIntent.putExtra("obsTemp", prefs.getBoolean(appWidgetId+".obsTemp", true));
			reconfigIntent.putExtra("obsWind", prefs.getBoolean(appWidgetId+".obsWind", true));
			reconfigIntent.putExtra("obsHumidity", prefs.getBoolean(appWidgetId+".obsHumidity", true));
			reconfigIntent.putExtra("obsDewpoint", prefs.getBoolean(appWidgetId+".obsDewpoint", false));
			reconfigIntent.putExtra("obsPressure", prefs.getBoolean(appWidgetId+".obsPressure", false));
			reconfigIntent.putExtra("obsSun", prefs.getBoolean(appWidgetId+".obsSun", false));
			reconfigIntent.putExtra("obsStation", prefs.getBoolean(appWidgetId+".obsStation", true));
			reconfigIntent.putExtra("obsStationUpdated", prefs.getBoolean(appWidgetId+".obsStationUpdated", true));
			final PendingIntent reconfigPending;
			if (Build.VERSION.SDK_INT >= 23) {
				reconfigPending = PendingIntent.getActivity(this, appWidgetId, reconfigIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				reconfigPending = PendingIntent.getActivity(this, appWidgetId, reconfigIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			Intent startIntent = new Intent(this, WeatherActivity.class);
			startIntent.putExtras(intent);
			// for a saved location, pass its coordinates and name to the activity
			if (locationType != null && locationType.equals("saved")) {
				// Only saved locations carry stored coordinates; lat and lon are kept as strings
				// and parsed here.
				String lat = prefs.getString(appWidgetId + ".lat", null);
				String lon = prefs.getString(appWidgetId + ".lon", null);
				String name = prefs.getString(appWidgetId + ".name", null);
				startIntent.putExtra("widgetLocation", GeoLocator.createNamedLocation(Double.parseDouble(lat), Double.parseDouble(lon), "Saved" + name));
			}
			final PendingIntent startPending;
			if (Build.VERSION.SDK_INT >= 23) {
				startPending = PendingIntent.getActivity(this, appWidgetId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				startPending = PendingIntent.getActivity(this, appWidgetId, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			final PendingIntent openApp;
			// Tapping the widget opens the configuration screen, unless ".reconfigure" was stored
			// as false; then it opens the weather activity instead.
			boolean debugMode = prefs.getBoolean(appWidgetId+".reconfigure", true);
			if (debugMode) {
				openApp = reconfigPending;
			} else {
				openApp = startPending;
			}
			views.setOnClickPendingIntent(Ids.openArea, openApp);

			final int updateInterval = prefs.getInt(appWidgetId+".interval", 3600000);
			// don't hide layers if it's negative side of note widget
			if (!WeatherNoteWidget.isNegative(appWidgetId)) {
				updateWidgetView(prefs, appWidgetId, providerClass, views, widgetWidthDp, widgetHeightDp, this);
			}
			// After this call, intent holds fromUser false and the alarm action, so the alarm runs
			// this method again as a background update.
			scheduleUpdate(updateInterval, intent, appWidgetId);
			// no internet, just have UI display cached info
			WidgetLoader loader = new WidgetLoader(this, providerClass, views, appWidgetId, finishedCallback, finishedCallback, updatePending, startPending, reconfigPending);
			// When offline with automatic refresh on, the widget id is recorded in the retry list
			// with its provider class name. After that, cached data is shown if requested, the
			// note widget's negative side gets an error message, and any other case runs the
			// loader's failure path.
			if (!isNetworkAvailable()) {
				if (updateInterval > 0) {
					Log.d("WidgetUpdateService", "Setting retry");
					getSharedPreferences("appWidgetRetryList", MODE_PRIVATE).edit().putString(String.valueOf(appWidgetId), providerClass.getName()).apply();
				}
				if (loadFromSettings) {
					loader.showCachedForecast();
                    return;
				} else if (WeatherNoteWidget.isNegative(appWidgetId)) {
					// if negative side of note widget and error, show update message on layer
					WeatherNoteWidget.updateLocation(this, "Update Error", views, updatePending, startPending, reconfigPending);
					// This path bypasses the loader, so it reports completion itself; otherwise
					// the pending count would not drop for this update.
					finishedCallback.run();
                    return;
				}
				loader.onUpdateFailed.run();

			} else {
				loader.startUpdate(fromUser);
			}
		}
	}

	@Override
	public void onCreate() {
		pendingUpdates = 0;
		prefs = getSharedPreferences("appWidget", Context.MODE_PRIVATE);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("WidgetUpdateService", "onStartCommand() - "+startId);
		this.startId = startId;
		// Counted before handling, because finishedCallback can run inside handleUpdateIntent and
		// must find this update already counted.
		pendingUpdates++;

		handleUpdateIntent(intent);

		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so the update is retried.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.d("WidgetUpdateService", "WidgetUpdateService.onDestroy("+startId+")");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
