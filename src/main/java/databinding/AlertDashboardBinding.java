/*
 * Looks up the views of the alert service dashboard once, by id from the inflated root, and keeps
 * them as final fields. inflate builds the layout with no parent and hands its root to bind, which
 * only wraps it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solriria.weatherhere.free.R;

/**
 * Views of the alert service dashboard (layout alerts_dashboard).
 */
public final class AlertDashboardBinding {
    private final View root;
    public final TextView tokenText;
    public final TextView serviceStatusText;
    public final TextView locationText;
    public final TextView registrationText;
    /**
     * Typed as CompoundButton, so a switch or a checkbox with these ids fits; a view of an
     * unrelated type throws ClassCastException when assigned here.
     */
    public final CompoundButton fileLoggingSwitch;
    public final CompoundButton uploadSwitch;
    public final Button refreshButton;
    public final Button viewLogButton;
    public final Button clearLogButton;
    public final Button uploadButton;
    public final Button exportButton;
    public final Button emailLogButton;
    public final TextView logTitleText;
    public final TextView logText;

    /**
     * Each lookup runs once; an id absent from the layout leaves its field null for the binding's
     * whole life.
     */
    private AlertDashboardBinding(View root) {
        this.root = root;
        tokenText = root.findViewById(R.id.tokenText);
        serviceStatusText = root.findViewById(R.id.serviceStatusText);
        locationText = root.findViewById(R.id.locationText);
        registrationText = root.findViewById(R.id.registrationText);
        fileLoggingSwitch = root.findViewById(R.id.fileLoggingSwitch);
        uploadSwitch = root.findViewById(R.id.uploadSwitch);
        refreshButton = root.findViewById(R.id.refreshButton);
        viewLogButton = root.findViewById(R.id.viewLogButton);
        clearLogButton = root.findViewById(R.id.clearLogButton);
        uploadButton = root.findViewById(R.id.uploadButton);
        exportButton = root.findViewById(R.id.exportButton);
        emailLogButton = root.findViewById(R.id.emailLogButton);
        logTitleText = root.findViewById(R.id.logTitleText);
        logText = root.findViewById(R.id.logText);
    }

    public View getRoot() {
        return root;
    }

    public static AlertDashboardBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root's layout params apply only once the caller attaches it.
        return bind(inflater.inflate(R.layout.alerts_dashboard, null, false));
    }

    public static AlertDashboardBinding bind(View root) {
        return new AlertDashboardBinding(root);
    }
}
