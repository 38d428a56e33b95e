/*
 * A drawer layout that, in dual-pane mode, stops intercepting touches that land to the right of
 * its open second child, so those touches reach the content beside it.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {

    private boolean dualPaneMode = false;

    public CustomDrawerLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public boolean isDualPaneMode() {
        return dualPaneMode;
    }

    public void setDefaultScrimColor() {
        // Translucent black scrim drawn behind an open drawer.
        setScrimColor(0x99000000);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!dualPaneMode)
            return super.onInterceptTouchEvent(ev);
        try {
            boolean inRightDrawer = false;
            View rightDrawer = getChildAt(1);
            // Child 1 is treated as the right-hand drawer; while it is open, touches at or beyond
            // its right edge are left to the content next to it.
            if (isDrawerOpen(rightDrawer))
                inRightDrawer = ev.getX() >= rightDrawer.getRight();
            return !inRightDrawer && super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            Log.d("CustomDrawerLayout", "onInterceptTouchEvent: " + e.getMessage());
            return false;
        }
    }
    
    
    public void setDualPaneMode(boolean dualPaneMode) {
        this.dualPaneMode = dualPaneMode;
    }

}
