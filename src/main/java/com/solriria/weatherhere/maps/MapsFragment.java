/*
 * Shows weather data as tile overlays on a Google map, with a side drawer of spinners, check boxes
 * and seek bars that choose the layer and its settings; a layer is shown either as one live
 * overlay or as a looping animation of timed frames. onAttach takes the host as the WeatherView
 * that supplies locations and receives status. onActivityCreated reads the "mapsSettings"
 * preferences and any saved state, wires the controls, then asks for the map; onMapReady stores it
 * and runs any load that was deferred until then. loadMap is the shared entry point: it picks
 * updateFrames for animation or createRadarOverlay for a single frame, and always refreshes the
 * alerts overlay. The Handler keeps all view work on the main thread, and background threads post
 * their results back to it. Most steps read shared fields (radarLayer, animator, animating,
 * needsReload, frameUrls, pendingFrame), so the controls must be set up before any load runs.
 */
package com.solriria.weatherhere.maps;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.WLocation;
import com.solriria.weatherhere.util.CustomDrawerLayout;
import com.solriria.weatherhere.util.FileContainer;

import app.resources2.Drawables;
import core.Ids;
import core.Layouts;
import app.resources2.LocationCallback;
import core.Values;
import app.resources2.WeatherView;
import layers.HazardsLayer;
import layers.PrecipTypeLayer;
import layers.AlertsLayer;
import layers.LightningLayer;
import layers.NdfdLayer;
import layers.NowCoastTileProvider;
import layers.SatelliteLayerProvider;
import layers.StormSurgeLayer;
import layers.TropicalCyclonesLayer;
import layers.TropicalStormsLayer;
import listeners.LocationTarget;
import app.forecast.loader.AddressFormatter;
import app.forecast.loader.NwsUrls;
import app.weather.AirQualityLayer;
import app.weather.OutlookLayer;
import app.weather.PrecipitationLayer;
import app.weather.RadarLayer;
import weather.tiles.ColorizedSatelliteProvider;
import weather.tiles.CompositeTileProvider;
import weather.tiles.MapTileProvider;
import weather.tiles.MesonetTileProvider;
import weather.tiles.SatelliteTileProvider;
import weather.util.DateUtils;
import app.io.AnalyticsLogger;
import widgets.TitledSpinnerAdapter;

public class MapsFragment extends Fragment implements LocationCallback, LocationTarget, OnMapReadyCallback {

    /**
     * These labels serve both as spinner entries and as keys matched in createLayerFor and
     * setupControls; ALERTS_TYPE is also compared with "Alerts" in updateAlertsOverlay.
     */
    public static String RADAR_TYPE = "Radar";
    public static String MESONET_TYPE = "Mesonet";
    public static String ALERTS_TYPE = "Alerts";
    /**
     * Each entry must equal a case in createLayerFor exactly, trailing space included: "Satellite
     * " builds SatelliteTileProvider while "Satellite" would build SatelliteLayerProvider. The
     * chosen name is saved under "mapProvider", so renaming an entry makes a saved choice fall
     * back to index 0. The extended list adds Precipitation Type, Alerts and Hazards.
     */
    private static final String[] PROVIDER_NAMES = WeatherApplication.extendedFeatures ? new String[]{
            RADAR_TYPE,
            "Satellite ",
            "Air Quality",
            "Tropical Storms",
            "Lightning Detection",
            "Precipitation Forecast (QPF)",
            "Surface Forecasts (NDFD)",
            "Forecast Charts / Fronts",
            "Precipitation Type",
            ALERTS_TYPE,
            "Hazards",
            MESONET_TYPE,
    } : new String[]{
            RADAR_TYPE,
            "Satellite ",
            "Air Quality",
            "Tropical Storms",
            "Lightning Detection",
            "Precipitation Forecast (QPF)",
            "Surface Forecasts (NDFD)",
            "Forecast Charts / Fronts",
            MESONET_TYPE,
    };

    /**
     * Read from the bundle in onActivityCreated, consulted again in onMapReady to restore the
     * alert marker, and rebuilt in onSaveInstanceState. Its fields carry this fragment's values
     * under their own names: zoom holds the frame controls' visibility, scrollX and scrollY the
     * frame bar's visibility and max, selectedTab the frame, selectedAlertId the time label,
     * showTraffic the play state and alertNames the frame list.
     */
    private MapsViewState savedState;
    private Spinner mapTypeSpinner, imageTypeSpinner, imageLayerSpinner;
    private CheckBox myLocationCheckBox, savedLocationsCheckBox, legendCheckBox, alertsCheckBox,
    countyLinesCheckBox, highResCheckBox;
    private SeekBar opacitySeekBar, alertsOpacitySeekBar, speedSeekBar, frameSeekBar;
    private ImageView legendImage, legendAltImage;
    private LinearLayout frameControls;
    private TextView timeLabel, speedLabel;
    private ImageButton playButton;
    private CustomDrawerLayout drawerLayout;
    private GoogleMap googleMap;
    private ToggleButton alertsToggle;
    private TitledSpinnerAdapter imageLayerAdapter;
    private Location lastLocation;
    /**
     * Bound to the thread that builds the fragment; every runnable below is posted here, and
     * background threads post back through it before touching views.
     */
    private final Handler handler = new Handler();
    /**
     * Position in the layer spinner that was last acted on; the layer listener ignores a selection
     * equal to it, so setting the same position in code does not reload the map.
     */
    private int imageTypeIndex;
    private WeatherView contentListener;
    private SharedPreferences prefs;

    /**
     * Single-frame overlay used when not animating. radarLayer is the provider shared by that
     * overlay and the animation, and frameTime holds the last timestamp found by
     * fetchTimestampAsync.
     */
    private TileOverlay radarOverlay;
    private MapTileProvider radarLayer;
    private long frameTime;

    private TileOverlay alertsOverlay;
    private AlertsLayer alertsTileProvider;

    /**
     * Created on the first map tap and kept for later taps and for saving the marker position.
     */
    private AlertsLoader clickHandler;

    /**
     * Saved-location markers currently on the map; refreshMarkers removes them all before adding a
     * fresh set.
     */
    private Marker[] savedMarkers;

