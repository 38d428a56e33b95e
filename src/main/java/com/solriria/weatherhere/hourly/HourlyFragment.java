/*
 * Hosts the hourly forecast screen, which shows the same hourly series either as two linked charts
 * (lines above, bars below) or as a scrolling list, with a drawer of check boxes that choose
 * series and options. A location from the host starts a HourlyFragmentLoader whose success
 * runnable stores its Hours, optionally links a history Hours as parent, and calls refreshCharts.
 * refreshCharts clears both datasets, rebuilds series and shading bands from Hours, then
 * updateView builds the chart views or the list adapter. Both charts share currentX and
 * graphPeriods: every pan, zoom, seek or list scroll passes through applyXRange or scrollToHour so
 * both charts, the day label and the seek bar stay aligned. Filter choices and the visible window
 * width are kept in a SharedPreferences file.
 */
package com.solriria.weatherhere.hourly;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hours;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.util.CustomDrawerLayout;
import com.solriria.weatherhere.util.ObservableHorizontalScrollView;
import com.solriria.weatherhere.util.ObservableScrollView;

import app.io.AnalyticsLogger;
import app.io.DividerItemDecoration;
import app.io.Stopwatch;

import weather.util.DateUtils;
import weather.util.UnitConverter;

import java.text.DecimalFormat;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import app.resources2.Drawables;
import resources.Ids;
import resources.Layouts;
import app.resources2.LocationCallback;
import resources.Strings;
import app.resources2.Values;
import app.resources2.WeatherView;

public class HourlyFragment extends Fragment implements LocationCallback {
    public static final String TAG = "HourlyFragment";
    private GraphicalView lineChartView;           // primary chart view
    private GraphicalView combinedChartView;       // secondary chart view

    private XYMultipleSeriesDataset primaryDataset = new XYMultipleSeriesDataset();       // data series in primary chart
    private XYMultipleSeriesRenderer primaryRenderer = new XYMultipleSeriesRenderer();    // renderers in primary chart
    private XYMultipleSeriesDataset secondaryDataset = new XYMultipleSeriesDataset();       // data series in secondary chart
    private XYMultipleSeriesRenderer secondaryRenderer = new XYMultipleSeriesRenderer();    // renderers in secondary chart
    /**
     * Hours currently shown; null until a load succeeds and set back to null at the start of each
     * new load, which is why most handlers check it first.
     */
    private Hours hours;
    private HourlyViewState viewState;
    private HourlyFragmentLoader forecastProvider;
    private WeatherView contentListener;

    private LinearLayout drawerPanel;
    private CustomDrawerLayout drawerLayout;
    private TextView statusText;
    private ProgressBar progressBar;
    private TextView timeLabel;
    private SeekBar timeSeekBar;
    private ImageButton resetZoomButton;

    /**
     * Left edge of the visible chart window in hour units, shared by both charts and the list; it
     * can be -1, the initial x axis minimum.
     */
    private double currentX;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private HourlyAdapter hourlyAdapter;
    /**
     * Header rows built around the two header scroll views; activeScrollHelper is whichever one
     * matches the current list layout, and its text views are shown or hidden to match the chosen
     * series.
     */
    private HourlyAdapter.HourlyViewHolder horizontalScrollHelper;
    private HourlyAdapter.HourlyViewHolder verticalScrollHelper;
    private HourlyAdapter.HourlyViewHolder activeScrollHelper;
    private ImageButton listToggleButton;
    private ObservableScrollView verticalScrollView;
    private ObservableHorizontalScrollView horizontalScrollView;
    private LinearLayout topScrollLayout;
    private LinearLayout bottomScrollLayout;

    private LinearLayout listLayout;
    private LinearLayout chartLayout;
    private LinearLayout placeholderLayout;

    private CheckBox largeFontsBox;
    private CheckBox temperatureBox;
    private CheckBox feelsLikeBox;
    private CheckBox dewPointBox;
    private CheckBox windSpeedBox;
    private CheckBox windGustsBox;
    private CheckBox precipChanceBox;
    private CheckBox cloudAmountBox;
    private CheckBox humidityBox;
    private CheckBox liquidPrecipBox;
    private CheckBox snowEstimateBox;
    private CheckBox pressureBox;
    private CheckBox historyBandBox;
    private CheckBox chartValuesBox;
    private CheckBox legendBox;
    private CheckBox combinedViewBox;
    private CheckBox includeHistoryBox;
    private SeekBar historyDaysSeekBar;
    private CheckBox reloadOnChangeBox;
    /**
     * Paint flags of a check box before any strike-through is added, captured once in bindViews so
     * setStrikethrough can toggle the flag without piling it up.
     */
    private int basePaintFlags;
    /**
     * Label step used by the last updateXLabels pass, so the labels are rebuilt only when the step
     * changes.
     */
    private long lastLabelStep;

    /**
     * Width of the visible window in hours, 24 by default, kept in preferences through
     * setGraphPeriods and never allowed past hours.totalCount() by applyXRange.
     */
    private double graphPeriods;

    /**
     * Text scale shared by every instance: display density, times 1.5 when large fonts are on;
     * renderer text sizes multiply their base size by it.
     */
    private static float textScale;

