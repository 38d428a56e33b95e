/*
 * Refreshes one home-screen weather widget by filling its RemoteViews from a forecast. startUpdate
 * picks a location source from per-widget preferences: the app's default coordinates, the widget's
 * saved coordinates, or the device position from GeoLocator. It then calls ForecastFragmentLoader,
 * and the callbacks chain from there: onLocationFound, onLocationNotFound or onLocationGiveUp call
 * requestForecast; onForecastReady fills the text fields and loads the icon; onIconReady draws the
 * icon and calls finishUpdate, which publishes the views and runs onFinished. Failures go through
 * onUpdateFailed, which shows a headline and runs onDone. The values shown are also stored under
 * widget-id keys, so showCachedForecast can redraw them later without a download.
 */
package app.weather.note;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solriria.weatherhere.WearUpdateService;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.util.FileContainer;
import com.solriria.weatherhere.widget.WeatherAppWidgetProviderMedium;
import com.solriria.weatherhere.widget.WeatherAppWidgetProviderSmall;
import com.solriria.weatherhere.widget.WeatherAppWidgetProviderWide;

import app.forecast.ForecastFragmentLoader;
import app.forecast.loader.ObservationLoader;
import app.resources2.Drawables;
import app.resources.ViewIds;
import weather.util.DateUtils;
import weather.util.GeoMath;
import weather.util.UnitConverter;

/**
 * Each instance serves one widget id. startUpdate or showCachedForecast creates forecastLoader,
 * and startUpdate creates geoLocator; the callback runnables read them later, so those runnables
 * assume one of these two entry points has already run.
 */
public class WidgetLoader {
    private Context context;
    private SharedPreferences prefs;
    private int widgetId;
    private Class widgetClass;
    private RemoteViews views;
    private GeoLocator geoLocator;
    private ForecastFragmentLoader forecastLoader;
    private AppWidgetManager appWidgetManager;
    private Runnable onFinished;
    private Runnable onDone;
    private PendingIntent tapIntent;
    private PendingIntent refreshIntent;
    private PendingIntent detailIntent;
    /**
     * Static, so every WidgetLoader reuses one container. It is created on first need, with a
     * Handler bound to the looper of the thread that calls startUpdate.
     */
    private static FileContainer fileContainer;

    public WidgetLoader(Context context, Class widgetClass, RemoteViews views, int widgetId,
                        Runnable onFinished, Runnable onDone,
                        PendingIntent tapIntent, PendingIntent refreshIntent, PendingIntent detailIntent) {
        this.context = context;
        this.widgetClass = widgetClass;
        this.views = views;
        this.widgetId = widgetId;
        this.onFinished = onFinished;
        this.onDone = onDone;
        this.tapIntent = tapIntent;
        this.refreshIntent = refreshIntent;
        this.detailIntent = detailIntent;
        // Every per-widget value lives in this file under the key "<widgetId>.<name>". For
        // example, widget 7 keeps its last temperature under "7.lastTemp".
        this.prefs = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
        this.appWidgetManager = AppWidgetManager.getInstance(context);
    }

