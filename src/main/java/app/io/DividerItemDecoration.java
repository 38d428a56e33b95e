/*
 * Draws list dividers from the theme's listDivider drawable over a RecyclerView: a vertical strip
 * beside each visible child, and horizontal lines repeated down the list at the first child's row
 * pitch. The constructor loads the drawable once, and onDraw then calls drawHorizontal and
 * drawVertical on every draw pass.
 */
package app.io;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;
    private int spacing;

    public DividerItemDecoration(Context context) {
        TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        // With spacing 0, getItemOffsets adds no space around items and the divider positions are
        // not shifted.
        this.spacing = 0; // anpassen wie gewünscht
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        outRect.set(spacing, spacing, spacing, spacing);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        drawHorizontal(c, parent);
        drawVertical(c, parent);
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts just past the child's right margin plus spacing, is as wide as the
            // drawable's intrinsic width, and spans the whole padded height.
            final int left = child.getRight() + params.rightMargin + spacing;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        if (parent.getChildCount() == 0) {
            return;
        }
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        // Every row is taken to share this child's height and margins, so rows of other heights
        // are not followed.
        final View child = parent.getChildAt(0); // Nehmen Sie die Höhe des ersten Elements als Referenz
        if (child.getHeight() == 0) {
            return; // Elemente sind noch nicht gemessen, also nichts zeichnen
        }
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        int top = child.getBottom() + params.bottomMargin + spacing;
        int bottom = top + divider.getIntrinsicHeight();
        final int maxBottom = parent.getHeight() - parent.getPaddingBottom();

        // Example: child bottom 100, margins and spacing 0, child height 100, divider height 2,
        // padded bottom 350 give lines at 100 to 102, 200 to 202 and 300 to 302; the next bottom,
        // 402, ends the loop.
        while (bottom < maxBottom) {
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
            top = top + spacing + params.topMargin + child.getHeight() + params.bottomMargin + spacing;
            bottom = top + divider.getIntrinsicHeight();
        }
    }
}
