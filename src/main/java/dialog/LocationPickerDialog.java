package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Lists the saved locations of the host activity, which must implement LocationPickerListener.
 * Picking one reports its position; backing out or cancelling reports that none was picked.
 */
public class LocationPickerDialog extends DialogFragment {

    public interface LocationPickerListener {
        /**
         * Null when there are no saved locations.
         */
        String[] getLocationNames();

        void onLocationSelected(int position);

        void onNoLocationSelected();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LocationPickerListener listener = (LocationPickerListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Saved location");
        String[] names = listener.getLocationNames();
        if (names == null || names.length == 0) {
            builder.setMessage("There are no saved locations");
        } else {
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the position in the names array, the same order as the host's
                    // locations.
                    listener.onLocationSelected(which);
                }
            });
        }
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNoLocationSelected();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back button or a tap outside the dialog.
        ((LocationPickerListener) getActivity()).onNoLocationSelected();
    }
}
