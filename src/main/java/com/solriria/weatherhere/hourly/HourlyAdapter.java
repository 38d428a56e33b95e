/*
 * Supplies RecyclerView rows of hourly forecast values from a Hours object, with one text view per
 * column and a visibleColumns mask deciding which columns are shown. Every row holds its own
 * scroll view, and the adapter keeps one shared scroll offset. A row's scroll listener stores its
 * offset and runs the onScroll Runnable, and a global layout listener on each attached row scrolls
 * it back to the stored offset. setCompactLayout() or setFullLayout() picks the row layout and,
 * with it, whether the vertical or the horizontal offset is restored.
 */
package com.solriria.weatherhere.hourly;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.model.Hours;
import com.solriria.weatherhere.util.ObservableHorizontalScrollView;
import com.solriria.weatherhere.util.ObservableScrollView;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;
import weather.util.UnitConverter;

public class HourlyAdapter extends RecyclerView.Adapter {

    private Hours hours;
    /**
     * Indexes 0 to 10 show or hide the value columns in bindRow, and index 11 turns on shading for
     * rows whose daytime flag is false, so the array needs at least twelve entries.
     */
    private boolean[] visibleColumns;
    private Runnable onScroll;
    /**
     * Shared offsets written by whichever row scrolled last; on layout, compact rows restore only
     * scrollY and full rows only scrollX.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Starts at 0, so setCompactLayout() or setFullLayout() has to run before the first
     * onCreateViewHolder inflates it.
     */
    private int layoutId;

    public HourlyAdapter(Hours hours, boolean[] visibleColumns, Runnable runnable) {
        this.hours = hours;
        this.visibleColumns = visibleColumns;
        onScroll = runnable;
    }

    @Override
    public int getItemCount() {
        // bindRow indexes every per-hour array with the same position, so each array must hold at
        // least totalCount() entries.
        return hours.totalCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((HourlyViewHolder) holder, position);
    }

    public void setCompactLayout() {
        layoutId = LayoutIds.hourlyRowCompact;
    }

