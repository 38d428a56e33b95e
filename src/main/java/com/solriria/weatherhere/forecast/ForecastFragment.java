/*
 * Displays a weather forecast for a location, with a side drawer of display options saved in the
 * "forecastSettings" preferences. updateLocation starts a fresh ForecastFragmentLoader and
 * registers runnables on it: refreshRunnable redraws as each partial result arrives,
 * downloadFinished settles the status UI, and errorHandler may show an error dialog before
 * finishing and cancelling. updateForecastViews copies the loader's forecast into the shared
 * forecast field, which the pickers, the station list and hazard retries then read. The host
 * context must implement WeatherView. onActivityCreated must load prefs and run setupViews before
 * building the layout manager. Saved state is rebuilt from the bundle plus a static file
 * container.
 */
package com.solriria.weatherhere.forecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import adapters.LabeledSpinnerAdapter;
import app.Ids;
import app.Layouts;
import app.resources2.LocationCallback;
import app.resources2.WeatherView;

import com.solriria.weatherhere.AppConfig;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.util.CustomDrawerLayout;
import com.solriria.weatherhere.util.FileContainer;

import dialog.ErrorDialog;
import dialog.StationListDialog;
import dialog.StationMapDialog;

import app.forecast.ForecastFragmentLoader;

import java.util.List;

import app.forecast.loader.ObservationLoader;

public class ForecastFragment extends Fragment implements LocationCallback, StationListDialog.StationProvider {

    /**
     * Snapshot of the status text, progress visibility, station-row expansion and expanded day. It
     * is written in onSaveInstanceState and read back in onActivityCreated.
     */
    private ForecastViewState viewState;
    private ForecastLayoutManager forecastView;
    private CheckBox includeHwoBox;
    private CheckBox includeDiscussionBox;
    private CheckBox useAltStationsBox;
    private CheckBox cardStyleBox;
    private CheckBox alwaysShowDateBox;
    private CheckBox brightTextBox;
    private CheckBox singleColumnBox;

    private LinearLayout drawerPanel;
    private LinearLayout contentLayout;
    private Spinner expandModeSpinner;
    private LinearLayout loadingLayout;
    private TextView statusText;
    private ProgressBar progressBar;
    private CustomDrawerLayout drawerLayout;
    private WeatherView contentListener;
    private ForecastFragmentLoader forecastLoader;
    /**
     * Latest forecast copied from the loader, or restored from the bundle. updateLocation clears
     * it while a download is starting, and it stays null until the loader's first forecast is
     * copied in.
     */
    private Forecast forecast;
    /**
     * Assigned in onActivityCreated before setupViews, because every drawer control reads its
     * initial state from it and writes back to it.
     */
    private SharedPreferences prefs;
    /**
     * Static, so it outlives the fragment instance. It is not written into the bundle, so
     * onSaveInstanceState stores it here and the recreated fragment hands it back to its new
     * loader. All instances share it.
     */
    private static FileContainer savedFileContainer;
    /**
     * Threshold in density-independent pixels after dividing by font scale. For example, 720 px at
     * density 2.0 and font scale 1.0 gives 360, which is not below 320, so single column defaults
     * off. At font scale 1.3 the width is about 277, so it defaults on.
     */
    public static int singleColumnMaxWidth = 320;
    /**
     * Takes effect only when WeatherApplication.resourceFlagB is also true.
     */
    public static boolean extraBottomPadding = false;

