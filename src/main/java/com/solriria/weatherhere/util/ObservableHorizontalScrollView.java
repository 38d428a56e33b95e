/*
 * A horizontal scroll view that reports every scroll position change to one optional listener,
 * after the base class has handled the change.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    private HorizontalScrollListener2 scrollListener = null;

    public ObservableHorizontalScrollView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            this.scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setScrollViewListener(HorizontalScrollListener2 horizontalScrollViewListener) {
        this.scrollListener = horizontalScrollViewListener;
    }


    public interface HorizontalScrollListener2 {

        /**
         * Receives the new and the previous scroll offsets, x before y in each pair.
         */
        void onScrolled(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

}
