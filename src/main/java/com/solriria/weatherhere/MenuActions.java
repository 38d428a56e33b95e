/*
 * Handles the weather screen's options menu and its unit popup. handleMenuItem turns a selected
 * item id into an action. Most web items only put a "url" extra on one shared web-view intent,
 * which a single block at the end then launches, either in the in-app web view or, when
 * preferExternalBrowser is set, as a plain view intent. updateMenuVisibility adds or removes
 * optional items to match shared preferences and app flags, so it can be called again and again.
 * handleUnitSelection writes the unit preference keys and checkUnitItems reads them back, so a
 * unit picked through one shows as checked the next time the other runs.
 */
package com.solriria.weatherhere;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.solriria.weatherhere.forecast.ForecastFragment;
import com.solriria.weatherhere.hourly.HourlyFragment;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.settings.SettingsActivity;
import com.solriria.weatherhere.util.WebViewActivity;

import app.io.ConsentManager;
import app.io.IOManager;

import app.forecast.loader.NwsUrls;

import app.resources2.Drawables;
import resources.Ids;
import app.resources2.LocationCallback;

import weather.util.TextHelper;

public abstract class MenuActions {
  /**
   * Static and mutable, and read twice: at the end of handleMenuItem and inside the tide lookup
   * thread. When true, a page is opened with a view intent and falls back to the in-app web view
   * if that throws.
   */
  public static boolean preferExternalBrowser = false;
  
