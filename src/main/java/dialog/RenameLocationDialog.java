/*
 * Offers a one-line text box prefilled with the name of the location selected in the target
 * fragment. On Rename, it passes the new text back to that fragment for the same selected index.
 * The dialog must be shown with a LocationsFragment set as its target fragment, because both the
 * prefill and the rename read from it.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.solriria.weatherhere.location.LocationsFragment;

public class RenameLocationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LocationsFragment targetFragment = (LocationsFragment) getTargetFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setText(targetFragment.getLocationAt(targetFragment.getSelectedIndex()).getName());
        input.setSingleLine();
        builder.setView(input);
        builder.setMessage("Enter a new name for this location");
        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //hide keyboard if showing
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the soft keyboard before the dialog goes away, so it does not stay open
                // over the screen underneath.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                targetFragment.renameLocation(targetFragment.getSelectedIndex(), input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", null);

        return builder.create();
    }
}