    /**
     * Registered as the loader's location-ready callback, and run again by downloadFinished so the
     * name reflects the final forecast.
     */
    final Runnable stationUpdater = new Runnable() {

        @Override
        public void run() {

            // Does nothing before onAttach has set the listener, or once the current load has been
            // cancelled.
            if (contentListener != null && !forecastLoader.isCanceled()) {
                String provider = forecastLoader.getLocation().getProvider();

                // For saved locations the display name follows the "Saved" marker in the provider
                // string, and the +5 skips those five letters. For example, "SavedHome" yields
                // "Home".
                if (provider.startsWith("Saved")) {
                    contentListener.showLocationName(provider.substring(provider.indexOf("Saved") + 5));
                } else if (forecastLoader.getForecast() != null && forecastLoader.getForecast().getNearestCity() != null) {
                    contentListener.showLocationName(forecastLoader.getForecast().getNearestCity());
                }

                if (forecastLoader.getForecast() != null && forecastLoader.getForecast().getDetailsText() != null) {
                    contentListener.deleteLocation(forecastLoader.getForecast().getDetailsText());
                }

            }
        }
    };

    /**
     * Registered for forecast, observation, hazard and optional HWO/discussion results, so each
     * partial arrival redraws the rows.
     */
    final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            updateForecastViews();
        }
    };

    /**
     * Passed to the loader as its completion callback and also run by errorHandler, so the UI
     * settles on both success and failure.
     */
    final Runnable downloadFinished = new Runnable() {

        @Override
        public void run() {

            if (contentListener == null) return;

            Log.d("ForecastFragment", "download finished");

            // The forecast field is refreshed first so the row and icon refreshes that follow read
            // the current forecast.
            updateForecastViews();
            forecastView.refreshRows();
            forecastView.refreshStationIcon();

            stationUpdater.run();
            contentListener.setLastUpdated(forecastLoader.getLastUpdated(), ForecastFragment.this);
            contentListener.setUpdating("forecast", false);
            // Resetting this text also makes isSelected return false, because that check compares
            // against the download message.
            statusText.setText("No Content");
            progressBar.setVisibility(View.GONE);
            drawerLayout.closeDrawer(drawerPanel);
        }
    };

    /**
     * Shows the error dialog only when no complete forecast exists. A partially loaded forecast is
     * kept without a dialog.
     */
    final Runnable errorHandler = new Runnable() {

        @Override
        public void run() {

            if (getActivity() == null) return;

            try {
                if (forecastLoader.getForecast() == null || !forecastLoader.getForecast().isComplete()) {
                    ((WeatherActivity) getActivity()).setLoading(true);

                    ErrorDialog dialog = new ErrorDialog();
                    dialog.setError(forecastLoader.getErrorMessage(),
                            forecastLoader.getLocation());
                    dialog.show(getActivity().getSupportFragmentManager(), "error");

                    com.solriria.weatherhere.NotificationHelper.sendErrorRequest((WeatherActivity) getActivity());
                }
            } catch (IllegalStateException | NullPointerException e) {
                e.printStackTrace();
            }

            // Finishing runs before cancelling, so updateForecastViews inside downloadFinished
            // still draws what arrived. Later callbacks from this loader are then ignored by the
            // isCanceled checks.
            downloadFinished.run();
            forecastLoader.setCanceled(true);
        }
    };

    /**
     * Each control is set from prefs before its listener is attached, so the initial setChecked
     * calls do not write prefs or trigger reloads. The listeners use forecastView, which
     * onActivityCreated creates right after this method returns.
     */
    private void setupViews() {

        if (getView() == null) return;

        drawerLayout = getView().findViewById(Ids.forecast_drawer);
        //noinspection ConstantConditions
        drawerLayout.setFocusable(false);

        drawerPanel = getView().findViewById(Ids.forecast_drawer_panel);

        expandModeSpinner = getView().findViewById(Ids.expand_mode_spinner);
        // The three labels map, in order, to positions 0, 1 and 2 of the switch below.
        LabeledSpinnerAdapter expandModeAdapter = new LabeledSpinnerAdapter(getActivity(), Layouts.spinner_item,
                new String[]{"  One at a time", "  All expanded", "  Manual select"},
                "ROW EXPAND MODE", -1, -1);
        expandModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expandModeSpinner.setAdapter(expandModeAdapter);

        expandModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                forecastView.clearSelection();
                switch (position) {

                    case 0:
                        forecastView.setExpandMode(ForecastLayoutManager.ExpandMode.ONE);
                        break;
                    case 1:
                        forecastView.setExpandMode(ForecastLayoutManager.ExpandMode.ALL);
                        break;
                    case 2:
                        forecastView.setExpandMode(ForecastLayoutManager.ExpandMode.MANUAL);
                        break;
                }

                // The position is saved here and restored in onActivityCreated with
                // setSelection(position, false).
                prefs.edit().putInt("expandTypePosition", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        includeHwoBox = getView().findViewById(Ids.include_hwo_box);
        includeHwoBox.setChecked(prefs.getBoolean("includeHWO", true));
        includeHwoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                prefs.edit().putBoolean("includeHWO", isChecked).apply();
                // The loader registers an HWO callback only when this box is checked at load time,
                // so a change needs a full reload.
                contentListener.load();
            }
        });

        includeDiscussionBox = getView().findViewById(Ids.include_discussion_box);
        includeDiscussionBox.setChecked(prefs.getBoolean("includeDiscussion", false));
        includeDiscussionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                prefs.edit().putBoolean("includeDiscussion", isChecked).apply();
                forecastView.clearSelection();
                // Unchecking only hides discussions. Checking triggers a reload only when a
                // forecast is loaded but lacks a discussion, and with no forecast nothing is
                // fetched now.
                forecastView.setShowDiscussion(isChecked);

                // update discussions if the forecast for the location has already been loaded
                if (isChecked && forecast != null && !forecast.hasDiscussion()) {
                    contentListener.load();
                }
            }
        });

        useAltStationsBox = getView().findViewById(Ids.use_alt_stations_box);
        // This relies on prefs and the box being set, which is why it runs here rather than
        // earlier.
        setupAltStations();

        cardStyleBox = getView().findViewById(Ids.card_style_box);
        cardStyleBox.setChecked(prefs.getBoolean("cardStyle", true));
        cardStyleBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("cardStyle", isChecked).apply();
                forecastView.clearSelection();
                forecastView.setCompactMode(isChecked);
                // Card style means compact rows with no alternating colours. Turning it off gives
                // the reverse.
                forecastView.setAlternateRowColors(!isChecked);
            }
        });

        alwaysShowDateBox = getView().findViewById(Ids.always_show_date_box);
        alwaysShowDateBox.setChecked(prefs.getBoolean("alwaysShowDate", false));
        alwaysShowDateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("alwaysShowDate", isChecked).apply();
                forecastView.clearSelection();
                forecastView.setLongDayText(isChecked);
            }
        });

        brightTextBox = getView().findViewById(Ids.bright_text_box);
        brightTextBox.setChecked(prefs.getBoolean("brightText", false));
        brightTextBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("brightText", isChecked).apply();
                forecastView.clearSelection();
                forecastView.setDarkTheme(isChecked);
            }
        });

        singleColumnBox = getView().findViewById(Ids.single_column_box);
        // Screen width is turned into dp and then scaled down by font scale, so large text counts
        // as a narrower screen.
        float fontScale = getResources().getConfiguration().fontScale;
        float width = getResources().getDisplayMetrics().widthPixels /
                getResources().getDisplayMetrics().density
                / fontScale;
        // The width > 0 check keeps a zero width from forcing single column on.
        boolean singleColDefault = width > 0 && width < singleColumnMaxWidth;
        Log.d("ForecastFragment", "setupViews: " + width + ", " + singleColDefault);
        singleColumnBox.setChecked(prefs.getBoolean("singleColumnObs", singleColDefault));
        singleColumnBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reacts only to user taps, so programmatic setChecked calls neither save the pref
                // nor reload.
                if (!buttonView.isPressed()) return;
                prefs.edit().putBoolean("singleColumnObs", isChecked).apply();
                forecastView.setCompactStation(isChecked);
                contentListener.load();
            }
        });

        loadingLayout = getView().findViewById(Ids.loading_layout);
        statusText = getView().findViewById(Ids.status_text);
        progressBar = getView().findViewById(Ids.progress_bar);
        contentLayout = getView().findViewById(Ids.content_layout);

        if (WeatherApplication.resourceFlagB && extraBottomPadding) {
            View v = getView().findViewById(Ids.bottom_padding_view);
            // One dp converted to pixels and truncated. For example, density 2.75 gives 2 px.
            int padding = (int) (getResources().getDisplayMetrics().density * 1);
            v.setPadding(0, 0, 0, padding);
        }
    }

    /**
     * Returns early once the loader is cancelled, so results from a cancelled load are never
     * drawn. A null forecast shows the loading layout and hides the rows. A forecast without days
     * is drawn while the loading layout stays visible.
     */
    private void updateForecastViews() {

        if (contentListener == null || forecastLoader == null || forecastLoader.isCanceled()) {
            return;
        }

        forecast = forecastLoader.getForecast();

        if (forecast == null) {
            loadingLayout.setVisibility(View.VISIBLE);

            if (forecastView != null) {
                forecastView.setHidden(true);
            }
        } else {
            // This branch assumes forecastView exists, which onActivityCreated guarantees before
            // any load can start.
            forecastView.setHidden(false);

            if (forecast.hasDays()) {
                loadingLayout.setVisibility(View.GONE);
            }

            forecastView.updateForecast(forecast, forecastLoader.getLocation());
        }
    }

    public Forecast getCurrentForecast() {
        return forecast;
    }

    /**
     * Dereferences forecast, so it must be called only after a forecast is loaded. The station id
     * is sent only when observations exist, and the location only when a loader exists.
     */
    public void showStationPicker() {

        Bundle bundle = new Bundle();
        bundle.putString("currentStation", (forecast.getObservations() != null ? forecast.getStation().getId() : null));
        bundle.putParcelable("currentLocation", (forecastLoader != null ? forecastLoader.getLocation() : null));

        StationMapDialog dialog = new StationMapDialog();
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), null);
    }

    public void refreshHazardView() {

        if (forecastView != null) {
            forecastView.refreshRows();
        }
    }

    /**
     * Returns at once when the box is not bound yet. When neither prefetch nor a token is
     * available, the box is hidden and no listener is attached. Otherwise the saved choice is
     * pushed into the two static loader flags that later loads read.
     */
    public void setupAltStations() {

        if (useAltStationsBox == null) return;

        if (!StationsLoader.mesowestPrefetch && !AppConfig.hasMesowestToken) {
            useAltStationsBox.setVisibility(View.GONE);
            return;
        } else {
            useAltStationsBox.setVisibility(View.VISIBLE);
            useAltStationsBox.setChecked(prefs.getBoolean("useAltStations", false));
            StationsLoader.useMesowest = useAltStationsBox.isChecked();
            ObservationLoader.allowSynopticFirst = useAltStationsBox.isChecked();
        }

        useAltStationsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                prefs.edit().putBoolean("useAltStations", isChecked).apply();
                StationsLoader.useMesowest = isChecked;
                ObservationLoader.allowSynopticFirst = isChecked;
                contentListener.load();
            }
        });
    }

    /**
     * Same argument bundle as showStationPicker, but opens the list dialog. It also needs a
     * non-null forecast.
     */
    public void showLocationPicker() {

        Bundle bundle = new Bundle();
        bundle.putString("currentStation", forecast.getObservations() != null ? forecast.getStation().getId() : null);

        bundle.putParcelable("currentLocation", (forecastLoader != null ? forecastLoader.getLocation() : null));

        StationListDialog newFragment = new StationListDialog();
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), null);
    }

    /**
     * Decides whether to reload. A different location reloads. A failed download with no forecast
     * reloads unless it failed for lack of internet. Otherwise it only syncs the loading
     * indicator.
     */
    @Override
    public void setLocation(Location location) {
        Log.d("ForecastFragment", "calling ForecastFragment.onVisible");

        if (contentListener != null && location != null && forecastLoader != null) {

            // "N/A" marks a loader that has not reported an update time yet.
            if (!forecastLoader.getLastUpdated().equals("N/A")) {
                contentListener.setLastUpdated(forecastLoader.getLastUpdated(), this);
            }

            // reload when the location has changed
            if (!GeoLocator.isSameLocation(forecastLoader.getLocation(), location)) {
                contentListener.load();
                return;
            }

            // retry a failed download unless it failed for lack of a connection
            if (forecast == null && forecastLoader.getErrorMessage() != null
                    && !forecastLoader.getErrorMessage().contains("No internet connection available")) {
                contentListener.load();
                return;
            }

            if (!contentListener.isLoading()) {
                // When not already loading, the indicator is set on while the forecast is missing
                // or incomplete.
                contentListener.setLoading(forecastLoader.getForecast() == null || !forecastLoader.getForecast().isComplete());
            }
        }
    }

    @Override
    public boolean isReady() {
        // Returns whether the drawer panel is currently visible, and throws if called before
        // setupViews has bound the drawer.
        return drawerLayout.isDrawerVisible(drawerPanel);
    }

    @Override
    public boolean isSelected() { // whether we're downloading
        // statusText stays null until setupViews runs.
        if (statusText == null)
            return false;
        // Must match the exact text set in updateLocation, otherwise this never returns true.
        return statusText.getText().toString().equals("Downloading Forecast...");
    }

    @Override
    public String getName() {
        return "forecast";
    }

    /**
     * Cancels the current loader and resets the status UI. It needs statusText, progressBar and
     * contentListener to be set, which holds after onActivityCreated.
     */
    @Override
    public void refresh() { // stops loading
        Log.d("ForecastFragment", "forecast fragment - stopLoading()");
        if (forecastLoader != null) {
            forecastLoader.setCanceled(true);
        }
        statusText.setText("No Content");
        progressBar.setVisibility(View.GONE);
        contentListener.setUpdating("forecast", false);
    }

    @Override
    public void hide() { // for when we're searching
        // Before the views exist, the request is stored as a "setSearching" argument.
        // onActivityCreated replays it through hide() and then removes it.
        if (statusText == null) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                args.putBoolean("setSearching", true);
                setArguments(args);
            } else {
                args.putBoolean("setSearching", true);
            }
            return;
        }
        statusText.setText("Searching for Location...");
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeDrawer() {

        if (drawerLayout != null && drawerPanel != null) {
            drawerLayout.closeDrawer(drawerPanel);
        }
    }

    /**
     * A null location is ignored. Otherwise the old forecast and rows are cleared and a new loader
     * is created with this fragment's callbacks. HWO and discussion callbacks are registered only
     * if their boxes are checked now, which is why toggling them calls load again.
     */
    @Override
    public void updateLocation(Location location, boolean showDetailed) {

        Log.d("ForecastFragment", "load() called with: location = [" + location + "]");

        if (location == null) {
            return;
        }

        contentListener.setUpdating("forecast", true);

        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("Downloading Forecast...");
        progressBar.setVisibility(View.VISIBLE);

        forecast = null;
        forecastView.setHidden(true);
        forecastView.clearAll();
        forecastView.prefetchRecycledViews();

        forecastLoader = new ForecastFragmentLoader();
        forecastLoader.setOnLocationReady(stationUpdater);
        forecastLoader.setOnForecastReady(refreshRunnable);
        // Station-list results need no redraw here, so a no-op callback is used.
        forecastLoader.setOnStationList(ForecastFragmentLoader.noOp);
        forecastLoader.setOnObservationReady(refreshRunnable);
        forecastLoader.setOnHazardsReady(refreshRunnable);

        if (includeHwoBox.isChecked()) {
            forecastLoader.setOnHwoList(refreshRunnable);
        }

        if (includeDiscussionBox.isChecked()) {
            forecastLoader.setOnDiscussionReady(refreshRunnable);
        }

        forecastLoader.load(location, downloadFinished, errorHandler, getActivity());
        // The icon pool is enabled and icon resources initialized after the load has been started.
        Icon.setPoolEnabled(true);
        Icon.initResources(getActivity());
    }

    @Override
    public List getStations() {
        if (forecast == null) {
            return null;
        }
        return forecast.getStationList();
    }

    /**
     * Toggles the drawer: it closes it if open, otherwise opens it.
     */
    @Override
    public void reset() {
        if (drawerLayout.isDrawerOpen(drawerPanel)) {
            drawerLayout.closeDrawer(drawerPanel);
        } else {
            drawerLayout.openDrawer(drawerPanel);
        }
    }

    /**
     * Order matters here. Prefs and views come first, then the layout manager with saved settings,
     * then the loader and any restored state. Deferred search and load requests are replayed next,
     * followed by a redraw and finally the expansion state restore.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Log.d("ForecastFragment", "onActivityCreated() called");

        setRetainInstance(false);
        prefs = getActivity().getSharedPreferences("forecastSettings", Context.MODE_PRIVATE);
        setupViews();

        // An existing layout manager is kept rather than rebuilt.
        if (forecastView == null) {
            forecastView = new ForecastLayoutManager(contentLayout, getActivity());
        }

        // Passing false applies the saved mode without animation.
        expandModeSpinner.setSelection(prefs.getInt("expandTypePosition", 0), false);
        forecastView.setShowDiscussion(includeDiscussionBox.isChecked());
        forecastView.setCompactMode(cardStyleBox.isChecked());
        forecastView.setAlternateRowColors(!cardStyleBox.isChecked());
        forecastView.setLongDayText(alwaysShowDateBox.isChecked());
        forecastView.setDarkTheme(brightTextBox.isChecked());
        forecastView.setCompactStation(singleColumnBox.isChecked());

        if (forecastLoader == null) {
            forecastLoader = new ForecastFragmentLoader();
        }

        if (savedInstanceState != null) {
            Log.d("ForecastFragment", "recreate forecast fragment");
            viewState = savedInstanceState.getParcelable("viewState");
            forecast = savedInstanceState.getParcelable("forecast");
            Location location = savedInstanceState.getParcelable("location");
            // The file container comes from the static field set in onSaveInstanceState, since it
            // is not stored in the bundle.
            forecastLoader.setFileContainer(savedFileContainer);

            // The loader is seeded only when both forecast and location were saved. The loading
            // layout hides only if the forecast has days.
            if (forecast != null && location != null) {
                forecastLoader.setLocation(location);
                forecastLoader.setForecast(forecast);
                if (forecast.hasDays()) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        } else {
            Log.d("ForecastFragment", "not recreating forecast fragment");
        }

        // Restoring the status text also restores what isSelected reports below.
        if (viewState != null) {
            statusText.setText(viewState.statusText);
            progressBar.setVisibility(viewState.progressVisibility);
        }

        Bundle args = getArguments();

        if (args != null && getArguments().containsKey("setSearching")) {
            hide();
            args.remove("setSearching");
        }

        // "loadOnCreate" triggers one full load and is then removed. If it is absent and the
        // fragment was recreated mid-download, the download restarts for the saved location, and
        // updateLocation ignores a null location.
        if (args != null && args.containsKey("loadOnCreate")) {
            contentListener.load();
            args.remove("loadOnCreate");
        } else if (savedInstanceState != null && isSelected()) {
            Location location = savedInstanceState.getParcelable("location");
            updateLocation(location, false);
        }

        updateForecastViews();

        // Runs after updateForecastViews so the rows to expand exist.
        if (viewState != null) {
            if (viewState.stationExpanded) {
                forecastView.expandStationRow();
            }
            forecastView.expandDay(viewState.expandedDay);
        }
    }

    /**
     * The host context must implement WeatherView, otherwise attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
            contentListener = (WeatherView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ContentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(Layouts.forecast_fragment, container, false);
    }

    /**
     * Clears the host's updating flag and cancels the loader, so updateForecastViews and
     * stationUpdater ignore any later results.
     */
    @Override
    public void onDestroy() {

        Log.d("ForecastFragment", "onDestroy() called");

        if (contentListener != null) {
            contentListener.setUpdating("forecast", false);
        }

        if (forecastLoader != null) {
            forecastLoader.setCanceled(true);
        }

        super.onDestroy();
    }

    /**
     * Assumes statusText and progressBar are bound. Expansion state is saved only when the layout
     * manager exists, and the location and file container only when a loader exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        viewState = new ForecastViewState();
        viewState.statusText = statusText.getText().toString();
        viewState.progressVisibility = progressBar.getVisibility();

        if (forecastView != null) {
            viewState.stationExpanded = forecastView.isStationRowExpanded();
            viewState.expandedDay = forecastView.findExpandedDay();
        }

        outState.putParcelable("viewState", viewState);
        outState.putParcelable("forecast", forecast);

        if (forecastLoader != null) {
            savedFileContainer = forecastLoader.getFileContainer();
            outState.putParcelable("location", forecastLoader.getLocation());
        }
    }

    /**
     * Needs a loaded forecast. It swaps the station, redraws the rows, then saves the choice for
     * the loader's location.
     */
    @Override
    public void selectStation(Station station) {

        forecast.setStation(station);
        refreshHazardView();

        ObservationLoader.saveStationForLocation(station.getId(), forecastLoader.getLocation(), getActivity());
    }

    /**
     * Runs a separate loader with hazards enabled and no-op finish and error callbacks, then
     * merges only its hazard results into the current forecast. The passed view is hidden and a
     * progress view shown while the check runs.
     */
    public void retryHazards(View view2) {

        if (forecastLoader == null || getView() == null) return;

        View hazardProgress = getView().findViewById(Ids.hazard_progress);
        hazardProgress.setVisibility(View.VISIBLE);
        view2.setVisibility(View.GONE);

        final ForecastFragmentLoader hazardLoader = new ForecastFragmentLoader();
        // The forecast and loader are captured so the callback can tell whether a newer load has
        // replaced them since this retry began.
        final Forecast targetForecast = forecast;
        final ForecastFragmentLoader targetLoader = forecastLoader;
        hazardLoader.setSkipHazards(false);
        hazardLoader.setOnHazardsReady(new Runnable() {
            @Override
            public void run() {

                // A newer load has replaced the forecast, so this result no longer applies.
                if (forecast == null || forecast != targetForecast || forecastLoader != targetLoader) {
                    return;
                }

                // Hazards are copied only when the retry found some, but the error and finished
                // flags are always updated.
                if (hazardLoader.getForecast().hasHazards()) {
                    forecast.setHazards(hazardLoader.getForecast().getHazards());
                }
                forecast.setHazardCheckError(hazardLoader.getForecast().isHazardCheckError());
                forecast.setHazardCheckFinished(true);
                forecastView.updateForecast(forecast, forecastLoader.getLocation());
            }
        });

        // The flags are reset and rows redrawn before loading, so the hazard row shows an
        // in-progress state.
        forecast.setHazardCheckFinished(false);
        forecast.setHazardCheckError(false);
        forecastView.updateForecast(forecast, forecastLoader.getLocation());

        hazardLoader.load(forecastLoader.getLocation(), ForecastFragmentLoader.noOp,
                ForecastFragmentLoader.noOp, getActivity());
    }
}
