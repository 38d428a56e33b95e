package org.achartengine.chart;

/**
 * Stand-in for achartengine's CombinedXYChart (the chart library is not served): only the definition
 * that tells which chart type ("Bar" or "Line") draws which series of a combined chart.
 */
public class CombinedXYChart {

    public static class XYCombinedChartDef {
        private final String type;
        private final int[] seriesIndex;

        public XYCombinedChartDef(String type, int... seriesIndex) {
            this.type = type;
            this.seriesIndex = seriesIndex;
        }

        /** True when this definition draws the series at index as type. */
        public boolean draws(String type, int index) {
            if (!this.type.equals(type))
                return false;
            for (int i : seriesIndex) {
                if (i == index)
                    return true;
            }
            return false;
        }
    }
}