    /**
     * Decides whether the widget depends on device location. "geoLocate" always does.
     * "useAppLocation" does only when the app-wide preference useDefaultLocation is off. Any other
     * type, including a missing one (read as ""), does not. Only onUpdateFailed uses the answer,
     * to choose the permission headline.
     */
    private boolean usesGeoLocation() {
        String locationType = prefs.getString(widgetId + ".locationType", "");
        if(locationType.equals("geoLocate")) {
            return true;
        }
        else if(locationType.equals("useAppLocation")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs == null || prefs.getBoolean("useDefaultLocation", false)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Success callback given to loadWithUnits. It fills the temperature fields and, on larger
     * widgets, the wind fields. It stores the update time, then either fetches the observation
     * icon in the background or goes straight to onIconReady.
     */
    private final Runnable onForecastReady = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - forecastDownloaded");
            if(forecastLoader == null || forecastLoader.getForecast() == null) {
                finishUpdate();
                return;
            }
            Forecast forecast = forecastLoader.getForecast();
            // The nearest city replaces the coordinate text only for fixes from the gps, network
            // or fused providers. Saved and default locations keep the name that useSavedLocation
            // already set.
            if(forecastLoader.getLocation() != null && (forecastLoader.getLocation().getProvider().equals("gps")
                    || forecastLoader.getLocation().getProvider().equals("network")
                    || forecastLoader.getLocation().getProvider().equals("fused"))) {
                setLocationName(forecast.getNearestCity(), true);
            }
            showTemperatures(forecast);
            if(widgetClass != WeatherAppWidgetProviderSmall.class) {
                showWindDetails(forecast);
            }
            // An inactive station overrides the location name with a warning, and the warning is
            // shortened to fit Small and Medium widgets.
            if(!ObservationLoader.isActiveStation(forecast.getStation())) {
                if(widgetClass == WeatherAppWidgetProviderSmall.class) {
                    setLocationName("Old obs", false);
                }
                else if(widgetClass == WeatherAppWidgetProviderMedium.class) {
                    setLocationName("Not a current obs", false);
                }
                else {
                    setLocationName("Not a current observation", false);
                }
            }
            // commit writes synchronously, so a later showCachedForecast in the same process can
            // find lastUpdate.
            prefs.edit().putLong(widgetId + ".lastUpdate", System.currentTimeMillis()).commit();
            setLastUpdateTime(System.currentTimeMillis());

            // With no station or no icon URL there is nothing to download, so onIconReady runs at
            // once and decides between the placeholder drawable and a bitmap.
            if(!forecast.hasStation() || !forecast.getObservations().getIcon().hasUrl()) {
                Icon.initResources(context);
                onIconReady.run();
                return;
            }
            Icon icon = forecast.getObservations().getIcon();
            icon.loadInBackground(onIconReady, context);
        }
    };

