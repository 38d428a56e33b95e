/*
 * Builds a fixed titled message whose only button, OK, just closes the dialog; it reads no
 * arguments and calls nothing back on the host.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * The main screen's hidden "karma" dialog, shown by WeatherActivity.showKarmaDialog.
 */
public class KarmaDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Karma")
                .setMessage("Good karma comes back to you. Thanks for using the app!")
                .setPositiveButton("OK", null)
                .create();
    }
}
