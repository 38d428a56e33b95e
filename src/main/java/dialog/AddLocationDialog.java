package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.location.LocationsFragment;

/**
 * Adds the location shown on the main screen to the saved list under a name the user can edit.
 * The target fragment must be a LocationsFragment.
 */
public class AddLocationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LocationsFragment targetFragment = (LocationsFragment) getTargetFragment();
        final Location location = targetFragment.getCurrentLocation();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (location == null) {
            builder.setMessage("There is no location to add yet. Search for a place or locate first.");
            builder.setPositiveButton("OK", null);
            return builder.create();
        }
        final EditText input = new EditText(getActivity());
        // Prefilled with the name the main screen shows for the location.
        if (getActivity() instanceof WeatherActivity) {
            input.setText(((WeatherActivity) getActivity()).getLocationName());
        }
        input.setSingleLine();
        builder.setView(input);
        builder.setMessage("Enter a name for this location");
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                targetFragment.saveLocation(location, input.getText().toString(), null);
            }
        });
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}
