/*
 * Used by AlertsActivity when the root is not attached yet. On the first attach it unregisters
 * itself, which makes it fire only once. Detaching does nothing.
 */
package com.solriria.weatherhere.alerts;

import android.view.View;

import androidx.core.view.ViewCompat;

// Requests window insets once the view gets attached
public final class AlertsAttachListener implements View.OnAttachStateChangeListener {

    AlertsAttachListener() {
        super();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        v.removeOnAttachStateChangeListener(this);
        ViewCompat.requestApplyInsets(v);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }
}
