/*
 * Paints the view grey, then the colour inset by 1 pixel, so a translucent colour shows grey
 * through.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the margaritov colour picker's ColorPickerPanelView (not served): a small panel
 * that shows one colour inside a thin grey border.
 */
public class ColorPickerPanelView extends View {

    private int color = Color.BLACK;
    private final Paint borderPaint = new Paint();
    private final Paint colorPaint = new Paint();

    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setColor(Color.GRAY);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
        colorPaint.setColor(color);
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, colorPaint);
    }
}
