/*
 * Runs the app's main screen. A drawer's sidebar holds the saved-locations fragment, and a content
 * frame shows or hides the forecast, hourly and maps fragments, with a locate fragment layered on
 * top while no location is set. A location comes from a launch intent, a widget, a share, a saved
 * default or a search. It is stored in the location field and handed by loadLocation to whichever
 * fragment currentTab points at. The selected tab is encoded by which tab button is disabled, and
 * updateTabSelection and refreshTabs turn that into currentTab and fragment visibility. Per-tag
 * busy flags in UpdateManager drive the spinning refresh button, while per-tab Firebase
 * Performance traces feed frame counts into preferences that decide isSlowDevice.
 */
package com.solriria.weatherhere;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.FrameMetricsAggregator;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.perf.metrics.Trace;
import com.solriria.weatherhere.alerts.AlertDashboardActivity;
import com.solriria.weatherhere.alerts.AlertsActivityDialog;
import com.solriria.weatherhere.forecast.ForecastFragment;
import com.solriria.weatherhere.forecast.StationsLoader;
import com.solriria.weatherhere.hourly.HourlyFragment;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.location.LocateFragment;
import com.solriria.weatherhere.location.LocationSearch;
import com.solriria.weatherhere.location.LocationsFragment;
import com.solriria.weatherhere.maps.MapClickActivity;
import com.solriria.weatherhere.maps.MapsFragment;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.model.WLocation;
import com.solriria.weatherhere.util.CustomDrawerLayout;
import com.solriria.weatherhere.widget.WidgetUpdateJobService;
import com.solriria.weatherhere.widget.WidgetUpdateService;

import app.io.AnalyticsLogger;
import app.forecast.ForecastFragmentLoader;
import dialog.ChangesDialog;
import dialog.KarmaDialog;
import dialog.StationListDialog;
import dialog.TextDialogFragment;
import app.weather.note.WeatherNoteWidget;
import onboarding.OnboardingHelper;
import com.google.firebase.perf.FirebasePerformance;
import listeners.LocationTarget;
import app.resources2.Attrs;
import app.resources2.Drawables;
import resources.Ids;
import resources.Layouts;
import app.resources2.LocationCallback;
import resources.Menus;
import app.resources2.Values;
import app.resources2.WeatherView;
import weather.tiles.MapTileProvider;
import weather.util.GeoMath;
import weather.util.TextHelper;
import weather.util.UnitConverter;

