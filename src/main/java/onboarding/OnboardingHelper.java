package onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solriria.weatherhere.WeatherApplication;

/**
 * Counts the app's launches and, once the app has been in use for long enough, asks once for a
 * store rating. "Later" starts the wait again with the reminder limits; "Rate" and "No thanks" end
 * the prompts. Nothing is asked when the build has no store link.
 */
public class OnboardingHelper {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences prefs;
    private int daysUntilPrompt, launchesUntilPrompt, remindDays, remindLaunches;

    public OnboardingHelper(Activity activity) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * The first prompt comes after both daysUntilPrompt days and launchesUntilPrompt launches, a
     * reminder after remindDays days and remindLaunches launches from the "Later" answer.
     */
    public void configure(int daysUntilPrompt, int launchesUntilPrompt, int remindDays, int remindLaunches) {
        this.daysUntilPrompt = daysUntilPrompt;
        this.launchesUntilPrompt = launchesUntilPrompt;
        this.remindDays = remindDays;
        this.remindLaunches = remindLaunches;
    }

    public void run() {
        if (!WeatherApplication.storeLinkEnabled || prefs.getBoolean("ratePromptDone", false)) return;
        long now = System.currentTimeMillis();
        long since = prefs.getLong("ratePromptSince", 0);
        if (since == 0) since = now;
        int launches = prefs.getInt("ratePromptLaunches", 0) + 1;
        prefs.edit().putLong("ratePromptSince", since).putInt("ratePromptLaunches", launches).apply();

        boolean reminding = prefs.getBoolean("ratePromptLater", false);
        int days = reminding ? remindDays : daysUntilPrompt;
        int minLaunches = reminding ? remindLaunches : launchesUntilPrompt;
        if (launches >= minLaunches && now - since >= days * DAY_MILLIS) {
            showPrompt();
        }
    }

    private void showPrompt() {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If the app is useful to you, please take a moment to rate it.")
                .setPositiveButton("Rate", (d, w) -> {
                    prefs.edit().putBoolean("ratePromptDone", true).apply();
                    openStorePage();
                })
                .setNeutralButton("Later", (d, w) -> prefs.edit().putBoolean("ratePromptLater", true)
                        .putLong("ratePromptSince", System.currentTimeMillis()).putInt("ratePromptLaunches", 0).apply())
                .setNegativeButton("No thanks", (d, w) -> prefs.edit().putBoolean("ratePromptDone", true).apply())
                .show();
    }

    /** The same store page as the menu's rate item. */
    private void openStorePage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (WeatherApplication.isAmazonInstall())
                intent.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=com.solriria.weatherhere"));
            else
                intent.setData(Uri.parse("market://details?id=com.solriria.weatherhere"));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Market unavailable", Toast.LENGTH_LONG).show();
        }
    }
}
