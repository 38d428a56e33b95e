/*
 * A vertical scroll view that passes each scroll change to a single optional listener once the
 * base class has processed it.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    private ScrollListener2 scrollListener = null;

    public ObservableScrollView (Context context, AttributeSet attrs) {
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
     * A new listener replaces the old one; null turns the callbacks off.
     */
    public void setScrollViewListener(ScrollListener2 horizontalScrollViewListener) {
        this.scrollListener = horizontalScrollViewListener;
    }


    public interface ScrollListener2 {

        /**
         * Gets the current and previous horizontal and vertical offsets.
         */
        void onScrolled(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
    }

}
