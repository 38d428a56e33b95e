package com.solriria.weatherhere.alerts;

import android.os.Bundle;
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
            // -1 is MATCH_PARENT, so the window fills the screen rather than wrapping its content.
            window.setLayout(-1, -1);
        }
    }
}