public class WeatherActivity extends FragmentActivity implements WeatherView
{
    private static final String TAG = "WeatherActivity";
    /**
     * Public and static, so other classes can read it. checkSlowDevice loads it from the
     * isSlowDevice preference and may rewrite it; it stays false unless frame checking is enabled
     * on API 24 or later.
     */
    public static boolean isSlowDevice;
    /**
     * When false, or below API 24, checkSlowDevice turns performance collection off and
     * frameMetrics stays null, which makes startPerfTrace and stopPerfTrace return at once.
     */
    public static boolean framePerfEnabled;
    /**
     * Controls whether checkSlowDevice recomputes isSlowDevice from the stored frame counts, on
     * top of merely collecting them.
     */
    public static boolean frameCheckEnabled;
    /**
     * The stored totalFrames must be strictly greater than this before the slow percentage is
     * evaluated; with fewer frames the previously stored isSlowDevice value is kept as is.
     */
    public static int minFramesForCheck = 500;
    /**
     * Cap on the running frame total kept in preferences. When adding a trace would exceed it,
     * stopPerfTrace restarts both totals from that trace's own counts.
     */
    public static int maxTotalFrames = 10000;
    /**
     * Percentage of slow frames strictly above which the device counts as slow. For example, 300
     * slow out of 600 is exactly 50 and stays not slow, while 301 out of 600 makes it slow.
     */
    public static int slowFramePercentLimit = 50;
    /**
     * Fetched once when the activity is constructed and reused for every transaction, tag lookup
     * and dialog in this class.
     */
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    private CustomDrawerLayout drawerLayout;
    private ImageView appIcon;
    private ImageButton refreshButton;
    private ImageButton locateButton;
    private ImageButton unitsButton;
    private ImageButton tabOptionsButton;
    private ImageButton alertsButton;
    private TextView locationName;
    private TextView statusText;
    private Button forecastTab;
    private Button hourlyTab;
    private Button mapsTab;
    private View forecastFooter;
    private View mapsFooter;
    private LinearLayout sidebarLayout;
    private LinearLayout locationBar;
    private View tabBarLayout;
    private FrameLayout contentFrame;
    /**
     * Sidebar width in pixels while in dual-pane mode, and 0 in slide mode. setContentOffset
     * multiplies it by the drawer's open fraction to shift the content frame.
     */
    private int sidebarWidth;
    /**
     * Mirrors the value last passed to setLoading. It is saved and restored with the instance
     * state and returned by isLoading.
     */
    private boolean errorState = false;
    /**
     * Back handling gives in-app views a chance to consume the press before the default action
     * runs. It is registered in onCreate with the activity as lifecycle owner.
     */
    private OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            Log.d(TAG, "Back pressed: taskRoot = " + isTaskRoot() + ", backStackCount = " + fragmentManager.getBackStackEntryCount());
            // In-app handling is tried only when this is the root of its task and no fragment
            // transaction is on the back stack; otherwise the press goes straight to the default
            // handling below.
            if(isTaskRoot() && fragmentManager.getBackStackEntryCount() == 0)
            {
                // The priority order is the locations sidebar's own back handling, then closing a
                // sliding drawer, then whichever visible tab can handle back. The first one that
                // acts ends the method.
                if(locationsFragment != null && locationsFragment.canHandleBack())
                {
                    locationsFragment.handleBack();
                    return;
                }
                // In dual-pane mode the drawer is a fixed pane, so back must not close it and
                // falls through to the tabs.
                if(drawerLayout.isDrawerOpen(sidebarLayout) && !drawerLayout.isDualPaneMode())
                {
                    drawerLayout.closeDrawer(sidebarLayout);
                    return;
                }
                if(forecastFragment != null && forecastFragment.isVisible())
                {
                    if(forecastFragment.canHandleBack())
                    {
                        forecastFragment.handleBack();
                        return;
                    }
                }
                if(hourlyFragment != null && hourlyFragment.isVisible())
                {
                    if(hourlyFragment.canHandleBack())
                    {
                        hourlyFragment.handleBack();
                        return;
                    }
                }
                if(mapsFragment != null && mapsFragment.isVisible())
                {
                    if(mapsFragment.canHandleBack())
                    {
                        mapsFragment.handleBack();
                        return;
                    }
                }
                // Reached when nothing consumed the press. The tile cache is emptied on a separate
                // thread so the UI thread is not held up, and the default back action still runs
                // below.
                new Thread(MapTileProvider.tileCache::evictAll).start();
            }
            // The callback is disabled before dispatching again so the dispatcher skips it and
            // hands the press to the next handler or the activity default, instead of calling this
            // method recursively. It is re-enabled afterwards so the next press is intercepted
            // again.
            setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    };
    /**
     * Loaded in initViews. While it is attached to refreshButton, getAnimation() is non-null, and
     * isEditing and update treat that as "an update is running".
     */
    private Animation spinAnimation;
    private LocationsFragment locationsFragment;

    public boolean destroyed = false;
    /**
     * The four content fragments, held by this interface and cast to Fragment or their concrete
     * classes where needed. currentTab always aliases one of the four, and updateTabSelection
     * decides which.
     */
    private LocationCallback forecastFragment, hourlyFragment, mapsFragment, locateFragment, currentTab;
    /**
     * oldLocation keeps the location that was current before the latest load or search. The cancel
     * branch of update puts it back as the current location.
     */
    private Location location, oldLocation;
    /**
     * Tracks updating flags and expiry per tag, for example "forecast", "hourly", "locate" or
     * "dialog". It is parcelled into the saved state so a recreated activity keeps them.
     */
    private UpdateManager updateManager;
    private ViewState viewState;
    private ChangesDialog changesDialog;
    private String locationDetails;
    private SharedPreferences prefs;
    /**
     * Created in initViews from screen width and density. setLoading and restoreState forward the
     * error state to it, and the lifecycle methods pause, resume or remove its ads.
     */
    private AdManager notifier;
    /**
     * Timestamp returned by NotificationHelper.sendNoteRequest. It starts at 0, so the first
     * onPostResume always sends a request.
     */
    private long lastNotificationCheck;
    /**
     * Null unless performance collection was enabled in checkSlowDevice. A null value turns trace
     * start and stop into no-ops.
     */
    private FrameMetricsAggregator frameMetrics;
    /**
     * The trace for the tab currently shown. At most one runs at a time, because startPerfTrace
     * stops any previous trace first.
     */
    private Trace perfTrace;
    private float density;
    private int screenWidthPx;
    /**
     * Holds a text dialog whose show() threw IllegalStateException. onPostResume retries it once
     * and then clears it. Only the most recent failed dialog is kept.
     */
    private DialogFragment pendingDialog;

    /**
     * Shifts the content frame right by the open fraction of sidebarWidth, so that in dual-pane
     * mode the content sits beside the sidebar rather than under it. For example, with
     * sidebarWidth 800 and fraction 0.5, leftMargin becomes 400.
     */
    private void setContentOffset(float fraction)
    {
        ViewGroup.MarginLayoutParams layoutParams = (DrawerLayout.LayoutParams) contentFrame.getLayoutParams();
        // In slide mode sidebarWidth is 0, so once the margin is back at 0 there is nothing to
        // change, and each slide event skips a layout pass. A leftover margin from a switch out of
        // dual-pane mode still gets reset to 0 on the first call.
        if(sidebarWidth == 0 && layoutParams.leftMargin == 0)
        {
            //no animated offset was last set, and nothing more to do
            return;
        }
        //update the content view to change the width and offset (leftMargin) during animation
        layoutParams.leftMargin = (int) (sidebarWidth * fraction);
        contentFrame.setLayoutParams(layoutParams);
    }

    /**
     * Apply window insets as padding so app content doesn't scroll behind
     * the system status and navigation bars.
     */
    private void applyWindowInsets()
    {
        View content = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) ->
        {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets systemGesture = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
            Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            //apply the largest insets we find from various sources
            int left = Math.max(systemBars.left, systemGesture.left);
            int top = Math.max(systemBars.top, systemGesture.top);
            int right = Math.max(systemBars.right, systemGesture.right);
            // Only the bottom edge also considers the display cutout. For example, system bars 48,
            // gestures 66 and cutout 0 give a bottom padding of 66.
            int bottom = Math.max(displayCutout.bottom, Math.max(systemBars.bottom, systemGesture.bottom));
            Log.d(TAG, "applyWindowInsets: combined insets L" + left + " T" + top + " R" + right + " B" + bottom);
            v.setPadding(left, top, right, bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
        // Forces an inset dispatch now, so the padding is applied even if insets were delivered
        // before this listener was attached.
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Used after a tab switch so a sliding drawer gets out of the way; a dual-pane sidebar stays
     * open.
     */
    private void closeSidebarIfSlide()
    {
        if(!drawerLayout.isDualPaneMode()) drawerLayout.closeDrawer(sidebarLayout);
    }

    /**
     * Makes the fragments in the content frame match the tab buttons. It adds any tab fragment not
     * yet added, shows only the selected one, starts a perf trace named after it, and adds or
     * removes the locate fragment depending on currentTab. Nearly every tab or location change
     * ends by calling it.
     */
    public void refreshTabs()
    {
        try
        {
            // Flushes earlier commits so the isAdded checks below see fragments that were added
            // but not yet attached; without this the same fragment could be added twice. A failure
            // here is only logged.
            fragmentManager.executePendingTransactions();
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
        // currentTab must match the buttons before the spinner state and the locate decision below
        // are computed.
        updateTabSelection();
        // Re-applies the stored updating flag of the newly current tab, so the refresh spinner
        // reflects the tab now on screen rather than the previous one.
        setUpdating(currentTab.getName(), isUpdating(currentTab.getName()));
        FragmentTransaction ft = fragmentManager.beginTransaction();
        //add fragments to the content frame
        if(!((Fragment) forecastFragment).isAdded()) ft.add(Ids.contentFrame, (Fragment) forecastFragment, "forecast");
        if(!((Fragment) hourlyFragment).isAdded()) ft.add(Ids.contentFrame, (Fragment) hourlyFragment, "hourly");
        if(!((Fragment) mapsFragment).isAdded()) ft.add(Ids.contentFrame, (Fragment) mapsFragment, "maps");

        // The selected tab is the one whose button is disabled. The select*Tab methods leave one
        // disabled and the other two enabled.
        if(!forecastTab.isEnabled())
        {
            Log.d(TAG, "showing fragment forecast");
            startPerfTrace("Forecast");
            ft.hide((Fragment) hourlyFragment);
            ft.hide((Fragment) mapsFragment);
            ft.show((Fragment) forecastFragment);
        }
        else if(!hourlyTab.isEnabled())
        {
            Log.d(TAG, "showing fragment hourly");
            startPerfTrace("Hourly");
            ft.hide((Fragment) forecastFragment);
            ft.hide((Fragment) mapsFragment);
            ft.show((Fragment) hourlyFragment);
        }
        else if(!mapsTab.isEnabled())
        {
            Log.d(TAG, "showing fragment maps");
            startPerfTrace("Maps");
            ft.hide((Fragment) forecastFragment);
            ft.hide((Fragment) hourlyFragment);
            ft.show((Fragment) mapsFragment);
        }
        // When currentTab is the locate fragment, which updateTabSelection picks while there is no
        // location, it is added over the content on first use or shown again. Otherwise it is
        // removed.
        if(currentTab == locateFragment)
        {
            Log.d(TAG, "showing fragment locate");
            if(fragmentManager.findFragmentByTag("locate") == null)
            {
                ft.add(Ids.contentFrame, (Fragment) locateFragment, "locate");
            }
            else
            {
                ft.show((Fragment) locateFragment);
            }
        }
        else
        {
            ft.remove((Fragment) locateFragment);
        }
        try
        {
            // commit throws IllegalStateException if state was already saved. The exception is
            // logged and this batch of visibility changes is dropped.
            ft.commit();
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Derives the saved "showing" value from the buttons. Whenever neither forecast nor hourly is
     * disabled it answers "maps", so a restore then reopens the maps tab.
     */
    private String currentTabName()
    {
        if(!forecastTab.isEnabled()) return "forecast";
        else if(!hourlyTab.isEnabled()) return "hourly";
        else return "maps";
    }

    /**
     * Returns true when the tag names the selected tab, meaning its button is disabled, or when
     * the tag is "locate" while there is no location. Any tag starting with "maps" is matched by
     * prefix. setUpdating uses it to decide whether a flag change should move the spinner.
     */
    private boolean isTabDisabled(String tab)
    {
        if(tab.equals("locate") && location == null) return true;
        if(tab.equals("forecast") && !forecastTab.isEnabled()) return true;
        if(tab.equals("hourly") && !hourlyTab.isEnabled()) return true;
        return tab.startsWith("maps") && !mapsTab.isEnabled();
    }

    /**
     * Empty preferences mean nothing has been saved yet, which counts as a first run. Any
     * exception while reading preferences is also treated as a first run.
     */
    private boolean isFirstRun()
    {
        try
        {
            return prefs.getAll().isEmpty();
        }
        catch(Exception e)
        {
            return true;
        }
    }

    /**
     * Common path for handing a location to the current tab. It clears the error state, shifts the
     * previous location into oldLocation, recomputes currentTab, refreshes it if selected, and
     * finally passes the location and forced flag. With a null location, currentTab becomes the
     * locate fragment before the call.
     */
    private void loadLocation(Location location, boolean forced)
    {
        Log.d(TAG, "load() called with: newLocation = [" + location + "]");
        // Clears the error state; if the screen was in error, this reloads the ad.
        setLoading(false);
        oldLocation = this.location;
        this.location = location;
        // Recomputed before notifying, so that a null location is sent to the locate fragment
        // rather than to a content tab.
        updateTabSelection();
        if(currentTab.isSelected()) currentTab.refresh();
        currentTab.updateLocation(this.location, forced);
    }

    /**
     * Each SparseIntArray maps a frame-duration bucket in milliseconds to the number of frames in
     * it, and the total is the sum of key × count. For example, {10:5, 20:2} gives 50 + 40 = 90. A
     * null array, meaning that metric was not collected, adds nothing to the trace.
     */
    private void reportFrameMetric(final SparseIntArray[] metrics, int index, String metricName)
    {
        long totalDuration;
        SparseIntArray durations = metrics[index];
        if(durations != null)
        {
            totalDuration = 0;
            int size = durations.size();
            for(int i = 0; i < size; i++)
            {
                int keyAt = metrics[index].keyAt(i);
                totalDuration += keyAt * metrics[index].get(keyAt);
            }
            Log.d(TAG, "FirebasePerformance: " + metricName + ": " + totalDuration);
            perfTrace.incrementMetric(metricName, totalDuration);
        }
    }

    /**
     * Runs whenever onCreate receives saved state. It restores the fields, then reattaches the tab
     * named by the "showing" value saved from currentTabName. Anything other than forecast or
     * hourly reopens maps.
     */
    private void restoreAfterProcessRestart(Bundle savedInstanceState)
    {
        Log.d(TAG, "Process restarting");
        restoreState(savedInstanceState);
        //attach proper fragment to container
        if(savedInstanceState.getString("showing").equals("forecast")) showForecast(null);
        else if(savedInstanceState.getString("showing").equals("hourly")) showHourly(null);
        else showMaps(null);
    }

    /**
     * Reads back exactly the keys written in onSaveInstanceState, so the two must stay in step.
     * The views and notifier must already exist, which is why onCreate runs initViews first.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        Log.d(TAG, "restoring state");
        viewState = savedInstanceState.getParcelable("viewState");
        locationBar.setVisibility(viewState.locationBarVisibility);
        locationName.setText(viewState.locationName);
        statusText.setText(viewState.statusText);
        drawerLayout.setDualPaneMode(viewState.dualPaneMode);
        updateManager = (UpdateManager) savedInstanceState.getParcelable("uManager");
        location = savedInstanceState.getParcelable("location");
        oldLocation = savedInstanceState.getParcelable("oldLocation");
        locationDetails = savedInstanceState.getString("locationDetails");
        lastNotificationCheck = savedInstanceState.getLong("lastNotificationCheck");
        errorState = savedInstanceState.getBoolean("isErrorState");
        // Keeps the ad manager consistent with the restored error state before any ad is loaded.
        notifier.setErrorState(errorState);
    }

    /**
     * Sets the locate button's visibility and chooses currentTab. The locate button is hidden when
     * the maps tab is selected and the maps fragment is a LocationTarget, or when the
     * showLocateButton preference is off.
     */
    private void updateTabSelection()
    {
        boolean hideLocate;
        if(mapsTab.isEnabled() || !(mapsFragment instanceof LocationTarget)) hideLocate = false;
        else hideLocate = true;

        boolean enableLocate = true;
        if(hideLocate) enableLocate = false;
        else if(prefs != null && !prefs.getBoolean("showLocateButton", true)) enableLocate = false;
        locateButton.setVisibility(enableLocate ? View.VISIBLE : View.GONE);
        //send user to locate tab if location isn't set and selected tab isn't already available
        if(location == null && !hideLocate) currentTab = locateFragment;
        else if(!forecastTab.isEnabled()) currentTab = forecastFragment;
        else if(!hourlyTab.isEnabled()) currentTab = hourlyFragment;
        else if(!mapsTab.isEnabled()) currentTab = mapsFragment;
    }

    /**
     * Sizes the sidebar and switches the drawer between slide and dual-pane modes. The base width
     * is 320dp. Dual-pane mode caps it at a third of the screen, slide mode leaves at least 64dp
     * of screen uncovered, and the result never goes below 180dp. For example, at density 2.0 and
     * 1200px, dual-pane gives min(640, 400) = 400px and slide gives 640px, since 640 + 128 ≤ 1200.
     */
    private void updateSidebarLayout(final boolean dualPane)
    {
        ViewGroup.MarginLayoutParams sidebarLP = (DrawerLayout.LayoutParams) sidebarLayout.getLayoutParams();
        //set sidebar width
        sidebarLP.width = (int) (320 * density + 0.5f);
        if(dualPane && sidebarLP.width > screenWidthPx / 3) sidebarLP.width = screenWidthPx / 3;
        else if(!dualPane && sidebarLP.width + 64 * density > screenWidthPx)
        {
            sidebarLP.width = (int) (screenWidthPx - 64 * density + 0.5f);
        }
        // The 180dp floor is applied last, so on narrow screens it overrides the third-of-screen
        // cap.
        if(sidebarLP.width < 180 * density)
        {
            sidebarLP.width = (int) (180 * density + 0.5f);
        }

        final int width = sidebarLP.width;
        sidebarLayout.setLayoutParams(sidebarLP);
        Log.d(TAG, "width " + screenWidthPx / density + ", " + width / density);

        //set divider width to half a dp when using sidebar dual pane
        View divider = findViewById(Ids.sidebarDivider);
        LinearLayout.LayoutParams dividerLP = (LinearLayout.LayoutParams) divider.getLayoutParams();
        // In dual-pane mode the scrim is transparent so the content beside the pane is not dimmed,
        // and sidebarWidth is set so setContentOffset shifts the content. The divider is half a dp
        // rounded, for example 1px at density 2.0. Slide mode zeroes both.
        if(dualPane)
        {
            drawerLayout.setScrimColor(Color.TRANSPARENT);
            sidebarWidth = width;
            dividerLP.width = (int) (density * 0.5 + 0.5);
        }
        else
        {
            drawerLayout.setDefaultScrimColor();
            sidebarWidth = 0;
            dividerLP.width = 0;
        }

        divider.setLayoutParams(dividerLP);

        //update the positional offset for the sidebar
        drawerLayout.post(new Runnable()
        {
            public void run()
            {
                setContentOffset(dualPane && drawerLayout.isDrawerOpen(sidebarLayout) ? 1.0f : 0.0f);
            }
        });

        //continue only if the mode changes
        if(dualPane && drawerLayout.isDualPaneMode() || !dualPane && !drawerLayout.isDualPaneMode())
        {
            return;
        }

        drawerLayout.setDualPaneMode(dualPane);

        //misc manual setup when moving to or from dual pane
        if(dualPane)
        {
            // Entering dual-pane mode opens the drawer so it acts as a pane. Leaving it closes the
            // drawer in a posted runnable, after the mode change has been applied.
            drawerLayout.openDrawer(sidebarLayout);
        }
        else
        {
            drawerLayout.post(new Runnable()
            {
                public void run()
                {
                    drawerLayout.closeDrawer(sidebarLayout);
                }
            });
        }
    }

    /**
     * The selection is encoded only in the buttons' enabled flags. A non-null tabBarLayout selects
     * drawable backgrounds. The other layout uses Values backgrounds, 18sp text and footers, where
     * forecast shows its own footer, maps shows its own, and hourly hides both.
     */
    private void selectForecastTab()
    {
        forecastTab.setEnabled(false);
        hourlyTab.setEnabled(true);
        mapsTab.setEnabled(true);
        if(tabBarLayout != null)
        {
            forecastTab.setBackgroundResource(Drawables.tabSelected);
            hourlyTab.setBackgroundResource(Drawables.tabUnselected);
            mapsTab.setBackgroundResource(Drawables.tabUnselected);
        }
        else
        {
            forecastTab.setBackgroundResource(Values.tabSelected);
            hourlyTab.setBackgroundResource(Values.tabUnselected);
            mapsTab.setBackgroundResource(Values.tabUnselected);
            forecastTab.setTextSize(18);
            hourlyTab.setTextSize(18);
            mapsTab.setTextSize(18);
            mapsFooter.setVisibility(View.INVISIBLE);
            forecastFooter.setVisibility(View.VISIBLE);
        }
    }

    private void selectHourlyTab()
    {
        forecastTab.setEnabled(true);
        hourlyTab.setEnabled(false);
        mapsTab.setEnabled(true);
        if(tabBarLayout != null)
        {
            forecastTab.setBackgroundResource(Drawables.tabUnselected);
            hourlyTab.setBackgroundResource(Drawables.tabSelected);
            mapsTab.setBackgroundResource(Drawables.tabUnselected);
        }
        else
        {
            forecastTab.setBackgroundResource(Values.tabUnselected);
            hourlyTab.setBackgroundResource(Values.tabSelected);
            mapsTab.setBackgroundResource(Values.tabUnselected);
            forecastTab.setTextSize(18);
            hourlyTab.setTextSize(18);
            mapsTab.setTextSize(18);
            mapsFooter.setVisibility(View.INVISIBLE);
            forecastFooter.setVisibility(View.INVISIBLE);
        }
    }

    private void selectMapsTab()
    {
        forecastTab.setEnabled(true);
        hourlyTab.setEnabled(true);
        mapsTab.setEnabled(false);
        if(tabBarLayout != null)
        {
            forecastTab.setBackgroundResource(Drawables.tabUnselected);
            hourlyTab.setBackgroundResource(Drawables.tabUnselected);
            mapsTab.setBackgroundResource(Drawables.tabSelected);
        }
        else
        {
            forecastTab.setBackgroundResource(Values.tabUnselected);
            hourlyTab.setBackgroundResource(Values.tabUnselected);
            mapsTab.setBackgroundResource(Values.tabSelected);
            forecastTab.setTextSize(18);
            hourlyTab.setTextSize(18);
            mapsTab.setTextSize(18);
            mapsFooter.setVisibility(View.VISIBLE);
            forecastFooter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Spins only while the refresh button is visible, and otherwise clears the animation. The
     * attached animation is also what update and isEditing read as the busy flag.
     */
    private void setUpdatingIndicator(boolean updating)
    {

        if(updating && refreshButton.getVisibility() == View.VISIBLE)
        {
            refreshButton.startAnimation(spinAnimation);
        }
        else
        {
            refreshButton.clearAnimation();
        }
    }

    /**
     * Runs in onCreate before the views exist. On API 24 and later with framePerfEnabled, it
     * enables collection and creates the aggregator that makes per-tab traces possible. It then
     * optionally recomputes isSlowDevice from the slowFrames and totalFrames preferences kept by
     * stopPerfTrace.
     */
    private void checkSlowDevice()
    {
        try
        {
            if(Build.VERSION.SDK_INT >= 24 && framePerfEnabled)
            {
                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
                frameMetrics = new FrameMetricsAggregator(511);
                if(frameCheckEnabled)
                {
                    isSlowDevice = prefs.getBoolean("isSlowDevice", false);
                    // For example, 600 total and 360 slow give 60%, which is above 50, so
                    // isSlowDevice becomes true. The preference is written only when the value
                    // changes.
                    int totalFrames = prefs.getInt("totalFrames", 1);
                    if(totalFrames > minFramesForCheck)
                    {
                        int slowFrames = prefs.getInt("slowFrames", 0);
                        double framesD = slowFrames;
                        double totalFramesD = totalFrames;
                        double slowFramePercent = (framesD / totalFramesD) * 100;

                        boolean currentValue = slowFramePercent > slowFramePercentLimit;
                        if(isSlowDevice != currentValue)
                        {
                            isSlowDevice = currentValue;
                            prefs.edit().putBoolean("isSlowDevice", currentValue).apply();
                        }

                        Log.d(TAG, "FirebasePerformance: frames: " + totalFrames + " (" + (float) slowFramePercent + "%)");
                    }
                    Log.d(TAG, "FirebasePerformance: IS_SLOW_DEVICE=" + isSlowDevice);
                }
            }
            else
            {
                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
            }
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view field, computes density and screen width for sidebar sizing, and creates
     * the ad manager and spin animation. Everything later in onCreate depends on these, including
     * restoreState, handleLaunchIntent and applySettings.
     */
    private void initViews()
    {
        //initialize views
        appIcon = findViewById(Ids.appIcon);
        //set click listener for app icon (opens locations drawer or alert dashboard if flag is set)
        appIcon.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View view)
            {

                // In the alerts variant the app icon opens the alert dashboard; otherwise it
                // toggles the locations sidebar.
                if(WeatherApplication.alertsVariant)
                {
                    WeatherActivity.this.startActivity(new Intent(WeatherActivity.this, AlertDashboardActivity.class));
                }
                else
                {
                    WeatherActivity.this.locations(view);
                }
                AnalyticsLogger.logButtonPress(TAG, "app_icon");
            }
        });
        refreshButton = (ImageButton) findViewById(Ids.refreshButton);
        locateButton = (ImageButton) findViewById(Ids.locateButton);
        unitsButton = (ImageButton) findViewById(Ids.unitsButton);
        tabOptionsButton = (ImageButton) findViewById(Ids.tabOptionsButton);
        alertsButton = (ImageButton) findViewById(Ids.alertsButton);

        LinearLayout locationLayout = findViewById(Ids.locationLayout);
        // A long press on the location area opens the menu built in onCreateContextMenu.
        registerForContextMenu(locationLayout);

        locationName = findViewById(Ids.locationName);
        statusText = findViewById(Ids.statusText);
        // The tab bar may be absent from the inflated layout. A null value switches the select*Tab
        // methods to their other styling branch.
        tabBarLayout = findViewById(Ids.tabBar);
        locationBar = (LinearLayout) findViewById(Ids.locationBar);
        forecastTab = (Button) findViewById(Ids.forecastTab);
        hourlyTab = (Button) findViewById(Ids.hourlyTab);
        mapsTab = (Button) findViewById(Ids.mapsTab);
        mapsFooter = findViewById(Ids.mapsFooter);
        forecastFooter = findViewById(Ids.forecastFooter);
        drawerLayout = (CustomDrawerLayout) findViewById(Ids.drawerLayout);
        sidebarLayout = (LinearLayout) findViewById(Ids.sidebar);

        drawerLayout.setFocusable(false);
        // Keeps the content offset tracking the drawer. Slide offsets run from 0 to 1, and the
        // open and closed events pin the ends.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                setContentOffset(1.0f);
                Log.d(TAG, "locations drawer opened");
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                setContentOffset(0.0f);
                Log.d(TAG, "locations drawer closed");
            }

            @Override
            public void onDrawerSlide(View drawerView, float offset)
            {
                setContentOffset(offset);
            }
        });

        contentFrame = (FrameLayout) findViewById(Ids.contentFrame);

        //get a hold of the density of this device
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        screenWidthPx = dm.widthPixels;
        Log.d(TAG, density + " - " + dm.widthPixels * density + "x" + dm.heightPixels * density + " (" + dm.widthPixels + "x" + dm.heightPixels + ")");

        // Created after the display metrics are read, because the ad manager is given the width
        // and density.
        notifier = new AdManager(this, screenWidthPx, density);

        spinAnimation = AnimationUtils.loadAnimation(this, Attrs.spin);
    }

    /**
     * Runs only on a fresh start. It picks the initial location in priority order: widget extra,
     * then a VIEW intent's geo data, then SEND text, then the saved default location. It then
     * selects the preferred tab, and either starts a location search or loads the chosen tab with
     * "loadOnCreate".
     */
    private void handleLaunchIntent()
    {
        Log.d(TAG, "Process starting" + " with heap size: " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "mb");
        if(!WeatherApplication.alertsVariant)
        {
            OnboardingHelper onboardingHelper = new OnboardingHelper(this);
            onboardingHelper.configure(10, 14, 10, 30);
            onboardingHelper.run();
        }

        // A fresh tracker; the restore path takes its tracker from the bundle instead.
        updateManager = new UpdateManager();
        //perform remote refresh (from widget) or remote search (from various sources)
        Intent intent = getIntent();
        if(intent.hasExtra("widgetLocation"))
        {
            location = getIntent().getExtras().getParcelable("widgetLocation");
            // The widget's location stores "Saved" followed by the display name in its provider,
            // and the name is the text after that prefix. For example, "SavedHome" yields "Home".
            showLocationName(location.getProvider().substring(location.getProvider().indexOf("Saved") + 5));
            // Only launches from a widget carry a non-negative appWidgetId. These also request a
            // widget refresh marked as user-initiated.
            if(intent.getIntExtra("appWidgetId",-1) >= 0)
            {
                // On SDK 23 and later a broadcast is sent to the job service's receiver. Older versions
                // start the service. Both are flagged as user-initiated.
                if(Build.VERSION.SDK_INT >= 23)
                    sendBroadcast(new Intent(this, WidgetUpdateJobService.WidgetJobStarter.class).putExtras(intent).putExtra("fromUser", true));
                else startService(new Intent(this, WidgetUpdateService.class).putExtras(intent).putExtra("fromUser", true));
            }
        }
        else if(Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            //check if another app sent a location to load within app
            location = TextHelper.parseGeoLocation(intent.getDataString());
            if(location != null)
            {
                showLocationName("Lat " + GeoMath.roundTo(location.getLatitude(), 3) + " Lon " + GeoMath.roundTo(location.getLongitude(), 3));
            }
        }
        else if(Intent.ACTION_SEND.equals(intent.getAction()))
        {
            //check if a share intent from another app sent a location in extra text
            location = LocationSearch.parseCoordinates(intent.getStringExtra(Intent.EXTRA_TEXT));
            if(location != null)
            {
                showLocationName("Lat " + GeoMath.roundTo(location.getLatitude(), 3) + " Lon " + GeoMath.roundTo(location.getLongitude(), 3));
            }
            else
            {
                Toast.makeText(this, "Couldn't recognize shared location", Toast.LENGTH_LONG).show();
            }
        }
        else if(prefs != null && prefs.getBoolean("useDefaultLocation", false))
        {
            String latString = prefs.getString("defaultLat", null);
            String lonString = prefs.getString("defaultLon", null);
            String defaultName = prefs.getString("defaultName", null);
            if(latString != null && lonString != null)
            {
                showLocationName(defaultName);
                // The default location is given a provider of "Saved" plus its name, the same form
                // the widget path above reads back.
                location = GeoLocator.createNamedLocation(Double.parseDouble(latString), Double.parseDouble(lonString), "Saved" + defaultName);
            }
        }
        //select last or default tab if set in prefs
        if(prefs != null)
        {
            // "Last Used" resolves to lastTab, which the show* methods write. Any name other than
            // Maps or Hourly selects the forecast tab.
            String tabName = prefs.getString("defaultTab", "Forecast");
            if(tabName.equals("Last Used"))
            {
                tabName = prefs.getString("lastTab", "Forecast");
            }
            switch(tabName)
            {
                case "Maps":
                    selectMapsTab();
                    break;
                case "Hourly":
                    selectHourlyTab();
                    break;
                default:
                    selectForecastTab();
                    break;
            }
        }
        // Without a location, the locate flow starts. Otherwise currentTab is recomputed so the
        // arguments land on the chosen tab's fragment before refreshTabs adds it.
        if(location == null)
        {
            searchForLocation(null);
        }
        else
        {
            Bundle args = new Bundle();
            args.putBoolean("loadOnCreate", true);
            updateTabSelection();
            ((Fragment) currentTab).setArguments(args);
            refreshTabs();
        }
    }

    /**
     * Called from refreshTabs each time a tab is shown. It stops the previous trace first, so
     * frames are reported under the tab that was visible, then starts a named trace and begins
     * aggregating this activity's frames.
     */
    private void startPerfTrace(String name)
    {
        if(frameMetrics == null) return;
        if(perfTrace != null) stopPerfTrace();
        Log.d("FirebasePerformance", "startTrace() called with: name = [" + name + "]");

        try
        {
            perfTrace = FirebasePerformance.getInstance().newTrace(name);
            perfTrace.start();
            frameMetrics.add(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Ends the current trace. It reports total duration and frame counts from the aggregated
     * buckets, updates the running totals in preferences, reports each per-stage metric, then
     * resets the aggregator and drops the trace. Called on every tab switch and in onDestroy.
     */
    private void stopPerfTrace()
    {
        if(frameMetrics == null) return;

        try
        {
            SparseIntArray[] metrics = frameMetrics.remove(this);
            if(metrics != null && metrics[FrameMetricsAggregator.TOTAL_INDEX] != null)
            {
                int framesTotal = 0, framesSlow = 0;
                //report frame times for normal and slow frames
                int metricsSize = metrics[FrameMetricsAggregator.TOTAL_INDEX].size();
                Log.d(TAG, "FirebasePerformance: " + metrics[FrameMetricsAggregator.TOTAL_INDEX]);
                for(int i = 0; i < metricsSize; i++)
                {
                    int key = metrics[FrameMetricsAggregator.TOTAL_INDEX].keyAt(i);
                    int frames = metrics[FrameMetricsAggregator.TOTAL_INDEX].get(key);
                    // Keys are durations in milliseconds. Frames over 16ms count as slow, and over
                    // 700ms also as frozen. For example, {8:100, 20:10, 800:1} gives 111 frames,
                    // 11 slow, 1 frozen and a TOTAL_DURATION of 800 + 200 + 800 = 1800.
                    perfTrace.incrementMetric("TOTAL_DURATION", key * frames);
                    perfTrace.incrementMetric("frames", frames);
                    framesTotal += frames;
                    if(key > 16)
                    {
                        perfTrace.incrementMetric("slow_frames", frames);
                        framesSlow += frames;
                        if(key > 700) perfTrace.incrementMetric("frozen_frames", frames);
                    }
                }

                int totalFrames = prefs.getInt("totalFrames", 0);
                totalFrames += framesTotal;
                int slowFrames = prefs.getInt("slowFrames", 0);
                slowFrames += framesSlow;
                // For example, stored 9950 plus 100 new frames gives 10050, which exceeds 10000,
                // so the totals become just this trace's 100 frames and its slow count. The stored
                // ratio therefore covers at most about maxTotalFrames recent frames.
                if(totalFrames > maxTotalFrames)
                {
                    totalFrames = framesTotal;
                    slowFrames = framesSlow;
                }
                prefs.edit().putInt("totalFrames", totalFrames).putInt("slowFrames", slowFrames).apply();
                // Re-reads the values just written; apply() updates the in-memory preferences
                // immediately, so these reads see the new totals.
                double slowPercentTotal = ((double) prefs.getInt("slowFrames", 0) / (double)
                        prefs.getInt("totalFrames", 1)) * 100;

                double slowPercent = ((double) framesSlow / (double) framesTotal) * 100;

                Log.d(TAG, "FirebasePerformance: frames: " + framesSlow + " / " + framesTotal +
                        " (" + (float) slowPercent + "%)");
                Log.d(TAG, "FirebasePerformance: frames: " + slowFrames + " / " + totalFrames +
                        " (" + (float) slowPercentTotal + "%)");

                reportFrameMetric(metrics, FrameMetricsAggregator.ANIMATION_INDEX, "ANIMATION");
                reportFrameMetric(metrics, FrameMetricsAggregator.DRAW_INDEX, "DRAW");
                reportFrameMetric(metrics, FrameMetricsAggregator.LAYOUT_MEASURE_INDEX, "LAYOUT_MEASURE");
                reportFrameMetric(metrics, FrameMetricsAggregator.COMMAND_INDEX, "COMMAND");
                reportFrameMetric(metrics, FrameMetricsAggregator.DELAY_INDEX, "DELAY");
                reportFrameMetric(metrics, FrameMetricsAggregator.INPUT_INDEX, "INPUT");
                reportFrameMetric(metrics, FrameMetricsAggregator.SWAP_INDEX, "SWAP");
                reportFrameMetric(metrics, FrameMetricsAggregator.SYNC_INDEX, "SYNC");
            }
            frameMetrics.reset();
            perfTrace.stop();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Cleared even when reporting threw, so the next startPerfTrace never calls stopPerfTrace
        // on the same trace again.
        perfTrace = null;
    }

    private void toggleSidebar()
    {
        if(drawerLayout.isDrawerOpen(sidebarLayout))
        {
            drawerLayout.closeDrawer(sidebarLayout);
        }
        else
        {
            drawerLayout.openDrawer(sidebarLayout);
        }
    }

    /**
     * Loads unit preferences into the shared Units instance, updates the units button icon, and
     * refreshes the forecast and hourly views to redraw values. When unitsSelect is true, coming
     * from the units popup, it stops there. Otherwise it also applies display, locate-button,
     * sidebar-mode, tab-options and alerts-button preferences.
     */
    private void applySettings(boolean unitsSelect)
    {
        Units units = Units.getInstance();
        units.setTemperatureUnit(prefs.getString("tempUnits", "Fahrenheit"));
        units.setSpeedUnit(prefs.getString("speedUnits", "mph"));
        units.setUnitSystem(prefs.getString("lengthUnits", "US"));
        units.setPressureUnit(prefs.getString("pressureUnits", "in"));
        unitsButton.setVisibility(prefs.getBoolean("showUnitsButton", false) ? View.VISIBLE : View.GONE);
        // A temperature unit outside these three cases leaves the icon unchanged.
        switch(units.temperatureUnit)
        {
            case FAHRENHEIT:
                unitsButton.setImageResource(Drawables.unitsFahrenheit);
                break;
            case CELSIUS:
                unitsButton.setImageResource(Drawables.unitsCelsius);
                break;
            case KELVIN:
                unitsButton.setImageResource(Drawables.unitsKelvin);
                break;
        }
        if(forecastFragment != null)
        {
            ((ForecastFragment) forecastFragment).refreshHazardView();
            ((ForecastFragment) forecastFragment).setupAltStations();
        }
        if(hourlyFragment != null)
        {
            ((HourlyFragment) hourlyFragment).refreshCharts();
            ((HourlyFragment) hourlyFragment).updateView();
        }
        //if called from units menu in overflow, quit without doing more
        if(unitsSelect) return;
        units.showStationPressure = prefs.getBoolean("showStationPressure", false);
        if(prefs.getBoolean("useShortName", false))
        {
            locationName.setText(UnitConverter.cleanLocationName(locationName.getText().toString()));
        }
        //stop locating if the locate tab is active
        if(locateFragment != null && locateFragment.isSelected()) ((LocateFragment) locateFragment).stopLocating();
        // Here the locate button is shown only while the maps tab is not selected and the
        // preference allows it.
        boolean showLocate = prefs.getBoolean("showLocateButton", true) && mapsTab.isEnabled();
        locateButton.setVisibility(showLocate ? View.VISIBLE : View.GONE);
        //update sidebar based on saved preference
        String sidebarMode = prefs.getString("sidebarMode", "sidebarAuto");

        switch(sidebarMode)
        {
            case "sidebarSlide":
                updateSidebarLayout(false);
                break;
            case "sidebarDual":
                updateSidebarLayout(true);
                break;
            default:
                // Auto mode uses dual pane when the screen is at least 700dp wide. For example,
                // 1200px at density 2.0 is 600dp, which gives slide mode, while 1600px is 800dp,
                // which gives dual pane.
                updateSidebarLayout(screenWidthPx / density >= 700); //700dp width for dual pane
                break;
        }
        tabOptionsButton.setVisibility(prefs.getBoolean("showTabOptionsButton", false) ? View.VISIBLE : View.GONE);

        // The alerts button can appear only when the feature flag is on, and then follows its
        // preference, which defaults to shown.
        if(WeatherApplication.featureEnabled)
        {
            alertsButton.setVisibility(prefs.getBoolean("showAlertsButton", true) ? View.VISIBLE : View.GONE);
        }
        else alertsButton.setVisibility(View.GONE);
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    public void showKarmaDialog()
    {

        // Any exception while showing the dialog is logged and ignored.
        try
        {
            KarmaDialog dialog = new KarmaDialog();
            dialog.show(fragmentManager, "karma");
            Toast.makeText(this, "karma dog!", Toast.LENGTH_LONG).show();
            AnalyticsLogger.logSelectContent(TAG, "EE", "karma");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the displayed name. It is null only before initViews has bound the view.
     */
    public String getLocationName()
    {
        if(locationName != null && locationName.getText() != null)
        {
            return locationName.getText().toString();
        }
        else
        {
            return null;
        }
    }

    public ForecastFragment getForecastView()
    {
        return (ForecastFragment) forecastFragment;
    }

    /**
     * The station dialogs' source of stations and selection: the forecast fragment.
     */
    public StationListDialog.StationProvider getStationProvider()
    {
        return (ForecastFragment) forecastFragment;
    }

    /**
     * Debug log line under this activity's tag, for classes without a tag of their own.
     */
    public static void log(String msg)
    {
        Log.d(TAG, msg);
    }

    public void setLocationDetails(String details)
    {
        locationDetails = details;
    }

    @Override
    public WLocation[] getLocations()
    {
        if(locationsFragment == null) return null;
        return locationsFragment.getLocations();
    }

    /**
     * Opens the drawer so the save is visible, then saves the current location under the displayed
     * name. The description is the text after "Description:" in locationDetails, which is 12
     * characters long. For example, "Lat 1\nDescription: Near the lake" gives "Near the lake".
     * Without that marker the details are null.
     */
    public void saveCurrentLocation()
    {
        drawerLayout.openDrawer(sidebarLayout);

        //use of substring is to extract just the description from details string
        String details = null;
        if(locationDetails != null && locationDetails.contains("Description:"))
        {
            details = locationDetails.substring(locationDetails.indexOf("Description:") + 12).trim();
        }
        locationsFragment.saveLocation(location, locationName.getText().toString(), details);
    }

    @Override
    public void addLocation(View view)
    {
        drawerLayout.openDrawer(sidebarLayout);
        locationsFragment.addLocation();
        AnalyticsLogger.logButtonPress(TAG, "add_location");
    }

    public void alerts(View view)
    {
        Intent intent = new Intent(this, AlertsActivityDialog.class);
        startActivity(intent);
        AnalyticsLogger.logButtonPress(TAG, "alerts");
    }

    /**
     * Every call is forwarded to the ad manager, but ads change only when the value differs from
     * errorState. True removes the ad view and false loads an ad again.
     */
    @Override
    public void setLoading(boolean value)
    {
        Log.d(TAG, "setErrorState() called with: value = [" + value + "]");
        notifier.setErrorState(value);
        if(errorState == value) return;
        if(value)
        {
            errorState = true;
            notifier.removeAdView2();
        }
        else
        {
            errorState = false;
            notifier.loadAd2();
        }
    }

    /**
     * Accepts a newly found location. It refreshes the tabs so the locate fragment is dropped,
     * records the location in the sidebar, closes a sliding drawer and names device fixes by
     * coordinates. It then stores the description, loads the current tab and hides the locate
     * panel. A null location only clears the field.
     */
    @Override
    public void showLocation(Location location)
    {
        this.location = location;
        if(location != null)
        {
            Log.d(TAG, "Location Accuracy: " + location.getAccuracy() + " meters");
            refreshTabs();
            saveLocation(location);
            if(drawerLayout.isDrawerOpen(sidebarLayout) && !drawerLayout.isDualPaneMode()) toggleSidebar();
            // Only device providers get a coordinate name. For example, latitude 40.71234 becomes
            // "Lat 40.712". Other locations keep the name shown elsewhere.
            if(location.getProvider().equals("gps") || location.getProvider().equals("network") || location.getProvider().equals("fused"))
            {
                showLocationName("Lat " + GeoMath.roundTo(location.getLatitude(), 3) + " Lon " + GeoMath.roundTo(location.getLongitude(), 3));
            }
            setLocationDetails(GeoLocator.describeLocation(location));
            // Because this.location was already assigned above, loadLocation records this same
            // location as oldLocation.
            loadLocation(location, false);
            ((LocateFragment) locateFragment).setLocateVisible(false);
        }
    }

    /**
     * Shows "Updated <time>", or clears the status for an empty time, but only when the caller is
     * the fragment of the selected tab. For example, hourly reporting "3:45 PM" while hourly is
     * selected shows "Updated 3:45 PM", while forecast reporting at that moment changes nothing.
     */
    @Override
    public void registerCallback(String time, LocationCallback locationCallback)
    {
        String status;
        if(time.equals(""))
        {
            status = "";
        }
        else
        {
            status = "Updated " + time;
        }
        // && binds tighter than ||, so each clause pairs a disabled tab button with its own
        // fragment.
        if(!forecastTab.isEnabled() && locationCallback == forecastFragment || (!hourlyTab.isEnabled() && locationCallback == hourlyFragment) || (!mapsTab.isEnabled() && locationCallback == mapsFragment))
        {
            statusText.setText(status);
        }
    }

    /**
     * The same "Updated ..." status as registerCallback, under the name the forecast tab uses.
     */
    @Override
    public void setLastUpdated(String time, LocationCallback from)
    {
        registerCallback(time, from);
    }

    /**
     * The state setLoading last put the screen in.
     */
    @Override
    public boolean isLoading()
    {
        return errorState;
    }

    @Override
    public Location getLocation()
    {
        return location;
    }

    /**
     * Checks whether an automatic update is due, and starts one if so. autoUpdate is an interval
     * in milliseconds, with a default of 1800000, which is 30 minutes. An update starts only if
     * the interval is positive, no spin animation is running and the current tab's entry has
     * expired. The method returns true only when it started one.
     */
    @Override
    public boolean isEditing()
    {
        if(prefs != null && currentTab != null)
        {
            final int updateFrequency = Integer.valueOf(prefs.getString("autoUpdate", "1800000"));
            if(updateFrequency > 0 && refreshButton.getAnimation() == null && updateManager.isExpired(currentTab.getName(), updateFrequency))
            {
                update(null);
                return true;
            }
        }
        return false;
    }

    @Override
    public void saveLocation(Location location)
    {
        if(locationsFragment != null)
        {
            locationsFragment.setCurrentLocation(location);
        }
    }

    /**
     * Replaces the details with a description of the current location followed by the given text.
     */
    @Override
    public void deleteLocation(String details)
    {
        locationDetails = GeoLocator.describeLocation(location) + details;
    }

    /**
     * Only stores the location; nothing is reloaded or redrawn.
     */
    @Override
    public void selectLocation(Location location)
    {
        this.location = location;
    }

    /**
     * If showing fails because state was already saved, the dialog is kept and onPostResume shows
     * it again.
     */
    @Override
    public void showMessage(String title, String message, int length)
    {
        DialogFragment dialogFragment = new TextDialogFragment().configure(
                title,
                message, length
        );
        try
        {
            dialogFragment.show(fragmentManager, "textDialog");
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
            pendingDialog = dialogFragment;
        }
    }

    /**
     * Reloads the current location without forcing; used after a permission grant.
     */
    @Override
    public void load()
    {
        loadLocation(location, false);
    }

    public void locations(View view)
    {
        toggleSidebar();
        AnalyticsLogger.logButtonPress(TAG, "locations");
    }

    /**
     * Only a maps fragment implementing LocationTarget has markers to redraw.
     */
    @Override
    public void clearLocations()
    {
        if(this.mapsFragment instanceof LocationTarget)
        {
            ((LocationTarget) this.mapsFragment).refreshMarkers();
        }
    }

    /**
     * Started through the locations fragment, so that fragment receives the result. The activity's
     * onActivityResult then sees a request code with non-zero upper bits and does not reapply
     * settings.
     */
    public void mapLocation(View view)
    {
        drawerLayout.openDrawer(sidebarLayout);
        Intent intent = new Intent(this, MapClickActivity.class);
        intent.putExtra("location", location);
        locationsFragment.startActivityForResult(intent, 43);
        AnalyticsLogger.logButtonPress(TAG, "map_click");
    }

    public void mapStations(View view)
    {
        if(forecastFragment != null)
        {
            ((ForecastFragment) forecastFragment).showStationPicker();
        }
    }

    /**
     * After the usual showLocation steps, the map camera also moves to the location at zoom 8, but
     * only when the maps tab is selected and supports it.
     */
    @Override
    public void updateLocation(Location location)
    {
        Log.d(TAG, "onLocationSelected");
        //update locate location, hide locate panel, refresh tabs, trigger refresh on current tab
        showLocation(location);
        if(!mapsTab.isEnabled())
        {
            if(this.mapsFragment instanceof LocationTarget)
            {
                ((LocationTarget) this.mapsFragment).moveCamera(location, true, 8);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "WeatherActivity.onActivityResult - " + requestCode + ", " + resultCode);
        // Dedicated codes go to a text dialog or to notification handling, and only when the
        // result is OK.
        if(requestCode == 42)
        {
            if(resultCode == RESULT_OK)
            {
                showMessage(intent.getStringExtra("title"), intent.getStringExtra("text"), 1);
            }
        }
        else if(requestCode == 422)
        {
            if(resultCode == RESULT_OK)
            {
                NotificationHelper.handleNotificationIntent(intent, this);
            }
        }
        else if((requestCode >> 16) == 0)
        { //request did not come from a fragment, so settings may have changed
            applySettings(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem items)
    {
        // Item ids match onCreateContextMenu: 0 for details, 2 for save (present only while a
        // location exists), and 3 to start a new search.
        if(items.getGroupId() == 0)
        {
            //show details of current location
            if(items.getItemId() == 0)
            {
                showMessage("Location Details", locationDetails, 2);
            }
            //save location from context menu
            else if(items.getItemId() == 2)
            {
                saveCurrentLocation();
                AnalyticsLogger.logButtonPress(TAG, "save_location");
            }
            //perform location search from context menu
            else if(items.getItemId() == 3)
            {
                searchForLocation(null);
            }
        }
        return super.onContextItemSelected(items);
    }

    /**
     * Setup order matters here: the layout and preferences come first, then the slow-device check,
     * then views, then reuse or creation of fragments by tag. After that comes either a fresh
     * launch or a restore, and only then applySettings, which needs all of these in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // draw behind the system bars; insets are applied as padding
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(Layouts.weatherActivity);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        FragmentManager.enableDebugLogging(false);
        // Tied to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // The dialog is kept in a field so onDestroy can dismiss it.
        if(isFirstRun() || prefs.getBoolean("showChangesForUpdate", false))
        {
            //show changes dialog on new installations and updates
            (changesDialog = new ChangesDialog()).show(this);
        }

        //check whether this device renders frames slowly
        checkSlowDevice();

        initViews();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            applyWindowInsets();
        }

        // After recreation the FragmentManager already holds the tab fragments under these tags,
        // and they are reused so the same instances are not added twice. Fresh instances are
        // created only where none exist. The sidebar fragment comes from the layout by id.
        forecastFragment = (LocationCallback) fragmentManager.findFragmentByTag("forecast");
        hourlyFragment = (LocationCallback) fragmentManager.findFragmentByTag("hourly");
        mapsFragment = (LocationCallback) fragmentManager.findFragmentByTag("maps");
        locateFragment = (LocationCallback) fragmentManager.findFragmentByTag("locate");
        locationsFragment = (LocationsFragment) fragmentManager.findFragmentById(Ids.locationsFragment);

        if(forecastFragment == null) forecastFragment = new ForecastFragment();
        if(mapsFragment == null)
        {
            if(WeatherApplication.usesPlayServices())
            {
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            }
            mapsFragment = new MapsFragment();
        }
        if(hourlyFragment == null) hourlyFragment = new HourlyFragment();
        if(locateFragment == null) locateFragment = new LocateFragment();

        if(savedInstanceState == null)
        {
            handleLaunchIntent();
        }
        else
        {
            restoreAfterProcessRestart(savedInstanceState);
        }
        // Runs after both paths. It recomputes the sidebar mode from preferences on top of what
        // restoreState set from the bundle.
        applySettings(false);
        notifier.loadAd2();
        WeatherNoteWidget.startIfNeeded(this);
        AnalyticsLogger.logSelectContentVariant(TAG, "API", "USE_NEW_API", String.valueOf(ForecastFragmentLoader.useNewApi));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the location area gets this menu. "Save location" is offered only when there is a
        // location to save.
        if(v.getId() == Ids.locationLayout)
        {
            menu.setHeaderTitle("Location options");
            menu.add(0, 0, 0, "Location details");
            if(location != null)
            {
                menu.add(0, 2, 0, "Save location");
            }
            menu.add(0, 3, 0, "Locate");
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(Menus.main, menu);
        return true;
    }

    /**
     * Stopping the trace reports the frames of the tab last shown. Preferences are nulled, and the
     * prefs != null checks elsewhere keep late calls from using them. destroyed is public for
     * outside checks.
     */
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy called");
        stopPerfTrace();
        if(StationsLoader.stationCache != null)
        {
            StationsLoader.stationCache.cancel();
        }
        if(changesDialog != null) changesDialog.dismiss();
        notifier.removeAdView2();
        prefs = null;
        destroyed = true;
        super.onDestroy();
    }

    public void onFilterClicked(View view)
    {
        if(hourlyFragment != null)
        {
            ((HourlyFragment) hourlyFragment).onPreferenceChanged((CheckBox) view);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Bundle extras;
        Log.d(TAG, "onNewIntent() called with: intent = [" + intent + "]");
        // Only a widgetLocation extra is acted on. The location is loaded into the current tab
        // without forcing.
        if((extras = intent.getExtras()) != null)
        {
            //get location set as extra
            final Location newLocation = extras.getParcelable("widgetLocation");
            //update UI if location was set
            if(newLocation != null)
            {
                loadLocation(newLocation, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Menu ids are handled in MenuActions, which receives the forecast and hourly fragments.
        MenuActions.handleMenuItem(item.getItemId(), this, forecastFragment, hourlyFragment);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        notifier.pauseAds();
        super.onPause();
    }

    /**
     * Shows a dialog that failed earlier now that state can change again; it is cleared even if
     * this attempt also fails. It then checks for a due auto-update, and sends a notification
     * request at most once every 1800000ms, which is 30 minutes, since the last one.
     */
    @Override
    protected void onPostResume()
    {
        Log.d(TAG, "onPostResume()");
        if(pendingDialog != null)
        {
            try
            {
                pendingDialog.show(fragmentManager, "textDialog");
            }
            catch(IllegalStateException e)
            {
                e.printStackTrace();
            }
            pendingDialog = null;
        }
        //check whether an automatic update is due
        isEditing();
        Log.d(TAG, "time diff = " + (System.currentTimeMillis() - lastNotificationCheck));
        if(System.currentTimeMillis() - lastNotificationCheck > 1800000L)
        {
            lastNotificationCheck = NotificationHelper.sendNoteRequest(this);
        }
        super.onPostResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuActions.updateMenuVisibility(menu, prefs);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are routed by request code: two codes go to the locations fragment, one reloads
        // the location, and one goes to a maps fragment implementing LocationTarget. The last two
        // are forwarded only when the first permission was granted.
        if(requestCode == 6 || requestCode == 7)
        {
            if(locationsFragment != null)
            {
                locationsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        else if(requestCode == 42)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                load();
            }
        }
        else if(requestCode == 67)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if(mapsFragment != null && mapsFragment instanceof LocationTarget) ((LocationTarget) mapsFragment).onRequestPermissionsResult
                        (requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume()");
        notifier.resumeAds();
        // The configuration is loaded again on every resume.
        AppConfig.configLoader.load(prefs, this);
        super.onResume();
    }

    /**
     * The keys written here are the ones restoreState and restoreAfterProcessRestart read back.
     */
    @Override
    protected void onSaveInstanceState(Bundle toSave)
    {
        Log.d(TAG, "calling onSaveInstanceState");
        viewState = new ViewState();
        viewState.locationBarVisibility = locationBar.getVisibility();
        viewState.locationName = locationName.getText().toString();
        viewState.statusText = statusText.getText().toString();
        viewState.dualPaneMode = drawerLayout.isDualPaneMode();
        toSave.putParcelable("viewState", viewState);
        //save other state information
        toSave.putParcelable("uManager", updateManager);
        toSave.putParcelable("location", location);
        toSave.putParcelable("oldLocation", oldLocation);
        toSave.putString("locationDetails", locationDetails);
        toSave.putString("showing", currentTabName());
        toSave.putLong("lastNotificationCheck", lastNotificationCheck);
        toSave.putBoolean("isErrorState", errorState);

        super.onSaveInstanceState(toSave);
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "onStart()");
        // The static MapTileProvider flag is cleared while the activity is started and set in
        // onStop. The loading counter starts from zero on each start.
        MapTileProvider.cancelled = false;
        MapTileProvider.loadingTotal.set(0);
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "onStop()");
        MapTileProvider.cancelled = true;
        super.onStop();
    }

    /**
     * Builds one popup from both the activity's main menu and the locations menu. Both prepare
     * methods run before it is shown, and every click is passed to both the activity and the
     * locations fragment.
     */
    public void overflow(View view)
    {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(Menus.main, popupMenu.getMenu());
        popupMenu.getMenuInflater().inflate(Menus.locations, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                onOptionsItemSelected(item);
                locationsFragment.onOptionsItemSelected(item);
                return true;
            }
        });
        onPrepareOptionsMenu(popupMenu.getMenu());
        locationsFragment.onPrepareOptionsMenu(popupMenu.getMenu());
        popupMenu.show();
        AnalyticsLogger.logButtonPress(TAG, "overflow");
    }

    @Override
    public void showLocationName(String displayName)
    {
        // A null name leaves the current text unchanged.
        if(displayName == null)
        {
            return;
        }
        // For device fixes, a comma is inserted before a trailing two-character code that follows
        // a space. For example, "Lakeside NY" has a space at length minus 3 and no comma before
        // it, so it becomes "Lakeside, NY".
        String trimmed = displayName.trim();
        //add comma before zip code if missing
        if(location != null && (location.getProvider().equals("network") || location.getProvider().equals("gps") || location.getProvider().equals("fused")) &&
                trimmed.length() >= 4 && trimmed.charAt(trimmed.length() - 3) == ' ' && trimmed.charAt(trimmed.length() - 4) != ',')
        {
            trimmed = trimmed.substring(0, trimmed.length() - 3) + "," + trimmed.substring(trimmed.length() - 3);
        }
        // Shortening runs after the comma insertion, so it sees the corrected text.
        if(prefs != null && prefs.getBoolean("useShortName", false))
        {
            trimmed = UnitConverter.cleanLocationName(trimmed);
        }
        locationName.setText(trimmed);
        Log.d(TAG, "setting DisplayLocation - " + trimmed);
    }

    /**
     * Records the flag and then decides whether the spinner follows it. A running "dialog" task
     * always spins the button. When "dialog" finishes, the spinner stops only if the selected tab
     * has no update of its own. Otherwise only the selected tab, or "locate" without a location,
     * moves the spinner. For example, hourly reporting true while forecast is selected is only
     * stored.
     */
    @Override
    public void setUpdating(String tag, boolean flag)
    {
        Log.d(TAG, "showing updating = " + flag + ", from " + tag);
        updateManager.setFlag(tag, flag);
        if(isUpdating("dialog"))
        {
            //show updating while the dialog task is running
            setUpdatingIndicator(true);
        }
        else if(!flag && tag.equals("dialog") && currentTab != null && isTabDisabled(currentTab.getName()) && !isUpdating(currentTab.getName()))
        {
            setUpdatingIndicator(false);
        }
        //we can ignore this set call if the tab isn't associated with the current location
        else if(isTabDisabled(tag))
        {
            setUpdatingIndicator(flag);
        }
        else
        {
            Log.d(TAG, "showing updating ignored because not visible");
        }
    }

    public void retryHazards(View view)
    {
        if(forecastFragment != null)
        {
            ((ForecastFragment) forecastFragment).retryHazards(view);
        }
    }

    /**
     * Clears the location so loadLocation routes currentTab to the locate fragment. oldLocation
     * then ends up holding the location from before the search, so a later cancel in update can
     * restore it. The tabs are hidden, the name, details and status are reset, and refreshTabs
     * shows the locate fragment.
     */
    public void searchForLocation(View view)
    {
        Log.d(TAG, "searchForLocation() called");
        Location previous = location;
        location = null;
        loadLocation(null, false);
        oldLocation = previous;
        // Re-applies the stored locate flag so the spinner matches the locate tab now in front.
        this.setUpdating("locate", this.isUpdating("locate"));
        forecastFragment.hide();
        hourlyFragment.hide();
        mapsFragment.hide();
        showLocationName("(No Location)");
        setLocationDetails("NA");
        // An empty time clears the status. Only the call for the selected tab's fragment has any
        // effect.
        registerCallback("", forecastFragment);
        registerCallback("", hourlyFragment);
        registerCallback("", mapsFragment);
        refreshTabs();
        AnalyticsLogger.logButtonPress(TAG, "locate");
    }

    /**
     * Persists lastTab for the "Last Used" default. With no location, it starts a search unless
     * the locate fragment is already selected.
     */
    public void showForecast(View view)
    {
        selectForecastTab();
        refreshTabs();
        closeSidebarIfSlide();
        forecastFragment.setLocation(location);
        prefs.edit().putString("lastTab", "Forecast").apply();
        AnalyticsLogger.logButtonPress(TAG, "forecast");
        if(location == null && !locateFragment.isSelected()) searchForLocation(null);
    }

    public void showHourly(View view)
    {
        selectHourlyTab();
        refreshTabs();
        closeSidebarIfSlide();
        hourlyFragment.setLocation(location);
        prefs.edit().putString("lastTab", "Hourly").apply();
        AnalyticsLogger.logButtonPress(TAG, "hourly");
        if(location == null && !locateFragment.isSelected()) searchForLocation(null);
    }

    /**
     * Unlike the other two tabs, showing maps without a location does not start a search.
     */
    public void showMaps(View view)
    {
        selectMapsTab();
        refreshTabs();
        closeSidebarIfSlide();
        mapsFragment.setLocation(location);
        prefs.edit().putString("lastTab", "Maps").apply();
        AnalyticsLogger.logButtonPress(TAG, "maps");
    }

    public void stationsList(View view)
    {
        if(forecastFragment != null)
        {
            ((ForecastFragment) forecastFragment).showLocationPicker();
        }
    }

    @Override
    public boolean isUpdating(String tag)
    {
        return updateManager.isFlagged(tag);
    }

    /**
     * Resets whichever tab is selected. Maps is reset only when its fragment is a LocationTarget;
     * otherwise a toast explains there are no options.
     */
    @Override
    public void tabOptions(View view)
    {
        if(!forecastTab.isEnabled() && forecastFragment != null)
        {
            forecastFragment.reset();
        }
        else if(!hourlyTab.isEnabled() && hourlyFragment != null)
        {
            hourlyFragment.reset();
        }
        else if(!mapsTab.isEnabled() && mapsFragment != null && mapsFragment instanceof LocationTarget)
        {
            mapsFragment.reset();
        }
        else
        {
            Toast.makeText(this, "This tab doesn't have options, try the new radar.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings are reapplied through the short unitsSelect path, and only when MenuActions reports
     * that the selection changed something.
     */
    public void unitsSelect(View view)
    {
        final PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(Menus.units, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {

            public boolean onMenuItemClick(MenuItem item)
            {
                if(MenuActions.handleUnitSelection(item, prefs))
                {
                    applySettings(true);
                }
                return true;
            }
        });
        MenuActions.checkUnitItems(popupMenu.getMenu(), prefs);
        popupMenu.show();
        AnalyticsLogger.logButtonPress(TAG, "unitsSelect");
    }

    /**
     * Uses the spin animation as the busy flag. When idle, a missing location starts a search
     * unless maps with a LocationTarget is selected; otherwise the current tab reloads with forced
     * = true. While busy, a LocationTarget maps tab reloads again. Any other tab takes the cancel
     * branch, which calls refresh on all four fragments and puts oldLocation back as the current
     * location.
     */
    public void update(View view)
    {
        if(refreshButton.getAnimation() == null)
        {
            Log.d(TAG, "updating " + currentTab.getName());
            //attempt retrieving location again if not already done
            if(location == null && (currentTab != mapsFragment || !(mapsFragment instanceof LocationTarget)))
            {
                searchForLocation(null);
                return;
            }
            loadLocation(location, true);
        }
        else
        {
            if(this.currentTab == mapsFragment && this.mapsFragment instanceof LocationTarget)
            {
                loadLocation(location, true);
            }
            else
            {
                Log.d(TAG, "canceling");
                forecastFragment.refresh();
                hourlyFragment.refresh();
                mapsFragment.refresh();
                locateFragment.refresh();
                location = oldLocation;
            }
        }
    }

}
