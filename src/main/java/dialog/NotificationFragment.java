/*
 * Reads the target fragment's GeoLocator once, builds the message one paragraph at a time from its
 * state, and adds a button for each fallback fix it holds. Either fallback button passes its fix
 * back to the fragment through updateLocation; Keep waiting just closes the dialog.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.location.LocateFragment;

/**
 * The "still locating" dialog LocateFragment shows from its locate button. It tells why no fix
 * has come yet and offers the older or less precise fix the locator has kept. The target
 * fragment must be a LocateFragment.
 */
public class NotificationFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LocateFragment targetFragment = (LocateFragment) getTargetFragment();
        // A missing target leaves geoLocator null, so every check below is skipped and the dialog
        // shows only the first sentence and Keep waiting.
        final GeoLocator geoLocator = targetFragment == null ? null : targetFragment.getGeoLocator();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Still locating");

        String message = "No location that is accurate and recent enough has been found yet.";
        // Provider state is reported only once the locator is initialised; the fallback fixes
        // below are checked whether or not it is.
        if (geoLocator != null && geoLocator.isInitialized()) {
            if (!geoLocator.isGpsEnabled()) {
                message += "\n\nGPS is turned off.";
            }
            if (geoLocator.hasDisabledProviders()) {
                message += "\n\n" + geoLocator.countDisabledProviders() + " location provider(s) turned off. Turning them on in the device's location settings can help.";
            }
        }
        if (geoLocator != null && geoLocator.hasCachedLocation()) {
            // The fix is captured when the dialog is built, so the button hands over that fix even
            // if the locator later replaces it.
            final Location cached = geoLocator.getCachedLocation();
            message += "\n\nAn older location is available, found " + GeoLocator.formatAge(cached, getActivity()) + ".";
            builder.setPositiveButton("Use older location", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    targetFragment.updateLocation(cached, true);
                }
            });
        }
        // With both fallbacks present, the older fix gets the positive button and the less precise
        // one the neutral button, and both paragraphs appear in that order.
        if (geoLocator != null && geoLocator.hasNonPreciseLocation()) {
            final Location nonPrecise = geoLocator.getNonPreciseLocation();
            message += "\n\nA less precise location is available, accurate to " + GeoLocator.formatAccuracy(nonPrecise) + ".";
            builder.setNeutralButton("Use less precise location", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    targetFragment.updateLocation(nonPrecise, true);
                }
            });
        }
        builder.setMessage(message);
        builder.setNegativeButton("Keep waiting", null);
        return builder.create();
    }
}
