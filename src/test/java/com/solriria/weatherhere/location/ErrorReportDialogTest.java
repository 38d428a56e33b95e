/*
 * Opens WeatherActivity at a set device position while every forecast endpoint fails. It follows
 * the error dialog's neutral button to the report form, fills the form in and checks the mail
 * intent that results. Dialogs are found by fragment tag once they have been added.
 */
package com.solriria.weatherhere.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.solriria.weatherhere.FixtureServer;
import com.solriria.weatherhere.RunApp;
import com.solriria.weatherhere.StandIn;
import com.solriria.weatherhere.WeatherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The error report offered when the forecast for the shown place can't be loaded. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportDialogTest {
    /**
     * The only test here needs every forecast request to fail, so each test gets the same 404
     * setup.
     */
    private final FixtureServer deadService = FixtureServer.get();

    @Before
    public void setUp() throws Exception {
        // The regex covers the points, gridpoints, stations and alerts paths and MapClick.php, so
        // every forecast download fails and the "error" dialog appears.
        deadService.on("^/((points|gridpoints|stations|alerts)/|MapClick\\.php)", 404, "not found");
    }

    private static AlertDialog dialogTagged(WeatherActivity activity, String tag) throws InterruptedException {
        // Waits for the tagged fragment to be added, then reads its dialog.
        RunApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void reportMailsTheForecastLinkAndTheUsersMessage() throws Exception {
        // Location permission plus a set device position make the activity look up the forecast
        // for that point as it starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StandIn.placeDevice(39.9526, -75.1652);
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        WeatherActivity activity = controller.get();
        // The neutral button of the error dialog opens the report form.
        dialogTagged(activity, "error").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        AlertDialog report = dialogTagged(activity, "errorReport");
        // The form is read by child order: first the message field, then the contact checkbox.
        LinearLayout form = (LinearLayout) Shadows.shadowOf(report).getView();
        ((EditText) form.getChildAt(0)).setText("Wrong city");
        ((CheckBox) form.getChildAt(1)).setChecked(true);
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is always true lets queued work run once before the started activity is
        // read.
        RunApp.waitFor(() -> true);

        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SENDTO intent with a mailto address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report opens with the link to the failed points request for the device's latitude.
        assertTrue(text, text.startsWith("Forecast Link: \n" + deadService.base() + "/points/39.95"));
        assertTrue(text, text.contains("App version: 1.0\n")); // the manifest's versionName
        assertTrue(text, text.contains("Developer may contact me regarding this report: YES"));
        assertTrue(text, text.contains("User message: Wrong city"));
        // Ends the activity's lifecycle so that it leaves nothing running.
        controller.pause().stop().destroy();
    }
}
