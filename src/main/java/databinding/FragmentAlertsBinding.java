/*
 * Keeps the views of the alerts list screen as final fields, each looked up once by id when the
 * binding is built. inflate passes the parent and the attach flag straight to the inflater, then
 * binds whatever view it returns.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.free.R;

/**
 * Views of the alerts list screen (layout alerts_fragment).
 */
public final class FragmentAlertsBinding {
    private final View root;
    public final TextView alertsInfo;
    public final CompoundButton autoLocationSwitch;
    /**
     * currentLocation and noLocation are plain Views, so a view of any type fits these ids.
     */
    public final View currentLocation;
    public final View noLocation;
    public final Spinner locationSpinner;
    public final CompoundButton locationAlertSwitch;
    public final CompoundButton showAll;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final RecyclerView alertList;

    private FragmentAlertsBinding(View root) {
        this.root = root;
        alertsInfo = root.findViewById(R.id.alertsInfo);
        autoLocationSwitch = root.findViewById(R.id.autoLocationSwitch);
        currentLocation = root.findViewById(R.id.currentLocation);
        noLocation = root.findViewById(R.id.noLocation);
        locationSpinner = root.findViewById(R.id.locationSpinner);
        locationAlertSwitch = root.findViewById(R.id.locationAlertSwitch);
        showAll = root.findViewById(R.id.showAll);
        progressBar = root.findViewById(R.id.progressBar);
        progressText = root.findViewById(R.id.progressText);
        alertList = root.findViewById(R.id.alertList);
    }

    public View getRoot() {
        return root;
    }

    public static FragmentAlertsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true the inflater returns the parent, not the new layout: the
        // lookups still find the views below it, but getRoot then returns the parent, so a
        // fragment returning getRoot from onCreateView passes false.
        return bind(inflater.inflate(R.layout.alerts_fragment, parent, attachToParent));
    }

    public static FragmentAlertsBinding bind(View root) {
        return new FragmentAlertsBinding(root);
    }
}