    public void setFullLayout() {
        layoutId = LayoutIds.hourlyRowFull;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public boolean isCompact() {
        return layoutId == LayoutIds.hourlyRowCompact;
    }

    @Override
    public HourlyViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        View view = LayoutInflater.from(group.getContext()).inflate(layoutId, group, false);
        // The layout must contain one of these two ids; rowScroll is used when both exist.
        View scrollView = view.findViewById(ViewIds.rowScroll);
        View fallbackScrollView = view.findViewById(ViewIds.rowScrollFallback);
        if (scrollView == null) {
            scrollView = fallbackScrollView;
        }

        // Any view that is not an ObservableScrollView is cast to the horizontal type, so a row
        // layout may contain only these two kinds.
        if (scrollView instanceof ObservableScrollView) {
            ((ObservableScrollView) scrollView).setScrollViewListener(new ObservableScrollView.ScrollListener2() {
                @Override
                public void onScrolled(ObservableScrollView scrollView, int scrollX, int scrollY, int oldX, int oldY) {
                    setScrollY(scrollY);
                    if (onScroll != null) {
                        onScroll.run();
                    }
                }
            });
        } else {
            ((ObservableHorizontalScrollView) scrollView).setScrollViewListener(new ObservableHorizontalScrollView.HorizontalScrollListener2() {
                @Override
                public void onScrolled(ObservableHorizontalScrollView scrollView, int scrollX, int scrollY, int oldX, int oldY) {
                    setScrollX(scrollX);
                    if (onScroll != null) {
                        onScroll.run();
                    }
                }
            });
        }

        final View scrollTarget = scrollView;
        // On every layout pass the row scrolls to the shared offset on one axis and keeps its own
        // position on the other, which lines a new or recycled row up with rows already scrolled.
        // Example: after a full row is scrolled to x 240, the next full row laid out calls
        // scrollTo(240, its own y).
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isCompact()) {
                    scrollTarget.scrollTo(scrollTarget.getScrollX(), getScrollY());
                } else {
                    scrollTarget.scrollTo(getScrollX(), scrollTarget.getScrollY());
                }
            }
        };
        // The layout listener is added only while the row is attached and removed on detach, so
        // detached rows get no layout callbacks and each attach adds the listener once.
        scrollTarget.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });

        return new HourlyViewHolder(view);
    }

    public void bindRow(HourlyAdapter.HourlyViewHolder holder, int position) {
        // Positions totalCount() - 1 and totalCount() of the parent Hours get translucent white,
        // so two adjacent rows are highlighted. Every branch sets a color because a recycled
        // holder would otherwise keep its last one.
        if (hours.hasParent() && (position == hours.getParent().totalCount() - 1 || position == hours.getParent().totalCount())) {
            holder.rowView.setBackgroundColor(0x40ffffff);
        } else if (visibleColumns[11] && hours.getDaytimeFlags() != null && !hours.getDaytimeFlags()[position]) {
            holder.rowView.setBackgroundColor(0x33000000);
        } else {
            holder.rowView.setBackgroundColor(0x00000000);
        }

        holder.hourLabel.setText(hours.getHourLabels()[position]);
        // These three columns all go through formatPressure, each with its own array.
        holder.temperatureText.setText(hours.formatPressure(hours.getTemperatures(), position));
        holder.feelsLikeText.setText(hours.formatPressure(hours.getFeelsLike(), position));
        holder.dewPointText.setText(hours.formatPressure(hours.getDewPoints(), position));

        // A null wind speed clears the cell instead of leaving text from a recycled row. Otherwise
        // the compass abbreviation from getAirQualities() at this position is prefixed with a
        // space: an abbreviation "NW" and a speed "12" show as "NW 12", and a null abbreviation
        // shows the speed alone.
        String conditions = hours.formatPrecip(hours.getWindSpeeds(), position);
        if (conditions != null) {
            String directionAbbr = UnitConverter.degreesToCompass(hours.getAirQualities()[position], UnitConverter.compassAbbreviations);
            holder.windSpeedText.setText((directionAbbr != null ? directionAbbr + " " : "") + conditions);
        } else {
            holder.windSpeedText.setText("");
        }

        holder.windGustsText.setText(hours.formatPrecip(hours.getWindGusts(), position));
        holder.precipChanceText.setText(hours.formatPercent(hours.getPrecipChances(), position));
        holder.liquidPrecipText.setText(hours.formatDecimal(hours.getPrecipAmounts(), position));
        holder.snowText.setText(hours.formatDecimal(hours.getAdjustedPrecip(), position));
        holder.humidityText.setText(hours.formatPercent(hours.getHumidities(), position));
        holder.cloudText.setText(hours.formatPercent(hours.getCloudCovers(), position));
        holder.pressureText.setText(hours.formatWithUnits(hours.getPressures(), position));

        // Visibility is set on every bind because a recycled holder keeps its previous state; GONE
        // frees the column's space instead of leaving a blank.
        holder.temperatureText.setVisibility(visibleColumns[0] ? View.VISIBLE : View.GONE);
        holder.feelsLikeText.setVisibility(visibleColumns[1] ? View.VISIBLE : View.GONE);
        holder.dewPointText.setVisibility(visibleColumns[2] ? View.VISIBLE : View.GONE);
        holder.windSpeedText.setVisibility(visibleColumns[3] ? View.VISIBLE : View.GONE);
        holder.windGustsText.setVisibility(visibleColumns[4] ? View.VISIBLE : View.GONE);
        holder.precipChanceText.setVisibility(visibleColumns[5] ? View.VISIBLE : View.GONE);
        holder.liquidPrecipText.setVisibility(visibleColumns[6] ? View.VISIBLE : View.GONE);
        holder.snowText.setVisibility(visibleColumns[7] ? View.VISIBLE : View.GONE);
        holder.humidityText.setVisibility(visibleColumns[8] ? View.VISIBLE : View.GONE);
        holder.cloudText.setVisibility(visibleColumns[9] ? View.VISIBLE : View.GONE);
        holder.pressureText.setVisibility(visibleColumns[10] ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the row's text views once at creation so bindRow does no lookups; an id missing
     * from the inflated layout leaves its field null.
     */
    public static class HourlyViewHolder extends RecyclerView.ViewHolder {

        public View rowView;
        public TextView hourLabel;
        public TextView temperatureText;
        public TextView feelsLikeText;
        public TextView dewPointText;
        public TextView windSpeedText;
        public TextView windGustsText;
        public TextView precipChanceText;
        public TextView liquidPrecipText;
        public TextView snowText;
        public TextView humidityText;
        public TextView cloudText;
        public TextView pressureText;

        public HourlyViewHolder(View view) {
            super(view);
            rowView = view;
            hourLabel = (TextView) view.findViewById(ViewIds.hourLabel);
            temperatureText = (TextView) view.findViewById(ViewIds.temperatureText);
            feelsLikeText = (TextView) view.findViewById(ViewIds.feelsLikeText);
            dewPointText = (TextView) view.findViewById(ViewIds.dewPointText);
            windSpeedText = (TextView) view.findViewById(ViewIds.windSpeedText);
            windGustsText = (TextView) view.findViewById(ViewIds.windGustsText);
            precipChanceText = (TextView) view.findViewById(ViewIds.precipChanceText);
            liquidPrecipText = (TextView) view.findViewById(ViewIds.liquidPrecipText);
            snowText = (TextView) view.findViewById(ViewIds.snowText);
            humidityText = (TextView) view.findViewById(ViewIds.humidityText);
            cloudText = (TextView) view.findViewById(ViewIds.cloudText);
            pressureText = (TextView) view.findViewById(ViewIds.pressureText);
        }
    }
}