  /**
   * itemId is the selected item id. Either view may be null, but a non-null forecastView must be
   * a ForecastFragment and hourlyView an HourlyFragment, or the casts throw ClassCastException.
   */
  static void handleMenuItem(int itemId, final WeatherActivity activity, LocationCallback forecastView, LocationCallback hourlyView) {
    // May be null when no location has been found or picked; each branch that needs it checks it
    // and shows an error instead.
    final Location location = activity.getLocation();
    // Acts only as a carrier: branches that want a page add "url" (and sometimes "msg") to it, and
    // the launch at the end runs only if "url" was added, so error branches just leave it empty.
    final Intent webIntent = new Intent().setClass(activity, WebViewActivity.class);
  
    Forecast forecast = forecastView == null ? null : ((ForecastFragment) forecastView).getCurrentForecast();
    Forecast hourlyForecast = hourlyView == null ? null : ((HourlyFragment) hourlyView).getForecast();
    // Prefers the daily forecast's station and falls back to the hourly forecast's; it stays null
    // when neither fragment has a forecast, for example when both views are null.
    String station = forecast != null ? forecast.getForecastStation() : hourlyForecast != null ? hourlyForecast.getForecastStation() : null;
    
    if (itemId == Ids.menuRate) {
      try {
        Intent intent = new Intent("android.intent.action.VIEW");
        if (WeatherApplication.isAmazonInstall())
          intent.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=com.solriria.weatherhere"));
        else
          intent.setData(Uri.parse("market://details?id=com.solriria.weatherhere"));
        // Starting the store intent throws ActivityNotFoundException when no app on the device
        // handles it; the catch turns that into a toast instead of a crash.
        activity.startActivityForResult(intent, 0);
      } catch (ActivityNotFoundException activityNotFoundException) {
        Toast.makeText(activity, "Market unavailable", Toast.LENGTH_LONG).show();
      } 
    } else if (itemId == Ids.menuSettings) {
      activity.startActivityForResult(new Intent().setClass(activity, SettingsActivity.class), 0);
    } else if (itemId == Ids.menuTabOptions) {
      activity.tabOptions(null);
    } else if (itemId == Ids.menuAlerts) {
      activity.alerts(null);
    } else if (itemId == Ids.menuShare) {
      // Sharing needs a location because the shared text is the default forecast URL built from
      // it; the subject uses the activity's location name.
      if (location == null) {
        activity.showMessage("Error", "You need to find a location or use a saved location before you can share", 0);
      } else {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", NwsUrls.defaultForecastUrl(location));
        intent.putExtra("android.intent.extra.SUBJECT", "Weather for " + activity.getLocationName());
        activity.startActivity(Intent.createChooser(intent, "Send forecast using..."));
      } 
    } else if (itemId == Ids.menuNoaaStandard) {
      // The only web item that still opens without a location: it falls back to a fixed default
      // page and passes a "msg" extra to explain why.
      if (location == null) {
        webIntent.putExtra("url", "https://www.weather.gov");
        webIntent.putExtra("msg", "No location, showing default NOAA page");
      } else {
        webIntent.putExtra("url", NwsUrls.pointMapUrl(location));
      } 
    } else if (itemId == Ids.menuNoaaHourly) {
      if (location == null)
        showLocationError(activity);
      else
        webIntent.putExtra("url", NwsUrls.graphicalForecastUrl(location));
    } else if (itemId == Ids.menuNoaaMobileWeather) {
      if (location == null)
        showLocationError(activity);
      else
        webIntent.putExtra("url", "https://mobile.weather.gov/index.php?lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
    } else if (itemId == Ids.menuNoaaFireText) {
      // The fire text and climate report items are keyed by the forecast station, not by the
      // location, so they fail with the regional error when station is null.
      if (station == null)
        showRegionalError(activity);
      else
        webIntent.putExtra("url", NwsUrls.fwfProductUrl(station));
    } else if (itemId == Ids.menuNoaaHourlyFire) {
      if (location == null)
        showLocationError(activity);
      else
        webIntent.putExtra("url", NwsUrls.mapClickGraphicalUrl(location));
    } else if (itemId == Ids.menuNoaaClimateReport) {
      if (station == null)
        showRegionalError(activity);
      else
        webIntent.putExtra("url", NwsUrls.cliProductsUrl(station));
    } else if (itemId == Ids.menuNoaaTidePredictions) {
      // The early return here and the one after the thread both skip the shared launch at the end,
      // so the tide page is opened only by the background thread once the station lookup finishes.
      if (location == null) {
        showLocationError(activity);
        return;
      }
      // The nearest tide station is looked up off the UI thread, which then opens the page itself
      (new Thread(new Runnable() {
            public void run() {
              // A blocking network fetch, which is why it runs on a new thread; the page text is
              // then handed to TextHelper with the stationId marker and a closing quote to pick
              // out the nearest station id.
              String input = IOManager.fetchWebPage(NwsUrls.tideStationsNearbyUrl(location));
              String stationID = TextHelper.substringBetweenFrom(input, "\"stationId\": \"", "\"", 0);
              // The thread runs after handleMenuItem has returned, so it repeats the same
              // browser-or-web-view choice and fallback as the shared block below.
              if (MenuActions.preferExternalBrowser) {
                try {
                  String url = NwsUrls.tidePredictionPageUrl(stationID);
                  Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                  activity.startActivity(intent);
                } catch (Exception exception) {
                  webIntent.putExtra("url", NwsUrls.tidePredictionPageUrl(stationID));
                  activity.startActivity(webIntent);
                }
              } else {
                webIntent.putExtra("url", NwsUrls.tidePredictionPageUrl(stationID));
                activity.startActivity(webIntent);
              }
            }
          }
          )).start();
      return;
    } else if (itemId == Ids.menuNoaaWpcCharts) {
      webIntent.putExtra("url", NwsUrls.wpcForecastMapUrl());
    } else if (itemId == Ids.menuNoaaWeatherStory) {
      webIntent.putExtra("url", NwsUrls.weatherStoryUrl(station));
    } else if (itemId == Ids.menuPrivacy) {
      // Opens the consent privacy form; the callback reacts only to a non-null error, which it
      // shows as a short toast.
      ConsentManager.getInstance(activity).showPrivacyOptionsForm(activity, formError -> {
              if (formError != null)
                Toast.makeText(activity, formError.getMessage(), Toast.LENGTH_SHORT).show();
            }
      );
    }
    // Shared launch for every branch that set "url"; items like rate, settings, share and privacy
    // never set it, so nothing extra opens for them.
    if (webIntent.hasExtra("url")) {
      if (preferExternalBrowser) {
        try {
          // Parsing or starting the view intent can throw, for example when no app can open the
          // link; any exception falls back to the in-app web view with the same url.
          Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(webIntent.getStringExtra("url")));
          activity.startActivity(intent);
        } catch (Exception exception) {
          activity.startActivity(webIntent);
        } 
      } else {
        activity.startActivity(webIntent);
      } 
    }
  }
  
