package org.achartengine.chart;

/**
 * Stand-in for achartengine's BarChart (the chart library is not served): only its bar layout type,
 * which ChartFactory.getBarChartView takes.
 */
public class BarChart {

    public enum Type {
        DEFAULT
    }
}
