/*
 * Holds one series' drawing settings as plain fields, which GraphicalView reads each time it
 * draws.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for achartengine's XYSeriesRenderer (the chart library is not served): how one series is
 * drawn (colour, line width, points, fills, value and annotation text).
 */
public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    private PointStyle pointStyle;
    private boolean fillPoints;
    private int annotationsColor = Color.WHITE;
    private float annotationsTextSize = 10;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;
    private final List<FillOutsideLine> fillOutsideLines = new ArrayList<>();

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public int getAnnotationsColor() {
        return annotationsColor;
    }

    public void setAnnotationsColor(int annotationsColor) {
        this.annotationsColor = annotationsColor;
    }

    public float getAnnotationsTextSize() {
        return annotationsTextSize;
    }

    public void setAnnotationsTextSize(float annotationsTextSize) {
        this.annotationsTextSize = annotationsTextSize;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setDisplayChartValues(boolean displayChartValues) {
        this.displayChartValues = displayChartValues;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public void setChartValuesTextSize(float chartValuesTextSize) {
        this.chartValuesTextSize = chartValuesTextSize;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fillOutsideLines.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return fillOutsideLines.toArray(new FillOutsideLine[0]);
    }

    /** A fill of the area on one side of the series' line. */
    public static class FillOutsideLine {

        public enum Type {
            ABOVE
        }

        /**
         * The type is stored but never read here: GraphicalView always shades between the line and
         * the chart's top, whereas achartengine fills according to the type.
         */
        private final Type type;
        private int color = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
