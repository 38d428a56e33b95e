/*
 * Hosts LocationMapDialog in a bare FragmentActivity with a label and a location in its arguments,
 * idles the main looper so the show transaction commits, and checks that the dialog is showing
 * with a SupportMapFragment placed in its mapContainer.
 */
package com.solriria.weatherhere.location;

import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.solriria.weatherhere.free.R;

import dialog.LocationMapDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The map dialog the alerts screen opens on "You are here". */
@RunWith(RobolectricTestRunner.class)
public class LocationMapDialogTest {

    @Test
    public void opensWithTheMapInside() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("label", "You are here!");
        args.putParcelable("location", GeoLocator.createLocation(39.7392, -104.9903));
        LocationMapDialog dialog = new LocationMapDialog();
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.getDialog().isShowing());
        assertTrue(dialog.getChildFragmentManager().findFragmentById(R.id.mapContainer) instanceof SupportMapFragment);
    }
}
