/*
 * Builds a dialog that collects an optional message and a "may contact me" choice, then hands a
 * prefilled email draft to a mail app the user picks. withLocation stores the location in the
 * fragment arguments, and the Send handler reads it back from there to put a forecast link built
 * by NwsUrls.pointsUrl into the body. The Send handler therefore expects withLocation to have been
 * called before the dialog is shown.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import app.forecast.loader.NwsUrls;

/**
 * Attempt at a dialog to send a helpful bug/error report.
 */
public class ErrorReportDialog extends DialogFragment {

    /**
     * Stores the location under the "location" key and returns this fragment so the call can be
     * chained before showing it. Keeping it in the arguments Bundle rather than a field lets it
     * survive the fragment being recreated.
     */
    public DialogFragment withLocation(Location location) {
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        setArguments(args);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Send Error Report");

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 4dp to pixels. For example, on a density 2.0 screen border is 8 px, giving 16
        // px of top padding and 8 px of bottom padding.
        float scale = getActivity().getResources().getDisplayMetrics().density;
        int border = (int)(4 * scale);
        layout.setPadding(0, border*2, 0, border);
        final EditText messageInput = new EditText(getActivity());
        messageInput.setHint("Enter optional message");
        messageInput.setLines(3);
        layout.addView(messageInput);
        final CheckBox contactCheckBox = new CheckBox(getActivity());
        contactCheckBox.setText("Developer may contact me regarding this report.");
        layout.addView(contactCheckBox);
        builder.setView(layout);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stays "NA" if the package lookup fails, so the report is still sent with a
                // version line.
                String version = "NA";
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // An empty input keeps the placeholder, so the "User message:" label is never left
                // blank.
                String userMessage = "Not specified";
                if (messageInput.getText().length() > 0) {
                    userMessage = messageInput.getText().toString();
                }
                // ACTION_SENDTO with a mailto URI limits the choices to apps that handle email
                // rather than any share target.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@weatherapp.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "NOAA Weather Error Report");
                Location location = getArguments().getParcelable("location");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Forecast Link: \n" + NwsUrls.pointsUrl(location) + "\n\nApp version: " + version + "\n\n"
                                        + "Developer may contact me regarding this report: " + (contactCheckBox.isChecked() ? "YES" : "NO")
                                        + "\n\nUser message: " + userMessage
                                        + "\n\nYou can modify/add information or simply send the email as it is."
                                        + "\n\nThanks for reporting!");
                // The chooser lets the user pick the mail app each time instead of going straight
                // to a default.
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });
        return builder.create();
    }
}
