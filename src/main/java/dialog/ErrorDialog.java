package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows why a forecast load failed, with the option to send an error report for the location.
 */
public class ErrorDialog extends DialogFragment {

    /**
     * Keeps the message and location in the arguments so they survive fragment recreation. Must
     * be called before the dialog is shown.
     */
    public void setError(String message, Location location) {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putParcelable("location", location);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error");
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton("OK", null);
        builder.setNeutralButton("Report", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Location location = getArguments().getParcelable("location");
                new ErrorReportDialog().withLocation(location).show(getParentFragmentManager(), "errorReport");
            }
        });
        return builder.create();
    }
}
