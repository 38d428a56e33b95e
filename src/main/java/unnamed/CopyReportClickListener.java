/*
 * Builds a plain-text report on each click. It reads the current Remote Config info and all
 * values, formats the status lines through the dashboard activity's helpers, and lists every key
 * in sorted order with its source and string value. It then puts the text on the clipboard and
 * shows a toast. Nothing is cached, so each click reads the state afresh.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.solriria.weatherhere.settings.RemoteConfigDashboardActivity;

import java.util.Map;
import java.util.TreeSet;

/**
 * "Copy Report to Clipboard" on RemoteConfigDashboardActivity: puts the dashboard's status rows
 * and every value, as plain text, on the clipboard. The Play Services code is the one the
 * dashboard already computed.
 */
public final class CopyReportClickListener implements View.OnClickListener {

    private final RemoteConfigDashboardActivity activity;
    private final FirebaseRemoteConfig remoteConfig;
    /**
     * Handed to playServicesStatus for the report's Play Services line.
     */
    private final int playServicesCode;

    public CopyReportClickListener(RemoteConfigDashboardActivity activity, FirebaseRemoteConfig remoteConfig,
                                   int playServicesCode) {
        this.activity = activity;
        this.remoteConfig = remoteConfig;
        this.playServicesCode = playServicesCode;
    }

    @Override
    public void onClick(View view) {
        FirebaseRemoteConfigInfo info = remoteConfig.getInfo();
        Map<String, FirebaseRemoteConfigValue> values = remoteConfig.getAll();
        // The same fetch time feeds both this line and the config age line, so both describe one
        // fetch.
        String lastSuccess = activity.formatTimestamp(info.getFetchTimeMillis());
        StringBuilder report = new StringBuilder("Remote Config report\n");
        report.append("Last fetch: ").append(RemoteConfigDashboardActivity.fetchStatusName(info.getLastFetchStatus())).append('\n');
        report.append("Last success: ").append(lastSuccess == null ? "Never" : lastSuccess).append('\n');
        report.append("Config age: ").append(RemoteConfigDashboardActivity.timeAgo(info.getFetchTimeMillis())).append('\n');
        report.append("Keys loaded: ").append(values.size()).append('\n');
        report.append("Play Services: ").append(RemoteConfigDashboardActivity.playServicesStatus(playServicesCode)).append('\n');
        // Both settings come from the info's config settings and are printed with an "s" suffix as
        // seconds.
        report.append("Min fetch interval: ").append(info.getConfigSettings().getMinimumFetchIntervalInSeconds()).append("s\n");
        report.append("Fetch timeout: ").append(info.getConfigSettings().getFetchTimeoutInSeconds()).append("s\n");
        report.append("App version: ").append(activity.getAppVersion()).append('\n');
        report.append("\nValues:\n");
        // The keys are copied into a TreeSet so values print in natural String order, with
        // uppercase before lowercase, whatever order getAll returns.
        for (String key : new TreeSet<String>(values.keySet())) {
            FirebaseRemoteConfigValue value = values.get(key);
            // Source codes as the dashboard labels them: 0 static, 1 default, 2 remote.
            String source = value.getSource() == 2 ? "REMOTE" : value.getSource() == 1 ? "DEFAULT"
                    : value.getSource() == 0 ? "STATIC" : "?";
            // Each line reads "[REMOTE] key = value", and a source code other than 0, 1 or 2
            // prints "?".
            report.append('[').append(source).append("] ").append(key).append(" = ").append(value.asString()).append('\n');
        }
        // The clipboard service and the toast both use the activity as context.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled "Remote Config report" and carries the text with no formatting.
        clipboard.setPrimaryClip(ClipData.newPlainText("Remote Config report", report.toString()));
        Toast.makeText(activity, "Report copied", Toast.LENGTH_SHORT).show();
    }
}
