/*
 * Backs the saved-locations sidebar: onCreateView loads the list from preferences into the
 * locations field, which the adapter shares, and each edit makes a notify call on the adapter and
 * then calls onLocationsChanged, which rewrites the preferences. onResume, debug commands and
 * imports refill that same list through reloadLocations, which also reapplies the active mark from
 * currentLocation. Searches run through LocationSearch with found and not-found callbacks that end
 * in showFoundLocation, which hands the location to the host activity. Export and import use one
 * fixed file in Downloads, and each first passes a storage permission check that may defer the
 * work to onRequestPermissionsResult.
 */
package com.solriria.weatherhere.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.model.WLocation;

import app.resources2.WeatherView;

import dialog.AddLocationDialog;

import resources.Ids;
import resources.Layouts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The saved-locations sidebar: the place search box and the list of saved locations. The list is
 * stored in the "locations" preferences as WLocation saves it, under keys "pos,lat,lon" in list
 * order, with the default location's position under "defaultLocationID". The default location is
 * also written to the default preferences (useDefaultLocation, defaultLat, defaultLon,
 * defaultName), which WeatherActivity reads at start.
 */
public class LocationsFragment extends Fragment implements LocationsArrayAdapter.OnStartDragListener {

    private static final String TAG = "LocationsFragment";
    /**
     * Permission request codes. WeatherActivity passes results for both to this fragment.
     */
    private static final int REQUEST_EXPORT = 6;
    private static final int REQUEST_IMPORT = 7;
    /**
     * MapClickActivity, started by WeatherActivity.mapLocation through this fragment.
     */
    private static final int REQUEST_MAP_CLICK = 43;
    /**
     * Export and import both use this one name, so an import reads the file an earlier export
     * wrote.
     */
    private static final String EXPORT_FILE_NAME = "weather_locations.txt";

    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced, and each change needs the matching notify call before the rows redraw.
     */
    private final List<WLocation> locations = new ArrayList<>();
    private final LocationSearch locationSearch = new LocationSearch();
    private LocationsArrayAdapter adapter;
    private ItemTouchHelper touchHelper;
    private AutoCompleteTextView searchBox;
    private LocationSearch.SuggestionAdapter suggestionAdapter;
    /**
     * Null until setCurrentLocation first runs; the save menu item stays hidden while it is null.
     */
    private Location currentLocation;
    /**
     * -1 means no row is selected; setSelectedPosition stores any position it is given without a
     * range check.
     */
    private int selectedIndex = -1;

    public LocationsFragment() {
    }

