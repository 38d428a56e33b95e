/*
 * Builds a Firebase Remote Config diagnostic screen in code, as a snapshot taken when the activity
 * is created. onCreate reads the singleton's fetch info, settings and full value map once, then
 * appends views to a LinearLayout from the layout resource. The views are a banner that summarises
 * whether server values are arriving, a Status section of key/value rows, and a Values section
 * listing every key with its source. The static formatters and the view factory methods are
 * helpers called from onCreate. The factories and dpToPx use the activity's context and resources,
 * so they only work once the activity exists.
 */
package com.solriria.weatherhere.settings;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.solriria.weatherhere.free.R;

import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import unnamed.CopyReportClickListener;
import unnamed.IndexedClickListener;

public final class RemoteConfigDashboardActivity extends AppCompatActivity {

  /**
   * Passed as the flags argument to getPackageInfo, so no optional package details are requested.
   */
  public static final int NO_FLAGS = 0;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_remote_config_dashboard);

    // The title and up arrow are set only when the theme supplies an action bar, because
    // getSupportActionBar returns null otherwise.
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setTitle("Remote Config");
    }
    ActionBar supportActionBar2 = getSupportActionBar();
    if (supportActionBar2 != null) {
      supportActionBar2.setDisplayHomeAsUpEnabled(true);
    }

    // Every view below is appended to this container in the order the addView calls run, so the
    // screen's layout follows the code order.
    LinearLayout ll = (LinearLayout) findViewById(R.id.remote_config_dashboard_container);
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    // The fetch time from this info object feeds both formatTimestamp and timeAgo. A value of zero
    // or less means there has been no successful fetch.
    FirebaseRemoteConfigInfo debugData = remoteConfig.getInfo();
    FirebaseRemoteConfigSettings settings = debugData.getConfigSettings();
    long lastSuccessfulFetchMillis = debugData.getFetchTimeMillis();
    int fetchStatus = debugData.getLastFetchStatus();

    // getAll returns keys from every source: static, in-app default and remote. It is used both
    // for the totals and for the value list.
    Map<String, FirebaseRemoteConfigValue> valuesMap = remoteConfig.getAll();
    String lastFetchStatusString = fetchStatusName(fetchStatus);

    // -1 records that the availability check itself threw. It differs from
    // ConnectionResult.SUCCESS, so it counts as not connected, and playServicesStatus shows it
    // with its raw code.
    int isGooglePlayServicesAvailable;
    try {
      isGooglePlayServicesAvailable =
          GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    } catch (Exception unused) {
      isGooglePlayServicesAvailable = -1;
    }
    // Counts only values whose source is remote. With an empty collection the loop is skipped and
    // the count stays 0. The ++count < 0 test catches an int wrap past Integer.MAX_VALUE.
    Iterable<FirebaseRemoteConfigValue> values = valuesMap.values();
    int count;
    if ((values instanceof Collection) && ((Collection) values).isEmpty()) {
      count = 0;
    } else {
      count = 0;
      for (FirebaseRemoteConfigValue element : values) {
        if (element.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE && ++count < 0) {
          throw new ArithmeticException("Count overflow has happened.");
        }
      }
    }
    int remoteCount = count;
    // Connected needs all three conditions: the last fetch succeeded, at least one value came from
    // the server, and Play Services reported SUCCESS. For example, a successful fetch that leaves
    // only defaults (remoteCount 0) still shows the not-receiving banner.
    boolean connected =
        fetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS && remoteCount > 0
            && isGooglePlayServicesAvailable == ConnectionResult.SUCCESS;
    String banner =
        connected
            ? "\u2713 Connected — " + remoteCount + " remote values"
            : "\u2717 Not receiving remote values";
    TextView bannerTv = new TextView(this);
    bannerTv.setText(banner);
    // Sizes are given in dp and converted through dpToPx so they scale with screen density.
    bannerTv.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
    bannerTv.setTextSize(16.0f);
    bannerTv.setTypeface(null, Typeface.BOLD);
    bannerTv.setTextColor(connected ? Color.parseColor("#137333") : Color.parseColor("#C5221F"));
    bannerTv.setBackgroundColor(connected ? Color.parseColor("#E6F4EA") : Color.parseColor("#FCE8E6"));
    // Full-width banner with an 8 dp gap below it, before the Status header.
    LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    bannerParams.bottomMargin = dpToPx(8);
    bannerTv.setLayoutParams(bannerParams);
    ll.addView(bannerTv);

    ll.addView(createSectionHeader("Status"));
    ll.addView(createKeyValueRow("Last fetch", lastFetchStatusString));
    // formatTimestamp returns null for a time of zero or less, which is shown as Never. timeAgo
    // prints a dash for the same input.
    String lastSuccess = formatTimestamp(lastSuccessfulFetchMillis);
    ll.addView(
        createKeyValueRow(
            "Last success", lastSuccess == null ? "Never" : lastSuccess));
    ll.addView(createKeyValueRow("Config age", timeAgo(lastSuccessfulFetchMillis)));
    // Total keys from every source, with the remote share in brackets, e.g. "12  (9 from server)".
    ll.addView(
        createKeyValueRow(
            "Keys loaded", valuesMap.size() + "  (" + remoteCount + " from server)"));
    ll.addView(createKeyValueRow("Play Services", playServicesStatus(isGooglePlayServicesAvailable)));
    // Interval and timeout come from the settings snapshot read at the start and are shown in
    // seconds.
    ll.addView(createKeyValueRow("Min fetch interval", settings.getMinimumFetchIntervalInSeconds() + "s"));
    ll.addView(createKeyValueRow("Fetch timeout", settings.getFetchTimeoutInSeconds() + "s"));
    ll.addView(createKeyValueRow("App version", getAppVersion()));

    ll.addView(createDivider());
    ll.addView(createSectionHeader("Values (" + valuesMap.size() + ")"));

    // With no keys at all, one italic note replaces the whole list.
    if (valuesMap.isEmpty()) {
      TextView emptyTv = new TextView(this);
      emptyTv.setText("No values loaded. The app is running entirely on built-in defaults.");
      emptyTv.setPadding(0, dpToPx(4), 0, dpToPx(4));
      emptyTv.setTypeface(null, Typeface.ITALIC);
      ll.addView(emptyTv);
    } else {
      String otherValuesSource;
      // Copying the keys into a TreeSet lists them in natural String order, whatever the map's
      // iteration order is.
      for (String key : new TreeSet<String>(valuesMap.keySet())) {
        FirebaseRemoteConfigValue value = valuesMap.get(key);
        String valueString = value.asString();
        // Each source constant maps to a label. Any unrecognised source shows as "?".
        switch (value.getSource()) {
          case FirebaseRemoteConfig.VALUE_SOURCE_STATIC:
            otherValuesSource = "STATIC";
            break;
          case FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT:
            otherValuesSource = "DEFAULT";
            break;
          case FirebaseRemoteConfig.VALUE_SOURCE_REMOTE:
            otherValuesSource = "REMOTE";
            break;
          default:
            otherValuesSource = "?";
            break;
        }
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dpToPx(2), 0, dpToPx(2));
        TextView sourceTv = new TextView(this);
        sourceTv.setText("[" + otherValuesSource + "]");
        sourceTv.setTextSize(11.0f);
        sourceTv.setTypeface(Typeface.MONOSPACE);
        // Only the REMOTE label gets the first colour, so server values stand out from static and
        // default ones.
        sourceTv.setTextColor(
            otherValuesSource.equals("REMOTE")
                ? Color.parseColor("#137333")
                : Color.parseColor("#999999"));
        // The label column has a fixed 72 dp width so the "key = value" text lines up. The value
        // view takes the remaining width through width 0 and weight 1.
        sourceTv.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(72), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(sourceTv);
        TextView valueTv = new TextView(this);
        valueTv.setText(key + " = " + valueString);
        valueTv.setTextSize(12.0f);
        valueTv.setTypeface(Typeface.MONOSPACE);
        valueTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(valueTv);
        ll.addView(row);
      }
    }

    ll.addView(createDivider());

    Button forceFetchBtn = new Button(this);
    forceFetchBtn.setText("Force Fetch Now");
    forceFetchBtn.setOnClickListener(
        new IndexedClickListener(
            this,
            2));
    LinearLayout.LayoutParams fetchBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    fetchBtnParams.topMargin = dpToPx(8);
    forceFetchBtn.setLayoutParams(fetchBtnParams);
    ll.addView(forceFetchBtn);

    Button copyBtn = new Button(this);
    copyBtn.setText("Copy Report to Clipboard");
    copyBtn.setTextSize(12.0f);
    // The copy listener receives the config instance and the same Play Services code shown on
    // screen.
    copyBtn.setOnClickListener(
        new CopyReportClickListener(this, remoteConfig, isGooglePlayServicesAvailable));
    LinearLayout.LayoutParams copyBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    copyBtnParams.topMargin = dpToPx(4);
    copyBtn.setLayoutParams(copyBtnParams);
    ll.addView(copyBtn);
  }

  /**
   * Elapsed whole minutes, hours or days since millis, truncated by integer division. For example,
   * 150 minutes gives 150 / 60 = "2 hr ago", and 3000 minutes gives 3000 / 1440 = "2 days ago". A
   * time in the future gives a negative minute count, which is under 60 and prints as negative
   * minutes.
   */
  public static String timeAgo(long millis) {
    if (millis <= 0L) {
      return "\u2014";
    }
    long minutes = (System.currentTimeMillis() - millis) / 60000L;
    if (minutes < 60L) {
      return minutes + " min ago";
    }
    if (minutes < 1440L) {
      return minutes / 60L + " hr ago";
    }
    return minutes / 1440L + " days ago";
  }

  /**
   * SUCCESS prints a fixed label. Every other code, including the -1 set when the check threw,
   * goes through getErrorString with the raw code appended.
   */
  public static String playServicesStatus(int code) {
    if (code == ConnectionResult.SUCCESS) {
      return "Available (0)";
    }
    return GoogleApiAvailability.getInstance().getErrorString(code) + " (" + code + ")";
  }

  /**
   * Unlisted status values keep their number so they stay identifiable, e.g. UNKNOWN(7).
   */
  public static String fetchStatusName(int status) {
    switch (status) {
      case FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS:
        return "SUCCESS";
      case FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET:
        return "NO_FETCH_YET";
      case FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE:
        return "FAILURE";
      case FirebaseRemoteConfig.LAST_FETCH_STATUS_THROTTLED:
        return "THROTTLED";
      default:
        return "UNKNOWN(" + status + ")";
    }
  }

  /**
   * Returns null for zero or negative times so each caller can choose its own placeholder.
   * Otherwise it returns the locale time followed by the locale short date.
   */
  public final String formatTimestamp(long millis) {
    if (millis <= 0L) {
      return null;
    }
    return DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_SHOW_TIME) + " "
        + DateFormat.getDateFormat(this).format(Long.valueOf(millis));
  }

  public final TextView createSectionHeader(String title) {
    TextView tv = new TextView(this);
    tv.setText(title);
    tv.setPadding(0, dpToPx(8), 0, dpToPx(4));
    tv.setTextSize(14.0f);
    tv.setTypeface(null, Typeface.BOLD);
    return tv;
  }

  /**
   * Width 0 with weights 1 and 2 splits the row exactly, so the key takes one third of the width
   * and the value two thirds.
   */
  public final LinearLayout createKeyValueRow(String key, String value) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(0, dpToPx(2), 0, dpToPx(2));
    TextView keyTv = new TextView(this);
    keyTv.setText(key.concat(": "));
    keyTv.setTypeface(null, Typeface.BOLD);
    keyTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    row.addView(keyTv);
    TextView valTv = new TextView(this);
    valTv.setText(value);
    valTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
    row.addView(valTv);
    return row;
  }

  /**
   * A one-dp line with 8 dp margins above and below, drawn at 30% opacity.
   */
  public final View createDivider() {
    View divider = new View(this);
    divider.setBackgroundColor(getColor(android.R.color.darker_gray));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
    params.setMargins(0, dpToPx(8), 0, dpToPx(8));
    divider.setLayoutParams(params);
    divider.setAlpha(0.3f);
    return divider;
  }

  /**
   * Multiplies by display density and truncates. For example, 12 dp at density 2.75 gives 33.0,
   * which becomes 33, and 1 dp at density 0.75 gives 0.
   */
  public final int dpToPx(int dp) {
    return (int) (dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Shows "versionName (versionCode)". Any exception from the package lookup yields "unknown"
   * instead.
   */
  public final String getAppVersion() {
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), NO_FLAGS);
      return pInfo.versionName + " (" + pInfo.versionCode + ")";
    } catch (Exception unused) {
      return "unknown";
    }
  }

  /**
   * Up navigation just finishes this activity. Returning true marks the event handled.
   */
  @Override
  public final boolean onSupportNavigateUp() {
    finish();
    return true;
  }
}