  /**
   * Brings the menu in line with the preferences: each optional item is removed when its setting
   * is off, and added with its icon only when it is missing, so repeated calls never add an item
   * twice. The store item is handled before the null check, so it still applies when
   * sharedPreferences is null.
   */
  static void updateMenuVisibility(Menu menu, SharedPreferences sharedPreferences) {
    if (!WeatherApplication.storeLinkEnabled) {
      menu.removeItem(Ids.menuRate);
    } else if (WeatherApplication.isAmazonInstall()) {
      MenuItem item = menu.findItem(Ids.menuRate);
      item.setIcon(Drawables.iconAmazon);
    }
    
    if (sharedPreferences == null)
      return; 
    // Inverted compared with the web items below: a true value removes the menu entry, and the
    // default false keeps "Tab Options" in the menu.
    if (sharedPreferences.getBoolean("showTabOptionsButton", false)) {
      menu.removeItem(Ids.menuTabOptions);
    } else if (menu.findItem(Ids.menuTabOptions) == null) {
      MenuItem item = menu.add(0, Ids.menuTabOptions, 0, "Tab Options");
      item.setIcon(Drawables.iconTabOptions);
    } 
    // The alerts entry needs featureEnabled and a stored false for showAlertsButton; with the
    // default true the entry is removed.
    if (WeatherApplication.featureEnabled && !sharedPreferences.getBoolean("showAlertsButton",true)) {
      if (menu.findItem(Ids.menuAlerts) == null) {
        MenuItem item = menu.add(0, Ids.menuAlerts, 0, "Alerts");
        item.setIcon(Drawables.iconAlerts);
      } 
    } else {
      menu.removeItem(Ids.menuAlerts);
    } 
    // Each web page item defaults to off and appears only once its own preference key is set to
    // true.
    if (!sharedPreferences.getBoolean("noaaStandard", false)) {
      menu.removeItem(Ids.menuNoaaStandard);
    } else if (menu.findItem(Ids.menuNoaaStandard) == null) {
      MenuItem item = menu.add(0, Ids.menuNoaaStandard, 0, "NOAA Web Page");
      item.setIcon(Drawables.iconWeb);
    } 
    if (!sharedPreferences.getBoolean("noaaHourly", false)) {
      menu.removeItem(Ids.menuNoaaHourly);
    } else if (menu.findItem(Ids.menuNoaaHourly) == null) {
      MenuItem item = menu.add(0, Ids.menuNoaaHourly, 0, "Hourly Forecast");
      item.setIcon(Drawables.iconWeb);
    } 
    if (!sharedPreferences.getBoolean("noaaMobileWeather", false)) {
      menu.removeItem(Ids.menuNoaaMobileWeather);
    } else if (menu.findItem(Ids.menuNoaaMobileWeather) == null) {
      MenuItem item = menu.add(0, Ids.menuNoaaMobileWeather, 0, "Mobile Weather");
      item.setIcon(Drawables.iconWeb);
    } 
    if (!sharedPreferences.getBoolean("noaaFireText", false)) {
      menu.removeItem(Ids.menuNoaaFireText);
    } else if (menu.findItem(Ids.menuNoaaFireText) == null) {
      MenuItem item = menu.add(0, Ids.menuNoaaFireText, 0, "Fire Forecast Text");
      item.setIcon(Drawables.iconWeb);
    } 
    if (!sharedPreferences.getBoolean("noaaHourlyFire", false)) {
      menu.removeItem(Ids.menuNoaaHourlyFire);
    } else if (menu.findItem(Ids.menuNoaaHourlyFire) == null) {
      MenuItem item = menu.add(0, Ids.menuNoaaHourlyFire, 0, "Hourly Fire Forecast");
      item.setIcon(Drawables.iconWeb);
    } 
    if (!sharedPreferences.getBoolean("noaaClimateReport", false)) {
      menu.removeItem(Ids.menuNoaaClimateReport);
    } else if (menu.findItem(Ids.menuNoaaClimateReport) == null) {
      MenuItem item = menu.add(0, Ids.menuNoaaClimateReport, 0, "Climate Report");
      item.setIcon(Drawables.iconWeb);
    } 
    if (!sharedPreferences.getBoolean("noaaTidePredictions", false)) {
      menu.removeItem(Ids.menuNoaaTidePredictions);
    } else if (menu.findItem(Ids.menuNoaaTidePredictions) == null) {
      MenuItem item = menu.add(0, Ids.menuNoaaTidePredictions, 0, "Tide Predictions");
      item.setIcon(Drawables.iconWeb);
    } 
    if (!sharedPreferences.getBoolean("noaaWPCNFC", false)) {
      menu.removeItem(Ids.menuNoaaWpcCharts);
    } else if (menu.findItem(Ids.menuNoaaWpcCharts) == null) {
      MenuItem item = menu.add(0, Ids.menuNoaaWpcCharts, 0, "WPC Forecast Charts");
      item.setIcon(Drawables.iconWeb);
    }
    if (!sharedPreferences.getBoolean("noaaWeatherStory", false)) {
      menu.removeItem(Ids.menuNoaaWeatherStory);
    } else if (menu.findItem(Ids.menuNoaaWeatherStory) == null) {
      MenuItem item = menu.add(0, Ids.menuNoaaWeatherStory, 0, "Weather Story");
      item.setIcon(Drawables.iconWeb);
    }
    // Shown only when both consent flags are set; unlike the other optional items it is added
    // without an icon.
    if (AdLoader.gdprConsentRequired && ConsentManager.privacyOptionsRequired) {
      if (menu.findItem(Ids.menuPrivacy) == null)
        menu.add(0, Ids.menuPrivacy, 0, "Privacy");
    } else {
      menu.removeItem(Ids.menuPrivacy);
    }
  }
  
