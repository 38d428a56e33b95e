package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for achartengine's XYSeries (the chart library is not served): a titled list of x, y points
 * in the order added, with text annotations placed at x, y.
 */
public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<>();
    private final List<String> annotations = new ArrayList<>();
    private final List<double[]> annotationPoints = new ArrayList<>();
    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public synchronized void add(double x, double y) {
        points.add(new double[] {x, y});
        // Double.MAX_VALUE marks a point without a value; it does not widen the range.
        if (y != Double.MAX_VALUE) {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }

    public synchronized void addAnnotation(String annotation, double x, double y) {
        annotations.add(annotation);
        annotationPoints.add(new double[] {x, y});
    }

    public synchronized int getAnnotationCount() {
        return annotations.size();
    }

    /** The annotation at index, or null past the last one. */
    public synchronized String getAnnotationAt(int index) {
        return index < annotations.size() ? annotations.get(index) : null;
    }

    public synchronized double getAnnotationX(int index) {
        return annotationPoints.get(index)[0];
    }

    public synchronized double getAnnotationY(int index) {
        return annotationPoints.get(index)[1];
    }

    public synchronized void removeAnnotation(int index) {
        annotations.remove(index);
        annotationPoints.remove(index);
    }
}
