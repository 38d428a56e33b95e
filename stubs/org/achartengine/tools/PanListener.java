package org.achartengine.tools;

/**
 * Stand-in for achartengine's PanListener (the chart library is not served): told after the chart's
 * x range was moved by a drag.
 */
public interface PanListener {

    void panApplied();
}