  /**
   * Checks unit items whose title or id matches a stored preference, defaulting to Fahrenheit,
   * mph, US and in, walking into submenus too. Items matching nothing are left as they are, never
   * unchecked.
   */
  static void checkUnitItems(Menu menu, SharedPreferences sharedPreferences) {
    // Defaults match the ones handleUnitSelection writes, so a fresh install shows Fahrenheit,
    // mph, US and in as checked.
    String tempUnitPref = sharedPreferences.getString("tempUnits", "Fahrenheit");
    String speedUnitPref = sharedPreferences.getString("speedUnits", "mph");
    String lengthUnitPref = sharedPreferences.getString("lengthUnits", "US");
    String pressureUnitPref = sharedPreferences.getString("pressureUnits", "in");
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      int id = item.getItemId();
      String title = item.toString().trim();
      // Titles are tested in a fixed order and the first match wins. Temperature needs an exact
      // match and speed ignores case. "M/s" is special-cased because the stored value is "mps".
      // Length only needs the title to start with the stored value, so with "US" any title
      // starting with "US" is checked. Pressure is matched by item id.
      if (title.equals(tempUnitPref))
        item.setChecked(true);
      else if (title.equalsIgnoreCase(speedUnitPref))
        item.setChecked(true);
      else if (title.equals("M/s") && speedUnitPref.equals("mps"))
        item.setChecked(true);
      else if (title.startsWith(lengthUnitPref))
        item.setChecked(true);
      else if (id == Ids.unitPressureIn && pressureUnitPref.equals("in"))
        item.setChecked(true);
      else if (id == Ids.unitPressureMb && pressureUnitPref.equals("mb"))
        item.setChecked(true);
      else if (id == Ids.unitPressurePa && pressureUnitPref.equals("pa")) {
        item.setChecked(true);
      }
      // The popup's top level holds only the group headers; the unit items are in their submenus.
      if (item.hasSubMenu())
        checkUnitItems(item.getSubMenu(), sharedPreferences);
    }
  }
  
  /**
   * Returns false for the four group header ids so the caller can let their submenus open. Every
   * other item returns true, even an id that matches no unit, in which case nothing is written.
   */
  static boolean handleUnitSelection(MenuItem item, SharedPreferences prefs) {
    int itemId = item.getItemId();
    if (itemId != Ids.unitsTemperature && itemId != Ids.unitsSpeed && itemId != Ids.unitsLength && itemId != Ids.unitsPressure) {
      if (itemId == Ids.unitFahrenheit) {
        // commit() writes synchronously, so checkUnitItems sees the new value as soon as this
        // returns.
        prefs.edit().putString("tempUnits", "Fahrenheit").commit();
      } else if (itemId == Ids.unitCelsius) {
        prefs.edit().putString("tempUnits", "Celsius").commit();
      } else if (itemId == Ids.unitKelvin) {
        prefs.edit().putString("tempUnits", "Kelvin").commit();
      } else if (itemId == Ids.unitMph) {
        prefs.edit().putString("speedUnits", "mph").commit();
      } else if (itemId == Ids.unitKph) {
        prefs.edit().putString("speedUnits", "kph").commit();
      } else if (itemId == Ids.unitKnots) {
        prefs.edit().putString("speedUnits", "knots").commit();
      } else if (itemId == Ids.unitMps) {
        prefs.edit().putString("speedUnits", "mps").commit();
      } else if (itemId == Ids.unitLengthUs) {
        prefs.edit().putString("lengthUnits", "US").commit();
      } else if (itemId == Ids.unitLengthMetric) {
        prefs.edit().putString("lengthUnits", "Metric").commit();
      } else if (itemId == Ids.unitPressureIn) {
        prefs.edit().putString("pressureUnits", "in").commit();
      } else if (itemId == Ids.unitPressureMb) {
        prefs.edit().putString("pressureUnits", "mb").commit();
      } else if (itemId == Ids.unitPressurePa) {
        prefs.edit().putString("pressureUnits", "pa").commit();
      } 
      return true;
    } 
    return false;
  }
  
  private static void showLocationError(WeatherActivity activity) {
    activity.showMessage("Error", "Before loading this page, the app first needs to find your location, or you need to select a saved location.",0);
  }
  
  private static void showRegionalError(WeatherActivity activity) {
    activity.showMessage("Error", "Can't locate regional site.  Try updating.",0);
  }
}
