package org.achartengine.tools;

/**
 * Stand-in for achartengine's ZoomEvent (the chart library is not served): the zoom a ZoomListener is
 * told about. Listeners read the new range from the renderer, so it carries nothing.
 */
public class ZoomEvent {
}
