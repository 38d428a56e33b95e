/*
 * Shows the same layout as AlertsActivity in a window stretched to full width and height, skipping
 * that step when there is no window. Unlike AlertsActivity, it does no inset handling.
 */
package com.solriria.weatherhere.alerts;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import resources.Layouts;

public final class AlertsActivityDialog extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the AlertsActivity layout
        setContentView(Layouts.alertsActivity); 
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
