package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solriria.weatherhere.WeatherApplication;

/**
 * The "what's new" dialog the main screen shows on a new install or after an update. Closing it
 * clears the showChangesForUpdate preference, so it appears once per update.
 */
public class ChangesDialog {

    private AlertDialog dialog;

    public void show(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("What's new")
                .setMessage("Updated to version " + WeatherApplication.versionCode + ".")
                .setPositiveButton("OK", null)
                .create();
        dialog.setOnDismissListener(d -> prefs.edit().putBoolean("showChangesForUpdate", false).apply());
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
