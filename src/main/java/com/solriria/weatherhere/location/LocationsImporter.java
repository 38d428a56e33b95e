/*
 * Imports locations passed in the "locations" parcelable array extra into the "locations"
 * preferences. It returns an intent counting added, duplicate and unimported entries. onCreate
 * runs the import once, sets the result with code 1 and finishes straight away. importLocations
 * can also be called directly; it numbers new entries after the stored ones and, when a flag is
 * set, stops at three stored entries.
 */
package com.solriria.weatherhere.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.model.WLocation;

import java.util.Map;

public class LocationsImporter extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored state means the import already ran before recreation, so it is not repeated.
        if (savedInstanceState != null) {
            return;
        }

        if (getIntent() == null) {
            return;
        }

        Parcelable[] extras = getIntent().getParcelableArrayExtra("locations");

        WLocation[] locations = null;
        if (extras != null) {
            locations = new WLocation[extras.length];
            for (int i = 0; i < extras.length; i++) {
                // The cast assumes every array element is a WLocation; any other type throws
                // ClassCastException.
                locations[i] = (WLocation) extras[i];
            }
        }

        // Without the extra, locations stays null, importLocations returns null, and the result
        // carries no intent.
        Intent intent = importLocations(locations, this);

        setResult(1, intent);

        finish();
    }

    public static Intent importLocations(WLocation[] locations, Activity activity) {
        if (locations == null) {
            return null;
        }

        SharedPreferences prefs = activity.getSharedPreferences("locations", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        // The next ID equals the stored key count minus the "defaultLocationID" key, e.g. 4 keys
        // including that one gives first ID 3.
        int newID = allEntries.size() - (prefs.contains("defaultLocationID") ? 1 : 0);

        SharedPreferences.Editor editor = prefs.edit();

        int alreadyAdded = 0;
        int added = 0;

        for (WLocation loc : locations) {
            // A location counts as already stored if any saved key contains its key
            boolean skip = false;
            for (String locEntry : allEntries.keySet()) {
                // The check uses the snapshot taken before this import, so duplicates within the
                // same array are all added.
                if (locEntry.contains(loc.getCoordinatesKey())) {
                    alreadyAdded++;
                    skip = true;
                    break;
                }
            }

            if(skip){
                continue;
            }

            // The cap counts every stored key plus those added so far, e.g. with 2 keys stored one
            // location is added and then the loop stops.
            if (WeatherApplication.resourceFlagB && allEntries.size() + added >= 3) {
                Toast.makeText(activity, "Cannot import more locations into free version", Toast.LENGTH_LONG).show();
                break;
            }

            loc.save(editor, newID++);
            added++;
        }

        editor.apply();

        Intent intent = new Intent();
        intent.putExtra("added", added);
        intent.putExtra("alreadyAdded", alreadyAdded);
        // Counts locations skipped when the cap ended the loop, e.g. 5 given, 1 added, 1 duplicate
        // gives 3 failed.
        intent.putExtra("failed", locations.length - added - alreadyAdded);
        return intent;
    }
}
