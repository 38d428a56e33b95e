/*
 * Maps data to pixels inside the renderer's margins on a plain linear scale, draws each series as
 * bars or a line, and moves only the x range on a drag. Axes, legend, plain grid lines, numeric
 * labels and zoom are neither drawn nor handled here, whatever the renderer holds, while
 * achartengine draws and handles them when they are enabled.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for achartengine's GraphicalView (the chart library is not served): a plain view that draws
 * each series of its dataset as a line or as bars over the renderer's visible range, with the x text
 * labels and annotations, pans the x range on a horizontal drag and finds the point nearest a touch.
 * Double.MAX_VALUE marks a point without a value, which is not drawn.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    // null draws every series as a line
    private final CombinedXYChart.XYCombinedChartDef[] types;
    private final List<PanListener> panListeners = new ArrayList<>();
    private final List<ZoomListener> zoomListeners = new ArrayList<>();
    private final Paint paint = new Paint();
    private float touchX = -1;
    private float touchY = -1;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, CombinedXYChart.XYCombinedChartDef[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    /** Zoom gestures are not read by this stand-in, so the listeners are kept but never told. */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        zoomListeners.add(listener);
    }

    public void repaint() {
        postInvalidate();
    }

    private boolean isBar(int seriesIndex) {
        if (types == null)
            return false;
        for (CombinedXYChart.XYCombinedChartDef def : types) {
            if (def != null && def.draws("Bar", seriesIndex))
                return true;
        }
        return false;
    }

    private float left() {
        return renderer.getMargins()[1];
    }

    private float right() {
        return getWidth() - renderer.getMargins()[3];
    }

    private float top() {
        return renderer.getMargins()[0];
    }

    private float bottom() {
        return getHeight() - renderer.getMargins()[2];
    }

    /**
     * Unset x bounds (Double.MAX_VALUE and its negative) are used as they stand here, while
     * achartengine takes an unset bound from the series' data.
     */
    private float toScreenX(double x) {
        double span = renderer.getXAxisMax() - renderer.getXAxisMin();
        return (float) (left() + (x - renderer.getXAxisMin()) / span * (right() - left()));
    }

    private float toScreenY(double y) {
        // An unset y minimum counts as 0 here, and an unset maximum makes the span negative, so it
        // falls back to 1: y 0 lands on the bottom margin and y 1 at the top, unlike achartengine,
        // which takes the bounds from the data.
        double min = renderer.getYAxisMin() == Double.MAX_VALUE ? 0 : renderer.getYAxisMin();
        double span = renderer.getYAxisMax() - min;
        return (float) (bottom() - (y - min) / (span > 0 ? span : 1) * (bottom() - top()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(renderer.getMarginsColor());
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(renderer.getXLabelsAlign());
        canvas.save();
        canvas.clipRect(left(), 0, right(), getHeight());
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            float x = toScreenX(label.getKey());
            if (renderer.isShowCustomTextGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(x, top(), x, bottom(), paint);
            }
            // The text labels are always white here.
            paint.setColor(android.graphics.Color.WHITE);
            canvas.drawText(label.getValue(), x, bottom() + paint.getTextSize(), paint);
        }
        canvas.clipRect(left(), top(), right(), bottom());
        XYSeries[] series = dataset.getSeries();
        for (int s = 0; s < series.length; s++) {
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            if (seriesRenderer != null)
                drawSeries(canvas, series[s], seriesRenderer, isBar(s));
        }
        canvas.restore();
    }

    private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer seriesRenderer, boolean bar) {
        paint.setColor(seriesRenderer.getColor());
        paint.setStrokeWidth(seriesRenderer.getLineWidth());
        float barHalf = (float) ((toScreenX(1) - toScreenX(0)) / (2 * (1 + renderer.getBarSpacing())));
        Path line = new Path();
        boolean open = false;
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < series.getItemCount(); i++) {
            double y = series.getY(i);
            if (y == Double.MAX_VALUE) {
                open = false;
                continue;
            }
            float x = toScreenX(series.getX(i));
            float sy = toScreenY(y);
            if (bar) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x - barHalf, sy, x + barHalf, toScreenY(0), paint);
            } else {
                if (open) {
                    line.lineTo(x, sy);
                    // each fill shades the area between this piece of the line and the chart's top
                    for (XYSeriesRenderer.FillOutsideLine fill : seriesRenderer.getFillOutsideLine()) {
                        Path area = new Path();
                        area.moveTo(lastX, lastY);
                        area.lineTo(x, sy);
                        area.lineTo(x, top());
                        area.lineTo(lastX, top());
                        area.close();
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(fill.getColor());
                        canvas.drawPath(area, paint);
                        paint.setColor(seriesRenderer.getColor());
                    }
                } else {
                    line.moveTo(x, sy);
                }
                open = true;
                lastX = x;
                lastY = sy;
                if (seriesRenderer.getPointStyle() != null) {
                    paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(x, sy, renderer.getPointSize(), paint);
                }
                if (seriesRenderer.isDisplayChartValues()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(seriesRenderer.getChartValuesTextSize());
                    canvas.drawText(String.valueOf(Math.round(y)), x, sy - seriesRenderer.getChartValuesTextSize() / 2, paint);
                }
            }
        }
        if (!bar) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(line, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(seriesRenderer.getAnnotationsColor());
        paint.setTextSize(seriesRenderer.getAnnotationsTextSize());
        for (int i = 0; i < series.getAnnotationCount(); i++)
            canvas.drawText(series.getAnnotationAt(i), toScreenX(series.getAnnotationX(i)), toScreenY(series.getAnnotationY(i)), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the x range pans here; the renderer's y pan flag is never read.
        if (event.getAction() == MotionEvent.ACTION_MOVE && touchX >= 0 && renderer.isPanXEnabled() && getWidth() > 0) {
            double span = renderer.getXAxisMax() - renderer.getXAxisMin();
            double shift = (touchX - event.getX()) / (right() - left()) * span;
            double min = renderer.getXAxisMin() + shift;
            double[] limits = renderer.getPanLimits();
            if (limits != null && limits[0] != limits[1]) {
                min = Math.max(min, limits[0]);
                min = Math.min(min, limits[1] - span);
            }
            renderer.setXAxisMin(min);
            renderer.setXAxisMax(min + span);
            for (PanListener listener : panListeners)
                listener.panApplied();
            repaint();
        }
        touchX = event.getX();
        touchY = event.getY();
        return true;
    }

    /**
     * The point nearest the last touch within a finger's reach, or null. The point index counts from
     * the last point before the visible range's left edge, as the chart library counts it.
     */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (touchX < 0)
            return null;
        float reach = 24 * getResources().getDisplayMetrics().density;
        SeriesSelection nearest = null;
        double nearestDistance = reach;
        XYSeries[] series = dataset.getSeries();
        for (int s = 0; s < series.length; s++) {
            int start = 0;
            for (int i = 0; i < series[s].getItemCount() && series[s].getX(i) < renderer.getXAxisMin(); i++)
                start = i;
            for (int i = start; i < series[s].getItemCount(); i++) {
                double y = series[s].getY(i);
                if (y == Double.MAX_VALUE)
                    continue;
                double distance = Math.hypot(toScreenX(series[s].getX(i)) - touchX, toScreenY(y) - touchY);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new SeriesSelection(s, i - start, series[s].getX(i), y);
                }
            }
        }
        return nearest;
    }
}
