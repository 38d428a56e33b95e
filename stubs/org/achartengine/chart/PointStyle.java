package org.achartengine.chart;

/**
 * Stand-in for achartengine's PointStyle (the chart library is not served): the mark drawn at each
 * point of a line series.
 */
public enum PointStyle {
    CIRCLE
}
