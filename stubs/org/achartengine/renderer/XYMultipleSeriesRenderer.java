/*
 * Holds the chart settings as plain fields, with the x and y range starting unset at
 * Double.MAX_VALUE and its negative.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for achartengine's XYMultipleSeriesRenderer (the chart library is not served): the shared
 * settings of a chart (visible x and y range, pan and zoom limits, margins, grid, labels, legend) and
 * one XYSeriesRenderer per series.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private double xAxisMin = Double.MAX_VALUE;
    private double xAxisMax = -Double.MAX_VALUE;
    private double yAxisMin = Double.MAX_VALUE;
    private double yAxisMax = -Double.MAX_VALUE;
    private double[] panLimits;
    /**
     * The zoom limits and the zoom, y pan, grid, axes, legend and numeric label settings below are
     * only stored in this stub and change neither drawing nor gestures, while achartengine applies
     * them.
     */
    private double[] zoomLimits;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean externalZoomEnabled;
    private double zoomInLimitX;
    private boolean antialiasing = true;
    private float pointSize = 3;
    private double barSpacing;
    private int marginsColor = Color.TRANSPARENT;
    private int[] margins = new int[] {20, 30, 10, 20};
    private boolean showGrid;
    private boolean showCustomTextGrid;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private boolean showAxes = true;
    private boolean showLegend = true;
    private boolean fitLegend;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private int xLabels = 5;
    private int yLabels = 5;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        // An index past the last renderer gives null in this stub, unlike achartengine, which
        // throws; GraphicalView then skips that series.
        return index < renderers.size() ? renderers.get(index) : null;
    }

    public void removeAllRenderers() {
        renderers.clear();
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    /** xMin, xMax, yMin, yMax the range may be panned within; an equal pair sets no limit. */
    public void setPanLimits(double[] panLimits) {
        this.panLimits = panLimits;
    }

    public double[] getPanLimits() {
        return panLimits;
    }

    /** xMin, xMax, yMin, yMax the range may be zoomed within; an equal pair sets no limit. */
    public void setZoomLimits(double[] zoomLimits) {
        this.zoomLimits = zoomLimits;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panXEnabled = enabledX;
        panYEnabled = enabledY;
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        zoomXEnabled = enabledX;
        zoomYEnabled = enabledY;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        externalZoomEnabled = enabled;
    }

    /** The narrowest x span zooming in may reach. */
    public void setZoomInLimitX(double zoomInLimitX) {
        this.zoomInLimitX = zoomInLimitX;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public float getPointSize() {
        return pointSize;
    }

    /** The gap between bars as a share of a bar's width. */
    public void setBarSpacing(double barSpacing) {
        this.barSpacing = barSpacing;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    /** Top, left, bottom and right margins in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowCustomTextGrid(boolean showCustomTextGrid) {
        this.showCustomTextGrid = showCustomTextGrid;
    }

    public boolean isShowCustomTextGrid() {
        return showCustomTextGrid;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setFitLegend(boolean fitLegend) {
        this.fitLegend = fitLegend;
    }

    public void setLabelsTextSize(float textSize) {
        labelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLegendTextSize(float textSize) {
        legendTextSize = textSize;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    /** How many numeric x labels to draw; 0 leaves only the text labels. */
    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    /** About how many y labels to draw. */
    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public synchronized void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public synchronized void removeXTextLabel(double x) {
        xTextLabels.remove(x);
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new TreeMap<>(xTextLabels);
    }
}