    /**
     * Runs after the icon download, or directly. It stores the icon URL and the hazard flag so
     * that loadForecastFromPrefs can rebuild them. It then sets either the no-icon drawable or the
     * bitmap, and every path ends in finishUpdate.
     */
    private final Runnable onIconReady = new Runnable() {
        @Override
        public void run() {
            if(context == null || views == null || forecastLoader == null || forecastLoader.getForecast() == null) {
                finishUpdate();
                return;
            }
            Icon icon;
            if(forecastLoader.getForecast().hasStation()) {
                icon = forecastLoader.getForecast().getObservations().getIcon();
            }
            else {
                icon = new Icon();
            }
            boolean hasHazards = forecastLoader.getForecast().hasHazards();

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                // Writing a null URL removes any earlier lastIconURL, so a later cached redraw
                // will not load an old icon.
                String iconUrl = icon == null ? null : icon.getUrl();
                editor.putString(widgetId + ".lastIconURL", iconUrl);
                editor.putBoolean(widgetId + ".lastIconHasHazards", hasHazards);
                editor.commit();
            }

            if(icon == null || icon.getBitmap() == null || icon.isDefaultBitmap()) {
                views.setImageViewResource(ViewIds.widgetIcon, Drawables.widgetNoIcon);
                finishUpdate();
                return;
            }
            Bitmap bitmap = icon.getBitmap();
            // Only the Wide layout rescales. For example, a 1080x1920 screen at density 3 gives
            // maxSize 518400 and a starting scale of 9. A 100x100 bitmap gives 900*900 = 810000,
            // which is too large, so the scale drops to 6; 600*600 = 360000 is small enough, and 6
            // is used.
            if(widgetClass == WeatherAppWidgetProviderWide.class) {
                // Shrink the icon until it covers less than a quarter of the screen
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                double maxSize = metrics.widthPixels * metrics.heightPixels / 4;
                float iconScale = metrics.density * 3;
                double size = bitmap.getWidth() * iconScale * bitmap.getHeight() * iconScale;
                int counter = 0;
                while(size >= maxSize) {
                    iconScale /= 1.5;
                    size = bitmap.getWidth() * iconScale * bitmap.getHeight() * iconScale;
                    counter++;
                    // Caps the loop at 101 shrink steps and reports the screen and bitmap sizes to
                    // Crashlytics; the last scale is kept.
                    if(counter > 100) {
                        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Icon scale loop: "
                                + metrics.density + ", " + metrics.widthPixels + ", "
                                + metrics.heightPixels + ", " + bitmap.getWidth() + ", "
                                + bitmap.getHeight() + ", " + iconScale));
                        break;
                    }
                }
                bitmap = icon.getScaledBitmap(iconScale);
            }
            // The badge is drawn after scaling, so its size follows the final bitmap rather than
            // the original one.
            if(hasHazards) {
                bitmap = Icon.addCornerBadge(bitmap);
            }
            views.setImageViewBitmap(ViewIds.widgetIcon, bitmap);
            views.setInt(ViewIds.widgetIcon, "setAlpha", 200);
            finishUpdate();
        }
    };

    /**
     * Entry point for one refresh; forceRefresh comes from the caller. A widget with no stored
     * location type has not been configured, so onFinished runs without touching the views.
     */
    public void startUpdate(boolean forceRefresh) {
        String locationType = prefs.getString(widgetId + ".locationType", null);
        Log.d("WidgetLoader", "location type " + locationType);
        if(locationType == null) {
            onFinished.run();
            return;
        }
        if(WeatherNoteWidget.isNegative(widgetId)) {
            WeatherNoteWidget.updateLocation(context, "Loading...", views, tapIntent, refreshIntent, detailIntent);
        }
        forecastLoader = new ForecastFragmentLoader();
        // When the caller did not force a refresh and the widget's stored interval is under
        // 3600000 ms (one hour), or missing (read as 0), the loader gets setForceRefresh(true) and
        // the shared FileContainer.
        if(!forceRefresh && prefs.getInt(widgetId + ".interval", 0) < 3600000) {
            forecastLoader.setForceRefresh(true);
            if(fileContainer == null) {
                fileContainer = new FileContainer(new Handler());
            }
            forecastLoader.setFileContainer(fileContainer);
        }
        // The loader's intermediate callbacks are all no-ops. Only the success and failure
        // runnables passed to loadWithUnits move the widget forward.
        forecastLoader.setOnForecastReady(ForecastFragmentLoader.noOp);
        forecastLoader.setOnObservationReady(ForecastFragmentLoader.noOp);
        forecastLoader.setOnLocationReady(ForecastFragmentLoader.noOp);
        forecastLoader.setOnHazardsReady(ForecastFragmentLoader.noOp);
        forecastLoader.setOnStationList(ForecastFragmentLoader.noOp);
        forecastLoader.setCacheEnabled(false);

        // "useAppLocation" uses the app's default coordinates only when the user enabled them;
        // otherwise it falls through to device location. "saved" always uses the widget's own
        // coordinates. Any other type, such as "geoLocate", also falls through.
        if(locationType.equals("useAppLocation")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs != null) {
                if(prefs.getBoolean("useDefaultLocation", false)) {
                    String lat = prefs.getString("defaultLat", null);
                    String lon = prefs.getString("defaultLon", null);
                    String name = prefs.getString("defaultName", null);
                    useSavedLocation(lat, lon, name);
                    return;
                }
            }
        }
        else if(locationType.equals("saved")) {
            String lat = prefs.getString(widgetId + ".lat", null);
            String lon = prefs.getString(widgetId + ".lon", null);
            String name = prefs.getString(widgetId + ".name", null);
            useSavedLocation(lat, lon, name);
            return;
        }

        // Device location needs FULL_LOCATION_ACCESS. Foreground-only access is treated as a
        // failure, and onUpdateFailed then shows a permission headline.
        if(!getLocationPermission(context).equals("FULL_LOCATION_ACCESS")) {
            onUpdateFailed.run();
            return;
        }
        // The found and timeout callbacks are attached before init and start, so the first result
        // or timeout is delivered.
        geoLocator = new GeoLocator();
        geoLocator.setOnLocationFound(onLocationFound);
        geoLocator.setOnTimeout(onLocationNotFound);
        geoLocator.init(context, new Handler());

        geoLocator.start();
    }

    /**
     * A null geoLocator ends the update. Otherwise the best fix is used, and requestForecast
     * handles a null fix.
     */
    private final Runnable onLocationFound = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - locationFound");
            if(geoLocator == null) {
                finishUpdate();
            }
            else {
                requestForecast(geoLocator.getBestLocation());
            }
        }
    };

    /**
     * First timeout. It falls back in order to a non-precise fix, then a cached fix, then one more
     * 30-second try if GPS is on and the user has not set gpsDisabled. The timeout is redirected
     * to onLocationGiveUp so a second timeout cannot restart this chain.
     */
    private final Runnable onLocationNotFound = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - locationNotFound");
            if(context == null) {
                finishUpdate();
                return;
            }
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if(geoLocator.hasNonPreciseLocation()) {
                requestForecast(geoLocator.getNonPreciseLocation());
            }
            else if(geoLocator.hasCachedLocation()) {
                requestForecast(geoLocator.getCachedLocation());
            }
            else if(geoLocator.isGpsEnabled()
                    && !prefs.getBoolean("gpsDisabled", false)) {
                geoLocator.setTimeoutSeconds(30);
                geoLocator.setOnTimeout(onLocationGiveUp);
                geoLocator.resume();
            }
            else {
                onUpdateFailed.run();
            }
        }
    };

    /**
     * Second and final timeout. It tries the same two fallbacks with no further retry, and reports
     * failure when neither exists.
     */
    private final Runnable onLocationGiveUp = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - locationNotFoundGiveUp");
            if (geoLocator == null) {
                finishUpdate();
                return;
            }
            if (geoLocator.hasNonPreciseLocation()) {
                requestForecast(geoLocator.getNonPreciseLocation());
            }
            else if(geoLocator.hasCachedLocation()) {
                requestForecast(geoLocator.getCachedLocation());
            }
            else {
                onUpdateFailed.run();
            }
        }
    };

    /**
     * Stops the locator before loading, so no further location callbacks can arrive during the
     * forecast. A null fix ends the update.
     */
    private void requestForecast(Location location) {
        if(geoLocator != null) {
            geoLocator.stop();
        }
        if(location == null) {
            finishUpdate();
            return;
        }
        // The coordinates serve as the name until onForecastReady may replace them with the
        // nearest city. Regular widgets are pushed at once so this text appears while the forecast
        // loads.
        setLocationName("Lat " + GeoMath.roundTo(location.getLatitude(), 3)
                + " Lon " + GeoMath.roundTo(location.getLongitude(), 3), false);
        if(!WeatherNoteWidget.isNegative(widgetId)) {
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        forecastLoader.loadWithUnits(location, onForecastReady, onUpdateFailed,
                context, new Units());
    }

    /**
     * Stores the name as lastLocationName before showing it. The cleaned name from
     * cleanLocationName is used only when the caller allows it and the widget's useShortName
     * preference is set. A missing context or views object ends the update.
     */
    private void setLocationName(String name, boolean useShortName) {
        if(context == null || views == null) {
            finishUpdate();
            return;
        }
        if(prefs != null) {
            prefs.edit().putString(widgetId + ".lastLocationName", name).commit();
        }
        if(useShortName && prefs.getBoolean(widgetId + ".useShortName", false)) {
            views.setTextViewText(ViewIds.locationName, UnitConverter.cleanLocationName(name));
        }
        else {
            views.setTextViewText(ViewIds.locationName, name);
        }
    }

    /**
     * Small widgets have no last-updated field, so they are skipped.
     */
    private void setLastUpdateTime(long time) {
        if(context != null && views != null
                && widgetClass != WeatherAppWidgetProviderSmall.class) {
            views.setTextViewText(ViewIds.lastUpdated, DateUtils.formatTime(time, context));
        }
    }

    /**
     * A missing latitude or longitude ends the update without a request. Otherwise the name is
     * shown and pushed first, then the forecast loads for a location built from the stored
     * strings.
     */
    private void useSavedLocation(String lat, String lon, String locationName) {
        Log.d("WidgetLoader", "Widget - using saved location");
        if(lat == null || lon == null) {
            finishUpdate();
            return;
        }
        setLocationName(locationName, true);
        if(!WeatherNoteWidget.isNegative(widgetId)) {
            appWidgetManager.updateAppWidget(widgetId, views);
        }
        Location location = GeoLocator.createNamedLocation(Double.parseDouble(lat), Double.parseDouble(lon),
                "Saved" + locationName);
        forecastLoader.loadWithUnits(location, onForecastReady, onUpdateFailed,
                context, new Units());
    }

    /**
     * Shared teardown. It releases the locator, cancels the loader, and publishes whatever the
     * views now hold.
     */
    private void stopUpdate() {
        if(geoLocator != null) {
            geoLocator.release();
        }
        if(forecastLoader != null) {
            forecastLoader.setCanceled(true);
        }
        if(views != null) {
            // Widgets for which isNegative holds are drawn by WeatherNoteWidget. The forecast and
            // location are also sent to WearUpdateService.
            if(WeatherNoteWidget.isNegative(widgetId)) {
                WeatherNoteWidget.updateNote(context, views, forecastLoader, tapIntent, refreshIntent, detailIntent);
                Intent intent = new Intent(context, WearUpdateService.class);
                intent.setAction("com.solriria.weatherhere.SYNC_NOTE_WEARABLE");

                intent.putExtra("forecast", forecastLoader.getForecast());
                intent.putExtra("location", forecastLoader.getLocation());
                // On Android 8 and later, startService can throw when the app is in the
                // background, so the exception is logged there instead of ending the update.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        context.startService(intent);
                    }
                    catch(Exception e) {
                        Log.d("WidgetLoader", "stopUpdate: exception caught");
                        e.printStackTrace();
                    }
                }
                else {
                    context.startService(intent);
                }
            }
            else {
                // Regular widgets show the refresh button again and hide the progress indicator
                // before the final push.
                views.setViewVisibility(ViewIds.refreshButton, View.VISIBLE);
                views.setViewVisibility(ViewIds.progressIndicator, View.GONE);
                appWidgetManager.updateAppWidget(widgetId, views);
            }
        }
    }

    /**
     * Normal ending: the views are published before onFinished runs.
     */
    private void finishUpdate() {
        stopUpdate();
        onFinished.run();
    }

    /**
     * Returns one of three strings. Before Android 10, background location is not a separate
     * permission, so fine location alone counts as full access. On Android 10 and later,
     * background location is also required for full access.
     */
    public static String getLocationPermission(Context context) {
        String fineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
        if (ContextCompat.checkSelfPermission(context, fineLocation)
                == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String backgroundLocation = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                if (ContextCompat.checkSelfPermission(context, backgroundLocation)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.d("WidgetLoader", "getLocationPermission: FOREGROUND_LOCATION_ACCESS");
                    return "FOREGROUND_LOCATION_ACCESS";
                }
            }
            Log.d("WidgetLoader", "getLocationPermission: FULL_LOCATION_ACCESS");
            return "FULL_LOCATION_ACCESS";
        }
        Log.d("WidgetLoader", "getLocationPermission: NO_LOCATION_ACCESS");
        return "NO_LOCATION_ACCESS";
    }

    /**
     * Stores the current temperature and today's high and low, then draws them. lastTemp is
     * computed with the forecast's own units before the widget's ".units" preference (default
     * Fahrenheit) is applied. lastUnits records that preference. Small widgets show only the
     * current temperature.
     */
    private void showTemperatures(Forecast forecast) {
        Units units = forecast.getUnits();
        Observations observations;
        if(forecast.hasStation()) {
            observations = forecast.getObservations();
        }
        else {
            observations = new Observations();
        }
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(widgetId + ".lastUnits", prefs.getString(widgetId + ".units", "Fahrenheit"));
            editor.putString(widgetId + ".lastTemp", Double.toString(observations.getRoundedTemperature(units)));
            if(forecast.getDays() != null && forecast.getDays()[0] != null) {
                editor.putString(widgetId + ".lastHighTemp", forecast.getDays()[0].getHighTemp(units));
                editor.putString(widgetId + ".lastLowTemp", forecast.getDays()[0].getLowTemp(units));
            }
            editor.commit();
        }
        if(prefs != null && forecast.getDays() != null && forecast.getDays()[0] != null) {
            units.setTemperatureUnit(prefs.getString(widgetId + ".units", "Fahrenheit"));
        }

        // The symbol is read after the unit override, so it matches the values formatted below.
        String unitSymbol = forecast.getUnits().getTemperatureSymbol();

        String currentTempLabel = "--";
        if(observations.hasTemperature()) {
            currentTempLabel = observations.getRoundedTemperature(units) + unitSymbol;
        }
        views.setCharSequence(ViewIds.currentTemp, "setText", currentTempLabel);

        if(widgetClass != WeatherAppWidgetProviderSmall.class) {
            if(forecast.getDays() != null && forecast.getDays()[0] != null) {
                String highTemp = forecast.getDays()[0].getHighTemp(units);
                String tempLabel = "--";
                // A high or low value containing "--" counts as missing and is shown as a bare
                // "--" without a symbol.
                if(!highTemp.contains("--")) {
                    tempLabel = highTemp + unitSymbol;
                }
                views.setCharSequence(ViewIds.highTemp, "setText", tempLabel);

                String lowTemp = forecast.getDays()[0].getLowTemp(units);
                String lowTempLabel = "--";
                if(!lowTemp.contains("--")) {
                    lowTempLabel = lowTemp + unitSymbol;
                }
                views.setCharSequence(ViewIds.lowTemp, "setText", lowTempLabel);
            }
        }
    }

    /**
     * Stores the raw wind, humidity, dewpoint and visibility numbers as Double.toString text;
     * loadForecastFromPrefs reads missing ones with a "NaN" default. It then formats them with the
     * widget's length unit (default "US") and speed unit (default "mph"). Each absent value shows
     * as "--".
     */
    private void showWindDetails(Forecast forecast) {
        Observations observations;
        if(forecast.hasStation()) {
            observations = forecast.getObservations();
        }
        else {
            observations = new Observations();
        }
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(widgetId + ".lastWindSpeed", Double.toString(observations.getWindSpeed()));
            editor.putString(widgetId + ".lastWindDir", Double.toString(observations.getWindDirection()));
            editor.putString(widgetId + ".lastHumidity", Double.toString(observations.getRelativeHumidityRounded()));
            editor.putString(widgetId + ".lastDewpoint", Double.toString(observations.getDewpoint()));
            editor.putString(widgetId + ".lastVisibility", Double.toString(observations.getVisibility()));
            editor.putString(widgetId + ".lastLengthUnits", prefs.getString(widgetId + ".lengthUnits", "US"));
            editor.putString(widgetId + ".lastSpeedUnits", prefs.getString(widgetId + ".speedUnits", "mph"));
            editor.commit();
        }

        Units units = forecast.getUnits();
        if(prefs != null) {
            units.setUnitSystem(prefs.getString(widgetId + ".lengthUnits", "US"));
            units.setSpeedUnit(prefs.getString(widgetId + ".speedUnits", "mph"));
        }
        String windSpeedLabel = observations.getRoundedWindSpeed(units) + " " + units.getSpeedUnitName();

        // The note shows the wind direction in front of the speed
        if(WeatherNoteWidget.isNegative(widgetId) && observations.hasValidWindDirection()) {
            windSpeedLabel = observations.getWindDirectionMedium() + " " + windSpeedLabel;
        }

        // Note widgets place the direction in the speed label, so the direction field keeps only
        // its "Wind: " prefix. Other widgets get two spaces and the long direction name after
        // "Wind: ".
        String windDirLabel = "  " + observations.getWindDirectionLong();
        if(WeatherNoteWidget.isNegative(widgetId)) {
            windDirLabel = "";
        }

        views.setTextViewText(ViewIds.windSpeed, windSpeedLabel);
        views.setTextViewText(ViewIds.windDirection, "Wind: " + windDirLabel);

        String humidityLabel = "--";
        if(observations.hasRelativeHumidity()) {
            humidityLabel = observations.getRelativeHumidityRounded() + "%";
        }
        views.setTextViewText(ViewIds.humidity, humidityLabel);

        String dewPtLabel = "--";
        if(observations.hasDewpoint()) {
            dewPtLabel = observations.getDewpointRounded(units) + units.getTemperatureUnitName();
        }
        views.setTextViewText(ViewIds.dewpoint, dewPtLabel);

        String visibilityLabel = "--";
        if(observations.hasVisibility()) {
            visibilityLabel = observations.getRoundedVisibility(units) + " " + units.getDistanceUnit();
        }
        views.setTextViewText(ViewIds.visibility, visibilityLabel);
    }

    /**
     * Rebuilds a minimal Forecast from the last* keys: one station, its observations, the icon URL
     * and the stored units. Any number that was never stored becomes NaN through the "NaN"
     * defaults. A stored hazard flag becomes a one-element hazard array, so the flag carries over
     * to the rebuilt forecast.
     */
    public static Forecast loadForecastFromPrefs(SharedPreferences prefs, int widgetId) {
        Log.d("WidgetLoader", "loading from settings");
        Forecast forecast = new Forecast();
        Station station = new Station();
        forecast.setStation(station);
        Units units = new Units();
        units.setTemperatureUnit(prefs.getString(widgetId + ".lastUnits", "Fahrenheit"));
        units.setUnitSystem(prefs.getString(widgetId + ".lastLengthUnits", "US"));
        units.setSpeedUnit(prefs.getString(widgetId + ".lastSpeedUnits", "mph"));
        forecast.setUnits(units);

        Observations observations = new Observations();
        Icon icon = new Icon();
        icon.setUrl(prefs.getString(widgetId + ".lastIconURL", null));
        observations.setIcon(icon);
        observations.setTemperature(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastTemp", "NaN")));
        observations.setWindSpeed(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastWindSpeed", "NaN")));
        observations.setWindDirection(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastWindDir", "NaN")));
        observations.setDewpoint(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastDewpoint", "NaN")));
        observations.setRelativeHumidity(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastHumidity", "NaN")));
        observations.setVisibility(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastVisibility", "NaN")));
        station.setObservations(observations);

        if(prefs.getBoolean(widgetId + ".lastIconHasHazards", false)) {
            Hazard[] hazards = { new Hazard() };
            hazards[0].setTitle("placeholderHazard");
            hazards[0].setDetailsUrl("placeholderText");
            forecast.setHazards(hazards);
        }
        return forecast;
    }

    /**
     * Redraws the widget from stored values without any download. Note widgets are skipped. The
     * ending goes through onIconReady and finishUpdate, so the views are published and onFinished
     * runs.
     */
    public void showCachedForecast() {
        if(WeatherNoteWidget.isNegative(widgetId)) {
            return;
        }
        Forecast forecast = loadForecastFromPrefs(prefs, widgetId);

        // showTemperatures reads getDays()[0], so a single Day is created. Its high and low are
        // filled below, and the forecast refers to the same Day object.
        Day day = new Day();
        forecast.setDays(new Day[] { day });

        if(forecastLoader == null) {
            forecastLoader = new ForecastFragmentLoader();
        }
        forecastLoader.setForecast(forecast);

        day.setHighTemp(prefs.getString(widgetId + ".lastHighTemp", "--"));
        day.setLowTemp(prefs.getString(widgetId + ".lastLowTemp", "--"));

        String locationName = prefs.getString(widgetId + ".lastLocationName", "loading...");
        views.setTextViewText(ViewIds.locationName, UnitConverter.cleanLocationName(locationName));
        showTemperatures(forecast);
        if(widgetClass != WeatherAppWidgetProviderSmall.class) {
            // Without a stored lastUpdate, the last-updated field keeps its current text.
            if (prefs.contains(widgetId + ".lastUpdate")) {
                setLastUpdateTime(prefs.getLong(widgetId + ".lastUpdate", System.currentTimeMillis()));
            }
            showWindDetails(forecast);
        }
        Icon.initResources(context);
        Icon icon = forecast.getObservations().getIcon();
        if(icon.hasUrl()) {
            // The icon bitmap loads synchronously from the stored URL, so onIconReady can draw it
            // straight away.
            icon.setBitmap(Icon.loadIconBitmap(icon.getUrl(), context));
        }
        onIconReady.run();
    }

    /**
     * Failure callback for permission, location and forecast errors. The headline asks for
     * permission only when the widget depends on device location and full access is missing. This
     * path runs onDone, not onFinished.
     */
    public final Runnable onUpdateFailed = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - failed");
            String headline;
            if(usesGeoLocation() && !getLocationPermission(context).equals("FULL_LOCATION_ACCESS")) {
                headline = "Location Permission Needed";
            }
            else {
                headline = "Update Error";
            }

            // For note widgets the headline goes to WeatherNoteWidget, and stopUpdate is not
            // called.
            if(WeatherNoteWidget.isNegative(widgetId)) {
                WeatherNoteWidget.updateLocation(context, headline, views, tapIntent, refreshIntent, detailIntent);
                onDone.run();
                return;
            }
            // The error drawable appears only if the widget has never finished an update, so
            // earlier data keeps its last icon.
            if(!prefs.contains(widgetId + ".lastUpdate")) {
                views.setImageViewResource(ViewIds.widgetIcon, Drawables.widgetError);
            }
            // shorten if widget is small
            if(headline.equals("Location Permission Needed")) {
                if(widgetClass == WeatherAppWidgetProviderSmall.class) {
                    headline = "No Permission";
                }
                else if(widgetClass == WeatherAppWidgetProviderMedium.class) {
                    headline = "No location Permission";
                }
            }
            // The headline is stored as lastLocationName, so a later cached redraw shows it. The
            // write uses apply, so it is asynchronous.
            prefs.edit().putString(widgetId + ".lastLocationName", headline).apply();
            views.setTextViewText(ViewIds.locationName, headline);
            stopUpdate();
            onDone.run();
        }
    };
}