    /*Animation */
    private AnimatedTileOverlay animator;
    /**
     * Index of the next frame animationTick will draw, wrapping to 0 after the last frame.
     */
    private int frameIndex = 0;
    /**
     * While true, animationTick keeps rescheduling itself; setting it false makes the next tick
     * return without posting again.
     */
    private volatile boolean animating = false;
    /**
     * needsInitialCamera is set only when setupMap creates a new map fragment, so onMapReady
     * centers on the host location once. needsReload is set by updateLocation(Location, boolean)
     * so the next updateFrames refetches frames instead of showing cached ones.
     */
    private boolean needsInitialCamera = false, needsReload;
    /**
     * A frame index restored from saved state; -1 means none, and updateFrames consumes it once
     * and resets it to -1.
     */
    private int pendingFrame = -1;
    /**
     * Time suffixes from queryFrameUrls, also carried across recreation through the saved state.
     */
    private String[] frameUrls;

    /**
     * Runs on the main thread, either directly from updateFrames or posted after the frame list is
     * queried on a worker thread. It returns early when the fragment has lost its view or the map
     * is not ready yet.
     */
    private final Runnable loadFramesTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || getView() == null || googleMap == null) {
                return;
            }
            // A null or empty frame list cannot be animated, so the error path resets the play
            // button and shows a toast.
            if (frameUrls == null || frameUrls.length == 0) {
                errorTask.run();
                return;
            }
            // An empty label means pausing or a reload cancelled this load, and a visible single
            // overlay means the user left animation mode; either way no frames are added.
            if (timeLabel.getText().equals("") || (radarOverlay != null && radarOverlay.isVisible())) {
                return;
            }
            timeLabel.setText("Loading...");
            // Frames get the current opacity and image format so they match the single overlay's
            // look.
            animator.addFrames(radarLayer, frameUrls, progressToOpacity(opacitySeekBar.getProgress()),
                    getImageFormat(), contentListener);
            legendImage.setImageResource(animator.getFirstFrameIndex());
            // If every frame is already loaded, the ready step runs now; otherwise the animator
            // calls it once loading ends.
            if (animator.allFramesLoaded()) {
                frameReadyTask.run();
            } else {
                animator.registerLoadedCallback(frameReadyTask);
            }
        }
    };

    /**
     * Guarded against a detached fragment because it can arrive through the Handler after the user
     * has left.
     */
    private final Runnable errorTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null && !isDetached()) {
                animating = false;
                timeLabel.setText("Error");
                playButton.setImageDrawable(getResources().getDrawable(Drawables.icPlay));
                Toast.makeText(getActivity(), "Error loading map frames.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Can be invoked from the animator's loaded callback, so the host registration is posted to
     * the Handler instead of being run inline.
     */
    private final Runnable frameReadyTask = new Runnable() {
        @Override
        public void run() {
            if (contentListener != null && getContext() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (contentListener == null || getActivity() == null) {
                            return;
                        }
                        contentListener.registerCallback(DateUtils.formatTime(System.currentTimeMillis(), getActivity()), MapsFragment.this);
                    }
                });
            }
            // Start the animation from the first frame
            frameIndex = 0;
            updateFrames();
        }
    };

    /**
     * Callback passed to showFrame when nothing needs to happen after a frame is drawn.
     */
    private final Runnable emptyTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Self-scheduling loop that draws one frame per tick and then posts itself again; onPause and
     * onHiddenChanged remove it from the Handler to stop it.
     */
    private final Runnable animationTick = new Runnable() {
        @Override
        public void run() {
            if (!animating || !animator.hasTiles()) {
                // Tiles may not exist yet right after a reload, so it polls every 200 ms until
                // they appear instead of dropping the animation.
                if (animating) { // We should be animating, but no tiles present
                    Log.d("MapsFragmentNew", "isAnimated: delaying...");
                    handler.postDelayed(this, 200);
                }
                return;
            }
            //Display the current frame, and update seekbar
            animator.showFrame(frameIndex, progressToOpacity(opacitySeekBar.getProgress()), emptyTask);
            frameSeekBar.setProgress(frameIndex);
            //Schedule the next frame of the animation
            int tempFrameDelay = (-speedSeekBar.getProgress() + 2) * 300 + 100;
            //Longer delay when jumping from last frame to first:
            if (frameIndex == animator.getFrameCount() - 1) {
                frameIndex = 0;
                tempFrameDelay *= 5;
            } else {
                ++frameIndex;
            }
            handler.postDelayed(this, tempFrameDelay);
        }
    };

    /**
     * Armed on radarLayer by createRadarOverlay; it disarms itself first so it fires once for each
     * time it is armed, then reports the load time to the host.
     */
    private final Runnable frameLoadedTask = new Runnable() {
        @Override
        public void run() {
            radarLayer.setPendingCallback(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (contentListener == null) {
                        return;
                    }
                    // The host is cast to Context; this holds because onAttach takes
                    // contentListener from the attaching Context.
                    Context context = (Context) contentListener;
                    contentListener.registerCallback(DateUtils.formatTime(System.currentTimeMillis(), context), MapsFragment.this);
                }
            });
        }
    };

    /**
     * Posted by fetchTimestampAsync so that frameTime is written to the label on the main thread;
     * it does nothing once detached from the activity.
     */
    private final Runnable updateTimeLabelTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }

            Log.d("MapsFragmentNew", "currentTimeStop: " + frameTime);
            timeLabel.setText(DateUtils.formatTime(frameTime, getActivity()));
        }
    };

    /**
     * Shows cached animation frames, or loads new ones, based on the current animation state
     */
    private void updateFrames() {
        if (getView() == null) {
            return;
        }
        Log.d("MapsFragmentNew", "animate = " + animating);
        // The single overlay is hidden so animation frames are not drawn over a static copy of the
        // same layer.
        if (radarOverlay != null) {
            radarOverlay.setVisible(false);
        }
        // Entering animation without a prior single overlay builds the provider here from the
        // current spinner choices.
        if (radarLayer == null) {
            radarLayer = createLayer(imageTypeSpinner.getSelectedItem().toString());
            radarLayer.setProduct((String) imageLayerSpinner.getSelectedItem());
        }
        // An animator restored in onActivityCreated has no map; a new one here gets the map
        // directly.
        if (animator == null) {
            animator = new AnimatedTileOverlay(googleMap);
        }

        // reusedTiles is true when the animator already had tiles: then the frame list is queried
        // again on a worker thread, whereas a fresh animator loads right away with the frameUrls
        // already held.
        boolean reusedTiles = true;
        if (!animator.hasTiles()) {
            animator.initialize(googleMap);
            reusedTiles = false;
        }
        //Show existing frames and show buttons if cached animation frames should be used:
        if (!animator.isEmpty2() && !needsReload) {
            animator.resetTransparencies();

            frameSeekBar.setVisibility(View.VISIBLE);
            frameSeekBar.setMax(animator.getFrameCount() - 1);
            // With no pending frame the loop keeps its current index and a paused view shows the
            // last frame; for example, with 10 frames it shows frame 9, while a restored
            // pendingFrame of 3 sets both to 3.
            frameIndex = pendingFrame == -1 ? frameIndex : pendingFrame;
            int targetFrame = pendingFrame == -1 ? animator.getFrameCount() - 1 : pendingFrame;
            pendingFrame = -1;

            if(animating){
                playButton.setImageDrawable(getResources().getDrawable(Drawables.icPause));
                // Removing the callback before posting keeps exactly one tick chain running, even
                // if updateFrames is called twice while already animating.
                handler.removeCallbacks(animationTick);
                handler.post(animationTick);
            }
            else{
                playButton.setImageDrawable(getResources().getDrawable(Drawables.icPlay));
                animator.showFrame(targetFrame, computeOpacity(opacitySeekBar.getProgress()), emptyTask);
                frameSeekBar.setProgress(targetFrame);
                timeLabel.setText(animator.getFrameLabel(targetFrame, (Context) contentListener));
            }
        } else {
            // Cleared here so the load that follows, and any later calls, go back to using the
            // cache.
            needsReload = false;
            playButton.setImageDrawable(getResources().getDrawable(Drawables.icLoading));
            timeLabel.setText("Loading");

            if (reusedTiles) {
                //Query the frame list off the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Get the frame suffixes list, if available
                        frameUrls = queryFrameUrls();
                        handler.post(frameUrls == null ? errorTask : loadFramesTask);
                    }
                }).start();
            } else {
                loadFramesTask.run();
            }
        }
    }

    /**
     * Package-visible alias of computeOpacity, so both helpers give the same value for a given
     * progress.
     */
    static float progressToOpacity(int progress) {
        return computeOpacity(progress);
    }

    // Maps a seek bar step to a tile overlay transparency
    private static float computeOpacity(int progress) {
        return (float) (1 - Math.min(1, Math.log10(progress + (1 / ((float) progress + 1)))));
    }

    /**
     * Passes if either fine or coarse location is granted. When neither is granted and request is
     * true, it asks for fine location with request code 67, and it still returns false for this
     * call.
     */
    private boolean checkLocationPermission(boolean request) {
        if (getContext() == null || getActivity() == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (request) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        67);
            }
            Log.d("MapsFragmentNew", "Maps location permission request failed");
            return false;
        }
        return true;
    }

    /**
     * A null location maps to the fixed point (40, -100), so camera moves and logging never have
     * to handle null.
     */
    private LatLng toLatLng(Location location) {
        return location == null ? new LatLng(40, -100) : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Uses a throwaway provider when none exists yet. Time-sensitive layers return null, which
     * updateFrames treats as an error instead of animating.
     */
    private String[] queryFrameUrls() {
        MapTileProvider layer = radarLayer == null ? createLayer(imageTypeSpinner.getSelectedItem().toString()) : radarLayer;
        if (layer.isTimeSensitive()) {
            return null;
        }
        return layer.getTimeSuffixes();
    }

    private long queryTimestamp() {
        return -1;
    }

    /**
     * Always builds at default resolution (null), using the current high-res format and the host
     * as listener.
     */
    private MapTileProvider createLayer(String layerName) {
        return createLayerFor(layerName, null, getImageFormat(), contentListener);
    }

    /**
     * Matches names exactly and case-sensitively and returns null for any other name; every entry
     * in PROVIDER_NAMES has a case here, while the other cases serve callers that pass other
     * names.
     */
    static MapTileProvider createLayerFor(String layerName, String resolution, String imageFormat, WeatherView listener) {
        switch (layerName) {
            case "Air Quality":
                return new AirQualityLayer(resolution, listener, imageFormat);
            case "Hazards":
                return new HazardsLayer(resolution, listener);
            case "Cloud GIS Radar":
                return new RadarLayer(resolution, listener, imageFormat);
            case "Tropical Storms":
                return new TropicalStormsLayer(resolution, listener, imageFormat);
            case "Mesonet":
                return new MesonetTileProvider(resolution, listener);
            case "Surface Forecasts (NDFD)":
                return new NdfdLayer(resolution, listener, imageFormat);
            case "Precipitation Type":
                return new PrecipTypeLayer(resolution, listener);
            case "Radar NowCOAST":
                return new NowCoastTileProvider(resolution, listener, imageFormat);
            case "Precipitation Forecast (QPF)":
                return new PrecipitationLayer(resolution, listener, imageFormat);
            case "Radar":
                return new CompositeTileProvider(resolution, listener, imageFormat);
            case "Colorized Satellite":
                return new ColorizedSatelliteProvider(resolution, listener);
            case "Satellite ":
                return new SatelliteTileProvider(resolution, listener, imageFormat);
            case "Satellite":
                return new SatelliteLayerProvider(resolution, listener, imageFormat);
            case "Lightning Detection":
                return new LightningLayer(resolution, listener, imageFormat);
            case "Storm Surge":
                return new StormSurgeLayer(resolution, listener, imageFormat);
            case "Tropical Cyclones":
                return new TropicalCyclonesLayer(resolution, listener, imageFormat);
            case "Alerts":
                return new AlertsLayer(resolution, listener, imageFormat);
            case "Forecast Charts / Fronts":
                return new OutlookLayer(resolution, listener, imageFormat);
            default:
                return null;
        }
    }

    /**
     * The alerts overlay is created once and then only shown or hidden, so toggling the check box
     * does not refetch alert tiles.
     */
    private void updateAlertsOverlay() {
        if (googleMap == null) {
            return;
        }
        updateLegendLayout();
        if (!alertsCheckBox.isChecked()) {
            if (alertsOverlay != null) {
                alertsOverlay.setVisible(false);
            }
        } else {
            if (alertsOverlay != null) {
                alertsOverlay.setVisible(true);
            } else {
                alertsTileProvider = new AlertsLayer(null, contentListener, getImageFormat());
                TileOverlayOptions options = new TileOverlayOptions();
                // ALERTS_TYPE is a public non-final static, so changing its value at run time
                // switches new alert overlays to a HazardsLayer; alertsTileProvider is still
                // created either way for map-tap queries.
                if (ALERTS_TYPE.equals("Alerts")) {
                    options.tileProvider(alertsTileProvider);
                } else {
                    options.tileProvider(new HazardsLayer(null, contentListener));
                }
                options.transparency(computeOpacity(alertsOpacitySeekBar.getProgress()));
                // A zIndex of -0.5 keeps alerts below overlays added with the default zIndex of 0,
                // such as the radar overlay.
                options.zIndex(-0.5f);
                alertsOverlay = googleMap.addTileOverlay(options);
            }
        }
    }

    private void onSettingsChanged() {
    }

    /**
     * Mesonet is skipped. For other layers a timestamp is read on a worker thread, and only a
     * value other than -1 is stored and posted to the label.
     */
    private void fetchTimestampAsync() {
        if (imageTypeSpinner.getSelectedItem().equals("Mesonet")) {
            return;
        }
        //Load timestamp on thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long newTime = queryTimestamp();
                    if (newTime != -1) { // Ignore errors
                        frameTime = newTime;
                        handler.post(updateTimeLabelTask);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called from reloads, location updates and play/pause. Nothing new is started while the label
     * starts with "Loading", so a load in progress is not doubled, but the alerts overlay is still
     * brought up to date.
     */
    private void loadMap() {
        Log.d("MapsFragmentNew", "loadMap() called");
        if (googleMap == null) {
            return;
        }

        if (!timeLabel.getText().toString().startsWith("Loading")) {
            // A visible frame bar or an existing animator means animation mode is in use;
            // otherwise a single live frame is shown.
            if (frameSeekBar.getVisibility() == View.VISIBLE || animator != null) { //Animate radar
                // When needsReload is set the play state is left alone, so a refresh does not
                // change whether the loop was playing.
                if (!needsReload) {
                    animating = true;
                }
                updateFrames();
            } else { // Get single radar frame
                createRadarOverlay();
            }
        }
        updateAlertsOverlay();
        onSettingsChanged();
    }

    /**
     * Driven by the map's my-location listener, so googleMap is always set here.
     */
    private void updateLocation(Location location) {
        if (location == null) {
            return;
        }
        LatLng latLng = googleMap.getCameraPosition().target;
        Location mapLocation = GeoLocator.createLocation(latLng.latitude, latLng.longitude);

        //Only follow a location that is near the map center and has moved away from the last one
        if (!GeoLocator.isWithinDistance(mapLocation, location, .01) ||
                GeoLocator.isWithinDistance(lastLocation, location, 1)) {
            return;
        }
        lastLocation = location;
        contentListener.saveLocation(location);

        String url = NwsUrls.pointsUrl(lastLocation);
        // The container is built with a main-thread Handler, so onUpdated can touch the host's
        // views.
        FileContainer container = new FileContainer(new Handler());
        Runnable onUpdated = new Runnable() {
            @Override
            public void run() {
                contentListener.selectLocation(location);

                // A null formatted name means the lookup gave nothing usable, and the host shows
                // "Not Available" instead of details.
                String result = AddressFormatter.formatName(container.getData(url));

                if (result == null) {
                    contentListener.showLocationName("Not Available");
                    return;
                }

                contentListener.showLocationName(result);
                contentListener.deleteLocation(AddressFormatter.formatDetails(container.getData(url)));
            }
        };
        contentListener.showLocationName("Updating location...");
        container.fetch(url, onUpdated);

    }

    /**
     * Tears down every overlay and the animation and resets the controls. Because animator becomes
     * null, the frame bar is hidden and the label is cleared, the loadMap call at the end always
     * reaches createRadarOverlay when the map exists.
     */
    private void reloadMap() {
        Log.d("MapsFragmentNew", "reload map");

        if (radarOverlay != null) {
            radarOverlay.remove();
        }
        radarOverlay = null;

        //Remove animation frames & reset tabs:
        if (animator != null && animator.hasTiles()) {
            animator.clear();
        }
        animator = null;

        if (alertsOverlay != null) {
            alertsOverlay.remove();
        }
        alertsOverlay = null;

        frameSeekBar.setVisibility(View.GONE);
        timeLabel.setText("");
        playButton.setImageDrawable(getResources().getDrawable(Drawables.icPlay));
        animating = false;

        loadMap();
    }

    /**
     * Runs from onActivityCreated and again from onMapReady, rebuilding the adapter each time. The
     * map type is position + 1, which lines up Normal, Satellite, Terrain and Hybrid with
     * GoogleMap's MAP_TYPE constants 1 to 4.
     */
    private void setupMapTypeSpinner() {
        if (getView() == null) {
            return;
        }
        Log.d("MapsFragmentNew", "setting google map type");
        mapTypeSpinner = getView().findViewById(Ids.mapTypeSpinner);
        String[] options = new String[]{"Normal", "Satellite", "Terrain", "Hybrid"};
        TitledSpinnerAdapter adapter = new TitledSpinnerAdapter(getActivity(), Layouts.spinnerItem,
                options, "GOOGLE MAPS TYPE", -1, -1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapTypeSpinner.setAdapter(adapter);
        mapTypeSpinner.setSelection(prefs.getInt("googleMapType", 0), false);
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if (googleMap != null) {
                    googleMap.setMapType(mapTypeSpinner.getSelectedItemPosition() + 1);
                }
                prefs.edit().putInt("googleMapType", mapTypeSpinner.getSelectedItemPosition()).apply();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });
    }

    /**
     * Does nothing once a map is held. An existing child map fragment, such as one kept across
     * recreation, is reused; only a newly added one flags the initial camera move. getMapAsync
     * later calls onMapReady.
     */
    private void setupMap() {
        Log.d("MapsFragmentNew", "setupMap() called");
        if (googleMap != null) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(Ids.mapFragment);
        if (mapFragment == null) {
            Log.d("MapsFragmentNew", "create new mapFragment");
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().add(Ids.mapFragment, mapFragment).commit();
            needsInitialCamera = true;
        }
        mapFragment.getMapAsync(this);
    }

    /**
     * Needs getView() and prefs to be set. Each control reads its starting value from a preference
     * key and writes it back on user change.
     */
    private void setupControls(MapsViewState state) {
        imageTypeSpinner = getView().findViewById(Ids.imageTypeSpinner);
        TitledSpinnerAdapter adapter = new TitledSpinnerAdapter(getActivity(), Layouts.spinnerItem,
                PROVIDER_NAMES, "IMAGE TYPE", -1, Values.imageTypeExtra);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imageTypeSpinner.setAdapter(adapter);
        String mapSavedProvider = prefs.getString("mapProvider", RADAR_TYPE);
        int spinnerIndex = 0;
        // Picks the index whose name matches the saved provider, or 0 (Radar) when none matches,
        // as happens with an extended-only entry when extended features are off.
        for (int i = 0; i < PROVIDER_NAMES.length; i++) {
            if (mapSavedProvider.equals(PROVIDER_NAMES[i])) {
                spinnerIndex = i;
            }
        }
        imageTypeSpinner.setSelection(spinnerIndex, false);
        AnalyticsLogger.logSelectContent("MapsFragmentNew", "mapSavedProvider", mapSavedProvider);
        imageTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView spinner, View view, int position, long id) {
                String selected = spinner.getSelectedItem().toString();
                // A selection equal to the stored provider is ignored, which keeps the initial
                // selection made from preferences from triggering a reload.
                if (selected.equals(prefs.getString("mapProvider",
                        RADAR_TYPE))) {
                    Log.d("MapsFragmentNew",
                            "mapProvider.OnItemSelected - skipping selection");
                    return;
                }
                Log.d("MapsFragmentNew", "mapProvider.OnItemSelected - " + selected);
                prefs.edit().putString("mapProvider", selected).apply();

                //reset the image spinner
                imageTypeIndex = 0;
                imageLayerAdapter.setItems(new String[]{""});
                imageLayerSpinner.setSelection(0, false);
                reloadMap();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        imageLayerSpinner = getView().findViewById(Ids.imageLayerSpinner);
        // After recreation the saved product list fills the layer spinner before any provider is
        // built.
        String[] loadedFrameNames = state != null ? state.selectedLayers : new String[]{""};
        imageLayerAdapter = new TitledSpinnerAdapter(getActivity(), Layouts.spinnerItem,
                loadedFrameNames, "IMAGE LAYER", -1, -1);
        imageLayerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imageLayerSpinner.setAdapter(imageLayerAdapter);
        int defaultMapIndex = 0;
        // For Radar, the default layer is the index CompositeTileProvider reports for
        // MESONET_TYPE; other providers default to 0. Indexes are saved per provider under
        // "mapImageType.<name>".
        if (mapSavedProvider.equals("Radar")) {
            defaultMapIndex = CompositeTileProvider.getProviderIndex(MESONET_TYPE);
        }
        imageTypeIndex = state != null ? state.mapType : prefs.getInt("mapImageType." +
                imageTypeSpinner.getSelectedItem(), defaultMapIndex);
        imageLayerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView spinner, View view, int position, long id) {
                String layer = (String) spinner.getSelectedItem();
                Log.d("MapsFragmentNew", "mapImageType.OnItemSelected - " + layer + ", " + position + ", " + imageTypeIndex);
                if (position == imageTypeIndex) {
                    return;
                }
                //Reload the map when a new layer is selected
                imageTypeIndex = position;
                prefs.edit().putInt("mapImageType." + imageTypeSpinner.getSelectedItem(),
                        position).apply();
                // An empty layer name saves the index but does not reload, since that is the
                // placeholder shown before products are filled in.
                if (layer != null && !layer.isEmpty()) {
                    animating = false;
                    reloadMap();
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        opacitySeekBar = getView().findViewById(Ids.opacitySeekBar);
        opacitySeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Stops the drawer from taking the drag, so horizontal slides move the seek bar
                // instead of closing the drawer.
                opacitySeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (b) {
                    // Stored as progress * 10 and read back divided by 10; for example progress 7
                    // is saved as 70, which is also the default.
                    prefs.edit().putInt("opacity", progress * 10).apply();
                    float opacity = progressToOpacity(progress);
                    if (radarOverlay != null) {
                        radarOverlay.setTransparency(opacity);
                    }
                    if (animator != null) {
                        animator.applyCurrentTransparency(opacity);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Set after the listener is attached, but the change is not user-initiated, so nothing is
        // saved or applied here; overlays read the bar when they are created.
        opacitySeekBar.setProgress(prefs.getInt("opacity", 70) / 10);

        legendAltImage = getView().findViewById(Ids.legendAltImage);
        legendImage = getView().findViewById(Ids.legendImage);
        legendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the legend flips the alternate legend on or off.
                updateLegendImage(true);
            }
        });
        legendCheckBox = getView().findViewById(Ids.legendCheckBox);
        legendCheckBox.setChecked(prefs.getBoolean("showLegend", true));
        legendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLegendLayout();
            }
        });

        myLocationCheckBox = getView().findViewById(Ids.myLocationCheckBox);
        myLocationCheckBox.setChecked(prefs.getBoolean("showMyLocation", true));
        myLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (googleMap != null) {
                    if (isChecked) {
                        // When permission is missing it is requested and the box is unchecked;
                        // unchecking re-enters this listener with false, which disables
                        // my-location and saves false.
                        if (checkLocationPermission(true)) {
                            googleMap.setMyLocationEnabled(true);
                        } else {
                            myLocationCheckBox.setChecked(false);
                        }
                    } else {
                        googleMap.setMyLocationEnabled(false);
                    }
                }
                updateLegendLayout();
                prefs.edit().putBoolean("showMyLocation", isChecked).apply();
            }
        });
        savedLocationsCheckBox = getView().findViewById(Ids.savedLocationsCheckBox);
        savedLocationsCheckBox.setChecked(prefs.getBoolean("showSavedLocations", false));
        savedLocationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("showSavedLocations", isChecked).apply();
                refreshMarkers();
            }
        });

        alertsCheckBox = getView().findViewById(Ids.alertsCheckBox);
        alertsCheckBox.setChecked(prefs.getBoolean("showAlerts", true));
        alertsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("showAlerts", isChecked).apply();
                updateAlertsOverlay();
                if (!isChecked && clickHandler != null) {
                    clickHandler.removeMarker();
                }
                // The check box and the toggle mirror each other: a toggle click flips the box,
                // and the box's listener sets the toggle. A ToggleButton's setChecked does not
                // fire its click listener, so the two do not loop.
                alertsToggle.setChecked(isChecked);
            }
        });

        alertsToggle = getView().findViewById(Ids.alertsToggle);
        alertsToggle.setChecked(alertsCheckBox.isChecked());
        alertsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertsCheckBox.setChecked(!alertsCheckBox.isChecked());
            }
        });
        alertsOpacitySeekBar = getView().findViewById(Ids.alertsOpacitySeekBar);
        alertsOpacitySeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                alertsOpacitySeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        alertsOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (b) {
                    prefs.edit().putInt("alertsOpacity", progress * 10).apply();
                    if (alertsOverlay != null) {
                        alertsOverlay.setTransparency(progressToOpacity(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        alertsOpacitySeekBar.setProgress(prefs.getInt("alertsOpacity", 50) / 10);

        countyLinesCheckBox = getView().findViewById(Ids.countyLinesCheckBox);
        countyLinesCheckBox.setChecked(prefs.getBoolean("showCountyLines", false));
        countyLinesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("showCountyLines", isChecked).apply();
                onSettingsChanged();
            }
        });
        highResCheckBox = getView().findViewById(Ids.highResCheckBox);
        highResCheckBox.setChecked(prefs.getBoolean("highRes", false));
        highResCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("highRes", isChecked).apply();
                reloadMap();
            }
        });
        // The high-res controls are shown only with extended features; the saved "highRes" value
        // is still applied either way.
        if (WeatherApplication.extendedFeatures) {
            TextView label = getView().findViewById(Ids.highResLabel);
            View checkboxHolder = getView().findViewById(Ids.highResHolder);
            label.setVisibility(View.VISIBLE);
            checkboxHolder.setVisibility(View.VISIBLE);
            highResCheckBox.setVisibility(View.VISIBLE);
        }

        updateLegendLayout();

        playButton = getView().findViewById(Ids.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animating) {
                    animating = false;
                    playButton.setImageDrawable(getResources().getDrawable(Drawables.icPlay));
                    // Pausing while frames are loading clears the label so loadFramesTask bails,
                    // drops the loaded callback, and hands control back to loadMap.
                    if (timeLabel.getText().toString().startsWith("Loading")) {
                        timeLabel.setText("");
                        animator.registerLoadedCallback(null);
                        animator.resetTransparencies();
                        loadMap();
                    }
                } else {
                    animating = true;
                    updateFrames();
                }
            }
        });

        speedSeekBar = getView().findViewById(Ids.speedSeekBar);
        speedLabel = getView().findViewById(Ids.speedLabel);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 reads Slow, 1 Medium and anything higher Fast; the default of 1 gives
                // 400 ms per frame.
                String speedName = i == 0 ? "Slow" : i == 1 ? "Medium" : "Fast";
                speedLabel.setText(String.format("Speed - %s", speedName));
                if (b) {
                    prefs.edit().putInt("loopSpeed", i).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        speedSeekBar.setProgress(prefs.getInt("loopSpeed", 1));

        frameControls = getView().findViewById(Ids.frameControls);
        timeLabel = getView().findViewById(Ids.timeLabel);
        frameSeekBar = getView().findViewById(Ids.frameSeekBar);
        frameSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only a user drag changes the frame shown; the label follows any progress change
                // while the bar is visible and frames exist.
                if (b) {
                    animator.showFrame(i, progressToOpacity(opacitySeekBar.getProgress()), emptyTask);
                }
                if (frameSeekBar.getVisibility() == View.VISIBLE && animator != null && animator.hasTiles()) {
                    timeLabel.setText(animator.getFrameLabel(i, (Context) contentListener));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Used by isReady, closeDrawer and reset.
        drawerLayout = (CustomDrawerLayout) getView().findViewById(Ids.drawerLayout);
    }

    /**
     * Hides animation controls, and if the overlay already exists it is just shown again and the
     * load callback re-armed, so its tiles are not rebuilt.
     */
    private void createRadarOverlay() {
        frameSeekBar.setVisibility(View.GONE);
        timeLabel.setText("");
        //Reset the animation frame transparencies
        if (animator != null) {
            animator.resetTransparencies();
        }
        if (radarOverlay != null) {
            radarOverlay.setVisible(true);
            radarLayer.setPendingCallback(frameLoadedTask);
            return;
        }
        String layerName = imageTypeSpinner.getSelectedItem().toString();

        radarLayer = createLayer(layerName);

        String currentProduct = (String) imageLayerSpinner.getSelectedItem();
        // An empty layer spinner means the provider just changed or nothing is saved yet, so the
        // provider's products are loaded and the saved index is restored; otherwise the chosen
        // product is kept.
        if (currentProduct == null || currentProduct.isEmpty()) {
            imageLayerAdapter.setItems(radarLayer.getProducts());
            int prevType = layerName.equals("Radar") ?
                    CompositeTileProvider.getProviderIndex(MESONET_TYPE) : 0;
            //Restore the saved layer selection
            imageTypeIndex = prefs.getInt("mapImageType." + imageTypeSpinner
                    .getSelectedItem(), prevType);
            imageLayerSpinner.setSelection(imageTypeIndex, false);
            radarLayer.setProduct((String) imageLayerSpinner.getSelectedItem());
        } else {
            radarLayer.setProduct(currentProduct);
        }
        //Show the layer legend
        legendImage.setImageResource(radarLayer.getLegendId());
        updateLegendLayout();

        // Time-sensitive layers hide the frame controls, since queryFrameUrls gives them no frame
        // list to animate.
        frameControls.setVisibility(radarLayer.isTimeSensitive() ? View.GONE : View.VISIBLE);
        radarLayer.setPendingCallback(frameLoadedTask);

        TileOverlayOptions options = new TileOverlayOptions();
        options.tileProvider(radarLayer);
        // Opacity comes from the seek bar at creation time; later changes go through
        // setTransparency in the seek bar listener.
        options.transparency(computeOpacity(opacitySeekBar.getProgress()));
        radarOverlay = googleMap.addTileOverlay(options);
        fetchTimestampAsync();
    }

    /**
     * prefs must be set before setupControls, which reads nearly every control's starting value
     * from it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("MapsFragmentNew", "onActivityCreated() called");
        savedState = savedInstanceState != null ? (MapsViewState) savedInstanceState.getParcelable("viewState") : null;
        prefs = getActivity().getSharedPreferences("mapsSettings", Context.MODE_PRIVATE);
        setupControls(savedState);
        setupMapTypeSpinner();
        if (savedState != null) {
            frameControls.setVisibility(savedState.zoom);
            timeLabel.setText(savedState.selectedAlertId);
            // A saved scrollX of 0 is View.VISIBLE, meaning the frame bar was showing; a saved
            // label starting with "Loading" also counts, so an interrupted load is restarted.
            if (savedState.scrollX == 0 || savedState.selectedAlertId.startsWith("Loading")) { //If animation frames were saved, make controls available
                frameSeekBar.setVisibility(savedState.scrollX);
                frameSeekBar.setMax(savedState.scrollY);
                pendingFrame = savedState.selectedTab;
                animating = savedState.showTraffic;
                playButton.setImageDrawable(getResources().getDrawable((animating ? Drawables.icPause :
                         Drawables.icPlay)));
                // The restored animator has no map; updateFrames calls initialize(googleMap) on it
                // when hasTiles() reports none. The label is cleared so loadMap is not blocked by
                // a stale "Loading".
                animator = new AnimatedTileOverlay();
                frameUrls = savedState.alertNames;
                timeLabel.setText("");
            }
        }
        setupMap();
    }

    /**
     * The host activity must implement WeatherView; any other host fails at attach with a
     * ClassCastException naming it.
     */
    @Override
    public void onAttach(Context context) {
        Log.d("MapsFragmentNew", "onAttach");
        super.onAttach(context);
        try {
            contentListener = (WeatherView) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ContentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.mapsFragment, container, false);
    }

    @Override
    public void onDestroy() {
        Log.d("MapsFragmentNew", "onDestroy");
        super.onDestroy();
    }

    /**
     * Hiding stops the tick loop and turns off the my-location layer. Showing restarts the loop if
     * it was playing and restores my-location from the check box, without asking for permission
     * again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d("MapsFragmentNew", "onHiddenChanged() called with: hidden = [" + hidden + "]");
        if (hidden) {
            handler.removeCallbacks(animationTick);
        } else if (animating) {
            animationTick.run();
        }
        if (googleMap != null) {
            if (hidden && googleMap.isMyLocationEnabled()) {
                try {
                    googleMap.setMyLocationEnabled(false);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            } else if (myLocationCheckBox != null) {
                if (myLocationCheckBox.isChecked()) {
                    if (checkLocationPermission(false)) {
                        googleMap.setMyLocationEnabled(true);
                    } else {
                        myLocationCheckBox.setChecked(false);
                    }
                } else {
                    googleMap.setMyLocationEnabled(false);
                }
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Stores the map and wires its listeners. The click listener is kept in a local variable so a
     * saved alert marker can be restored by replaying a tap at its position.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        GoogleMap.OnMapClickListener listener;
        Log.d("MapsFragmentNew", "onMapReady() called");
        googleMap.setOnMapClickListener(listener=new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (clickHandler == null) {
                    clickHandler = new AlertsLoader();
                }
                // Taps query alerts only while alerts are shown; otherwise the query source is
                // cleared.
                if (alertsCheckBox.isChecked()) {
                    clickHandler.setQuery(alertsTileProvider);
                    clickHandler.loadAlertsAt(latLng, googleMap, contentListener);
                } else {
                    clickHandler.setQuery(null);
                }
            }
        });
        if (savedState != null && savedState.center != null) {
            listener.onMapClick(savedState.center);
        }
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                updateLocation(location);
            }
        });
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning true consumes the tap, so the map's default recentering does not run
                // in place of this zoom-8 animated move.
                moveCamera(googleMap.getMyLocation(), true, 8);
                return true;
            }
        });
        if (myLocationCheckBox != null && !isHidden()) {
            if (checkLocationPermission(false)) {
                googleMap.setMyLocationEnabled(myLocationCheckBox.isChecked());
            }
        }
        refreshMarkers();
        // Rebuilt now that googleMap is set, so the saved map type can be applied to the map.
        setupMapTypeSpinner();
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (!googleMap.getUiSettings().isZoomControlsEnabled() && getView() != null) {
            getView().findViewById(Ids.spinnerContainer).setPadding(0, 0, 0, 0);
        }
        if (needsInitialCamera) {
            moveCamera(contentListener.getLocation(), false, 8);
            needsInitialCamera = false;
        }
        //Run a load that was requested before the map was ready
        Bundle args = getArguments();
        // The "loadOnCreate" flag is removed once used, so a deferred load runs only on the first
        // onMapReady after it was requested.
        if (args != null && args.containsKey("loadOnCreate")) {
            Log.d("MapsFragmentNew", "loading on create");
            args.remove("loadOnCreate");
            updateLocation(contentListener.getLocation(), false);
        }
    }

    @Override
    public void onPause() {
        Log.d("MapsFragmentNew", "onPause");
        // Stops the tick loop while paused; onResume restarts it if it was playing.
        handler.removeCallbacks(animationTick);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Always re-checks the box; its listener checks permission again and unchecks it if
        // permission is still missing.
        myLocationCheckBox.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MapsFragmentNew", "onResume");
        if (animating) {
            animationTick.run();
        }
    }

    /**
     * Captures controls and animation state into savedState for onActivityCreated to restore; the
     * alert marker position is saved only when a marker exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        savedState = new MapsViewState();
        savedState.selectedLayers = radarLayer != null ? radarLayer.getProducts() : new String[]{""};
        savedState.mapType = imageTypeIndex;
        savedState.zoom = frameControls.getVisibility();
        savedState.scrollX = frameSeekBar.getVisibility();
        savedState.scrollY = frameSeekBar.getMax();
        savedState.selectedTab = frameSeekBar.getProgress();
        savedState.selectedAlertId = timeLabel.getText().toString();
        savedState.showTraffic = animating;
        savedState.alertNames = frameUrls;
        if (clickHandler != null && clickHandler.hasMarker()) {
            savedState.center = clickHandler.getMarkerPosition();
        }
        outState.putParcelable("viewState", savedState);
        super.onSaveInstanceState(outState);
    }

    /**
     * With toggle true the alternate legend flips visibility; with false a visible one is
     * refreshed and a hidden one stays hidden. It is always hidden when the layer is not an
     * overlay. Its image is the resource id returned by radarLayer.getMaxZoom().
     */
    private void updateLegendImage(boolean toggle) {
        if (radarLayer == null || !radarLayer.isOverlay()) {
            legendAltImage.setVisibility(View.GONE);
        } else if (toggle != (legendAltImage.getVisibility() == View.VISIBLE)) {
            legendAltImage.setImageResource(radarLayer.getMaxZoom());
            legendAltImage.setVisibility(View.VISIBLE);
        } else {
            legendAltImage.setVisibility(View.GONE);
        }
    }

    private void updateLegendLayout() {
        // INVISIBLE keeps the spacer's room in the layout when my-location is on, while GONE gives
        // that room back to the legend.
        getView().findViewById(Ids.myLocationSpacer).setVisibility(myLocationCheckBox.isChecked() ? View.INVISIBLE : View.GONE);
        boolean hasLegend = legendCheckBox.isChecked();
        legendImage.setVisibility(hasLegend ? View.VISIBLE : View.GONE);
        if (hasLegend && radarLayer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) legendImage.getLayoutParams();

            // Passing 0 to addRule removes a rule, so each branch clears the other branch's anchor
            // before setting its own.
            if (radarLayer.isRetryable()) {
                layoutParams.addRule(RelativeLayout.BELOW, Ids.myLocationSpacer);
                layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                layoutParams.addRule(RelativeLayout.LEFT_OF, Ids.myLocationSpacer);
                layoutParams.addRule(RelativeLayout.BELOW, 0);
                if (myLocationCheckBox.isChecked()) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }
            legendImage.setLayoutParams(layoutParams);
        }
        updateLegendImage(false);
        // Also saves the legend choice, so every caller persists "showLegend".
        prefs.edit().putBoolean("showLegend", hasLegend).apply();
    }

    /**
     * The format string is passed to every provider built through createLayer and to the alerts
     * layer.
     */
    String getImageFormat() {
        return highResCheckBox.isChecked() ? "png32" : "png8";
    }

    @Override
    public void setLocation(Location location) {
        Log.d("MapsFragmentNew", "onVisible() called with: location = [" + location + "]");
        if (contentListener != null) {
            contentListener.setLoading(false);
        }
        // Before the map is ready, the load is deferred through an argument flag for onMapReady.
        // setArguments throws IllegalStateException once the fragment's state is saved, which is
        // caught so the map is still requested.
        if (googleMap == null) {
            try {
                //Defer loading until the map is ready
                Bundle bundle = new Bundle();
                bundle.putBoolean("loadOnCreate", true);
                setArguments(bundle);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            setupMap();
        } else if (GeoLocator.isDifferent(lastLocation, location)) {
            moveCamera(location, false, 8);
            updateLocation(location, false);
        } else if (location == null) {
            updateLocation(null, false);
        }
    }

    @Override
    public void moveCamera(Location location, boolean animate, int zoom) {
        Log.d("MapsFragmentNew", "moving location to " + toLatLng(location).toString());
        if (googleMap == null) {
            return;
        }
        LatLng latLng = toLatLng(location);
        // A null location or negative zoom keeps the current zoom and only recenters, a null one
        // on the fallback point from toLatLng.
        CameraUpdate update = location == null || zoom < 0? CameraUpdateFactory.newLatLng(latLng) :
                CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        if (animate) {
            googleMap.animateCamera(update);
        } else {
            googleMap.moveCamera(update);
        }
    }

    @Override
    public boolean isReady() {
        // Reports whether the end drawer is visible.
        return drawerLayout.isDrawerVisible(Gravity.END);
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public String getName() {
        return "maps";
    }

    @Override
    public void hide() {

    }

    @Override
    public void closeDrawer() {
        // Safe to call before setupControls has found the drawer.
        if (drawerLayout == null) {
            return;
        }
        drawerLayout.closeDrawer(Gravity.END);
    }

    @Override
    public void refresh() {

    }

    /**
     * Without a map, only the deferred-load flag is set and nothing else changes, so lastLocation
     * is not updated.
     */
    @Override
    public void updateLocation(Location location, boolean reload) {
        Log.d("MapsFragmentNew", "load() called");
        if (googleMap == null) {
            try {
                //Defer loading until the map is ready
                Bundle bundle = new Bundle();
                bundle.putBoolean("loadOnCreate", true);
                setArguments(bundle);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return;
        }
        lastLocation = location;
        if (reload) {
            // A reload evicts MapTileProvider's shared static tile cache, so every provider
            // refetches, not just the current overlay.
            MapTileProvider.tileCache.evictAll();
        }
        //Clear out cached tiles
        if (radarOverlay != null) {
            radarOverlay.clearTileCache();
        }
        // Set so updateFrames refetches animation frames instead of showing cached ones.
        needsReload = true;
        if (alertsOverlay != null) {
            alertsOverlay.clearTileCache();
        }
        loadMap();
    }

    /**
     * Needs both the map and the controls, since the check box comes from setupControls. Markers
     * are always removed first, so unchecking the box or an empty host list leaves none.
     */
    @Override
    public void refreshMarkers() {
        if (googleMap == null || savedLocationsCheckBox == null) {
            return;
        }
        if (savedMarkers != null) {
            for (Marker marker : savedMarkers) {
                marker.remove();
            }
            savedMarkers = null;
        }
        if (savedLocationsCheckBox.isChecked()) {
            WLocation[] markerList = contentListener.getLocations();
            if (markerList != null && markerList.length > 0) {
                savedMarkers = new Marker[markerList.length];
                for (int i = 0; i < markerList.length; i++) {
                    MarkerOptions options = new MarkerOptions()
                            .position(new LatLng(markerList[i].getLatitude(),
                                    markerList[i].getLongitude()))
                            .title(markerList[i].getDisplayName()).alpha(0.7f);
                    savedMarkers[i] = googleMap.addMarker(options);
                }
            }
        }
    }

    @Override
    public void reset() {
        // Toggles the end drawer: it closes it if open, otherwise opens it.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            drawerLayout.openDrawer(Gravity.END);
        }
    }
}