    /**
     * After a pinch on the line chart, takes the new window width (capped at the hour count),
     * gives the bar chart the same width from currentX, then re-aligns it to the line chart's left
     * edge through applyXRange, which also clamps and moves the seek bar. The reset button appears
     * because the width is no longer the default.
     */
    private final ZoomListener primaryZoomListener = new ZoomListener() {
        @Override
        public void zoomApplied(ZoomEvent e) {
            double span = primaryRenderer.getXAxisMax() - primaryRenderer.getXAxisMin();
            setGraphPeriods(span > hours.totalCount() ? hours.totalCount() : span);
            secondaryRenderer.setXAxisMin(currentX);
            secondaryRenderer.setXAxisMax(currentX + graphPeriods);
            applyXRange(secondaryRenderer, primaryRenderer.getXAxisMin(), combinedChartView, true);
            updateXLabels(false);
            resetZoomButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void zoomReset() {
        }
    };
    /**
     * Mirror of primaryZoomListener for a pinch on the bar chart: the bar chart's width is applied
     * to the line chart, which is then aligned to the bar chart's left edge.
     */
    private final ZoomListener secondaryZoomListener = new ZoomListener() {
        @Override
        public void zoomApplied(ZoomEvent e) {
            double span = secondaryRenderer.getXAxisMax() - secondaryRenderer.getXAxisMin();
            setGraphPeriods(span > hours.totalCount() ? hours.totalCount() : span);
            primaryRenderer.setXAxisMin(currentX);
            primaryRenderer.setXAxisMax(currentX + graphPeriods);
            applyXRange(primaryRenderer, secondaryRenderer.getXAxisMin(), lineChartView, true);
            updateXLabels(false);
            resetZoomButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void zoomReset() {
        }
    };

    /**
     * Removes the annotation at the index of the first point that reports a non-null annotation
     * and stops there; series with no annotations are skipped without scanning.
     */
    private void clearAnnotation(XYSeries series) {
        if (series.getAnnotationCount() > 0) {
            for (int point = 0; point < series.getItemCount(); point++) {
                String annotation = series.getAnnotationAt(point);
                if (annotation != null) {
                    series.removeAnnotation(point);
                    break;
                }
            }
        }
    }

    /**
     * A true argument means the series has data, so the label is plain; false adds strike-through
     * to mark a box whose series is empty.
     */
    private void setStrikethrough(CheckBox check, boolean on) {
        check.setPaintFlags(on ? basePaintFlags : basePaintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Stores the double as its raw bit pattern in a long preference, which onActivityCreated turns
     * back with Double.longBitsToDouble.
     */
    private void setGraphPeriods(double periods) {
        this.graphPeriods = periods;

        prefs.edit().putLong("graphPeriods", Double.doubleToRawLongBits(this.graphPeriods)).apply();
    }

    private SharedPreferences prefs;
    private boolean pendingLoad = true;

    /**
     * Looks up every view, restores each check box from preferences and wires all listeners; it
     * needs prefs set first and does nothing when the fragment has no view yet.
     */
    private void bindViews() {

        if (getView() == null)
            return;

        placeholderLayout = getView().findViewById(Ids.hourly_placeholder);
        statusText = getView().findViewById(Ids.hourly_status);
        progressBar = getView().findViewById(Ids.hourly_progress);

        timeLabel = getView().findViewById(Ids.hourlyTimeLabel);

        timeSeekBar = getView().findViewById(Ids.hourlyTimeSeek);

        final HourlyFragment fragment = this;
        // Routes seek bar touches to onTimeSeekTouch so the surrounding layout does not steal the
        // drag.
        timeSeekBar.setOnTouchListener((v, event) -> fragment.onTimeSeekTouch(v, event));

        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged: " + progress);
                // Only user drags move the charts; setProgress calls from code also fire this
                // callback but must not scroll anything back.
                if (fromUser && hours != null && hours.getDayBoundaries() != null) {  // if progress was changed by user (vs. set by code)
                    // A progress beyond the number of day boundaries has no start hour, so the
                    // state is sent to analytics and the change is ignored.
                    if (progress > hours.getDayBoundaries().length) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putInt("progress", progress);
                            bundle.putInt("seekBar.getMax()", seekBar.getMax());
                            bundle.putInt("hours.getDayCountMap().length", hours.getDayBoundaries().length);
                            bundle.putBoolean("bIncludeHistorical.isChecked()", includeHistoryBox.isChecked());
                            bundle.putDouble("graphPeriods", graphPeriods);
                            AnalyticsLogger.logItemList(TAG, "onProgressChanged", bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // Progress 0 means the start of the data at x = -1; progress n means the hour
                    // at day boundary n - 1, so with boundaries {24, 48} progress 1 shows hour 24.
                    int currentTab = progress <= 0 ? -1 : hours.getDayBoundaries()[progress - 1];
                    applyXRange(primaryRenderer, currentTab, lineChartView, false);
                    applyXRange(secondaryRenderer, currentTab, combinedChartView, false);

                    // The list is scrolled only when an adapter exists, which happens only after
                    // updateView has run in list mode.
                    if (recyclerView.getAdapter() != null)
                        scrollToHour(currentTab, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        chartLayout = getView().findViewById(Ids.hourly_content);

        listToggleButton = getView().findViewById(Ids.hourly_toggle_layout);
        // The button shows the icon of the layout it switches to, so when the list is already
        // shown it starts with the chart icon.
        if (prefs.getBoolean("showList", false))
            listToggleButton.setImageResource(Drawables.ic_view_agenda_black_24px);
        listToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored layout choice and the icon together; the charts or list are
                // rebuilt only if a forecast is loaded.
                boolean bShowList = prefs.getBoolean("showList", false);
                listToggleButton.setImageResource(bShowList ? Drawables.ic_view_quilt_black_24px : Drawables.ic_view_agenda_black_24px);
                prefs.edit().putBoolean("showList", !bShowList).apply();

                if (hours != null && hours.hasForecast())
                    refreshCharts();
            }
        });

        resetZoomButton = getView().findViewById(Ids.hourlyZoomResetButton);
        resetZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetZoomButton.setVisibility(View.GONE);
                double xMax = primaryRenderer.getXAxisMax();
                double xMin = currentX;
                // Centres a 24 hour window on the middle of the current one: with currentX 10 and
                // x max 58 the middle is 34, so the new window starts at 34 - 12 = 22 and runs to
                // 46.
                double middleOfScreen = (xMax - xMin) / 2 + xMin - 12;
                setGraphPeriods(24);
                applyXRange(primaryRenderer, middleOfScreen, lineChartView, true);
                applyXRange(secondaryRenderer, middleOfScreen, combinedChartView, true);
                updateXLabels(true);
            }
        });

        // drawer
        drawerLayout = getView().findViewById(Ids.hourly_drawer);
        // The drawer is made non-focusable.
        drawerLayout.setFocusable(false);
        drawerPanel = getView().findViewById(Ids.hourly_bottom_panel);

        // chart filter checkboxes
        temperatureBox = getView().findViewById(Ids.hourly_filter_temperature);
        // Each filter is stored under its own label text as the key, which onPreferenceChanged
        // also uses, so a change of label text starts from the default again.
        temperatureBox.setChecked(prefs.getBoolean(temperatureBox.getText().toString(), true));
        feelsLikeBox = getView().findViewById(Ids.hourly_filter_feels_like);
        feelsLikeBox.setChecked(prefs.getBoolean(feelsLikeBox.getText().toString(), false));
        dewPointBox = getView().findViewById(Ids.hourly_filter_dew_point);
        dewPointBox.setChecked(prefs.getBoolean(dewPointBox.getText().toString(), false));
        windSpeedBox = getView().findViewById(Ids.hourly_filter_wind_speed);
        windSpeedBox.setChecked(prefs.getBoolean(windSpeedBox.getText().toString(), true));
        windGustsBox = getView().findViewById(Ids.hourly_filter_wind_gusts);
        windGustsBox.setChecked(prefs.getBoolean(windGustsBox.getText().toString(), false));
        precipChanceBox = getView().findViewById(Ids.hourly_filter_precip_chance);
        precipChanceBox.setChecked(prefs.getBoolean(precipChanceBox.getText().toString(), true));
        cloudAmountBox = getView().findViewById(Ids.hourly_filter_cloud_amount);
        cloudAmountBox.setChecked(prefs.getBoolean(cloudAmountBox.getText().toString(), false));
        humidityBox = getView().findViewById(Ids.hourly_filter_humidity);
        humidityBox.setChecked(prefs.getBoolean(humidityBox.getText().toString(), false));
        pressureBox = getView().findViewById(Ids.hourly_filter_pressure);
        pressureBox.setChecked(prefs.getBoolean(pressureBox.getText().toString(), false));
        liquidPrecipBox = getView().findViewById(Ids.hourly_filter_liquid);
        liquidPrecipBox.setChecked(prefs.getBoolean(liquidPrecipBox.getText().toString(), true));
        snowEstimateBox = getView().findViewById(Ids.hourly_filter_snow);
        snowEstimateBox.setChecked(prefs.getBoolean(snowEstimateBox.getText().toString(), false));
        historyBandBox = getView().findViewById(Ids.hourly_filter_history_band);
        historyBandBox.setChecked(prefs.getBoolean(historyBandBox.getText().toString(), true));
        chartValuesBox = getView().findViewById(Ids.hourly_filter_chart_values);
        chartValuesBox.setChecked(prefs.getBoolean(chartValuesBox.getText().toString(), true));
        legendBox = getView().findViewById(Ids.hourly_filter_chart_legend);
        legendBox.setChecked(prefs.getBoolean(legendBox.getText().toString(), true));
        largeFontsBox = getView().findViewById(Ids.hourly_filter_large_font);
        largeFontsBox.setChecked(prefs.getBoolean(largeFontsBox.getText().toString(), false));
        combinedViewBox = getView().findViewById(Ids.hourly_filter_combined_view);
        combinedViewBox.setChecked(prefs.getBoolean(combinedViewBox.getText().toString(), false));
        includeHistoryBox = getView().findViewById(Ids.hourly_filter_history);
        // This box uses a fixed key because its label text changes with the chosen number of
        // history days.
        includeHistoryBox.setChecked(prefs.getBoolean("Include history", false));
        includeHistoryBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning history on with both forecast and history loaded links them and moves
                // currentX right by the history length so the same hour stays on screen; if
                // history is not loaded yet, the whole location is loaded again.
                if (isChecked) {
                    Hours parentHours = forecastProvider.getHours();
                    if (hours != null && parentHours != null) {
                        hours.setParent(parentHours);
                        currentX += hours.getParent().totalCount();
                        setGraphPeriods(graphPeriods > hours.totalCount() ? hours.totalCount() : graphPeriods);
                        refreshCharts();
                    } else if (forecastProvider.getLocation() != null) {
                        updateLocation(forecastProvider.getLocation(), false);
                    }
                } else {
                    if (hours != null && hours.hasParent()) {
                        // Turning history off moves currentX back by the history length, or to -1
                        // when the window started inside the history part, then caps the window
                        // width at the shorter hour count.
                        currentX = currentX > hours.getParent().totalCount() ? currentX - hours.getParent().totalCount() : -1;
                        hours.setParent(null);
                        setGraphPeriods(graphPeriods > hours.totalCount() ? hours.totalCount() : graphPeriods);
                    }
                    refreshCharts();
                }
            }
        });
        historyDaysSeekBar = getView().findViewById(Ids.hourly_filter_history_days);
        historyDaysSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows progress plus one, so progress 3 reads as "Include 4 day
                // history"; the stored value is the raw progress.
                SpannableString value = new SpannableString(String.valueOf(historyDaysSeekBar.getProgress() + 1));
                value.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                value.setSpan(new ForegroundColorSpan(Color.WHITE), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableStringBuilder title = new SpannableStringBuilder("Include ").append(value).append(" day history");
                includeHistoryBox.setText(title);
                prefs.edit().putInt("historyDays", historyDaysSeekBar.getProgress()).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Set after the listener is attached so a stored day count also rebuilds the history box
        // label; the default is progress 3, which is 4 days.
        historyDaysSeekBar.setProgress(prefs.getInt("historyDays", 3));
        reloadOnChangeBox = getView().findViewById(Ids.hourly_filter_reload);
        reloadOnChangeBox.setChecked(prefs.getBoolean(reloadOnChangeBox.getText().toString(), false));
        reloadOnChangeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing this option reloads the current location once a forecast has been
                // loaded, because the loader reads the box in setFromCache.
                if (hours != null)
                    updateLocation(forecastProvider.getLocation(), false);
            }
        });

        // Read here, after the boxes are restored but before applyCheckBoxFlags ever runs, so no
        // strike-through is captured.
        basePaintFlags = temperatureBox.getPaintFlags();
        listLayout = getView().findViewById(Ids.hourly_list);
        bottomScrollLayout = getView().findViewById(Ids.hourly_scroll_row);
        topScrollLayout = getView().findViewById(Ids.hourly_columns_layout);
        horizontalScrollView = bottomScrollLayout.findViewById(Ids.hourly_horizontal_sv);
        verticalScrollView = topScrollLayout.findViewById(Ids.hourly_vertical_sv);
        recyclerView = getView().findViewById(Ids.hourly_list_recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getView().getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Scrolling the list moves the seek bar and day label to the first visible hour and then
        // lines up every row's inner scroll view.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                scrollToHour(layoutManager.findFirstVisibleItemPosition(), true);

                syncScrollRunnable.run();
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        horizontalScrollView.setScrollViewListener(new ObservableHorizontalScrollView.HorizontalScrollListener2() {
            @Override
            public void onScrolled(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Sideways scrolling of the header row is stored in the adapter as the shared
                // offset, then copied to every visible row.
                hourlyAdapter.setScrollX(x);
                syncScrollRunnable.run();
            }
        });
        verticalScrollView.setScrollViewListener(new ObservableScrollView.ScrollListener2() {
            @Override
            public void onScrolled(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                hourlyAdapter.setScrollY(y);
                syncScrollRunnable.run();
            }
        });
        // Wraps the two header scroll views in view holders so their per-series text views can be
        // shown or hidden like list rows.
        horizontalScrollHelper = new HourlyAdapter.HourlyViewHolder(horizontalScrollView);
        verticalScrollHelper = new HourlyAdapter.HourlyViewHolder(verticalScrollView);
    }

    /**
     * Moves the day label to an hour and then either moves the seek bar (when the list itself
     * scrolled) or scrolls the list (when the seek bar moved), so the two never drive each other
     * in a loop.
     */
    private void scrollToHour(int position, boolean bUpdateSeekBar) {
        if (hours == null)
            return;
        // currentX keeps a negative position, such as -1 from the seek bar, while the label lookup
        // uses position clamped to 0.
        currentX = position;
        if (position < 0)
            position = 0;
        String label = hours.getDayLabels()[position];
        if (!label.equals(timeLabel.getText().toString()))
            timeLabel.setText(label);
        if (bUpdateSeekBar) {
            int day = hours.findDayIndex(position);
            timeSeekBar.setProgress(day);
        } else {
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Central place for moving a chart's visible window: it caps the width and left edge, records
     * currentX, updates the day label and optionally the seek bar, then sets the renderer's x
     * range and redraws.
     */
    private void applyXRange(XYMultipleSeriesRenderer renderer, double xMin, GraphicalView view, boolean bUpdateSeekBar) {
        // A stored width wider than the loaded data, such as 72 hours with 48 loaded, is cut to
        // the data length and stored again.
        if (graphPeriods > hours.totalCount())
            setGraphPeriods(hours.totalCount());
        // Keeps the window's right edge inside the data: with 72 hours and a 24 hour window, a
        // requested start of 60 becomes 48.
        if (xMin > hours.totalCount() - graphPeriods)
            xMin = hours.totalCount() - graphPeriods;
        currentX = xMin;
        // Negative starts such as -1 are read as hour 0 for the label and seek bar lookup.
        int hour = xMin > 0 ? (int) xMin : 0;
        String label = hours.getDayLabels()[hour];
        if (!label.equals(timeLabel.getText().toString()))
            timeLabel.setText(label);
        if (bUpdateSeekBar) {
            // The seek bar gets one step per day boundary less the whole days that fit in the
            // window, and at least 1: 5 boundaries with a 48 hour window give a maximum of 3.
            int days = hours.getDayBoundaries().length - (int) (graphPeriods / 24);
            timeSeekBar.setMax(days > 0 ? days : 1);
            timeSeekBar.setProgress(hours.findDayIndex(hour));
        }
        renderer.setXAxisMin(currentX);
        renderer.setXAxisMax(currentX + graphPeriods);
        // The view is null before updateView has built the charts; the renderer range is still
        // stored for when they are built.
        if (view != null)
            view.repaint();
    }

    /**
     * Strikes through each filter whose series has no values in the loaded hours; the history box
     * is struck only when it is ticked but no history is linked.
     */
    private void applyCheckBoxFlags() {
        if (hours != null) {
            setStrikethrough(temperatureBox, hours.hasValues(hours.getTemperatures()));
            setStrikethrough(feelsLikeBox, hours.hasValues(hours.getFeelsLike()));
            setStrikethrough(dewPointBox, hours.hasValues(hours.getDewPoints()));
            setStrikethrough(windSpeedBox, hours.hasValues(hours.getWindSpeeds()));
            setStrikethrough(windGustsBox, hours.hasValues(hours.getWindGusts()));
            setStrikethrough(precipChanceBox, hours.hasValues(hours.getPrecipChances()));
            setStrikethrough(cloudAmountBox, hours.hasValues(hours.getCloudCovers()));
            setStrikethrough(humidityBox, hours.hasValues(hours.getHumidities()));
            setStrikethrough(liquidPrecipBox, hours.hasValues(hours.getPrecipAmounts()));
            setStrikethrough(snowEstimateBox, hours.hasValues(hours.getAdjustedPrecip()));
            setStrikethrough(pressureBox, hours.hasValues(hours.getPressures()));
            setStrikethrough(includeHistoryBox, !includeHistoryBox.isChecked() || isHistoryIncluded());
        }
    }

    /**
     * Adds a one hour shading band at the boundary between history and forecast to both charts,
     * filled above its outline with translucent white.
     */
    private void addForecastBand() {
        XYSeries seriesUpper = new XYSeries("");
        XYSeries seriesLower = new XYSeries("");

        primaryDataset.addSeries(seriesUpper);
        secondaryDataset.addSeries(seriesLower);

        XYSeriesRenderer forecastRenderer = new XYSeriesRenderer();
        forecastRenderer.setLineWidth(0);
        forecastRenderer.setColor(getResources().getColor(Values.background));

        // The band is drawn by filling above an outline that drops to the y axis minimum across
        // the one hour slot, which shades the full height of that slot.
        XYSeriesRenderer.FillOutsideLine fillBelowLine = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.ABOVE);
        fillBelowLine.setColor(0x70FFFFFF);
        forecastRenderer.addFillOutsideLine(fillBelowLine);

        primaryRenderer.addSeriesRenderer(forecastRenderer);
        // The same renderer object is added to both charts, so each keeps one renderer per series
        // in step with its dataset.
        secondaryRenderer.addSeriesRenderer(forecastRenderer);

        // one hour wide band where the history ends and the forecast starts
        int forecastStart = hours.getParent().totalCount();
        double startX = forecastStart - 1;
        double endX = forecastStart;

        // Uses the line chart's final y limits, so this must run after addSeriesFromHours has
        // padded them; the bar chart band runs from 0 to its top.
        seriesUpper.add(startX, primaryRenderer.getYAxisMax());
        seriesUpper.add(startX, primaryRenderer.getYAxisMin());
        seriesUpper.add(endX, primaryRenderer.getYAxisMin());
        seriesUpper.add(endX, primaryRenderer.getYAxisMax());

        seriesLower.add(startX, secondaryRenderer.getYAxisMax());
        seriesLower.add(startX, 0);
        seriesLower.add(endX, 0);
        seriesLower.add(endX, secondaryRenderer.getYAxisMax());
    }

    /**
     * Builds every ticked series into the two datasets, sets pan and zoom limits, fits and pads
     * the y axes, then adds the shading bands, which read those axis limits, and relabels the x
     * axis.
     */
    private void addSeriesFromHours() {

        if (hours == null || getActivity() == null)
            return;

        // Updates the strike-through marks so each box shows whether its series has data before
        // the series are added.
        applyCheckBoxFlags();

        Units units = Units.getInstance();
        String tempLabel = "(" + units.getTemperatureUnitName() + ")";
        String windLabel = "(" + units.getSpeedUnitName() + ")";
        String precipLabel = "(" + units.getSmallDistanceUnit() + ")";

        if (temperatureBox.isChecked()) {
            String title = "Temperature " + tempLabel;
            int color = getResources().getColor(Values.blue);
            addLineSeries(title, color, hours.convertTemperatures(hours.getTemperatures()));
        }

        if (feelsLikeBox.isChecked()) {
            String title = "Feels Like " + tempLabel;
            int color = getResources().getColor(Values.blueGreen);
            addLineSeries(title, color, hours.convertTemperatures(hours.getFeelsLike()));
        }

        if (dewPointBox.isChecked()) {
            String title = "Dew Point " + tempLabel;
            int color = getResources().getColor(Values.red);
            addLineSeries(title, color, hours.convertTemperatures(hours.getDewPoints()));
        }

        if (windSpeedBox.isChecked()) {
            String title = "Wind Speed " + windLabel;
            int color = getResources().getColor(Values.green);
            addLineSeries(title, color, hours.convertPrecips(hours.getWindSpeeds()));
        }

        if (windGustsBox.isChecked()) {
            String title = "Wind Gusts " + windLabel;
            int color = getResources().getColor(Values.orange);
            addLineSeries(title, color, hours.convertPrecips(hours.getWindGusts()));
        }

        if (precipChanceBox.isChecked()) {
            String title = "Probability of Precipitation (%)";
            int color = getResources().getColor(Values.darkGreen);
            addLineSeries(title, color, hours.getPrecipChances());
        }

        if (cloudAmountBox.isChecked()) {
            String title = "Cloud Amount (%)";
            int color = getResources().getColor(Values.darkSlate);
            addLineSeries(title, color, hours.getCloudCovers());
        }

        if (humidityBox.isChecked()) {
            String title = "Humidity (%)";
            int color = getResources().getColor(Values.cyan);
            addLineSeries(title, color, hours.getHumidities());
        }

        if (pressureBox.isChecked()) {
            String title = "Pressure (" + units.getPressureUnitName() + ")";
            int color = getResources().getColor(Values.purple);
            addLineSeries(title, color, hours.convertPressures(hours.getPressures()));
        }

        if (snowEstimateBox.isChecked()) {
            String title = "Snow Estimate " + precipLabel;
            int color = getResources().getColor(Values.white);
            addBarSeries(title, color, hours.convertPrecipitation(hours.getAdjustedPrecip()));
        }

        if (liquidPrecipBox.isChecked()) {
            String title = "Liquid Precipitation Amount (QPF) " + precipLabel;
            int color = getResources().getColor(Values.brown);
            addBarSeries(title, color, hours.convertPrecipitation(hours.getPrecipAmounts()));
        }

        // Panning may go one hour past each end of the data and zooming is bounded by the data
        // length; the zero y values are left because only x panning and zooming are enabled.
        primaryRenderer.setPanLimits(new double[] {-1, hours.totalCount()+1, 0, 0});
        secondaryRenderer.setPanLimits(new double[] {-1, hours.totalCount()+1, 0, 0});
        primaryRenderer.setZoomLimits(new double[] {0, hours.totalCount(), 0, 0});
        secondaryRenderer.setZoomLimits(new double[] {0, hours.totalCount(), 0, 0});

        // The line chart's y range starts from the first series and widens to cover every series
        // before the bands are added.
        if (primaryDataset.getSeriesCount() > 0) {

            primaryRenderer.setYAxisMin(primaryDataset.getSeriesAt(0).getMinY());
            primaryRenderer.setYAxisMax(primaryDataset.getSeriesAt(0).getMaxY());

            for (XYSeries series : primaryDataset.getSeries()) {
                if (series.getMinY() < primaryRenderer.getYAxisMin()) {
                    primaryRenderer.setYAxisMin(series.getMinY());
                }
                if (series.getMaxY() > primaryRenderer.getYAxisMax()) {
                    primaryRenderer.setYAxisMax(series.getMaxY());
                }
            }

            // Adds a tenth of the range plus 0.5 as headroom, half of it below: a range of 0 to 20
            // gives padding 2.5, so the axis becomes -1.25 to 22.5.
            double padding = ((primaryRenderer.getYAxisMax() - primaryRenderer.getYAxisMin()) / 10) + 0.5;

            primaryRenderer.setYAxisMin(primaryRenderer.getYAxisMin() - padding / 2);
            primaryRenderer.setYAxisMax(primaryRenderer.getYAxisMax() + padding);
        }
        // The bar chart keeps its y minimum and only grows its top to the largest value over all
        // series.
        if (secondaryDataset.getSeriesCount() > 0) {
            secondaryRenderer.setYAxisMax(secondaryDataset.getSeriesAt(0).getMaxY());

            for (XYSeries series : secondaryDataset.getSeries()) {
                if (series.getMaxY() > secondaryRenderer.getYAxisMax()) {
                    secondaryRenderer.setYAxisMax(series.getMaxY());
                }
            }

            // Headroom is a tenth of the top plus 0.01: a top of 10 becomes 11.01.
            double padding = (secondaryRenderer.getYAxisMax() / 10) + 0.01;

            secondaryRenderer.setYAxisMax(secondaryRenderer.getYAxisMax() + padding);
        }

        // Bands come last so their series do not change the y limits and sit at the end of each
        // dataset, after the data series.
        if (historyBandBox.isChecked())
            addHistoryBand();

        if (isHistoryIncluded())
            addForecastBand();

        updateXLabels(true);
    }

    /**
     * Adds one bar series to the lower chart; hours with NaN get no bar, so the bars' point
     * indices stop matching hour indices once any value is missing.
     */
    private void addBarSeries(String title, int color, double[] values) {
        if (values == null || values.length == 0)
            return;

        XYSeries series = new XYSeries(title);
        secondaryDataset.addSeries(series);

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(color);
        renderer.setAnnotationsTextSize(14f * textScale);

        secondaryRenderer.addSeriesRenderer(renderer);

        // The x value of each point is the hour index within the loaded hours.
        for (int hour = 0; hour < values.length; hour++) {
            if (!Double.isNaN(values[hour]))
                series.add(hour, values[hour]);
        }
    }

    /**
     * Adds one line series to the upper chart, with optional value labels; null or empty arrays
     * add nothing.
     */
    private void addLineSeries(String title, int color, double[] values) {
        if (values == null || values.length == 0)
            return;

        XYSeries series = new XYSeries(title);
        primaryDataset.addSeries(series);

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setLineWidth(2f);
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setFillPoints(true);
        renderer.setColor(color);
        renderer.setAnnotationsColor(color);
        renderer.setAnnotationsTextSize(26f * textScale);
        if (chartValuesBox.isChecked()) {
            renderer.setDisplayChartValues(true);
            renderer.setChartValuesTextSize(14f * textScale);
        }
        primaryRenderer.addSeriesRenderer(renderer);

        // NaN hours become Double.MAX_VALUE rather than being skipped, so the series keeps one
        // point per hour and the point sits far above any visible y range.
        for (int hour = 0; hour < values.length; hour++) {
            if (!Double.isNaN(values[hour]))
                series.add(hour, values[hour]);
            else
                series.add(hour, Double.MAX_VALUE);
        }
    }

    /**
     * Adds shading for every hour whose daytime flag is false to both charts; returns without
     * change when no flags were computed.
     */
    private void addHistoryBand() {
        if (hours.getDaytimeFlags() == null || hours.getDaytimeFlags().length == 0)
            return;

        XYSeries seriesUpper = new XYSeries("");
        XYSeries seriesLower = new XYSeries("");

        primaryDataset.addSeries(seriesUpper);
        secondaryDataset.addSeries(seriesLower);

        XYSeriesRenderer dayRenderer = new XYSeriesRenderer();
        dayRenderer.setLineWidth(0);
        dayRenderer.setColor(getResources().getColor(Values.background));

        XYSeriesRenderer.FillOutsideLine fillBelowLine = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.ABOVE);
        fillBelowLine.setColor(0x33000000);
        dayRenderer.addFillOutsideLine(fillBelowLine);

        primaryRenderer.addSeriesRenderer(dayRenderer);
        secondaryRenderer.addSeriesRenderer(dayRenderer);

        for (int i = 0; i < hours.getDaytimeFlags().length; i++) {

            // A false flag sets the outline at the bottom of the chart, so the fill above it
            // shades that hour; a true flag puts it at Double.MAX_VALUE, above the visible range,
            // so that hour stays clear.
            if (!hours.getDaytimeFlags()[i]) {
                seriesUpper.add(i, primaryRenderer.getYAxisMin());
                seriesLower.add(i, 0);
            } else {
                seriesUpper.add(i, Double.MAX_VALUE);
                seriesLower.add(i, Double.MAX_VALUE);
            }
        }
    }

    /**
     * Datasets and renderers are cleared together so series number n keeps pairing with renderer
     * number n on the next rebuild.
     */
    private void clearCharts() {
        primaryDataset.clear();
        secondaryDataset.clear();
        primaryRenderer.removeAllRenderers();
        secondaryRenderer.removeAllRenderers();
    }

    /**
     * True only when the box is ticked and a non-empty history Hours is linked as parent.
     */
    private boolean isHistoryIncluded() {
        return includeHistoryBox.isChecked() && hours != null && hours.hasParent() && hours.getParent().totalCount() > 0;
    }

    /**
     * With a display density of 2, large fonts give a scale of 3.0 and normal fonts 2.0.
     */
    private void updateTextScale(boolean isChecked) {
        double outValue = getResources().getDisplayMetrics().density * (isChecked ? 1.5 : 1);
        textScale = (float)outValue;
    }

    /**
     * Sets the fixed look and behaviour of both renderers: grid, colours, sizes and margins scaled
     * by textScale, plus horizontal-only zoom and pan.
     */
    private void configureRenderers() {
        primaryRenderer.setAntialiasing(true);
        secondaryRenderer.setAntialiasing(true);
        primaryRenderer.setPointSize(3f);
        secondaryRenderer.setBarSpacing(0.5);
        primaryRenderer.setMarginsColor(getResources().getColor(Values.background));
        secondaryRenderer.setMarginsColor(getResources().getColor(Values.background));
        primaryRenderer.setShowGrid(true);
        secondaryRenderer.setShowGrid(true);
        primaryRenderer.setShowCustomTextGrid(true);
        secondaryRenderer.setShowCustomTextGrid(true);
        primaryRenderer.setGridColor(getResources().getColor(Values.gray));
        secondaryRenderer.setGridColor(getResources().getColor(Values.gray));
        primaryRenderer.setExternalZoomEnabled(true);
        secondaryRenderer.setExternalZoomEnabled(true);
        // Zoom and pan work along x only; the line chart also cannot zoom in beyond the x zoom-in
        // limit of 2.5.
        primaryRenderer.setZoomEnabled(true, false);
        secondaryRenderer.setZoomEnabled(true, false);
        primaryRenderer.setZoomInLimitX(2.5);
        primaryRenderer.setPanEnabled(true, false);
        secondaryRenderer.setPanEnabled(true, false);
        primaryRenderer.setShowAxes(true);
        secondaryRenderer.setShowAxes(true);
        // Both charts start with their left edge at -1 and the stored window width.
        primaryRenderer.setXAxisMin(-1);
        secondaryRenderer.setXAxisMin(-1);
        primaryRenderer.setXAxisMax(graphPeriods);
        secondaryRenderer.setXAxisMax(graphPeriods);
        primaryRenderer.setLabelsTextSize(14f * textScale);
        secondaryRenderer.setLabelsTextSize(14f * textScale);
        primaryRenderer.setXLabelsAlign(Paint.Align.CENTER);
        secondaryRenderer.setXLabelsAlign(Paint.Align.CENTER);
        // Automatic x labels are turned off; updateXLabels puts custom text labels on hour
        // positions instead.
        primaryRenderer.setXLabels(0);
        secondaryRenderer.setXLabels(0);
        primaryRenderer.setLegendTextSize(14f * textScale);
        secondaryRenderer.setLegendTextSize(14f * textScale);
        primaryRenderer.setFitLegend(true);
        secondaryRenderer.setFitLegend(true);
        // The bottom margin makes room for the legend: density 2 gives 32 * 2 - 24 = 40, and at
        // density 1 the result 8 is raised to 10; with no legend it is 10.
        int legendHeight = legendBox.isChecked() ? (int) Math.max(32f * textScale - 24, 10) : 10;
        primaryRenderer.setMargins(new int[] { 20, 30, legendHeight, 20 });
        secondaryRenderer.setMargins(new int[] { 20, 30, legendHeight, 20 });
    }

    /**
     * Chooses an x label step so about six labels fit in the window, and rewrites the text labels
     * of both charts only when that step changes or a refresh is forced.
     */
    private synchronized void updateXLabels(boolean forceRefresh) {

        // The step is the window width over 6, rounded and held between 1 and 24: a 24 hour window
        // gives 4, a 72 hour window gives 12.
        long newStep = Math.round(graphPeriods / 6.0);
        newStep = Math.max(newStep, 1);
        newStep = Math.min(newStep, 24L);

        // Zoom events repeat often; a step equal to the last one leaves the labels as they are
        // unless forced.
        if (newStep == lastLabelStep && !forceRefresh)
            return;
        lastLabelStep = newStep;
        // The midnight hour label text depends on the 24-hour setting, and is matched against each
        // hour label to find day starts.
        String midnight = DateUtils.use24HourFormat ? "12:00" : "12am";
        int size = hours.totalCount();
        for(int i = 0; i < size; i++) {
            // Steps below 12 label every step-th hour with its hour text; wider steps label only
            // midnights with the short day name; every other hour has its label removed so stale
            // labels from an earlier step disappear.
            if (newStep < 12 && (i % newStep) == 0) {
                primaryRenderer.addXTextLabel(i, hours.getHourLabels()[i]);
                secondaryRenderer.addXTextLabel(i, hours.getHourLabels()[i]);
            } else if (newStep >= 12 && hours.getHourLabels()[i].equals(midnight)) {
                primaryRenderer.addXTextLabel(i, hours.getShortDayLabels()[i]);
                secondaryRenderer.addXTextLabel(i, hours.getShortDayLabels()[i]);
            } else {
                primaryRenderer.removeXTextLabel(i);
                secondaryRenderer.removeXTextLabel(i);
            }
        }
    }

    /**
     * Stops parent views from intercepting the drag so the seek bar can be moved sideways.
     */
    private boolean onTimeSeekTouch(View v, MotionEvent event) {
        // Disallow the touch request for parent scroll on touch of child view
        timeSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
        // Returning false lets the seek bar handle the touch itself.
        return false;
    }

    /**
     * Rebuilds both datasets from the current hours and filters, then redraws the screen.
     */
    public void refreshCharts() {

        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        clearCharts();

        addSeriesFromHours();

        updateView();

        Log.d(TAG, "Time to load series is " + stopwatch.elapsedMillis());
    }

    /**
     * Shows the placeholder, the list or the charts depending on the layout choice and what is
     * loaded; the charts container is emptied first so chart views are created again each time.
     */
    public void updateView() {
        Log.d(TAG, "HourlyFragment.updateView()");

        if (getView() == null)
            return;

        LinearLayout layout = getView().findViewById(Ids.hourlyChartsLayout);
        // The reset button is hidden here and shown again only in chart mode when the window is
        // not 24 hours.
        layout.removeAllViews();
        resetZoomButton.setVisibility(View.GONE);

        // List mode needs a loaded forecast; without one only the placeholder is shown.
        if (prefs.getBoolean("showList", false)) {
            Log.d(TAG, "HourlyFragment.updateView() - list");

            if (hours == null || !hours.hasForecast()) {
                placeholderLayout.setVisibility(View.VISIBLE);
                chartLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.GONE);
                return;
            }

            placeholderLayout.setVisibility(View.GONE);
            chartLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);

            // The order of these flags is fixed: the adapter receives it and the header text views
            // below read indices 0 to 10 in the same order.
            boolean[] flags = new boolean[] {temperatureBox.isChecked(), feelsLikeBox.isChecked(), dewPointBox.isChecked(), windSpeedBox.isChecked(), windGustsBox.isChecked(), precipChanceBox.isChecked(), liquidPrecipBox.isChecked(), snowEstimateBox.isChecked(), humidityBox.isChecked(), cloudAmountBox.isChecked(), pressureBox.isChecked(), historyBandBox.isChecked()};
            hourlyAdapter = new HourlyAdapter(hours, flags, syncScrollRunnable);

            recyclerView.setAdapter(hourlyAdapter);

            // Combined view shows hours as columns in a sideways list with the series names in the
            // top vertical header; otherwise hours are rows in a vertical list with the header
            // scrolling sideways at the bottom; the header is shown only when the legend is on.
            if (combinedViewBox.isChecked()) {
                bottomScrollLayout.setVisibility(View.GONE);
                if (legendBox.isChecked())
                    topScrollLayout.setVisibility(View.VISIBLE);
                else
                    topScrollLayout.setVisibility(View.GONE);
                hourlyAdapter.setCompactLayout();
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            } else {
                topScrollLayout.setVisibility(View.GONE);
                if (legendBox.isChecked())
                    bottomScrollLayout.setVisibility(View.VISIBLE);
                else
                    bottomScrollLayout.setVisibility(View.GONE);
                hourlyAdapter.setFullLayout();
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            }
            // The compact layout uses the vertical header and the full layout the horizontal one.
            activeScrollHelper = hourlyAdapter.isCompact() ? verticalScrollHelper : horizontalScrollHelper;
            activeScrollHelper.temperatureText.setVisibility(flags[0] ? View.VISIBLE : View.GONE);
            activeScrollHelper.feelsLikeText.setVisibility(flags[1] ? View.VISIBLE : View.GONE);
            activeScrollHelper.dewPointText.setVisibility(flags[2] ? View.VISIBLE : View.GONE);
            activeScrollHelper.windSpeedText.setVisibility(flags[3] ? View.VISIBLE : View.GONE);
            activeScrollHelper.windGustsText.setVisibility(flags[4] ? View.VISIBLE : View.GONE);
            activeScrollHelper.precipChanceText.setVisibility(flags[5] ? View.VISIBLE : View.GONE);
            activeScrollHelper.liquidPrecipText.setVisibility(flags[6] ? View.VISIBLE : View.GONE);
            activeScrollHelper.snowText.setVisibility(flags[7] ? View.VISIBLE : View.GONE);
            activeScrollHelper.humidityText.setVisibility(flags[8] ? View.VISIBLE : View.GONE);
            activeScrollHelper.cloudText.setVisibility(flags[9] ? View.VISIBLE : View.GONE);
            activeScrollHelper.pressureText.setVisibility(flags[10] ? View.VISIBLE : View.GONE);
            // Scrolls the new list to the hour shown before the rebuild, then aligns the inner
            // scroll offsets of the visible rows.
            scrollToHour((int)currentX, false);
            syncScrollRunnable.run();
            // Same seek bar maximum as in applyXRange: day boundaries less the whole days in the
            // window, at least 1.
            int days = hours.getDayBoundaries().length - (int) (graphPeriods / 24);
            timeSeekBar.setMax(days > 0 ? days : 1);
        } else {
            listLayout.setVisibility(View.GONE);
            // the shading bands are series too but don't count as selected data
            int bandCount = (historyBandBox.isChecked() ? 1 : 0) + (isHistoryIncluded() ? 1 : 0);
            boolean bPrimarySeriesSelected = primaryDataset.getSeriesCount() > bandCount;
            boolean bSecondarySeriesSelected = secondaryDataset.getSeriesCount() > bandCount;

            if (hours == null || (!bPrimarySeriesSelected && !bSecondarySeriesSelected)) {
                placeholderLayout.setVisibility(View.VISIBLE);
                chartLayout.setVisibility(View.GONE);
                return;
            }

            // The line chart view is built even when it will not be added, because the pan, zoom
            // and touch handlers below refer to both views.
            lineChartView = ChartFactory.getLineChartView(getActivity(), primaryDataset, primaryRenderer);

            // The upper-chart series are added to the lower chart's dataset with bar and line
            // types set per series index.
            if (bSecondarySeriesSelected) {
                int datasetCount = secondaryDataset.getSeriesCount();
                CombinedXYChart.XYCombinedChartDef[] types = new CombinedXYChart.XYCombinedChartDef[datasetCount];

                // the first dataset is bar type
                types[0] = new CombinedXYChart.XYCombinedChartDef("Bar", 0);

                // if two bars are enabled then the second one is also bar type
                int i = 1;
                // Snow is added before liquid precipitation, so with both present and holding
                // values the first two series are bars and everything after them, including band
                // series, is drawn as lines.
                if (liquidPrecipBox.isChecked() && snowEstimateBox.isChecked() && hours.hasValues(hours.getPrecipAmounts()) && hours.hasValues(hours.getAdjustedPrecip())) {
                    types[1] = new CombinedXYChart.XYCombinedChartDef("Bar", 1);
                    i = 2;
                }

                // any other datasets are line type
                for (; i < datasetCount; i++)
                    types[i] = new CombinedXYChart.XYCombinedChartDef("Line", i);

                combinedChartView = ChartFactory.getCombinedXYChartView(getActivity(), secondaryDataset, secondaryRenderer, types);
            } else
                combinedChartView = ChartFactory.getBarChartView(getActivity(), secondaryDataset, secondaryRenderer, BarChart.Type.DEFAULT);
            // Panning one chart moves the other to the same left edge through applyXRange, which
            // also moves the seek bar and day label.
            lineChartView.addPanListener(new PanListener() {
                @Override
                public void panApplied() {
                    applyXRange(secondaryRenderer, primaryRenderer.getXAxisMin(), combinedChartView, true);
                }
            });
            combinedChartView.addPanListener(new PanListener() {
                @Override
                public void panApplied() {
                    applyXRange(primaryRenderer, secondaryRenderer.getXAxisMin(), lineChartView, true);
                }
            });
            // Both charts share one touch listener that tells them apart by view identity.
            lineChartView.setOnTouchListener(chartTouchListener);
            combinedChartView.setOnTouchListener(chartTouchListener);
            // Each chart gets its own zoom listener, which copies the new window width to the
            // other chart.
            lineChartView.addZoomListener(primaryZoomListener, false, true);
            combinedChartView.addZoomListener(secondaryZoomListener, false, true);

            // The two charts share the container's height by layout weights 1 and 3.
            LinearLayout.LayoutParams primaryLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            LinearLayout.LayoutParams secondaryLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 3);
            lineChartView.setLayoutParams(primaryLayout);
            combinedChartView.setLayoutParams(secondaryLayout);

            // Only charts with real series are added; when both are present the y label count is
            // worked out for half height.
            if (bPrimarySeriesSelected)
                layout.addView(lineChartView);
            if (bSecondarySeriesSelected)
                layout.addView(combinedChartView);
            primaryRenderer.setShowLegend(legendBox.isChecked());
            secondaryRenderer.setShowLegend(legendBox.isChecked());
            // Re-applies the stored window to both charts; only the second call moves the seek
            // bar.
            applyXRange(primaryRenderer, currentX, lineChartView, false);
            applyXRange(secondaryRenderer, currentX, combinedChartView, true);
            placeholderLayout.setVisibility(View.GONE);
            chartLayout.setVisibility(View.VISIBLE);

            updateYLabelCount(layout, bPrimarySeriesSelected && bSecondarySeriesSelected);

            // A window other than the default 24 hours counts as zoomed, so the reset button is
            // offered.
            if (graphPeriods != 24)
                resetZoomButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets how many y labels fit the charts, posted so the container height is known after layout.
     */
    private void updateYLabelCount(LinearLayout layout, boolean splitHeight) {
        // Skipped when the fragment is detached or the layout has no height yet.
        layout.post(new Runnable() {
            @Override
            public void run() {

                if (getActivity() == null || layout.getHeight() <= 0)
                    return;

                float pixelDensity = getActivity().getResources().getDisplayMetrics().density;
                // One label per 33 dp of height plus one: 660 px at density 2 is 330 dp, giving
                // 10, or 5 when the height is split, so 6 labels; the bar chart gets half, here 3.
                int labels = (Math.round((layout.getHeight() / pixelDensity) / 33f / (splitHeight ? 2 : 1)) + 1);
                Log.d(TAG, "requested labels = " + labels);
                primaryRenderer.setYLabels(labels);
                secondaryRenderer.setYLabels(labels / 2);
                lineChartView.repaint();
                combinedChartView.repaint();
            }
        });
    }

    /**
     * When the requested location differs from the loader's, the host is asked to load; otherwise
     * the host's loading flag is set only while no forecast is shown and the host is not editing.
     */
    @Override
    public void setLocation(Location locationRequest) {

        Log.d(TAG, "HourlyFragment.onVisible()");

        if (contentListener != null && locationRequest != null && forecastProvider != null) {

            // GeoLocator.isSameLocation decides whether a new download is needed.
            if (!GeoLocator.isSameLocation(forecastProvider.getLocation(), locationRequest))
                contentListener.load();
            else if (!contentListener.isEditing())
                contentListener.setLoading(hours == null || !hours.hasForecast());

            updateView();
        }
    }

    /**
     * Copies the adapter's shared scroll offset to the header scroll view and to the inner scroll
     * view of each visible row, vertical offsets in the compact layout and horizontal ones in the
     * full layout.
     */
    private final Runnable syncScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Only rows currently attached to the list are aligned; rows bound later take the
            // offset from the adapter.
            int size = layoutManager.getChildCount();
            if (hourlyAdapter.isCompact()) {
                // Views already at the shared offset are left alone, so no redundant scroll is
                // issued.
                if (verticalScrollView.getScrollY() != hourlyAdapter.getScrollY())
                    verticalScrollView.scrollTo(verticalScrollView.getScrollX(), hourlyAdapter.getScrollY());

                for (int i = 0; i < size; i++) {
                    ObservableScrollView scrollView = layoutManager.getChildAt(i).findViewById(Ids.hourly_vertical_sv);
                    if (scrollView != null && scrollView.getScrollY() != hourlyAdapter.getScrollY())
                        scrollView.scrollTo(scrollView.getScrollX(), hourlyAdapter.getScrollY());
                }
            } else {
                if (horizontalScrollView.getScrollX() != hourlyAdapter.getScrollX())
                    horizontalScrollView.scrollTo(hourlyAdapter.getScrollX(), horizontalScrollView.getScrollY());

                for (int i = 0; i < size; i++) {
                    ObservableHorizontalScrollView scrollView = layoutManager.getChildAt(i).findViewById(Ids.hourly_horizontal_sv);
                    if (scrollView != null && scrollView.getScrollX() != hourlyAdapter.getScrollX())
                        scrollView.scrollTo(hourlyAdapter.getScrollX(), scrollView.getScrollY());
                }
            }
        }
    };

    /**
     * Reports whether the filter drawer is visible.
     */
    @Override
    public boolean isReady() {
        return drawerLayout.isDrawerVisible(drawerPanel);
    }

    /**
     * True only while the status text shows the downloading message set in updateLocation, which
     * onActivityCreated uses to restart an interrupted download.
     */
    @Override
    public boolean isSelected() {
        return statusText != null && statusText.getText().toString().equals("Downloading Hourly Weather...");
    }

    @Override
    public String getName() {
        return "hourly";
    }

    /**
     * Cancels the current loader, sets the status to "No Content", hides the progress bar and
     * tells the host the hourly view is no longer updating.
     */
    @Override
    public void refresh() {
        forecastProvider.setCancelled(true);
        statusText.setText("No Content");
        progressBar.setVisibility(View.GONE);
        contentListener.setUpdating("hourly", false);
    }

    /**
     * Shows the searching status; when the views are not bound yet the request is stored in the
     * arguments and onActivityCreated calls this again after binding.
     */
    @Override
    public void hide() {

        // statusText is null until bindViews has run.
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
        if (drawerLayout != null && drawerPanel != null)
            drawerLayout.closeDrawer(drawerPanel);
    }

    /**
     * Starts a download for a location, showing progress and clearing the shown hours while it
     * runs; a null location does nothing.
     */
    @Override
    public void updateLocation(Location locationRequest, boolean background) {

        Log.d(TAG, "HourlyFragment.load()");

        // The host is told about the update only after this check, so a null location never marks
        // the view as updating.
        if (locationRequest == null)
            return;

        contentListener.setUpdating("hourly", true);
        statusText.setText("Downloading Hourly Weather...");
        progressBar.setVisibility(View.VISIBLE);

        // Clearing hours makes handlers skip work on stale data until loadSuccessRunnable stores
        // the new hours.
        hours = null;

        // Each load gets its own loader, so the answers of one cancelled here stay with it.
        forecastProvider.setCancelled(true);
        forecastProvider = new HourlyFragmentLoader();
        forecastProvider.setOnForecastReadyCallback(loadForecastRunnable);
        forecastProvider.setOnStationFoundCallback(includeHistoryBox.isChecked() ? historyErrorRunnable : null);
        // The station callback is installed only when history is requested. Its message refers to
        // missing history.
        forecastProvider.setOnNoDataCallback(refreshRunnable);
        // The loader is given the history day count as progress plus one, the same number shown on
        // the history box.
        forecastProvider.setForecastDays(historyDaysSeekBar.getProgress() + 1);
        forecastProvider.setFromCache(reloadOnChangeBox.isChecked());
        forecastProvider.load(getActivity(), loadSuccessRunnable, loadErrorRunnable, locationRequest);

        updateView();
    }

    /**
     * Toggles the filter drawer open or closed.
     */
    @Override
    public void reset() {
        if (drawerLayout.isDrawerOpen(drawerPanel))
            drawerLayout.closeDrawer(drawerPanel);
        else
            drawerLayout.openDrawer(drawerPanel);
    }

    /**
     * Once the loader has a forecast, passes the location name, the current time and the forecast
     * details text to the host.
     */
    final Runnable loadForecastRunnable = new Runnable() {
        @Override
        public void run() {

            Forecast newForecast = forecastProvider.getForecast();

            if (newForecast == null)
                return;

            // For a provider string starting with "Saved", the text after that word is used as the
            // name, so "SavedX" shows "X"; any other provider shows the forecast's nearest city.
            String provider = forecastProvider.getLocation().getProvider();
            if (provider.startsWith("Saved"))
                contentListener.showLocationName(provider.substring(provider.indexOf("Saved") + 5));
            else
                contentListener.showLocationName(newForecast.getNearestCity());
            contentListener.registerCallback(DateUtils.formatTime(System.currentTimeMillis(), getActivity()), HourlyFragment.this);
            contentListener.deleteLocation(newForecast.getDetailsText());
        }
    };

    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null)
                return;
        }
    };

    /**
     * Shows the history error only when forecast hours exist but the loader has no history hours.
     */
    final Runnable historyErrorRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null)
                return;
            if (hours != null && forecastProvider.getHours() == null) {
                contentListener.showMessage("Download Error!", "History is currently unavailable for this location.", 0);
            }
        }
    };

    /**
     * On success, stores the forecast hours, computes their daytime flags, closes the drawer,
     * links history when requested, then moves the view to the first forecast hour and rebuilds
     * the charts.
     */
    final Runnable loadSuccessRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            if (getActivity() == null)
                return;

            // Hours may be absent from a forecast, in which case nothing changes on screen.
            hours = forecastProvider.getForecast().getHours();

            if (hours == null)
                return;

            hours.computeDaytimeFlags(forecastProvider.getLocation(), forecastProvider.getForecast(), reloadOnChangeBox.isChecked());

            drawerLayout.closeDrawer(drawerPanel);
            // refresh() is used here to clear the downloading status and progress bar.
            refresh();

            // History is linked only when the box is ticked and the loader returned history hours,
            // which get their own daytime flags.
            if (includeHistoryBox.isChecked()) {
                Hours parentHours = forecastProvider.getHours();
                if (parentHours != null) {
                    parentHours.computeDaytimeFlags(forecastProvider.getLocation(), forecastProvider.getForecast(), reloadOnChangeBox.isChecked());
                    hours.setParent(parentHours);
                }
            }

            // With history linked the seek bar and day label start at the first forecast day
            // rather than the start of history.
            timeSeekBar.setProgress(hours.parentDayCount());
            timeLabel.setText(hours.getDayLabels()[hours.parentTotalCount()]);
            // The window starts one hour before the first forecast hour, the same place the one
            // hour forecast band covers.
            currentX = hours.parentTotalCount() - 1;

            refreshCharts();
        }
    };

    /**
     * On failure, resets the status, marks the host as loading, shows the loader's message or a
     * default one, and redraws the placeholder.
     */
    final Runnable loadErrorRunnable = new Runnable() {
        @Override
        public void run() {
            drawerLayout.closeDrawer(drawerPanel);
            refresh();
            contentListener.setLoading(true);

            String errorDesc = forecastProvider.getMessage() != null ? forecastProvider.getMessage() : "The hourly forecast is currently unavailable for this location.";
            contentListener.showMessage("Download Error!", errorDesc, 0);

            updateView();
        }
    };

    /**
     * The order here matters: prefs must exist before bindViews reads the check boxes, the large
     * fonts box must be bound before updateTextScale, and the renderers use textScale.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "HourlyFragment.onActivityCreated()");

        prefs = getActivity().getSharedPreferences("hourlyFilters", Context.MODE_PRIVATE);
        // The window width is read back from raw long bits, defaulting to 24 hours.
        graphPeriods = Double.longBitsToDouble(prefs.getLong("graphPeriods", Double.doubleToLongBits(24)));

        bindViews();
        updateTextScale(largeFontsBox.isChecked());
        configureRenderers();

        // The loader is created only once; updateLocation replaces it for every later download.
        if (forecastProvider == null) {

            forecastProvider = new HourlyFragmentLoader();
        }

        // After recreation the saved view state, hours and location are restored before anything
        // redraws.
        if (savedInstanceState != null) {
            viewState = savedInstanceState.getParcelable("viewState");
            hours = savedInstanceState.getParcelable("hours");
            forecastProvider.setLocation((Location) savedInstanceState.getParcelable("location"));
        }

        if (viewState != null) {
            statusText.setText(viewState.statusText);
            progressBar.setVisibility(viewState.progressVisibility);
            currentX = viewState.scrollFraction;
            timeSeekBar.setProgress(viewState.selectedIndex);
        }

        // Runs a hide request stored while the views were not bound, then removes it so it runs
        // only once.
        Bundle args = getArguments();
        if (args != null && getArguments().containsKey("setSearching")) {
            hide();
            args.remove("setSearching");
        }

        // A loadOnCreate argument asks the host to load once; otherwise a download that was still
        // running when the state was saved is started again.
        if (args != null && args.containsKey("loadOnCreate")) {
            contentListener.load();
            args.remove("loadOnCreate");
        } else if (savedInstanceState != null && isSelected())
            updateLocation((Location) savedInstanceState.getParcelable("location"), false);

        // Draws with whatever hours are available, including restored ones.
        refreshCharts();
    }

    /**
     * The host activity must implement WeatherView; any other context is rejected with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            contentListener = (WeatherView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ContentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(Layouts.fragment_hourly, container, false);
    }

    /**
     * Stops the host's updating flag, cancels any running load and drops the chart views.
     */
    @Override
    public void onDestroy() {
        if (contentListener != null)
            contentListener.setUpdating("hourly", false);
        if (forecastProvider != null)
            forecastProvider.setCancelled(true);

        if (lineChartView != null) {
            lineChartView = null;
        }
        if (combinedChartView != null) {
            combinedChartView = null;
        }
        super.onDestroy();
    }

    /**
     * Saves the status, progress visibility, seek position, window start, hours and loader
     * location so onActivityCreated can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        viewState = new HourlyViewState();
        viewState.statusText = statusText.getText().toString();
        viewState.progressVisibility = progressBar.getVisibility();
        viewState.selectedIndex = timeSeekBar.getProgress();
        // currentX is stored in the scrollFraction field and restored into currentX.
        viewState.scrollFraction = currentX;

        outState.putParcelable("viewState", viewState);
        outState.putParcelable("hours", hours);

        if (forecastProvider != null)
            outState.putParcelable("location", forecastProvider.getLocation());
    }

    /**
     * Returns null when no loader exists.
     */
    public Forecast getForecast() {
        return forecastProvider != null ? forecastProvider.getForecast() : null;
    }

    /**
     * Stores a changed filter under its label text, applies font or legend changes to the
     * renderers, shows the snow warning once, and rebuilds the charts when a forecast is loaded.
     */
    public void onPreferenceChanged(CheckBox check) {
        String checkBoxText = check.getText().toString();

        // The history box label includes a day count, so it is recognised by its start and end
        // words and stored under the fixed key read in bindViews.
        if (checkBoxText.startsWith("Include") && checkBoxText.endsWith("history"))
            prefs.edit().putBoolean("Include history", check.isChecked()).apply();
        else {
            prefs.edit().putBoolean(checkBoxText, check.isChecked()).apply();
            if (checkBoxText.equals("Use large fonts")) {
                updateTextScale(check.isChecked());
                configureRenderers();
            } else if (checkBoxText.equals("Show legend")) {
                configureRenderers();
            } else if (checkBoxText.equals("Snow Estimate") && !prefs.contains("snowEstimateHelpShown")) {
                String helpText = getResources().getString(Strings.snow_estimate_warning);
                contentListener.showMessage("Warning!", helpText, 0);
                prefs.edit().putBoolean("snowEstimateHelpShown", true).apply();
            }
        }

        // Filters changed before a forecast arrives are only stored; the charts are built when
        // loading finishes.
        if (hours == null || !hours.hasForecast())
            return;

        refreshCharts();
    }

    /**
     * Clears annotations when a touch starts and, when it ends on a data point, annotates that
     * point with its value placed just above it.
     */
    private View.OnTouchListener chartTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View chartView, MotionEvent ev) {
            // Chooses the dataset by comparing the touched view with the line chart; any other
            // view uses the bar chart data.
            XYMultipleSeriesDataset dataset = chartView == lineChartView ? primaryDataset : secondaryDataset;

            // clear annotations when a touch starts
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // All annotated points of the touched chart are cleared at touch start, so one
                // annotation at most stays after the touch ends.
                for (XYSeries series : dataset.getSeries()) {
                    clearAnnotation(series);
                }
            }

            // annotate the touched point when the touch ends
            GraphicalView currentView = (GraphicalView)chartView;
            // The chart reports the series and point under the touch; when none is found nothing
            // is annotated.
            SeriesSelection currentSelection  = currentView.getCurrentSeriesAndPoint();
            if (currentSelection != null) {

                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    XYMultipleSeriesRenderer renderer = chartView == lineChartView ? primaryRenderer : secondaryRenderer;

                    XYSeries series = dataset.getSeriesAt(currentSelection.getSeriesIndex());
                    DecimalFormat df = new DecimalFormat();
                    df.setMaximumFractionDigits(4);
                    String annotation = df.format(currentSelection.getValue());
                    // Converts the point index into an hour index by adding the whole part of
                    // currentX, one less when currentX is whole: with currentX 10.0 and point 3
                    // the hour is 12, with 10.5 it is 13, and negative results become 0.
                    int hourIndex = currentSelection.getPointIndex() + (currentX > 0 ? (int) currentX : 0);
                    if (currentX == (int) currentX)
                        hourIndex--;
                    if (hourIndex < 0)
                        hourIndex = 0;
                    // For wind speed points, a compass direction built from getAirQualities at
                    // that hour is appended when that array is long enough.
                    if (series.getTitle().startsWith("Wind Speed") && hours != null && hours.getAirQualities() != null && hours.getAirQualities().length > hourIndex) {
                        String compass = UnitConverter.degreesToCompass(hours.getAirQualities()[hourIndex], UnitConverter.compassDoubleArrows);
                        if (compass != null)
                            annotation += compass;
                    }
                    // place the annotation slightly above the point
                    double yIncrement = (renderer.getYAxisMax() - renderer.getYAxisMin()) / 40;
                    // The label is raised by a fortieth of the visible y range: with axis limits 0
                    // and 40 it sits one unit above the point.
                    series.addAnnotation(annotation, currentSelection.getXValue(), currentSelection.getValue() + yIncrement);

                    currentView.repaint();
                }
            }
            // Returning false leaves the touch to the chart view, so panning and zooming still
            // work.
            return false;
        }
    };
}