    /**
     * Reads the saved list from the "locations" preferences, in position order. Keys without a
     * position (defaultLocationID) are skipped.
     */
    public static WLocation[] getSavedLocations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("locations", Context.MODE_PRIVATE);
        // -1 when no default is stored; onLocationsChanged writes positions from 0, so in that
        // case no location is marked default.
        int defaultId = prefs.getInt("defaultLocationID", -1);
        // The TreeMap orders by the numeric position, so 10 comes after 9 rather than after 1 as
        // string order would put it; a repeated position keeps the entry read last.
        TreeMap<Integer, WLocation> sorted = new TreeMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // A key such as "3,40.7,-74.0" splits at the first comma: 3 is the position, and
            // "40.7,-74.0" goes to WLocation with the stored string value.
            int sep = key.indexOf(",");
            if (sep < 0 || !(entry.getValue() instanceof String)) {
                continue;
            }
            // A key whose text before the comma is not an integer makes this throw
            // NumberFormatException out of the method.
            int pos = Integer.parseInt(key.substring(0, sep));
            WLocation location = new WLocation(key.substring(sep + 1), (String) entry.getValue());
            location.setDefault(pos == defaultId);
            sorted.put(pos, location);
        }
        return sorted.values().toArray(new WLocation[0]);
    }

    public WLocation[] getLocations() {
        // Returns a new array, so changing the array does not change the list.
        return locations.toArray(new WLocation[0]);
    }

    public WLocation getLocationAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size-1.
        return locations.get(index);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedPosition(int position) {
        selectedIndex = position;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Called with every location the main screen shows. The saved location at the same
     * coordinates is marked active.
     */
    public void setCurrentLocation(Location location) {
        currentLocation = location;
        // Every flag is recomputed, so a location that matched the previous current location loses
        // its mark unless it also matches this one.
        for (WLocation saved : locations) {
            saved.setActivated(GeoLocator.isSameLocation(saved.getLocation(), location));
        }
        // adapter is null before onCreateView; the flags are still set and show once the list is
        // built.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a saved location on the main screen under its name, with its details.
     */
    public void selectLocation(Location location, String name, String details) {
        // The host must implement WeatherView and also be a WeatherActivity; with no activity
        // attached nothing is shown.
        WeatherView weatherView = (WeatherView) getActivity();
        if (weatherView == null) {
            return;
        }
        weatherView.updateLocation(location);
        weatherView.showLocationName(name);
        ((WeatherActivity) getActivity()).setLocationDetails(details);
    }

    public void renameLocation(int index, String name) {
        // Rewrites preferences after updating the row, so the new name survives the next reload.
        locations.get(index).setName(name);
        adapter.notifyItemChanged(index);
        onLocationsChanged();
    }

    /**
     * Appends the location to the saved list. A location already saved is not added twice, and
     * the free version keeps at most 3, as LocationsImporter does.
     */
    public void saveLocation(Location location, String name, String details) {
        if (location == null) {
            return;
        }
        WLocation newLocation = new WLocation(location.getLatitude(), location.getLongitude(), name, details, null);
        // Duplicates are found through WLocation's equals; this check runs before the size limit,
        // so a repeated location gets the duplicate message even when the list is full.
        if (locations.contains(newLocation)) {
            Toast.makeText(getActivity(), "Location already saved", Toast.LENGTH_SHORT).show();
            return;
        }
        if (WeatherApplication.resourceFlagB && locations.size() >= 3) {
            Toast.makeText(getActivity(), "Cannot save more locations in free version", Toast.LENGTH_LONG).show();
            return;
        }
        // The saved location is the one on screen.
        newLocation.setActivated(true);
        locations.add(newLocation);
        // The location was appended, so its row is the last index.
        adapter.notifyItemInserted(locations.size() - 1);
        onLocationsChanged();
        Toast.makeText(getActivity(), "Location saved", Toast.LENGTH_SHORT).show();
    }

    public void addLocation() {
        AddLocationDialog dialog = new AddLocationDialog();
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * Stores the list after any change: order, names, default or alert flags.
     */
    public void onLocationsChanged() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("locations", Context.MODE_PRIVATE).edit();
        // Clearing first removes the keys of deleted or moved locations; the loop then writes
        // positions 0..n-1 in the list's current order.
        editor.clear();
        WLocation defaultLocation = null;
        for (int i = 0; i < locations.size(); i++) {
            locations.get(i).save(editor, i);
            if (locations.get(i).isDefault()) {
                // With several locations flagged default, the last one wins both here and in the
                // default preferences.
                editor.putInt("defaultLocationID", i);
                defaultLocation = locations.get(i);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getSavedLocations call right after already sees this edit.
        editor.apply();

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored default this is "null,null", which matches no formatted pair, so the
        // first default chosen switches useDefaultLocation on; if the old pair is "40.7,-74.0" and
        // the new default has the same coordinates, the user's switch is left as it was.
        String oldDefault = defaultPrefs.getString("defaultLat", null) + "," + defaultPrefs.getString("defaultLon", null);
        SharedPreferences.Editor defaults = defaultPrefs.edit();
        if (defaultLocation != null) {
            String lat = String.valueOf(defaultLocation.getLatitude());
            String lon = String.valueOf(defaultLocation.getLongitude());
            // A newly chosen default is switched on; the settings switch can turn it off again.
            if (!oldDefault.equals(lat + "," + lon)) {
                defaults.putBoolean("useDefaultLocation", true);
            }
            defaults.putString("defaultLat", lat)
                    .putString("defaultLon", lon)
                    .putString("defaultName", defaultLocation.getDisplayName());
        } else {
            // With no default left in the list, the default preferences no longer name a location
            // that is absent from it.
            defaults.putBoolean("useDefaultLocation", false)
                    .remove("defaultLat")
                    .remove("defaultLon")
                    .remove("defaultName");
        }
        defaults.apply();
    }

    private void reloadLocations() {
        // Refilled in place because the adapter holds this list; setCurrentLocation then puts the
        // active mark on the new objects and refreshes the adapter.
        locations.clear();
        locations.addAll(Arrays.asList(getSavedLocations(getActivity())));
        setCurrentLocation(currentLocation);
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is created in onCreateView together with the adapter that calls this.
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Back first clears the search box while it holds text or shows suggestions.
     */
    public boolean canHandleBack() {
        return searchBox != null && (searchBox.getText().length() > 0 || searchBox.isPopupShowing());
    }

    public void handleBack() {
        // Meant to run after canHandleBack returned true, which ensures searchBox is set;
        // endTyping then tells the activity that typing has ended.
        searchBox.dismissDropDown();
        searchBox.setText("");
        endTyping();
    }

    private void endTyping() {
        // Skipped when detached; the activity must implement WeatherView.
        if (getActivity() != null) {
            ((WeatherView) getActivity()).endTyping();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Layouts.fragmentLocations, container, false);

        // Cleared first because the fragment's fields outlive its view, so a recreated view would
        // otherwise append a second copy of the list.
        locations.clear();
        locations.addAll(Arrays.asList(getSavedLocations(getActivity())));
        RecyclerView list = view.findViewById(Ids.locationsList);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter wraps this same list, so later in-place changes show after notify calls;
        // this fragment is also its OnStartDragListener.
        adapter = new LocationsArrayAdapter(locations, this, this);
        list.setAdapter(adapter);
        touchHelper = new ItemTouchHelper(new LocationsArrayAdapter.DragSwipeCallback());
        touchHelper.attachToRecyclerView(list);

        searchBox = view.findViewById(Ids.locationSearch);
        suggestionAdapter = new LocationSearch.SuggestionAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line);
        searchBox.setAdapter(suggestionAdapter);
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The text and the reference at the same position go together to
                // onSuggestionSelected.
                onSuggestionSelected(suggestionAdapter.getItem(position), suggestionAdapter.getItemReference(position));
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME search or done action, or a hardware Enter; only the key-down
                // event counts, so one press searches once, and returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search(searchBox.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // AlertsFragment stores alert flags into the same preferences, so the list is read again.
        reloadLocations();
    }

    /**
     * Looks up the text typed in the search box: coordinates, a place name, or a debug command.
     */
    private void search(final String input) {
        // The input arrives trimmed, so text made only of spaces stops here.
        if (input.length() == 0) {
            return;
        }
        searchBox.dismissDropDown();
        // findLocation takes three callbacks: found, not found, and the one for debug commands;
        // the found callback shows the typed text as the location's name.
        locationSearch.findLocation(input, foundTask(input), notFoundTask, new Runnable() {
            @Override
            public void run() {
                // A debug command ran; it may have changed the saved list.
                reloadLocations();
                Toast.makeText(getActivity(), "Command applied", Toast.LENGTH_SHORT).show();
            }
        }, getActivity());
    }

    /**
     * The reference's source tag says how to resolve it: "magicKey=" (ArcGIS, stripped before
     * geocodeMagicKey), "GPS" with coordinates (Geobytes), "GPS" alone (typed coordinates), "" for
     * the no-match placeholder, anything else a Google Places reference.
     */
    private void onSuggestionSelected(String text, String reference) {
        // A null or empty reference, which includes the no-match placeholder, is ignored.
        if (text == null || reference == null || reference.length() == 0) {
            return;
        }
        if (reference.startsWith("magicKey=")) {
            // "magicKey=" is 9 characters long, and only the key after it is sent on.
            locationSearch.geocodeMagicKey(reference.substring("magicKey=".length()), foundTask(text), notFoundTask);
        } else if (reference.startsWith("GPS")) {
            // Example: reference "GPS40.7,-74.0" gives "40.7,-74.0"; with the reference "GPS"
            // alone, the text "40.7,-74.0 (GPS)" gives the same string.
            String coordinates = reference.length() > 3 ? reference.substring(3) : text.replace(" (GPS)", "");
            showFoundLocation(LocationSearch.parseCoordinates(coordinates), text);
        } else {
            locationSearch.geocodePlaceReference(reference, foundTask(text), notFoundTask);
        }
    }

    private Runnable foundTask(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                // The location is read when the callback runs, so it is whatever locationSearch
                // stored for the lookup that just finished.
                showFoundLocation(locationSearch.getLocation(), name);
            }
        };
    }

    private final Runnable notFoundTask = new Runnable() {
        @Override
        public void run() {
            // Shows no toast once the fragment has no activity.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Location not found", Toast.LENGTH_LONG).show();
            }
        }
    };

    private void showFoundLocation(Location location, String name) {
        WeatherView weatherView = (WeatherView) getActivity();
        // Nothing happens when the fragment is detached or no location was found or parsed.
        if (weatherView == null || location == null) {
            return;
        }
        endTyping();
        weatherView.updateLocation(location);
        weatherView.showLocationName(name);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MapClickActivity returns the tapped point as "location" and its place name as "desc".
        if (requestCode == REQUEST_MAP_CLICK && resultCode == Activity.RESULT_OK && data != null) {
            showFoundLocation((Location) data.getParcelableExtra("location"), data.getStringExtra("desc"));
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Items may be missing from the menu, hence the null checks; save needs a current location
        // and export needs a non-empty list.
        MenuItem save = menu.findItem(Ids.actionSaveLocation);
        if (save != null) {
            save.setVisible(currentLocation != null);
        }
        MenuItem export = menu.findItem(Ids.actionExportLocations);
        if (export != null) {
            export.setVisible(!locations.isEmpty());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == Ids.actionAddLocation) {
            addLocation();
            return true;
        } else if (id == Ids.actionSaveLocation) {
            ((WeatherActivity) getActivity()).saveCurrentLocation();
            return true;
        } else if (id == Ids.actionExportLocations) {
            // When the permission is granted the work runs now; otherwise it is requested and the
            // work runs from onRequestPermissionsResult if granted, and the item counts as handled
            // either way.
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_EXPORT)) {
                exportLocations();
            }
            return true;
        } else if (id == Ids.actionImportLocations) {
            if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_IMPORT)) {
                importLocations();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Without the permission it is requested from the activity, which passes the result back.
     */
    private boolean hasPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for one permission, so only the first result is checked; an empty
        // array, as after a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // A denial shows the same message for export and import; a granted result with any
            // other request code does nothing.
            Toast.makeText(getActivity(), "Storage permission is needed to move locations between installs", Toast.LENGTH_LONG).show();
        } else if (requestCode == REQUEST_EXPORT) {
            exportLocations();
        } else if (requestCode == REQUEST_IMPORT) {
            importLocations();
        }
    }

    private File getExportFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), EXPORT_FILE_NAME);
    }

    /**
     * Writes the list for another install to import, each location as WLocation.writeTo writes it.
     */
    private void exportLocations() {
        File file = getExportFile();
        try {
            // Creates the Downloads directory if it is missing; FileWriter then replaces any
            // earlier file instead of appending to it.
            file.getParentFile().mkdirs();
            Writer writer = new FileWriter(file);
            for (WLocation location : locations) {
                location.writeTo(writer);
            }
            writer.close();
            Toast.makeText(getActivity(), "Exported " + locations.size() + " locations to " + file.getPath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "Export failed", e);
            Toast.makeText(getActivity(), "Could not export locations", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a file another install exported (latitude, longitude, name and description, a line
     * each) and saves the locations through LocationsImporter.
     */
    private void importLocations() {
        File file = getExportFile();
        List<WLocation> imported = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String lat;
            // Reads groups of four lines, and a last group shorter than four is dropped; nine
            // lines, for example, give two locations and the ninth line is ignored.
            while ((lat = reader.readLine()) != null) {
                String lon = reader.readLine();
                String name = reader.readLine();
                String description = reader.readLine();
                // After the end of the file every further readLine returns null, so checking the
                // last of the four lines also covers lon and name.
                if (description == null) {
                    break;
                }
                // An unparsable coordinate throws NumberFormatException, caught below, so nothing
                // from that file is saved.
                imported.add(new WLocation(Double.parseDouble(lat), Double.parseDouble(lon), name, description, null));
            }
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "Import failed", e);
            Toast.makeText(getActivity(), "Could not read " + file.getPath(), Toast.LENGTH_LONG).show();
            return;
        }
        // The importer returns its counts as Intent extras, and a missing extra shows as 0; the
        // list is then read back from preferences to show what was stored.
        Intent result = LocationsImporter.importLocations(imported.toArray(new WLocation[0]), getActivity());
        reloadLocations();
        Toast.makeText(getActivity(), "Added " + result.getIntExtra("added", 0)
                + ", already saved " + result.getIntExtra("alreadyAdded", 0)
                + ", failed " + result.getIntExtra("failed", 0), Toast.LENGTH_LONG).show();
    }
}
