package unnamed;

import android.app.Activity;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Click listener of RemoteConfigDashboardActivity's buttons; the index chooses the action. Index 2
 * is "Force Fetch Now".
 */
public final class IndexedClickListener implements View.OnClickListener {

    private final Activity activity;
    private final int index;

    public IndexedClickListener(Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 2:
                // Fetches with no minimum interval, activates what arrived, then rebuilds the
                // dashboard so it shows the new fetch status and values (a failed fetch included).
                final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                remoteConfig.fetch(0)
                        .continueWithTask(task -> remoteConfig.activate())
                        .addOnCompleteListener(activity, task -> activity.recreate());
                break;
        }
    }
}
