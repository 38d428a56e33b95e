package org.achartengine.tools;

/**
 * Stand-in for achartengine's ZoomListener (the chart library is not served): told after the chart's
 * x range was zoomed, or the zoom was reset.
 */
public interface ZoomListener {

    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
