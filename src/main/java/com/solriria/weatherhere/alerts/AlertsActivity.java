/*
 * Runs the alerts screen edge to edge. onCreate turns off decor fitting, inflates the alerts
 * layout and then calls setupInsets. setupInsets records the root's layout padding and installs a
 * listener that pads the root clear of system bars, display cutouts and the keyboard. It asks for
 * an insets pass right away if the root is attached, or leaves that to AlertsAttachListener once
 * it attaches.
 */
package com.solriria.weatherhere.alerts;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import resources.Ids;
import resources.Layouts;

public final class AlertsActivity extends FragmentActivity {
    private final void setupInsets() {
        View root = findViewById(Ids.alertsRoot);
        // Without the root view there is nothing to pad, so no listener is installed.
        if (root == null) return;

        // Layout padding, kept so each insets pass starts from it rather than from earlier insets
        final int baseLeft = root.getPaddingLeft();
        final int baseTop = root.getPaddingTop();
        final int baseRight = root.getPaddingRight();
        final int baseBottom = root.getPaddingBottom();

        // Set a listener for window insets
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            v.setPadding(baseLeft, baseTop, baseRight, baseBottom);
            return applyWindowInsets(v, insets);
        });

        // Request insets if the view is already attached
        if (root.isAttachedToWindow()) {
            ViewCompat.requestApplyInsets(root);
        } else {
            root.addOnAttachStateChangeListener(new AlertsAttachListener());
        }
    }

    // Pads the view by the larger of its own padding and the window insets
    private static final WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBarsBase = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        
        Insets displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

        // Each side takes the larger of the system bar and cutout insets, and the bottom also
        // considers the keyboard. Example: bars bottom 48, cutout 0, keyboard 300 gives 300; with
        // the keyboard hidden it gives 48.
        int left = Math.max(systemBarsBase.left, displayCutout.left);
        int top = Math.max(systemBarsBase.top, displayCutout.top);
        int right = Math.max(systemBarsBase.right, displayCutout.right);
        // The view's own padding (just reset to the layout values) is kept when it is larger.
        // Example: layout top 16 and a status bar of 24 give 24.
        int bottom = Math.max(imeInsets.bottom, Math.max(systemBarsBase.bottom, displayCutout.bottom));

        // Apply new padding
        v.setPadding(
                Math.max(v.getPaddingLeft(), left),
                Math.max(v.getPaddingTop(), top),
                Math.max(v.getPaddingRight(), right),
                Math.max(v.getPaddingBottom(), bottom)
        );
        // Returns the insets unconsumed, so child views still receive them.
        return insets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the system bars, which is why setupInsets has to pad the
        // root by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(Layouts.alertsActivity);
        setupInsets();
    }
}
