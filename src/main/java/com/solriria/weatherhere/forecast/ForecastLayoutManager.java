/*
 * Builds a vertical stack of card rows inside a scrolling container for one weather forecast, and
 * keeps it in sync with that forecast: hazard cards first, then a current-observations station
 * card, one card per forecast day, and an optional discussion card. updateForecast is the entry
 * point. It stores the forecast and location, adds or refreshes the hazard, station, day and
 * discussion cards, reapplies card styling, spacers and row colours, then refreshes row contents
 * and icons. Each row type extends RowBase, whose click listener expands or collapses rows under
 * the current ExpandMode and records the selected row. The layout-transition and global-layout
 * listeners use that selected row to scroll it into view. The inner rows read the outer fields
 * (forecast, theme and mode flags, label widths) directly.
 */
package com.solriria.weatherhere.forecast;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;

import app.resources2.Drawables;
import app.Ids;
import app.Layouts;
import app.resources2.Values;
import app.resources2.WeatherView;

import app.forecast.ForecastFragmentLoader;
import app.forecast.loader.ObservationLoader;
import app.io.Stopwatch;

import weather.util.DateUtils;
import weather.util.UnitConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class ForecastLayoutManager {
    /**
     * Controls what a click does. ONE collapses the previously selected row when a different row
     * is clicked. ALL makes a click on a day row expand or collapse every station and day row
     * together. MANUAL toggles only the clicked row.
     */
    public enum ExpandMode {
        ONE, ALL, MANUAL
    }

    private LayoutInflater inflater;
    private ViewGroup container;
    private ScrollView scrollView;
    /**
     * Set true when a container layout transition starts. It is cleared by any touch on the scroll
     * view, or when the selected row's own transition ends. While it is true, every global layout
     * pass scrolls the selected row into view.
     */
    private volatile boolean transitioning = false;
    /**
     * Set by updateHazards before it rebuilds hazard cards and cleared by addHazardRows, including
     * its early returns. While it is true, updateHazards skips all hazard work except the error
     * case. When the checking card's removal is delayed, it stays true until the delayed refresh
     * runs.
     */
    private volatile boolean hazardsUpdating = false;
    private DayRow[] dayRows;
    private HazardRow[] hazardRows;
    private StationRow stationRow;
    /**
     * Placeholder card kept at index 0 while the hazard check is still running or has failed; it
     * is removed once real hazard cards replace it.
     */
    private HazardRow checkingHazardRow;
    /**
     * Last row whose click listener ran. Scrolling follows this row, and ONE mode collapses it
     * when another row is clicked.
     */
    private RowBase selectedRow;
    /**
     * Holds -1 until applyLayoutState copies the first card's elevation, maximum elevation and
     * radius. applyCardStyle restores these three values in compact mode after setting them to
     * zero in full-width mode.
     */
    private float cardElevation = -1;
    private float maxCardElevation = -1;
    private float cardRadius = -1;
    private Forecast forecast;
    private Location location;
    private boolean showDiscussion = false;
    private boolean compactMode = true;
    private boolean longDayText = false;
    private boolean alternateRowColors = false;
    private boolean animateLayout = true;
    private boolean layoutAnimationsAllowed = true;
    private boolean openHazardInBrowser = false;
    private boolean darkTheme = false;
    private boolean compactStation = false;
    private ExpandMode expandMode = ExpandMode.ONE;

    private DiscussionRow discussionRow;
    /**
     * Character count of the longest high temperature that is not a placeholder, plus one.
     * computeLabelWidths sets it and padLabelText uses it so every collapsed day row right-aligns
     * its high temperature the same way.
     */
    private int highLabelWidth;
    private int lowLabelWidth;
    /**
     * Day card views inflated ahead of time. prefetchRecycledViews fills this list up to 8 on a
     * background thread and buildDayRows takes views from the front. A Vector is used because both
     * threads touch it.
     */
    private Vector recycledViews;
    /**
     * Maps a day-icon URL to the DayRows that show that icon; rowsBySecondaryKey does the same for
     * night-icon URLs. groupRowsByIcon fills both maps and only clearAll empties them, so they
     * persist across refreshes.
     */
    private final HashMap rowsByPrimaryKey = new HashMap(7);
    private final HashMap rowsBySecondaryKey = new HashMap(7);

    /**
     * Thin separator views inserted between cards when compact mode is off. applyLayoutState
     * removes all of them and inserts them again each time it runs.
     */
    private Vector spacerViews = new Vector();

    /**
     * Time at which the checking card appeared. updateHazards compares the time elapsed since then
     * with 1000 ms to decide whether to swap in hazard results at once or after a delay.
     */
    private volatile long hazardCheckStart;

    /**
     * The container's parent must be the ScrollView; the cast throws otherwise. Animation flags
     * are read at their defaults when transitions are set up here.
     */
    ForecastLayoutManager(ViewGroup container, Context context) {
        this.inflater = LayoutInflater.from(context);
        this.container = container;
        scrollView = (ScrollView) container.getParent();

        // Any touch clears transitioning so automatic scrolling stops fighting the user's scroll.
        // Returning false leaves the touch to the ScrollView.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                transitioning = false;
                return false;
            }
        });
        // While a card is animating its size, each layout pass scrolls again, so the selected card
        // stays in view as it grows.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (transitioning && selectedRow != null) {
                    scrollToView(selectedRow.getView());
                }
            }
        });

        setupLayoutTransitions();
        // The list exists only after construction, so prefetchRecycledViews must not be called
        // before the constructor finishes.
        recycledViews = new Vector(8);
    }

    /**
     * Adds hazard rows to the view.
     */
    private void addHazardRows() {
        // Both early exits clear hazardsUpdating. Otherwise updateHazards would skip hazard work
        // on every later call.
        if (forecast == null) {
            hazardsUpdating = false;
            return;
        }
        Hazard[] hazards = forecast.getHazards();
        if (hazards == null) {
            hazardsUpdating = false;
            return;
        }
        int len = hazards.length;
        // The array is sized from a snapshot of the hazard count; the check after the loop
        // compares against this same snapshot.
        hazardRows = new HazardRow[len];

        for (int i = 0; i < len; i++) {
            CardView v = (CardView) inflater.inflate(Layouts.hazardCard, container, false);
            HazardRow row = new HazardRow(v, hazards[i]);
            if (hazardRows == null) {
                // Hazards were cleared meanwhile, so stop adding rows
                break;
            } else {
                hazardRows[i] = row;
            }
            // Adding at index i keeps the hazards in their order, above the station and day cards
            // that already follow.
            container.addView(row.getView(), i);
        }
        // This flag is cleared before the re-check so that the nested updateForecast call can
        // reach the rebuild branch of updateHazards.
        hazardsUpdating = false;
        // If the hazards changed while the rows were being added, refresh the views
        if (forecast.getHazards().length != len) {
            Log.d("ForecastLayoutManager", "addHazards() called with: hazards = [" + hazards
                    + "]");
            updateForecast(forecast, location);
        }

        // New cards need the same elevation and radius as the rest, and the spacers have to be
        // inserted again around them.
        applyLayoutState();
    }

    /**
     * Runs only when no placeholder exists, so repeated calls during a pending check neither reset
     * the timer nor add duplicates. The placeholder Hazard stores its message in the details field
     * because the card body shows that field.
     */
    private void showCheckingHazards() {
        if (checkingHazardRow == null) {
            hazardCheckStart = System.currentTimeMillis();

            CardView v = (CardView) inflater.inflate(Layouts.hazardCheckingCard, container, false);
            Hazard hazard = new Hazard();
            hazard.setTitle("Checking for Weather Hazards");
            hazard.setDetailsUrl("Checking for weather hazards, please wait..");
            checkingHazardRow = new HazardRow(v, hazard);
            container.addView(v, 0);
        }
    }

    /**
     * Requires a non-null forecast. Example: highs "72", "105" and "--" give highLabelWidth 3 + 1
     * = 4, because strings containing "--" are skipped. Null days are skipped too. If every value
     * is a placeholder, the width is 1.
     */
    private void computeLabelWidths() {
        highLabelWidth = 0;
        lowLabelWidth = 0;
        Day[] days = forecast.getDays();
        for (Day day : days) {
            if (day != null) {
                String h = day.getHighTemp(forecast.getUnits());
                String l = day.getLowTemp(forecast.getUnits());
                if (!h.contains("--") && h.length() > highLabelWidth) {
                    highLabelWidth = h.length();
                }
                if (!l.contains("--") && l.length() > lowLabelWidth) {
                    lowLabelWidth = l.length();
                }
            }
        }
        highLabelWidth += 1;
        lowLabelWidth += 1;
    }

    /**
     * The discussion card is left alone. Hazard entries can be null when addHazardRows stopped
     * part way, so those are skipped.
     */
    private void collapseAll() {
        if (stationRow != null) {
            stationRow.collapse();
        }
        if (dayRows != null) {
            for (DayRow row : dayRows) {
                row.collapse();
            }
        }
        if (hazardRows != null) {
            for (HazardRow hazardRow : hazardRows) {
                if (hazardRow != null) {
                    hazardRow.collapse();
                }
            }
        }
    }

    /**
     * Appends the temperature symbol to real values and a trailing space to "--" placeholders
     * (only when the width is above 2), then left-pads with spaces up to maxLength. Example, with
     * a one-character symbol: "72" and width 4 become "72" plus the symbol (3 characters), then
     * one leading space. A string already at or beyond the width gets no padding.
     */
    private String padLabelText(String s, int maxLength) {
        if (!s.contains("--")) {
            s += forecast.getUnits().getTemperatureSymbol();
        } else if (maxLength > 2) {
            s += " ";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < maxLength - s.length(); i++) {
            builder.append(" ");
        }
        builder.append(s);
        return builder.toString();
    }

    /**
     * Opens the station card and every day card; hazard and discussion cards keep their state.
     */
    private void expandAll() {
        expandStationRow();
        if (dayRows != null) {
            for (DayRow row : dayRows) {
                row.expand();
            }
        }
    }

    void expandStationRow() {
        if (stationRow != null) {
            stationRow.expand();
        }
    }

    /**
     * -1 is the "none" value returned by findExpandedDay. Indices at or beyond the row count are
     * ignored, so a stored index from a longer forecast does no harm.
     */
    void expandDay(int day) {
        if (day == -1 || dayRows == null || dayRows.length <= day) {
            return;
        }
        dayRows[day].expand();
    }

    /**
     * Inflates day cards on a separate thread until the pool holds 8. buildDayRows removes views
     * from the same pool as it builds rows.
     */
    void prefetchRecycledViews() {
        Thread prefetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recycledViews.size() < 8) {
                    View v = inflater.inflate(Layouts.dayCard, container, false);
                    recycledViews.add(v);
                }
            }
        });
        prefetchThread.start();
    }

    /**
     * Gives the insertion index for the station card: after the hazard cards and any checking
     * card. The count is doubled when spacers are present, since each card then has a spacer in
     * front of it. It is clamped to the child count so addView gets a valid index. Example: 2
     * hazards, a checking card and spacers give 6; with only 4 children the result is 4.
     */
    private int countLayoutSlots() {
        int slots = countHazardRows() + (checkingHazardRow == null ? 0 : 1);
        if (!spacerViews.isEmpty()) {
            slots *= 2;
        }
        return Math.min(slots, container.getChildCount());
    }

    /**
     * Returns the index of the first expanded day row, or -1 when there are no rows or none is
     * expanded.
     */
    int findExpandedDay() {
        if (dayRows == null) {
            return -1;
        }
        for (int i = 0; i < dayRows.length; i++) {
            if (dayRows[i].isExpanded()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts only non-null entries, because an interrupted addHazardRows leaves nulls at the end
     * of the array.
     */
    private int countHazardRows() {
        if (hazardRows == null) {
            return 0;
        }
        int count = 0;
        for (HazardRow row : hazardRows) {
            if (row != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * A failed hazard check turns the placeholder card into an error card. Otherwise nothing
     * happens while a rebuild is already running.
     */
    private void updateHazards() {
        if (forecast.isHazardCheckError()) {
            showHazardError();
        } else if (!hazardsUpdating) {
            if (forecast.hasHazards()) {
                // Rebuilds only when no cards exist or the count differs from the forecast's. If
                // the count is the same, the existing cards stay, even if their content has
                // changed.
                if (hazardRows == null || forecast.getHazards().length != hazardRows.length) {
                    hazardsUpdating = true;
                    if(hazardRows != null) {
                        int len = forecast.getHazards().length;
                        if (len != hazardRows.length) {
                            // Hazards have changed, remove existing hazards
                            int numHazards = hazardRows.length;
                            // Takes down every card from the old array before the array is
                            // dropped, so no stale hazard card stays in the container.
                            for (int i = 0; i < numHazards; i++) {
                                RowBase row = hazardRows[i];
                                container.removeView(row.view);
                            }
                            hazardRows = null;
                        }
                    }
                    // If no placeholder is showing, the real cards can be added straight away.
                    if (checkingHazardRow == null) {
                        addHazardRows();
                    } else {
                        /* Checking hazards has completed, so check whether it has been long enough
                          to show results. */
                        long checkingTime = System.currentTimeMillis() - hazardCheckStart;
                        // If the placeholder has been visible for more than a second, it is
                        // swapped for the real cards now. Otherwise the swap waits a full second,
                        // so the placeholder does not flash on screen. hazardsUpdating stays true
                        // until the swap happens.
                        if (checkingTime > 1000) {
                            refreshHazards();
                        } else {
                            // Post a delayed runnable to show the row
                            container.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshHazards();
                                }
                            }, 1000);
                        }
                    }
                }
            } else {
                // Forecast no longer has hazards, so remove the checking row and any hazard rows
                removeCheckingRow();
                // Takes down any hazard cards, along with the placeholder removed just above, once
                // the forecast reports no hazards.
                if (hazardRows != null) {
                    for (HazardRow row : hazardRows) {
                        if (row != null) {
                            container.removeView(row.view);
                        }
                    }
                    hazardRows = null;
                }
            }
        }
    }

    private void removeCheckingRow() {
        if (checkingHazardRow != null) {
            container.removeView(checkingHazardRow.getView());
            checkingHazardRow = null;
        }
    }

    /**
     * Swaps the placeholder for the real hazard cards; addHazardRows also clears hazardsUpdating
     * and restyles the layout.
     */
    private void refreshHazards() {
        removeCheckingRow();
        addHazardRows();
    }

    /**
     * Method used to automatically scroll to a recently expanded forecast row.
     */
    private void scrollToView(View v) {
        // Treats the ScrollView's bottom edge plus its scroll offset as the lowest visible content
        // coordinate. topDelta is the card's top edge measured from the top of the visible area.
        int scrollBounds = scrollView.getBottom() + scrollView.getScrollY();

        int bottomDelta = v.getBottom() - scrollBounds;
        int topDelta = v.getTop() - scrollView.getScrollY();

        // Aligns the card's top edge when the top is hidden above the view, or when the card
        // overflows the bottom by more than its top sits below the view's top. Example: scrollY
        // 100 and a bottom edge at 800 give bounds 900. A card from 850 to 1200 has topDelta 750
        // and bottomDelta 300. That case falls through to the else branch and scrolls by 300 plus
        // the bottom padding.
        if (topDelta < 0 || bottomDelta > topDelta) {
            int offset;
            if (compactMode) {
                offset = v.getPaddingTop() + v.getPaddingBottom();
            } else {
                // The cast applies to the density alone, so a density of 2.75 gives an offset of
                // 12 pixels.
                offset = (int) v.getResources().getDisplayMetrics().density * 6;
            }
            if (topDelta < 0) {
                // When scrolling up to a card whose top is hidden, only half the margin is left
                // above it.
                offset /= 2;
            }
            scrollView.smoothScrollBy(0, topDelta - offset);
        } else if (bottomDelta > 0) {
            scrollView.smoothScrollBy(0, bottomDelta + v.getPaddingBottom());
        }
    }

    /**
     * Applies CardView elevation and corner rounding if compactMode is true, and removes it
     * otherwise.
     */
    private void applyCardStyle(RowBase r) {
        // A null row is ignored, so callers can pass optional rows such as the placeholder or
        // discussion card without checking them first.
        if (r == null) {
            return;
        }
        CardView v = (CardView) r.getView();
        if (compactMode) {
            v.setCardElevation(cardElevation);
            v.setMaxCardElevation(maxCardElevation);
            v.setRadius(cardRadius);
        } else {
            v.setCardElevation(0);
            v.setMaxCardElevation(0);
            v.setRadius(0);
        }
    }

    private void showHazardError() {
        // The error reuses the placeholder card and creates one first if none exists, so
        // checkingHazardRow is non-null below.
        if (checkingHazardRow == null) {
            showCheckingHazards();
        }
        Hazard h = checkingHazardRow.hazard;
        h.setTitle("Error Downloading Weather Hazards");
        h.setDetailsUrl("There was an error downloading the weather hazards." + " Press the refresh icon to retry.");
        View v = checkingHazardRow.view;
        // Shows the error indicator in place of the progress indicator. refresh then copies the
        // new title and message into the card.
        v.findViewById(Ids.hazardError).setVisibility(View.VISIBLE);
        v.findViewById(Ids.hazardProgress).setVisibility(View.GONE);
        checkingHazardRow.refresh();
    }

    private void applyLayoutState() {
        // The default card style is captured once, from the first child, which must be a CardView.
        // Later calls keep these values even after compact mode changes a card's style.
        if (cardElevation == -1 && container.getChildCount() > 0) {
            CardView v = (CardView) container.getChildAt(0);
            cardElevation = v.getCardElevation();
            maxCardElevation = v.getMaxCardElevation();
            cardRadius = v.getRadius();
        }
        if (compactMode) {
            // Compact mode gives the container 4 dp of padding on every side; full-width mode
            // gives it none.
            int padding = (int) (4 * container.getResources().getDisplayMetrics().density);
            container.setPadding(padding, padding, padding, padding);
        } else {
            container.setPadding(0, 0, 0, 0);
        }
        // All old spacers are removed first so that the child count below covers cards only.
        while (spacerViews.size() > 0) {
            container.removeView((View) spacerViews.remove(0));
        }

        applyCardStyle(checkingHazardRow);
        if (hazardRows != null) {
            for (HazardRow row : hazardRows) {
                applyCardStyle(row);
            }
        }

        applyCardStyle(stationRow);

        applyCardStyle(null);

        if (dayRows != null) {
            for (DayRow row : dayRows) {
                applyCardStyle(row);
            }
        }

        applyCardStyle(discussionRow);

        // Inserts a spacer in front of each card. With cards A, B and C, index 0 gives S A B C,
        // index 2 gives S A S B C, and index 4 gives S A S B S C. addSpacer does nothing in
        // compact mode.
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            addSpacer(2 * i);
        }
    }

    /**
     * With alternating colours on, row 0 gets the even colour, row 1 the odd colour, and so on.
     * Otherwise every card is reset to the default card background colour list.
     */
    private void applyRowColors() {
        if (dayRows == null) {
            return;
        }
        for (int i = 0; i < dayRows.length; i++) {
            CardView v = (CardView) dayRows[i].getView();
            if (alternateRowColors) {
                int color = i % 2 == 0 ? Values.rowEven : Values.rowOdd;
                v.setCardBackgroundColor(container.getResources().getColor(color));
            } else {
                v.setCardBackgroundColor(container.getResources().getColorStateList(Values.cardBackground));
            }
        }
    }

    private void updateStationRow() {
        if (stationRow != null) {
            stationRow.populateObservations();
        }
    }

    void refreshStationIcon() {
        if (stationRow != null) {
            stationRow.refreshIcon();
        }
    }

    /**
     * Label widths are recomputed before each row is redrawn, because collapse pads the
     * temperatures with those widths.
     */
    private void refreshDayStats() {
        if (dayRows == null) {
            return;
        }
        computeLabelWidths();
        for (DayRow row : dayRows) {
            row.refresh();
        }
    }

    private void regroupIcons() {
        if (dayRows != null) {
            final Stopwatch s = new Stopwatch();
            s.start();
            groupRowsByIcon();
            Log.d("ForecastLayoutManager", "grouping icons took " + s.elapsedMillis());
        }
    }

    /**
     * Groups day rows that share an icon so each icon is loaded once and then copied to the
     * other rows.
     */
    private synchronized void groupRowsByIcon() {
        final DayRow[] rows = dayRows;
        final int len = dayRows.length;
        for (int i = 0; i < len; i++) {
            final DayRow row = rows[i];
            final String icon1 = row.day.getDayIcon().getUrl();
            final String icon2 = row.day.getNightIcon().getUrl();
            if (icon1 != null) {
                final ArrayList existing = ((ArrayList) rowsByPrimaryKey.get(icon1));
                if (existing == null) {
                    ArrayList list = new ArrayList(4);
                    list.add(row);
                    rowsByPrimaryKey.put(icon1, list);
                } else if (!existing.contains(row)) {
                    ((ArrayList) rowsByPrimaryKey.get(icon1)).add(row);
                }
            }
            if (icon2 != null) {
                final ArrayList existing = ((ArrayList) rowsBySecondaryKey.get(icon2));
                if (existing == null) {
                    ArrayList list = new ArrayList(4);
                    list.add(row);
                    rowsBySecondaryKey.put(icon2, list);
                } else if (!existing.contains(row)) {
                    ((ArrayList) rowsBySecondaryKey.get(icon2)).add(row);
                }
            }
        }
        for (String key1 : (Set<String>) rowsByPrimaryKey.keySet()) {
            final ArrayList group = (ArrayList) rowsByPrimaryKey.get(key1);
            final DayRow first = (DayRow) group.get(0);
            if (!first.day.getDayIcon().isLoading()) {
                // With only one row in the group no callback is needed, so null is passed.
                Runnable loadRest = group.size() > 1 ? new Runnable() {
                    public void run() {
                        for (int i = 1; i < group.size(); i++) {
                            Icon icon = ((DayRow) group.get(i)).day.getDayIcon();
                            icon.setBitmap(first.day.getDayIcon().getBitmap());
                            icon.loadIntoView(((DayRow) group.get(i)).iconView);
                        }
                    }
                } : null;
                first.day.getDayIcon().loadIntoViewWithCallback(first.iconView, loadRest);
            }
        }
        for (String key2 : (Set<String>) rowsBySecondaryKey.keySet()) {
            final ArrayList group = (ArrayList) rowsBySecondaryKey.get(key2);
            // Night icons go in the night image view when the day has any temperature. Otherwise
            // the row has no separate night section and the main icon view is used.
            final Icon firstIcon = ((DayRow) group.get(0)).day.getNightIcon();
            if (!firstIcon.isLoading()) {
                Runnable loadRest = group.size() > 1 ? new Runnable() {
                    public void run() {
                        for (int i = 1; i < group.size(); i++) {
                            final Icon icon = ((DayRow) group.get(i)).day.getNightIcon();
                            final ImageView view = ((DayRow) group.get(i)).day.hasAnyTemp() ? ((DayRow) group
                                    .get(i)).nightIconView : ((DayRow) group.get(i)).iconView;
                            icon.setBitmap(firstIcon.getBitmap());
                            icon.loadIntoView(view);
                        }
                    }
                } : null;
                firstIcon.loadIntoViewWithCallback(((DayRow) group.get(0)).day.hasAnyTemp() ? ((DayRow) group
                        .get(0)).nightIconView : ((DayRow) group.get(0)).iconView, loadRest);
            }
        }
    }

    /**
     * If layout animations are not allowed, the container's current transition is left as it is.
     * CHANGING is enabled so the container animates when a child card changes height.
     */
    private void setupLayoutTransitions() {
        if (!layoutAnimationsAllowed) {
            return;
        }
        if (!animateLayout) {
            container.setLayoutTransition(null);
            return;
        }
        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View
                    view, int i) {
                // Only the end of the selected card's own transition scrolls to it and stops the
                // follow-scroll; transitions on other cards are ignored.
                if (transitioning && selectedRow != null) {
                    View v = selectedRow.getView();
                    if (v == view) {
                        scrollToView(view);
                        transitioning = false;
                    }
                }
            }

            @Override
            public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup,
                                        View view, int i) {
                transitioning = true;
            }
        });
        container.setLayoutTransition(transition);
    }

    private void addSpacer(int index) {
        // Spacers are used only in full-width mode. An index past the end is skipped, so a spacer
        // is never appended after the last card.
        if (compactMode || index >= container.getChildCount()) {
            return;
        }
        View v = inflater.inflate(Layouts.rowSpacer, container, false);
        container.addView(v, index);
        spacerViews.add(v);
    }

    /**
     * Label widths must be ready before the rows are created, because bindViews ends in collapse,
     * which pads the temperatures with those widths.
     */
    private void buildDayRows() {
        final Day[] forecastDays = forecast.getDays();
        // Compute label widths before the rows are created
        computeLabelWidths();
        dayRows = new DayRow[forecastDays.length];
        for (int i = 0; i < forecastDays.length; i++) {
            View v;
            // A prefetched view is reused when one is available, which avoids inflating on this
            // thread.
            if (!recycledViews.isEmpty()) {
                v = (View) recycledViews.remove(0);
            } else {
                v = inflater.inflate(Layouts.dayCard, container, false);
            }
            DayRow r = new DayRow(v, forecastDays[i]);
            dayRows[i] = r;
            r.bindViews();
            container.addView(v);
        }
    }

    /**
     * Resets the manager to an empty container. The icon-group maps are cleared too, because they
     * hold references to the removed day rows.
     */
    public void clearAll() {
        forecast = null;
        location = null;
        container.removeAllViews();
        dayRows = null;
        selectedRow = null;
        stationRow = null;
        hazardRows = null;
        checkingHazardRow = null;
        discussionRow = null;
        rowsByPrimaryKey.clear();
        rowsBySecondaryKey.clear();
    }

    void clearSelection() {
        selectedRow = null;
    }

    boolean isStationRowExpanded() {
        return stationRow != null && stationRow.isExpanded();
    }

    /**
     * Updates the station binding, observations and icon, then redraws every day row and reloads
     * the grouped icons.
     */
    void refreshRows() {
        if (stationRow != null && forecast != null) {
            stationRow.setStation(forecast.getStation());
        }
        updateStationRow();
        refreshStationIcon();
        refreshDayStats();
        regroupIcons();
    }

    void setAlternateRowColors(boolean b) {
        alternateRowColors = b;
        applyRowColors();
    }

    /**
     * Titles are set in collapse and expand, so refreshRows must redraw each row to apply the new
     * title format.
     */
    void setLongDayText(boolean b) {
        longDayText = b;
        refreshRows();
    }

    void setDarkTheme(boolean b) {
        // Dark colours are only ever applied, never reset, so switching back to light rebuilds
        // every card from scratch using the same forecast.
        if (darkTheme != b && !b) {
            darkTheme = false;
            Forecast oldForecast = forecast;
            clearAll();
            forecast = oldForecast;
            updateForecast(oldForecast, location);
            return;
        }
        darkTheme = b;
        // Rebinding applies dark text colours and returns day and station cards to their collapsed
        // layout, because their bindViews ends in collapse.
        if (stationRow != null) {
            stationRow.bindViews();
        }
        if (dayRows != null) {
            for (DayRow row : dayRows) {
                row.bindViews();
            }
        }
        if (hazardRows != null) {
            for (HazardRow row : hazardRows) {
                row.bindViews();
            }
        }
        if (discussionRow != null) {
            discussionRow.bindViews();
        }
    }

    void setExpandMode(ExpandMode expandMode) {
        if (this.expandMode == expandMode) {
            return;
        }
        // ALL opens every station and day card and ONE collapses everything. MANUAL leaves the
        // rows as they are.
        if (expandMode == ExpandMode.ALL) {
            expandAll();
        } else if (expandMode == ExpandMode.ONE) {
            collapseAll();
        }
        this.expandMode = expandMode;
    }

    void setHidden(boolean hidden) {
        container.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    void setShowDiscussion(boolean show) {
        showDiscussion = show;
        // updateForecast adds, refreshes or removes the discussion card; with no forecast it
        // clears the container.
        updateForecast(forecast, location);
    }

    void setCompactStation(boolean b) {
        // Takes effect only for a station card created afterwards, because the compact or full
        // data layout is chosen when the card is inflated.
        compactStation = b;
    }

    void setCompactMode(boolean compact) {
        compactMode = compact;
        applyLayoutState();
    }

    /**
     * Main entry point for the manager. Any time the forecast is updated, call this method to
     * ensure the views are in sync with the data.
     */
    public synchronized void updateForecast(Forecast f, Location l) {
        // Synchronized so that overlapping updates cannot build rows twice. A null forecast
        // empties the container, and the location is kept only for non-null forecasts.
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        forecast = f;
        if (f == null) {
            clearAll();
            return;
        }
        location = l;

        Log.d("ForecastLayoutManager", "hazard check: " + f.isHazardCheckFinished());
        // Once the hazard check has finished, hazard cards are built or updated; until then, only
        // the placeholder is shown.
        if (f.isHazardCheckFinished()) {
            updateHazards();
        } else {
            showCheckingHazards();
        }

        // The station card appears when observations exist, or when partial data is not allowed
        // and the forecast names a station.
        if (f.hasStationObservations() || (!ForecastFragmentLoader
                .allowPartialData && f.hasStation())) {
            addStationRow();
        }

        if (f.hasDays()) {
            // Day rows are built only when none exist. Later calls redraw the existing rows, which
            // keep the Day objects they were built with.
            if (dayRows == null) {
                buildDayRows();
            }

            // Three cases: create the discussion card when it is wanted and missing, refresh it
            // when it is wanted and present, or remove it when it is not wanted.
            if (showDiscussion && discussionRow == null) {
                View v = inflater.inflate(Layouts.discussionCard, container, false);
                discussionRow = new DiscussionRow(v);
                container.addView(v);
            } else if (showDiscussion) {
                discussionRow.refresh();
            } else if (!showDiscussion && discussionRow != null) {
                container.removeView(discussionRow.getView());
                discussionRow = null;
            }
        }
        // Styling, spacers and colours come after all cards are added so every card, including the
        // new ones, is covered.
        applyLayoutState();
        applyRowColors();
        if (expandMode == ExpandMode.ALL) {
            expandAll();
        }
        refreshRows();
        Log.d("ForecastLayoutManager", "update took " + stopwatch.elapsedMillis());
    }

    void addStationRow() {
        if (stationRow == null) {
            // Moving the start time back one second makes a later updateHazards treat the
            // placeholder as shown long enough, so hazards replace it with no delay.
            hazardCheckStart = System.currentTimeMillis() - 1000;
            final View v = inflater.inflate(Layouts.stationCard, container, false);
            ViewStub dataStub = (ViewStub) v.findViewById(Ids.stationDataStub);
            // The station card's data area is a ViewStub filled with the compact or full layout
            // according to compactStation.
            int detailLayout = compactStation ? Layouts.stationDataCompact : Layouts.stationData;
            dataStub.setLayoutResource(detailLayout);
            dataStub.inflate();
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stationRow.toggle();
                }
            });
            // The row exists only when a forecast is present. bindViews fills its fields and
            // collapses it before the card is inserted after the hazard cards.
            if (forecast != null) {
                stationRow = new StationRow(v, forecast.getStation());
                stationRow.bindViews();
                container.addView(v, countLayoutSlots());
            }
        }
    }

    /**
     * Day card. Collapsed, it shows the name and right-aligned high and low temperatures.
     * Expanded, it shows the date, a long description and, when both temperatures exist, a
     * separate night section.
     */
    private class DayRow extends DayRowBase {
        TextView detailView;
        TextView nightLabelView, nightValueView;
        ImageView nightIconView;
        TextView lowView;
        TextView highView;

        DayRow(View v, Day d) {
            super(v, d);
            setupTransitions();
        }

        /**
         * Restores the one-line layout: title with or without the date, padded temperatures, and
         * the short description. The high temperature sits left of the low one, and the low one
         * loses its BELOW rule, because a rule value of 0 removes it.
         */
        @Override
        public void collapse() {
            if (longDayText) {
                titleView.setText(String.format("%s - %s", day.getName(), day.getDate()));
            } else {
                titleView.setText(day.getName());
            }
            highView.setVisibility(View.VISIBLE);
            lowView.setVisibility(View.VISIBLE);

            highView.setText(padLabelText(day.getHighTemp(forecast.getUnits()), highLabelWidth));
            lowView.setText(padLabelText(day.getLowTemp(forecast.getUnits()), lowLabelWidth));

            detailView.setVisibility(View.GONE);
            summaryView.setText(day.getDescription());
            nightLabelView.setVisibility(View.GONE);
            nightValueView.setVisibility(View.GONE);
            nightIconView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) highView
                    .getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, Ids.dayLow);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            highView.setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) lowView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
            lowView.setLayoutParams(params);

            expanded = false;
        }

        @Override
        public void expand() {
            // A click can arrive after clearAll, so this logs to Crashlytics and leaves the row as
            // it is rather than reading units from a null forecast.
            if (forecast == null) {
                FirebaseCrashlytics.getInstance().log("Forecast == null while trying to expand row");
                return;
            }

            titleView.setText(String.format("%s - %s", day.getName(), day.getDate()));
            detailView.setVisibility(View.VISIBLE);
            summaryView.setText("");
            // A period with a high shows its long description. If it also has a low, the night
            // section appears, the high moves to the card's right edge and the low sits below the
            // detail text. Without a low, the low label is hidden.
            if (day.hasHighTemp()) {
                detailView.setText(day.getDescLong(forecast.getUnits()));
                if (day.hasLowTemp()) {
                    nightLabelView.setVisibility(View.VISIBLE);
                    nightValueView.setVisibility(View.VISIBLE);
                    nightIconView.setVisibility(View.VISIBLE);
                    // Falls back to "<name> Night" when the day has no separate night name.
                    if (day.getNameNight() != null) {
                        nightLabelView.setText(day.getNameNight());
                    } else {
                        nightLabelView.setText(String.format("%s Night", day.getName()));
                    }
                    nightValueView.setText(day.getDescLongNight(forecast.getUnits()));
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) highView
                            .getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    highView.setLayoutParams(params);
                    params = (RelativeLayout.LayoutParams) lowView.getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, Ids.dayDetail);
                    lowView.setLayoutParams(params);

                } else {
                    lowView.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) highView
                            .getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    highView.setLayoutParams(params);
                }

            } else {
                // A night-only period hides the high label and shows the night description as the
                // detail text.
                highView.setVisibility(View.INVISIBLE);
                detailView.setText(day.getDescLongNight(forecast.getUnits()));
            }
            expanded = true;
        }

        @Override
        public void setupTransitions() {
            if (!layoutAnimationsAllowed) {
                return;
            }
            ViewGroup container = this.view.findViewById(Ids.dayContent);
            if (animateLayout) {
                LayoutTransition transition = new LayoutTransition();
                transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                container.setLayoutTransition(transition);
            } else {
                container.setLayoutTransition(null);
            }
        }

        /**
         * Looks up the child views, applies dark text colours when the theme is dark, and ends
         * collapsed, so the label widths must already be computed.
         */
        public void bindViews() {
            highView = (TextView) this.view.findViewById(Ids.dayHigh);
            lowView = (TextView) this.view.findViewById(Ids.dayLow);
            detailView = (TextView) this.view.findViewById(Ids.dayDetail);
            nightLabelView = (TextView) this.view.findViewById(Ids.nightLabel);
            nightValueView = (TextView) this.view.findViewById(Ids.nightDetail);
            nightIconView = (ImageView) this.view.findViewById(Ids.nightIcon);

            if (darkTheme) {
                detailView.setTextColor(view.getResources().getColor(Values.darkText));
                nightValueView.setTextColor(view.getResources().getColor(Values.darkText));
                summaryView.setTextColor(view.getResources().getColor(Values.darkText));
            }
            collapse();
        }
    }

    private abstract class DayRowBase extends RowBase {
        protected Day day;
        TextView summaryView;
        TextView titleView;
        ImageView iconView;

        /**
         * Binds the title, summary and icon views shared by day rows. The dark summary colour is
         * applied here, when the row is created.
         */
        DayRowBase(View v, Day d) {
            super(v);
            setDay(d);
            titleView = (TextView) view.findViewById(Ids.rowTitle);
            summaryView = (TextView) view.findViewById(Ids.rowSummary);
            iconView = (ImageView) view.findViewById(Ids.rowIcon);
            if (darkTheme) {
                summaryView.setTextColor(view.getResources().getColor(Values.darkText));
            }
        }

        protected void setDay(Day d) {
            day = d;
        }
    }

    private abstract class RowBase {
        boolean expanded;
        protected View view;

        /**
         * The click listener is attached before any subclass field is set, so subclass views are
         * found later, in their own constructors or in bindViews.
         */
        RowBase(View v) {
            this.view = v;
            expanded = false;
            attachClickListener();
        }

        public View getView() {
            return view;
        }

        boolean isExpanded() {
            return expanded;
        }

        /**
         * Redraws the row in its current state without changing whether it is expanded.
         */
        public void refresh() {
            if (expanded) {
                expand();
            } else {
                collapse();
            }
        }

        void toggle() {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
        }

        public abstract void expand();

        public abstract void collapse();

        public abstract void setupTransitions();

        private void attachClickListener() {
            final RowBase row = this;
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Clicks are ignored once the forecast has been cleared.
                    if (forecast == null) {
                        return;
                    }
                    // In ALL mode a day row acts for the whole list: clicking an expanded day
                    // collapses everything, and clicking a collapsed day expands all station and
                    // day rows.
                    if (expandMode == ExpandMode.ALL && row instanceof DayRowBase) {
                        if (row.expanded) {
                            collapseAll();
                        } else {
                            expandAll();
                        }
                    } else {
                        // Toggle without layout animation when a non-day row is clicked while the
                        // selected row is expanded
                        if (selectedRow != null && selectedRow.expanded && !(row instanceof
                                DayRowBase)) {
                            // While the selected row is expanded, a non-day row toggles with its
                            // own animation switched off. setupTransitions reads animateLayout, so
                            // it runs once with the flag off and again after the flag is restored.
                            boolean old = animateLayout;
                            animateLayout = false;
                            row.setupTransitions();
                            toggle();
                            animateLayout = old;
                            row.setupTransitions();
                        } else {
                            toggle();
                        }
                        // In ONE mode the previously selected row closes when a different row is
                        // clicked, so only one row stays open.
                        if (expandMode == ExpandMode.ONE && selectedRow != null && row != selectedRow) {
                            selectedRow.collapse();
                        }
                    }
                    selectedRow = row;
                }
            });
        }
    }

    /**
     * Card holding the forecast discussion text. A long press offers copy and share.
     */
    private class DiscussionRow extends RowBase {
        private TextView titleView;
        private TextView bodyView;

        DiscussionRow(View v) {
            super(v);
            setupTransitions();
            bindViews();
        }

        @Override
        public void collapse() {
            bodyView.setVisibility(View.GONE);
            expanded = false;
        }

        @Override
        public void expand() {
            // Shows a placeholder message until the forecast has its discussion. updateForecast
            // calls refresh, which runs expand again and fills in the text.
            bodyView.setVisibility(View.VISIBLE);

            if(forecast.hasDiscussion()) {
                bodyView.setText(forecast.getDiscussion());
            } else {
                bodyView.setText("Loading...");
            }

            expanded = true;
        }

        @Override
        public void setupTransitions() {
            if (!layoutAnimationsAllowed) {
                return;
            }
            // Zero start delays on the card's content group make the body appear and disappear
            // without a pause.
            ViewGroup container = view.findViewById(Ids.cardContent);
            if (animateLayout) {
                LayoutTransition transition = new LayoutTransition();
                transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                container.setLayoutTransition(transition);
            } else {
                container.setLayoutTransition(null);
            }
        }

        public void bindViews() {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu p = new PopupMenu(DiscussionRow.this.view.getContext(), titleView);
                    p.getMenu().add(1, 0, 0, "Copy");
                    p.getMenu().add(1, 1, 0, "Share");
                    p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Item 0 copies the discussion to the clipboard. Item 1 sends it as
                            // plain text through the system share chooser.
                            switch (menuItem.getItemId()) {
                                case 0:
                                    ClipboardManager cm = (ClipboardManager) DiscussionRow.this.view
                                            .getContext().getSystemService(Context
                                                    .CLIPBOARD_SERVICE);
                                    if (cm != null) {
                                        cm.setPrimaryClip(ClipData.newPlainText
                                                ("Forecast Discussion", forecast.getDiscussion
                                                        ()));
                                    }
                                    break;
                                case 1:
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Forecast " +
                                            "Discussion");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, forecast.getDiscussion
                                            ());
                                    DiscussionRow.this.view.getContext().startActivity(Intent.createChooser(sendIntent, "Share"));
                                    break;
                            }
                            return true;
                        }
                    });
                    p.show();
                    return true;
                }
            });

            titleView = (TextView) view.findViewById(Ids.discussionTitle);
            bodyView = (TextView) view.findViewById(Ids.discussionBody);
            titleView.setBackgroundColor(view.getResources().getColor(Values.discussionHeader));
            if (darkTheme) {
                titleView.setTextColor(view.getResources().getColor(Values.darkText));
                bodyView.setTextColor(view.getResources().getColor(Values.darkText));
            }
        }
    }

    /**
     * Card for one weather hazard; the title bar is coloured by the hazard, and the body shows the
     * hazard's details text.
     */
    private class HazardRow extends RowBase {
        private Hazard hazard;
        private TextView titleView;
        private TextView bodyView;

        HazardRow(CardView v, Hazard h) {
            super(v);
            setupTransitions();
            hazard = h;
            bindViews();
        }

        @Override
        public void collapse() {
            bodyView.setVisibility(View.GONE);
            expanded = false;
        }

        @Override
        public void expand() {
            // In browser mode the hazard is handed to the hosting context, which must be a
            // WeatherView. The row then stays collapsed, so every click opens the message again.
            if (openHazardInBrowser) {
                ((WeatherView) inflater.getContext()).showMessage(hazard
                        .getTitle(), hazard.getDetailsUrl(), 1);

            } else {
                bodyView.setText(hazard.getDetailsUrl());
                bodyView.setVisibility(View.VISIBLE);
                expanded = true;
            }
        }

        @Override
        public void refresh() {
            titleView.setText(hazard.getTitle());
            bodyView.setText(hazard.getDetailsUrl());
        }

        @Override
        public void setupTransitions() {
            if (!layoutAnimationsAllowed) {
                return;
            }
            ViewGroup container = view.findViewById(Ids.cardContent);
            if (animateLayout) {
                LayoutTransition transition = new LayoutTransition();
                transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                container.setLayoutTransition(transition);
            } else {
                container.setLayoutTransition(null);
            }
        }

        /**
         * The long-press menu copies or shares the hazard title and details text. The title bar
         * takes the hazard's own colour.
         */
        public void bindViews() {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu p = new PopupMenu(HazardRow.this.view.getContext(), titleView);
                    p.getMenu().add(1, 0, 0, "Copy");
                    p.getMenu().add(1, 1, 0, "Share");
                    p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case 0:
                                    ClipboardManager cm = (ClipboardManager) HazardRow.this.view.getContext()
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (cm != null) {
                                        cm.setPrimaryClip(ClipData.newPlainText(hazard.getTitle(),
                                                hazard.getDetailsUrl()));
                                    }
                                    break;
                                case 1:
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, hazard
                                            .getTitle());
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, hazard.getDetailsUrl());
                                    HazardRow.this.view.getContext().startActivity(Intent.createChooser(sendIntent, "Share"));
                                    break;
                            }
                            return true;
                        }
                    });
                    p.show();
                    return true;
                }
            });

            titleView = (TextView) view.findViewById(Ids.hazardTitle);
            titleView.setText(hazard.getTitle());
            titleView.setBackgroundColor(hazard.getColor(view.getResources()));
            bodyView = (TextView) view.findViewById(Ids.hazardBody);
            if (darkTheme) {
                titleView.setTextColor(view.getResources().getColor(Values.darkText));
                bodyView.setTextColor(view.getResources().getColor(Values.darkText));
            }
        }
    }

    /**
     * Card for current conditions at the nearest station. Collapsed, it shows temperature, summary
     * and a short wind readout. Expanded, it adds the full conditions block, feels-like
     * temperature and gust details.
     */
    private class StationRow extends RowBase {
        private Station station;
        private TextView sourceLabelView;
        private TextView timestampView;
        private TextView stationNameView;
        private TextView distanceView;
        private TextView elevationView;
        private TextView titleView;
        private ImageView iconView;
        private TextView summaryView;
        private TextView temperatureView;
        private TextView collapsedLabelView;
        private TextView expandedLabelView;
        private TextView windDirCollapsedView;
        private TextView windSpeedCollapsedView;
        private TextView windLabelView;
        private TextView speedUnitView;
        private TextView gustLabelView;
        private TextView gustUnitView;
        private RelativeLayout currentLayout;
        private LinearLayout detailsLayout;
        private TextView humidityView;
        private TextView pressureView;
        private TextView dewPointView;
        private TextView visibilityView;
        private TextView sunriseView;
        private TextView sunsetView;
        private ImageButton refreshButton;
        private TextView sourceLinkView;
        private TextView feelsLikeView;
        private TextView speedUnitCollapsedView;
        private TextView windSpeedView;
        private TextView windGustView;
        private TextView windDirView;

        /**
         * Views are not looked up here; addStationRow must call bindViews before the row is drawn
         * or refreshed.
         */
        StationRow(View v, Station s) {
            super(v);
            setStation(s);
            setupTransitions();
        }

        /**
         * Swaps the expanded wind, gust and feels-like views for their collapsed versions, and
         * keeps the summary left of the collapsed label.
         */
        @Override
        public void collapse() {
            currentLayout.setVisibility(View.GONE);

            expandedLabelView.setVisibility(View.GONE);
            feelsLikeView.setVisibility(View.GONE);
            collapsedLabelView.setVisibility(View.VISIBLE);
            windSpeedCollapsedView.setVisibility(View.VISIBLE);
            speedUnitCollapsedView.setVisibility(View.VISIBLE);
            windDirCollapsedView.setVisibility(View.VISIBLE);
            windLabelView.setVisibility(View.GONE);
            windSpeedView.setVisibility(View.GONE);
            speedUnitView.setVisibility(View.GONE);
            windDirView.setVisibility(View.GONE);
            gustLabelView.setVisibility(View.GONE);
            windGustView.setVisibility(View.GONE);
            gustUnitView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) summaryView
                    .getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, Ids.collapsedLabel);
            summaryView.setLayoutParams(params);

            expanded = false;
        }

        /**
         * The reverse of collapse; the summary now sits left of the expanded label.
         */
        @Override
        public void expand() {
            currentLayout.setVisibility(View.VISIBLE);

            expandedLabelView.setVisibility(View.VISIBLE);
            feelsLikeView.setVisibility(View.VISIBLE);
            collapsedLabelView.setVisibility(View.GONE);
            windSpeedCollapsedView.setVisibility(View.GONE);
            speedUnitCollapsedView.setVisibility(View.GONE);
            windDirCollapsedView.setVisibility(View.GONE);
            windLabelView.setVisibility(View.VISIBLE);
            windSpeedView.setVisibility(View.VISIBLE);
            speedUnitView.setVisibility(View.VISIBLE);
            windDirView.setVisibility(View.VISIBLE);
            gustLabelView.setVisibility(View.VISIBLE);
            windGustView.setVisibility(View.VISIBLE);
            gustUnitView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) summaryView
                    .getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, Ids.expandedLabel);
            summaryView.setLayoutParams(params);

            expanded = true;
        }

        @Override
        public void setupTransitions() {
            if (!layoutAnimationsAllowed) {
                return;
            }
            // Unlike the other cards, the transition is set on the card itself, with CHANGING
            // enabled, so the card animates its own height.
            if (animateLayout) {
                LayoutTransition transition = new LayoutTransition();
                transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
                transition.setStartDelay(LayoutTransition.APPEARING, 0);
                transition.enableTransitionType(LayoutTransition.CHANGING);
                ((ViewGroup) view).setLayoutTransition(transition);
            } else {
                ((ViewGroup) view).setLayoutTransition(null);
            }
        }

        public void bindViews() {
            currentLayout = (RelativeLayout) view.findViewById(Ids.stationCurrent);
            sourceLabelView = (TextView) view.findViewById(Ids.sourceLabel);
            detailsLayout = (LinearLayout) view.findViewById(Ids.sourceLayout);
            sourceLinkView = (TextView) view.findViewById(Ids.sourceLink);
            titleView = (TextView) view.findViewById(Ids.rowTitle);
            summaryView = (TextView) view.findViewById(Ids.rowSummary);
            iconView = (ImageView) view.findViewById(Ids.rowIcon);
            temperatureView = (TextView) view.findViewById(Ids.obsTemperature);
            expandedLabelView = (TextView) view.findViewById(Ids.expandedLabel);
            feelsLikeView = (TextView) view.findViewById(Ids.obsFeelsLike);
            collapsedLabelView = (TextView) view.findViewById(Ids.collapsedLabel);
            windSpeedCollapsedView = (TextView) view.findViewById(Ids.windSpeedCollapsed);
            speedUnitCollapsedView = (TextView) view.findViewById(Ids.speedUnitCollapsed);
            windDirCollapsedView = (TextView) view.findViewById(Ids.windDirCollapsed);
            windLabelView = (TextView) view.findViewById(Ids.windLabel);
            windSpeedView = (TextView) view.findViewById(Ids.windSpeed);
            speedUnitView = (TextView) view.findViewById(Ids.speedUnit);
            windDirView = (TextView) view.findViewById(Ids.windDir);
            gustLabelView = (TextView) view.findViewById(Ids.gustLabel);
            windGustView = (TextView) view.findViewById(Ids.windGust);
            gustUnitView = (TextView) view.findViewById(Ids.gustUnit);
            humidityView = (TextView) view.findViewById(Ids.obsHumidity);
            pressureView = (TextView) view.findViewById(Ids.obsPressure);
            dewPointView = (TextView) view.findViewById(Ids.obsDewpoint);
            visibilityView = (TextView) view.findViewById(Ids.obsVisibility);
            sunriseView = (TextView) view.findViewById(Ids.sunrise);
            sunsetView = (TextView) view.findViewById(Ids.sunset);
            stationNameView = (TextView) view.findViewById(Ids.stationName);
            distanceView = (TextView) view.findViewById(Ids.stationDistance);
            elevationView = (TextView) view.findViewById(Ids.stationElevation);
            timestampView = (TextView) view.findViewById(Ids.obsTimestamp);
            // The refresh button is hidden when Google Play services is unavailable on the device.
            refreshButton = (ImageButton) getView().findViewById(Ids.refreshButton);
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getView()
                    .getContext()) != ConnectionResult.SUCCESS) {
                refreshButton.setVisibility(View.GONE);
            }
            // The row starts collapsed and its fields are filled from the station's observations
            // at once.
            collapse();
            populateObservations();
        }

        protected void setStation(Station s) {
            station = s;
        }

        void populateObservations() {
            Observations o = station.getObservations();
            // Without observations only the summary is set, and every other field keeps its
            // previous text.
            if (o == null) {
                summaryView.setText("No data");
                return;
            }
            // The source details appear when the application flag is on. They also appear during a
            // forced refresh whose observation station id matches one particular provider id.
            boolean showCurrentConditions = WeatherApplication.showObservationSource;

            if (!showCurrentConditions) {
                if (ObservationLoader.forceRefresh) {
                    String id = o.getStationId();
                    if (id.equals("Synoptic")) {
                        showCurrentConditions = true;
                    }
                }
            }

            sourceLabelView.setVisibility(showCurrentConditions ? View.VISIBLE : View.GONE);
            detailsLayout.setVisibility(showCurrentConditions ? View.VISIBLE : View.GONE);
            sourceLinkView.setClickable(true);
            sourceLinkView.setMovementMethod(LinkMovementMethod.getInstance());
            String s;
            // With the flag on, the link text is the station id and its target is the station
            // name. Otherwise a fixed attribution link is shown. Html.fromHtml is called with the
            // legacy mode flag on API 24 and above, and without it on older versions.
            if (WeatherApplication.showObservationSource) {
                s = "<a href='" + o.getStationName() + "'>" + o.getStationId() + "</a>";
            } else {
                s = "Data Aggregated by <a href='http://synopticdata.com'>Synoptic</a>";
            }
            sourceLinkView.setText(Build.VERSION.SDK_INT >= 24 ? (Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)) : Html.fromHtml(s));
            summaryView.setText(o.hasText() ? o.getText() : "No data");

            Units units = forecast.getUnits();

            String text = o.hasTemperature() ? o.getRoundedTemperature(units) + units.getTemperatureSymbol() : "--";
            temperatureView.setText(text);
            text = !o.hasWindChill() ? "--" : o.getApparentTemperature(units) + units.getTemperatureSymbol();
            feelsLikeView.setText(text);
            // Both the collapsed and the expanded wind views get the same speed and unit. Without
            // a speed they show "--" and the collapsed unit becomes a blank.
            if (o.hasWindSpeed()) {
                text = String.valueOf(o.getRoundedWindSpeed(units));
                windSpeedCollapsedView.setText(text);
                windSpeedView.setText(text);
                text = units.getSpeedUnitName();
                speedUnitCollapsedView.setText(text);
                speedUnitView.setText(text);
            } else {
                windSpeedCollapsedView.setText("--");
                windSpeedView.setText("--");
                speedUnitCollapsedView.setText(" ");
            }
            // Wind direction is shown only when it is valid and the speed is above zero, so calm
            // air shows no direction.
            if (o.hasValidWindDirection() && o.getWindSpeed() > 0d) {
                text = o.getWindDirectionMedium();
                windDirCollapsedView.setText(text);
                windDirView.setText(text);
            } else {
                windDirCollapsedView.setText("");
                windDirView.setText("");
            }
            if (o.hasWindGust()) {
                text = String.valueOf(o.getRoundedGust(units));
                windGustView.setText(text);
            } else {
                windGustView.setText("--");
            }
            text = units.getSpeedUnitName();
            gustUnitView.setText(text);

            text = o.hasRelativeHumidity() ? o.getRelativeHumidityRounded() + "%" : "--";
            humidityView.setText(text);

            if (o.hasBarometricPressure()) {
                // The station elevation is converted with feetToMeters before it is passed into
                // the pressure conversion. A NaN result shows the same padded dash as missing
                // pressure.
                double pressure = o.convertPressure(UnitConverter.feetToMeters(station
                        .getElevation()), units);
                if (Double.isNaN(pressure)) {
                    text = "         --";
                } else {
                    text = String.format("%s %s", pressure, units.getPressureUnitName());
                }
                pressureView.setText(text);
            } else {
                pressureView.setText("         --");
            }

            text = o.hasDewpoint() ? o.getDewpointRounded(units) + units
                    .getTemperatureUnitName() : "--";
            dewPointView.setText(text);
            text = o.hasVisibility() ? o.getRoundedVisibility(units) + " " +
                    o.getDistanceUnitName(units) : "--";
            visibilityView.setText(text);
            text = forecast.getSunrise() == null ? "--" : forecast.getSunrise();
            sunriseView.setText(text);
            text = forecast.getSunset() == null ? "--" : forecast.getSunset();
            sunsetView.setText(text);
            // Shows the station id followed by its name in parentheses when a non-empty name
            // exists. Without an id, it shows the name alone, or "--".
            if (station.getId() == null) {
                stationNameView.setText(station.getName() != null ? station
                        .getName() : "--");
            } else {
                text = station.getId();
                if (station.getName() != null && !station.getName().isEmpty()) {
                    text += " (" + station.getName() + ")";
                }
                stationNameView.setText(text);
            }
            double d = station.getDistance(units);
            text = station.hasDistance() ? d +
                    " " + units.getDistanceUnit() + " away" : "--";
            distanceView.setText(text);
            text = station.hasElevation() ? station.getElevationText(units) : "--";
            elevationView.setText(text);
            text = station.getTimeStampText();
            timestampView.setText(text);
            // Observations whose timestamp is not recent get a warning icon beside the title and a
            // stale background behind the time.
            boolean recent = ObservationLoader
                    .isRecentDate(DateUtils.parseTimeStamp(station.getObservations().getTimeStamp()));
            if (!recent) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(Drawables.staleWarning, 0, 0, 0);
                timestampView.setBackgroundResource(Values.staleBackground);
            } else {
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                timestampView.setBackgroundColor(0);
            }
        }

        /**
         * Loads the observation icon only when it has a URL and still needs loading. Otherwise it
         * shows the default bitmap.
         */
        void refreshIcon() {
            Observations o = station.getObservations();
            Bitmap bitmap;
            if (o != null && o.getIcon().hasUrl()) {
                if (o.getIcon().needsLoad()) {
                    o.getIcon().loadIntoView(iconView);
                }
            } else {
                bitmap = Icon.loadDefaultBitmap(getView().getContext());
                iconView.setImageBitmap(bitmap);
            }
        }
    }
}
