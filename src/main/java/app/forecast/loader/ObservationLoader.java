/*
 * Fetches the latest weather observation for a station and turns it into a Station holding
 * Observations, trying several feeds in a fixed order. Each load*Order method fetches one feed and
 * parses it with parseApiWeatherJson, parseXmlStation, parseMesowestResponse or
 * loadStationFromText. It moves to the next feed only while isActiveStation says the result so far
 * is missing or too old. The public static flags are shared, mutable settings read at call time;
 * they choose the order and which fallbacks run. The *Async methods do this work on a new thread
 * and post the caller's Runnable back through a Handler made on the calling thread, while chosen
 * stations are stored per location in SharedPreferences under "lat,lon" keys.
 */
package app.forecast.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.solriria.weatherhere.forecast.StationsLoader;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;

import app.io.AnalyticsLogger;
import app.io.IOManager;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import weather.util.DateUtils;
import weather.util.DomReader;
import weather.util.GeoMath;
import weather.util.MetarParser;
import weather.util.TextHelper;
import weather.util.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Coordinates station lookup and observation fetching strategies.
 */
public abstract class ObservationLoader {
    /**
     * Log tag shared by every debug message in this class.
     */
    private static final String TAG = "ObservationLoader";

    /**
     * Master switch for every synoptic-first path; allowSynopticFirst and allowStationListSearch
     * take effect only when this is also true.
     */
    public static boolean synopticEnabled = false;
    /**
     * Passed as the last-resort flag to all three load*Order methods, where it enables the
     * aviation text fetch through loadStationFromText.
     */
    public static boolean allowXmlFallback = true;
    /**
     * Read only in loadFromStationListAsync, and only together with allowSynopticFirst and
     * synopticEnabled, to enable the batched synoptic fill of a station list.
     */
    public static boolean allowStationListSearch = true;
    /**
     * Enables the synoptic feed as the middle fallback in the JSON-first and XML-first orders,
     * unless a batched synoptic fetch already ran.
     */
    public static boolean allowFallbackSources = true;
    /**
     * When true and synopticEnabled is also true, single-station loads start with the synoptic
     * feed instead of API JSON or XML.
     */
    public static boolean allowSynopticFirst = false;
    /**
     * Maximum observation age used by isRecentDate; with 150, a reading taken 3 hours ago counts
     * as inactive and triggers the next fallback.
     */
    public static long maxAgeMinutes = 150L;
    public static boolean forceRefresh = false;
    /**
     * Passed into the aviation URL and checked in loadStationFromText; only the value "decoded"
     * goes to parseAviationWeather, any other value goes to parseStationFallback.
     */
    public static String responseFormat = "decoded";

    /**
     * Parses station list JSON into {@link Station} instances.
     */
    public static List parseStationList(String json) {
        JSONArray stations;

        try {
            // getJSONArray throws when STATION is missing, and the catch turns that into null, so
            // callers get null for both a missing and an empty list.
            stations = new JSONObject(json).getJSONArray("STATION");

            if (stations == null || stations.length() == 0) {
                return null;
            }

            List result = new ArrayList(stations.length());

            for (int i = 0; i < stations.length(); i++) {
                Station station = new Station();
                // STID is read with getString, so one entry without an id throws and discards the
                // whole list; the other fields use opt* and fall back to 0, NaN or an empty
                // string.
                station.setId(stations.getJSONObject(i).getString("STID"));
                station.setNetId(stations.getJSONObject(i).optInt("MNET_ID"));
                station.setLatitude(stations.getJSONObject(i).optDouble("LATITUDE"));
                station.setLongitude(stations.getJSONObject(i).optDouble("LONGITUDE"));
                // DISTANCE is read as miles and stored in feet; a missing value passes NaN to the
                // converter.
                station.setDistance(UnitConverter.milesToFeet(
                        stations.getJSONObject(i).optDouble("DISTANCE")));
                station.setName(stations.getJSONObject(i).optString("NAME"));
                result.add(station);
            }

            // Sorting relies on Station's natural ordering, so the returned list follows whatever
            // compareTo defines rather than the response order.
            Collections.sort(result);

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a coded synoptic field, preferring key_value_1, then key_value_1d, then the bare key.
     * It returns the string only when the UNITS entry for the bare key equals the expected unit.
     * For example, key "metar" with UNITS metar equal to "text" returns
     * observations.metar_value_1.value. A literal "null" string, a unit mismatch, an absent key or
     * any exception all give null.
     */
    private static String findCodedValue(JSONObject observations, JSONObject units,
                                         String key, String value) {
        try {
            String fullKey = key;

            if (observations.has(fullKey + "_value_1")) {
                fullKey += "_value_1";
            } else if (observations.has(fullKey + "_value_1d")) {
                fullKey += "_value_1d";
            }

            if (observations.has(fullKey)) {

                String stringValue = observations.getJSONObject(fullKey).getString("value");

                // UNITS is looked up by the bare key, not the suffixed one, because the suffixes
                // only appear in the observation object.
                if (!units.optString(key).equals(value)) {
                    return null;
                }

                return stringValue.equalsIgnoreCase("null") ? null : stringValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns Fahrenheit: a degC value is converted, otherwise a degF value is returned unchanged.
     * When neither unit matches, the result is NaN.
     */
    private static double parseTemperature(JSONObject jsonObject) {
        double value = getNumericValue(jsonObject, "degC");

        if (Double.isNaN(value)) {
            return getNumericValue(jsonObject, "degF");
        }

        return UnitConverter.celsiusToFahrenheit(value);
    }

    /**
     * Joins the readable descriptions of one to three condition codes with ", "; any other count
     * gives null, so the station then has no text from the summary.
     */
    private static String describeConditions(String[] conditions) {
        switch (conditions.length) {
            case 1:
                return Icon.descriptionOfText(conditions[0]);
            case 2:
                return Icon.descriptionOfText(conditions[0]) + ", "
                        + Icon.descriptionOfText(conditions[1]);
            case 3:
                return Icon.descriptionOfText(conditions[0]) + ", "
                        + Icon.descriptionOfText(conditions[1]) + ", "
                        + Icon.descriptionOfText(conditions[2]);
            default:
                return null;
        }
    }

    /**
     * Returns true when the station includes a heat index reading.
     */
    public static boolean hasPrimaryData(Station station) {
        // Primary data means a heat index is present. loadFromStationListAsync accepts an active
        // station with this immediately, in preference to all others.
        return station != null && station.getObservations() != null
                && station.getObservations().hasHeatIndex();
    }

    /**
     * Returns true when the station has at least temperature observations.
     */
    public static boolean hasSecondaryData(Station station) {
        // Secondary data means at least a temperature; loadFromStationListAsync falls back to the
        // first active station with it.
        return station != null && station.getObservations() != null
                && station.getObservations().hasTemperature();
    }

    /**
     * Returns true when the station has observations and is considered active.
     */
    public static boolean isActiveStation(Station station) {
        // Active means a timestamp exists and parses to a time between maxAgeMinutes ago and now;
        // a timestamp that DateUtils cannot parse gives null and so false.
        if (station != null && station.getObservations() != null
                && station.getObservations().getTimeStamp() != null) {
            Log.d(TAG, "isActiveStation: " + station.getObservations().getTimeStamp());
            return isRecentDate(DateUtils.parseTimeStamp(station.getObservations().getTimeStamp()));
        }

        return false;
    }

    /**
     * Checks whether the observation time is within daylight bounds for icon selection.
     */
    public static boolean isWithinTimeWindow(double latitude, double longitude,
            Date obsDate, String timezoneId) {

        // A missing coordinate or date defaults to daytime (true), as does any failure inside the
        // sunrise calculator.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && obsDate != null) {
            try {
                com.luckycatlabs.sunrisesunset.dto.Location location = new com.luckycatlabs.sunrisesunset.dto.Location(latitude, longitude);
                SunriseSunsetCalculator daylightWindow = new SunriseSunsetCalculator(location, timezoneId);
                Calendar obsCal = Calendar.getInstance();
                obsCal.setTime(obsDate);
                Calendar sunriseWindow = daylightWindow.getOfficialSunriseCalendarForDate(obsCal);
                Calendar sunsetWindow = daylightWindow.getOfficialSunsetCalendarForDate(obsCal);
                // Both comparisons are strict, so an observation exactly at official sunrise or
                // sunset counts as night.
                return obsDate.after(sunriseWindow.getTime())
                        && obsDate.before(sunsetWindow.getTime());
            }
            catch (Exception | StackOverflowError e) {
                e.printStackTrace();
                return true;
            }
        }

        return true;
    }

    /**
     * Validates whether an observation date is recent enough to use.
     */
    public static boolean isRecentDate(Date date) {
        if (date == null) {
            Log.d(TAG, "error checking date from station");
            return false;
        }

        long now = System.currentTimeMillis();

        // A timestamp later than the device clock is treated as invalid rather than recent.
        if (date.getTime() > now) {
            Log.d(TAG, "date in future error");
            return false;
        }

        // maxAgeMinutes is a long, so the product is computed in long; with 150 it is 9,000,000
        // ms, and anything older than 2.5 hours before now is rejected.
        Date oldest = new Date(now - maxAgeMinutes * 60 * 1000);
        // Integer division truncates, so an age of 119 minutes logs as 1 hour.
        Log.d(TAG, "date age hours: " + (now - date.getTime()) / 3600000);
        if (date.before(oldest)) {
            Log.d(TAG, "date too old");
            return false;
        }

        return true;
    }

    /**
     * Loads a station id in background and posts completion back to the UI.
     */
    public static void loadStationAsync(final String stationId, final Forecast forecast,
            final Location location, final Runnable runnable) {
        // new Handler() binds to the Looper of the calling thread, so this must be called from a
        // thread that has one, normally the main thread, and runnable runs there.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Station station;

                // Chooses one of three fallback orders; the XML-first order is used when neither
                // synoptic-first nor StationsLoader.cacheEnabled applies.
                if (allowSynopticFirst && synopticEnabled) {
                    station = loadStationSynopticFirst(stationId, location, true, true, allowXmlFallback);
                } else if (StationsLoader.cacheEnabled) {
                    station = loadStationForecastOrder(stationId, location,
                            true, allowFallbackSources, allowXmlFallback);
                } else {
                    station = loadStationXmlFirst(stationId, location, true, allowFallbackSources, allowXmlFallback);
                }

                // A null result leaves the forecast's existing station in place, yet runnable
                // still runs, so the caller always gets a completion.
                if (station != null) {
                    forecast.setStation(station);
                }

                handler.post(runnable);
            }
        });
        thread.start();
    }

    /**
     * Attempts station selection from a provided station list in background.
     */
    public static void loadFromStationListAsync(final List stations, final Forecast forecast, final Location location, final Runnable runnable) {
        // Same threading rule as loadStationAsync: the Handler posts to the Looper of the thread
        // that called this method.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // An empty or null list completes at once without touching the forecast.
                if (stations == null || stations.isEmpty()) {
                    Log.d(TAG, "loadFromStationList failed: no stations");
                    handler.post(runnable);
                    return;
                }

                // When synoptic-first applies, one batched request fills every station, and the
                // first active station with a heat index is taken without any per-station
                // requests.
                if (allowSynopticFirst && allowStationListSearch && synopticEnabled) {
                    // populate then check if anything is current
                    populateStations(stations);

                    for (Object stationObject : stations) {
                        Station station = (Station) stationObject;
                        if (isActiveStation(station)) {
                            if (hasPrimaryData(station)) {
                                forecast.setStation(station);

                                handler.post(runnable);
                                return;
                            }
                        }
                    }
                }

                // Fallback picks kept while scanning: withAnyData is the first active station with
                // a temperature, and active is the first other active station.
                Station withAnyData = null;
                Station active = null;

                // Fill in anything missing from other apis and check if anything is current
                for (Object stationObject : stations) {
                    Station station = (Station) stationObject;
                    Log.d(TAG, "loadFromStationList: " + station.getId());
                    // Each call here refetches the station over the network, one station at a
                    // time, until a heat-index station is found. The last argument tells
                    // loadStationWithFallback that a batched synoptic fill already ran. When true,
                    // it skips both the synoptic-first order and the synoptic fallback.
                    mergeStationInfo(station, location, allowSynopticFirst && allowStationListSearch && synopticEnabled);

                    if (isActiveStation(station)) {
                        if (hasPrimaryData(station)) {
                            forecast.setStation(station);
                            handler.post(runnable);
                            return;
                        }

                        // The continue keeps the first temperature station out of the active slot;
                        // a later temperature station can still become active.
                        if (hasSecondaryData(station) && withAnyData == null) {
                            withAnyData = station;
                            continue;
                        }

                        if (active == null) {
                            active = station;
                        }
                    }
                }

                // withAnyData wins over active; if no station is active, the forecast keeps its
                // current station.
                if (withAnyData != null) {
                    forecast.setStation(withAnyData);
                } else if (active != null) {
                    forecast.setStation(active);
                }

                handler.post(runnable);
            }
        });
        thread.start();
    }

    /**
     * Fills station in place from a synoptic latest-observations response and returns it. It
     * returns null on null input, on no matching STID or on any JSON error. Fresh Observations are
     * attached and the station marked updated before parsing, so a passed-in station is changed
     * even when null is returned.
     */
    private static Station fillMesowestStation(String result, Station station) {
        if (result == null) {
            return null;
        }

        // Records which source supplied the station, as parseApiWeatherJson and parseXmlStation do
        // for theirs.
        AnalyticsLogger.logSelectContent(TAG, "station", "mesowest");
        Observations observations = new Observations();
        station.setObservations(observations);
        station.markUpdated();
        observations.setStationId("Synoptic");

        JSONObject target;
        String timezone;

        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject units = jsonObject.getJSONObject("UNITS");
            JSONArray observationArray = jsonObject.getJSONArray("STATION");
            target = null;

            // With a known id, STIDs are compared case-insensitively; with no id, the first entry
            // is taken and its STID becomes the station id.
            if (station.getId() != null) {
                for (int i = 0; i < observationArray.length(); i++) {
                    if (observationArray.getJSONObject(i).getString("STID")
                            .equalsIgnoreCase(station.getId())) {
                        Log.d(TAG, "loadStationFromMesowest: found station " + station.getId());
                        target = observationArray.getJSONObject(i);
                        break;
                    }
                }
            } else {
                // just choose first one
                target = observationArray.getJSONObject(0);
                station.setId(target.getString("STID"));
            }

            if (target == null) {
                return null;
            }

            JSONObject observation = target.getJSONObject("OBSERVATIONS");
            station.setName(target.optString("NAME"));
            station.setElevation(target.optDouble("ELEVATION"));
            station.setLatitude(target.optDouble("LATITUDE"));
            station.setLongitude(target.optDouble("LONGITUDE"));
            // TIMEZONE feeds the sunrise calculator below; optString yields an empty string when
            // it is absent.
            timezone = target.optString("TIMEZONE");
            // Air temperature must be reported in Celsius; any other unit gives NaN, which is
            // passed on to the converter.
            observations.setTemperature(UnitConverter.celsiusToFahrenheit(
                    getMesowestValue(observation, units, "air_temp", "Celsius")));
            // The air temperature's own time serves as the observation time, so a response without
            // it leaves the timestamp unset and the station inactive.
            String jsonTimestamp = getObservationTime(observation, "air_temp");
            if (jsonTimestamp != null) {
                observations.setTimeStamp(jsonTimestamp);
            }

            // time for night or day modifier
            Date tsDate = DateUtils.parseTimeStamp(jsonTimestamp);
            // isDay picks day or night icons; a null tsDate or missing coordinates make it true.
            boolean isDay = ObservationLoader.isWithinTimeWindow(station.getLatitude(),
                    station.getLongitude(), tsDate, timezone);
            String summary = findCodedValue(observation, units, "weather_summary", "code");
            String metar = findCodedValue(observation, units, "metar", "text");

            // A weather_summary code list takes priority over METAR text for both text and icon.
            // The METAR path sets only the icon.
            if (summary != null) {
                String[] conditions = summary.split(",");
                observations.setText(ObservationLoader.describeConditions(conditions));
                String icon = ObservationLoader.getIconForConditions(conditions, isDay);
                observations.getIcon().setUrl(icon);
                Log.d(TAG, "getStationFromMesowest: " + observations.getText() + ", " + icon);
            } else if (metar != null) {
                MetarParser parser = new MetarParser(metar);
                String icon = parser.getIconName();
                Log.d(TAG, "getStationFromMesowest: " + icon);
                // At night, standard icon codes get an "n" prefix, and non-standard names are kept
                // unchanged.
                observations.getIcon().setUrl(!isDay && Icon.isStandardCode(icon) ? "n" + icon : icon);
            }

            if (!observations.hasText()) {
                observations.setText(null);
            }

            // Each getMesowestValue returns NaN unless the response uses the named unit. The m/s
            // values are converted to mph, Pascals to inches of mercury, Celsius to Fahrenheit and
            // statute miles to feet.
            observations.setWindSpeed(UnitConverter.mpsToMph(
                    getMesowestValue(observation, units, "wind_speed", "m/s")));
            observations.setWindDirection(
                    getMesowestValue(observation, units, "wind_direction", "Degrees"));
            observations.setWindGust(UnitConverter.mpsToMph(
                    getMesowestValue(observation, units, "wind_gust", "m/s")));
            observations.setRelativeHumidity(
                    getMesowestValue(observation, units, "relative_humidity", "%"));
            observations.setBarometricPressure(UnitConverter.pascalsToInchesHg(
                    getMesowestValue(observation, units, "altimeter", "Pascals")));
            observations.setDewpoint(UnitConverter.celsiusToFahrenheit(
                    getMesowestValue(observation, units, "dew_point_temperature", "Celsius")));
            observations.setVisibility(
                    UnitConverter.milesToFeet(
                            getMesowestValue(observation, units, "visibility", "Statute miles")));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return station;
    }

    /**
     * Persists the station id selection for the given location, replacing nearby entries.
     */
    public static void saveStationForLocation(String stationId, Location location, Context context) {
        // The key joins Location's latitude and longitude doubles with a comma, for example
        // "40.5,-105.1"; getSavedStationId builds the same key, and GeoMath.distanceFromLocation
        // reads stored keys in this form.
        String locationKey = location.getLatitude() + "," + location.getLongitude();

        // Saved locations keep an exact-key entry in their own file; every other location shares
        // one file in which nearby entries are replaced.
        if (location.getProvider().startsWith("Saved")) {
            SharedPreferences savedSharedPrefs = context.getSharedPreferences("stationSettingsSaved",
                    Context.MODE_PRIVATE);
            savedSharedPrefs.edit().putString(locationKey, stationId).apply();
        } else {
            SharedPreferences sharedPrefs = context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
            // Every stored key within 20, inclusive, in GeoMath.distanceFromLocation's units, is
            // removed first, so one area keeps a single choice for getSavedStationId's nearest
            // lookup.
            ArrayList locationKeys = findStationsWithin(sharedPrefs.getAll(), location, 20);
            SharedPreferences.Editor editor = sharedPrefs.edit();

            for (Object key : locationKeys) {
                editor.remove((String) key);
            }

            // The removals and the new entry go through one Editor, so they are applied together;
            // apply() writes to disk asynchronously.
            editor.putString(locationKey, stationId).apply();
        }
    }

    /**
     * Refreshes every station with one batched request, unless all of them already have
     * observations updated within the last 60 seconds. The same response is then parsed once per
     * station, each picking out its own STID.
     */
    private static void populateSynopticStations(List stationData) {
        boolean allStationsFresh = true;

        for (Object stationObject : stationData) {
            Station testStation = (Station) stationObject;
            Log.d(TAG, "populateSynopticStations: " + testStation.hasObservations()
                    + " - " + (System.currentTimeMillis() - testStation.getLastUpdated()) / 1000
                    + " seconds ago");

            // A single stale or empty station is enough to refetch the whole batch.
            if (!testStation.hasObservations()
                    || System.currentTimeMillis() - testStation.getLastUpdated() > 60 * 1000) {
                allStationsFresh = false;
            }
        }

        if (!allStationsFresh) {
            String result = IOManager.fetchWebPageWithAgent(NwsUrls.stationsLatestUrl(stationData), false);

            if (result != null) {
                for (Object stationObject : stationData) {
                    Station station = (Station) stationObject;
                    // The return value is dropped because fillMesowestStation changes the station
                    // in place; a station absent from the response still ends up with new, empty
                    // Observations.
                    fillMesowestStation(result, station);
                }
            }
        }
    }

    /**
     * Async population of station data from one or more sources.
     */
    public static void populateStationsAsync(final List stationData, final Runnable runnable) {
        // The Handler binds to the calling thread's Looper, and runnable runs there after
        // populateStations finishes, whether or not the fetch succeeded.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                populateStations(stationData);
                handler.post(runnable);
            }
        });
        thread.start();
    }

    /**
     * Reloads the station by id and copies fresh fields onto it. Name, elevation and distance are
     * overwritten only when the reloaded station has them, while observations are always replaced.
     */
    public static void mergeStationInfo(Station station, Location location, boolean allowFallback) {
        // allowFallback is passed on as synopticPopulated: true means a batched synoptic fill
        // already ran, so synoptic requests are skipped.
        Station sourceStation = loadStationWithFallback(station.getId(), location, allowFallback);

        // A null reload, when every enabled source returned nothing, leaves the station as it was.
        if (sourceStation != null) {
            if (sourceStation.getName() != null) {
                // don't mess up old names
                station.setName(sourceStation.getName());
            }
            if (sourceStation.hasElevation()) {
                // don't clear out elevation
                station.setElevation(sourceStation.getElevation());
            }
            if (sourceStation.hasDistance()) {
                // don't clear out distance
                station.setDistance(sourceStation.getRawDistance());
            }
            station.setObservations(sourceStation.getObservations());
        }
    }

    /**
     * Merges additional station details in background and posts completion.
     */
    public static void mergeStationAsync(final Station station, final Runnable runnable) {
        // Passes no location, so the loaders skip distance updates and the aviation parser sets no
        // icon.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                mergeStationInfo(station, null, false);
                handler.post(runnable);
            }
        });
        thread.start();
    }

    /**
     * Synoptic-first runs only when enabled and no batch fill happened. Otherwise JSON-first runs
     * when StationsLoader.cacheEnabled is set, else XML-first, and both drop the synoptic fallback
     * after a batch fill.
     */
    private static Station loadStationWithFallback(String stationId, Location location, boolean synopticPopulated) {
        if (allowSynopticFirst && !synopticPopulated && synopticEnabled) {
            return loadStationSynopticOrder(stationId, location, true, true, allowXmlFallback);
        }

        if (StationsLoader.cacheEnabled) {
            return loadStationJsonFirst(stationId, location, true, allowFallbackSources && !synopticPopulated, allowXmlFallback);
        } else {
            return loadStationXmlOrder(stationId, location, true, allowFallbackSources && !synopticPopulated, allowXmlFallback);
        }
    }

    /**
     * Delegates to loadStationJsonFirst; allowJson becomes the XML fallback flag, allowMesowest
     * the synoptic fallback and allowText the aviation text fallback.
     */
    static Station loadStationForecastOrder(String stationId, Location location, boolean allowJson,
            boolean allowMesowest, boolean allowText) {
        return loadStationJsonFirst(stationId, location, allowJson, allowMesowest, allowText);
    }

    /**
     * Delegates to loadStationXmlOrder; allowJson enables the API JSON fallback, allowMesowest the
     * synoptic one and allowText the aviation text one.
     */
    static Station loadStationXmlFirst(String stationId, Location location, boolean allowJson,
            boolean allowMesowest, boolean allowText) {
        return loadStationXmlOrder(stationId, location, allowJson, allowMesowest, allowText);
    }

    /**
     * Delegates to loadStationSynopticOrder; the three flags enable the API JSON, XML and aviation
     * text fallbacks in that order.
     */
    static Station loadStationSynopticFirst(String stationId, Location location, boolean allowJson,
            boolean allowXml, boolean allowText) {
        return loadStationSynopticOrder(stationId, location, allowJson, allowXml, allowText);
    }

    static void populateStations(List stationData) {
        populateSynopticStations(stationData);
    }

    /**
     * Stores the source URL that matches the source tag each parser set, using the station name
     * field of Observations. Tags not listed leave it unchanged.
     */
    private static void fillObservationData(Observations observations, String stationId, Location location) {
        if (observations != null) {
            switch (observations.getStationId()) {
                case "api.weather.gov":
                    observations.setStationName(
                            NwsUrls.latestObservationUrl(stationId));
                    break;
                case "XML Feed":
                    observations.setStationName(NwsUrls.currentObsXmlUrl(stationId));
                    break;
                case "Forecast DWML":
                case "Forecast JSON":
                    observations.setStationName(NwsUrls.pointForecastUrl(location));
                    break;
                case "Synoptic":
                    observations.setStationName(NwsUrls.synopticLatestUrl(stationId));
                    break;
                case "Aviation Weather":
                    observations.setStationName(NwsUrls.metarUrl(stationId, responseFormat));
                    break;
            }
        }
    }

    /**
     * Returns inches of mercury. In "30.01 inches Hg (1016 mb)", the millibars inside the
     * parentheses are converted. "30.01 inches Hg" alone is parsed directly, "1016 mb" alone is
     * converted, and anything else gives NaN. Double.parseDouble throws NumberFormatException on
     * non-numeric text, and this method does not catch it.
     */
    private static double parsePressure(String pressure) {
        String mb = TextHelper.substringBetween(pressure, "(", "mb)");

        if (mb != null) {
            return UnitConverter.millibarsToInchesHg(Double.parseDouble(mb));
        } else if (!pressure.contains("mb") && pressure.contains("inches Hg")) {
            return Double.parseDouble(
                    pressure.substring(0, pressure.indexOf("inches Hg")));
        } else if (!pressure.contains("inches Hg") && pressure.contains("mb")) {
            return UnitConverter.millibarsToInchesHg(Double.parseDouble(
                    pressure.substring(0, pressure.indexOf("mb"))));
        }

        return Double.NaN;
    }

    /**
     * Returns Fahrenheit. "12 C (54 F)" gives 54 from the parentheses, and "12 C" alone gives 12
     * converted. Because the index must be above 0, a string starting with C, or with no C at all,
     * gives NaN.
     */
    private static double parseDewpoint(String dewpoint) {
        String fahrenheit = TextHelper.substringBetween(dewpoint, "(", "F)");

        if (fahrenheit != null) {
            return GeoMath.parseDoubleOrNaN(fahrenheit);
        } else {
            // indexOf finds the first capital C anywhere in the text, so everything before it must
            // be the number.
            int index = dewpoint.indexOf("C");

            if (index > 0) {
                double celsius = GeoMath.parseDoubleOrNaN(dewpoint.substring(0, index));
                return UnitConverter.celsiusToFahrenheit(celsius);
            }
        }

        return Double.NaN;
    }

    /**
     * Linear scan over every stored key; because of <=, ties go to the later key in iteration
     * order, and an empty map or all-NaN distances give null.
     */
    private static String findNearestStationId(Map stationMap, Location testLocation) {
        double bestDistance = Double.MAX_VALUE;
        String nearestStationId = null;

        for (Object key : stationMap.keySet()) {
            String keyString = (String) key;
            double distance = GeoMath.distanceFromLocation(keyString, testLocation);

            if (distance <= bestDistance) {
                bestDistance = distance;
                nearestStationId = keyString;
            }
        }

        return nearestStationId;
    }

    /**
     * Reads date_time from the bare key, or from key_value_1 when the bare key is absent; if
     * neither exists, the exception is caught and null is returned.
     */
    private static String getObservationTime(JSONObject jsonObject, String key) {
        try {
            String stringValue;

            if (jsonObject.has(key)) {
                stringValue = jsonObject.getJSONObject(key).optString("date_time");
            } else {
                // Some keys only have a list of time values so always use the most recent value.
                stringValue = jsonObject.getJSONObject(key + "_value_1").optString("date_time");
            }

            if (stringValue.endsWith("Z")) {
                // A trailing "Z" is rewritten as a numeric zone. For example "T12:00:00Z" becomes
                // "T12:00:00-0000", a form DateUtils.parseTimeStamp can read.
                return stringValue.substring(0, stringValue.length() - 1) + "-0000";
            }

            return stringValue;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the value only when unitCode equals "wmoUnit:" plus the unit or contains the unit as
     * a substring; otherwise NaN. A missing unitCode throws inside the try and also gives NaN, as
     * does a missing value through optDouble.
     */
    private static double getNumericValue(JSONObject jsonObject, String unit) {
        try {
            double value = jsonObject.optDouble("value");
            String unitCode = jsonObject.getString("unitCode");

            if (unitCode.equals("wmoUnit:" + unit) || unitCode.contains(unit)) {
                return (Double.isNaN(value)) ? Double.NaN : value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Double.NaN;
    }

    /**
     * Key preference is the reverse of findCodedValue: the bare key first, then _value_1, then
     * _value_1d. When none exists, getJSONObject throws and the catch returns NaN. UNITS is
     * checked by the bare name, so "wind_speed" needs UNITS.wind_speed equal to "m/s".
     */
    private static double getMesowestValue(JSONObject jsonObject,
            JSONObject unitsObject, String base, String units) {
        try {
            String fullKey = base;

            if (jsonObject.has(fullKey)) {
                // keep the plain key
            } else if (jsonObject.has(fullKey + "_value_1")) {
                fullKey += "_value_1";
            } else {
                fullKey += "_value_1d";
            }

            double value = jsonObject.getJSONObject(fullKey).optDouble("value");

            if (unitsObject.getString(base).equals(units)) {
                return (Double.isNaN(value)) ? Double.NaN : value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Double.NaN;
    }

    /**
     * Collects every key whose distance is at most maxDistance; keys whose distance is NaN never
     * match, and an empty map gives an empty list.
     */
    private static ArrayList findStationsWithin(Map stationMap, Location testLocation, int maxDistance) {
        ArrayList nearestKeys = new ArrayList();

        for (Object key : stationMap.keySet()) {
            String keyString = (String) key;
            double distance = GeoMath.distanceFromLocation(keyString, testLocation);

            if (distance <= maxDistance) {
                nearestKeys.add(keyString);
            }
        }

        return nearestKeys;
    }

    /**
     * Returns the first non-null icon among one to three condition codes, in order, and null for
     * any other count or when none maps to an icon.
     */
    private static String getIconForConditions(String[] conditions, boolean isDay) {
        switch (conditions.length) {
            case 1:
                return Icon.iconFromText(conditions[0], isDay);
            case 2:
                String result = Icon.iconFromText(conditions[0], isDay);
                if (result == null) {
                    return Icon.iconFromText(conditions[1], isDay);
                } else {
                    return result;
                }
            case 3:
                result = Icon.iconFromText(conditions[0], isDay);
                if (result == null) {
                    result = Icon.iconFromText(conditions[1], isDay);
                }
                if (result == null) {
                    return Icon.iconFromText(conditions[2], isDay);
                } else {
                    return result;
                }
            default:
                return null;
        }
    }

    /**
     * Returns mph: a m_s-1 value is converted from meters per second, otherwise a km_h-1 value
     * from kilometres per hour. With neither unit, NaN reaches the km/h converter.
     */
    private static double parseWindSpeed(JSONObject jsonObject) {
        double metersPerSecond = getNumericValue(jsonObject, "m_s-1");

        if (Double.isNaN(metersPerSecond)) {
            double kph = getNumericValue(jsonObject, "km_h-1");
            return UnitConverter.kilometersToMilesPrecise(kph);
        }

        return UnitConverter.mpsToMph(metersPerSecond);
    }

    /**
     * Returns a stored station id for the provided location based on its provider.
     */
    public static String getSavedStationId(Location location, Context context) {
        // An exact saved-location entry wins. Otherwise, including saved locations without an
        // exact entry, the nearest shared entry is used if it lies under 20 away.
        String locationKey = location.getLatitude() + "," + location.getLongitude();

        if (location.getProvider().startsWith("Saved")) {
            SharedPreferences savedSharedPrefs = context.getSharedPreferences("stationSettingsSaved",
                    Context.MODE_PRIVATE);

            if (savedSharedPrefs.contains(locationKey)) {
                return savedSharedPrefs.getString(locationKey, null);
            }
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
        String key = findNearestStationId(sharedPrefs.getAll(), location);

        if (key == null) {
            return null;
        }

        double distance = GeoMath.distanceFromLocation(key, location);

        // Strictly less than 20, while saveStationForLocation clears keys up to and including 20.
        if (distance < 20) {
            return sharedPrefs.getString(key, null);
        }

        return null;
    }

    /**
     * Fetches a station observation from the aviation weather service.
     */
    public static Station loadStationFromText(String stationId, Location location) {
        // fetchWebPage's result is handed on unchanged; parseAviationWeather returns null when it
        // is null.
        String stationUrl = NwsUrls.metarUrl(stationId, responseFormat);
        String result = IOManager.fetchWebPage(stationUrl);

        if (responseFormat.equals("decoded")) {
            return parseAviationWeather(result, location);
        } else {
            return parseStationFallback(result, location);
        }
    }

    /**
     * Parses a decoded text report made of "Label: value" lines into a Station; a null result or
     * fewer than two lines gives null.
     */
    public static Station parseAviationWeather(String result, Location location) {
        if (result == null) {
            return null;
        }

        String[] lines = result.split("\n");

        if (lines.length < 2) {
            return null;
        }

        Station station = new Station();
        Observations observations = new Observations();
        station.setObservations(observations);
        observations.setStationId("Aviation Weather");
        // the first line holds the station name in parentheses and the observation time
        String firstLine = lines[0].trim();
        // indexOf returns -1 when " for" is absent, making the start 3, so the >= 4 check rejects
        // that header.
        int cityStartIndex = firstLine.indexOf(" for") + 4;
        int cityEndIndex = firstLine.indexOf("observed at");
        Date ts = null;

        if (cityStartIndex >= 4 && cityEndIndex > 0) {
            // need the parens inside parens
            String stationName = TextHelper.substringBetween(
                    firstLine.substring(cityStartIndex, cityEndIndex), "(", ")");
            station.setName(stationName);

            String timestampLine = firstLine.substring(cityEndIndex + "observed at".length()).trim();
            Log.d(TAG, "getStationFromAviationWeatherDecoded: " + timestampLine);
            // ts is kept for the icon step below; when it fails to parse, the station has no
            // timestamp and isActiveStation rejects it.
            ts = DateUtils.parseDate(timestampLine, DateUtils.getAviationFormat());

            if (ts != null) {
                observations.setTimeStamp(DateUtils.getTimeStampFormat().format(ts));
            }
        }

        for (String line : lines) {
            // Only the text between the first and second colon reaches bits[1]; lines without a
            // colon are skipped.
            String[] bits = line.trim().split(":");

            if (bits.length >= 2) {
                Log.d(TAG, "getStationFromAviationWeather: " + bits[0] + " - " + bits[1]);

                switch (bits[0]) {
                    case "Temperature":
                        // Temperature is read with the dewpoint parser, which takes the "(nn F)"
                        // part or converts a leading Celsius number, so both fields end up in
                        // Fahrenheit.
                        observations.setTemperature(parseDewpoint(bits[1]));
                        break;
                    case "Visibility": {
                        observations.setVisibility(UnitConverter.milesToFeet(
                                GeoMath.parseDoubleOrNaN(TextHelper.keepNumericChars(bits[1]))));
                        break;
                    }
                    case "Weather":
                        // Values that start with "-" and contain parentheses keep only the words
                        // inside the parentheses, capitalized.
                        if (bits[1].trim().startsWith("-") && bits[1].contains("(")) {
                            // Clear skies and such are in there
                            String text = TextHelper.substringBetween(bits[1], "(", ")");
                            observations.setText(TextHelper.capitalize(text));
                        } else {
                            observations.setText(TextHelper.capitalize(bits[1].trim()));
                        }
                        break;
                    // Clouds and Weather both set the text, so whichever line comes later in the
                    // report wins.
                    case "Clouds":
                        observations.setText(TextHelper.capitalize(bits[1].trim()));
                        break;
                    case "Dewpoint":
                        observations.setDewpoint(parseDewpoint(bits[1]));
                        break;
                    case "Altimeter":
                        observations.setBarometricPressure(parsePressure(bits[1]));
                        break;
                    // Sea level pressure is used only when no Altimeter line came earlier; an
                    // Altimeter line after it still overwrites.
                    case "Sea level pressure":
                        if (!observations.hasBarometricPressure()) {
                            observations.setBarometricPressure(parsePressure(bits[1]));
                        }
                        break;
                    case "Winds": {
                        String[] windBits = bits[1].trim().split(" ");
                        // Exactly six space-separated words are required. Word 1 is taken as the
                        // direction in degrees and word 4 as the speed in knots, converted to mph;
                        // any other shape leaves wind unset.
                        if (windBits.length == 6) {
                            observations.setWindSpeed(UnitConverter.knotsToMph(
                                    GeoMath.parseDoubleOrNaN(windBits[4])));
                            observations.setWindDirection(GeoMath.parseDoubleOrNaN(windBits[1]));
                        }
                        break;
                    }
                    case "Text": {
                        MetarParser parser = new MetarParser(bits[1]);
                        String icon = parser.getIconName();
                        Log.d(TAG, "getStationFromAviationWeather: " + icon);
                        // Without a parsed timestamp or a location, no icon is set at all.
                        if (ts != null && location != null) {
                            // Create a cal from the response time
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(ts);
                            Log.d(TAG, "getStationFromAviationWeatherDecoded: " + calendar.getTimeZone().getID());
                            Log.d(TAG, "getStationFromAviationWeatherDecoded: " + calendar.getTime());
                            boolean isDay = ObservationLoader.isWithinTimeWindow(location.getLatitude(),
                                    location.getLongitude(), calendar.getTime(), calendar.getTimeZone().getID());

                            Icon observationIcon = observations.getIcon();
                            // Night gets the "n" prefix only for standard codes; other icon names
                            // are used as they are.
                            observationIcon.setUrl(isDay || !Icon.isStandardCode(icon) ?
                                    icon : "n" + icon);
                        }
                        break;
                    }
                }
            }
        }

        // Humidity is derived after the loop from temperature and dewpoint, both already in
        // Fahrenheit, so it is computed even when only one of them was found.
        observations.setRelativeHumidity(UnitConverter.relativeHumidity(
                observations.getTemperature(), observations.getDewpoint()));

        Log.d(TAG, "getStationFromAviationWeather: " + station);
        return station;
    }

    public static Station parseStationFallback(String result, Location location) {
        // unsupported
        return null;
    }

    /**
     * Tries API JSON, then the XML feed, then the synoptic feed, then aviation text. Each step
     * runs only when its flag is set and the result so far is not active. A later attempt's result
     * replaces the earlier one, even when it is null or older.
     */
    private static Station loadStationJsonFirst(String stationId, Location location, boolean fallbackJson, boolean useMesowest, boolean fallbackXml) {
        String apiWeatherUrl = NwsUrls.latestObservationUrl(stationId);
        String apiWeatherResult = IOManager.fetchWebPage(apiWeatherUrl);
        Station station = parseApiWeatherJson(apiWeatherResult);

        // When fallbackJson is true, an inactive API JSON result is replaced by whatever the XML
        // feed yields.
        if (fallbackJson && !isActiveStation(station)) {
            String xmlUrl = NwsUrls.currentObsXmlUrl(stationId);
            Document xmlResult = IOManager.fetchXml(xmlUrl);
            station = parseXmlStation(xmlResult);
        }

        if (useMesowest && !isActiveStation(station)) {
            // errors, no information, etc
            String mesowestResult = IOManager.fetchWebPageWithAgent(NwsUrls.synopticLatestUrl(stationId), false);
            station = parseMesowestResponse(mesowestResult);
        }

        if (fallbackXml && !isActiveStation(station)) {
            station = loadStationFromText(stationId, location);
            // various problems capture all
        }

        // The requested id overrides any id a parser set. Distance is computed only when a
        // location is known and the station has none.
        if (station != null) {
            station.setId(stationId);
            fillObservationData(station.getObservations(), stationId, location);
            if (location != null && !station.hasDistance()) {
                station.updateDistance(location);
            }
        }

        return station;
    }

    /**
     * Same chain and replacement rule as loadStationJsonFirst, with the XML feed first and API
     * JSON second.
     */
    private static Station loadStationXmlOrder(String stationId, Location location, boolean fallbackJson, boolean useMesowest, boolean fallbackXml) {
        String xmlUrl = NwsUrls.currentObsXmlUrl(stationId);
        Document xmlResult = IOManager.fetchXml(xmlUrl);
        Station station = parseXmlStation(xmlResult);

        if (fallbackJson && !isActiveStation(station)) {
            String apiWeatherUrl = NwsUrls.latestObservationUrl(stationId);
            String apiWeatherResult = IOManager.fetchWebPage(apiWeatherUrl);
            station = parseApiWeatherJson(apiWeatherResult);
        }

        if (useMesowest && !isActiveStation(station)) {
            // errors, no info, etc
            String mesowestResult = IOManager.fetchWebPageWithAgent(NwsUrls.synopticLatestUrl(stationId), false);
            station = parseMesowestResponse(mesowestResult);
        }

        if (fallbackXml && !isActiveStation(station)) {
            station = loadStationFromText(stationId, location);
            // various problems capture all
        }

        // Unlike the other two orders, the id, source URL and distance are set only when the
        // station has observations.
        if (station != null && station.getObservations() != null) {
            station.setId(stationId);
            fillObservationData(station.getObservations(), stationId, location);
            if (location != null && !station.hasDistance()) {
                station.updateDistance(location);
            }
        }

        return station;
    }

    /**
     * StationsLoader.useAlternateUrl picks the nearest-time synoptic URL instead of the latest
     * one. The fallbacks then follow as API JSON, XML and aviation text.
     */
    private static Station loadStationSynopticOrder(String stationId, Location location, boolean fallbackJson, boolean fallbackXml, boolean fallbackText) {
        String mesowestUrl;
        String mesowestResult;
        Station station;

        if (StationsLoader.useAlternateUrl) {
            mesowestUrl = NwsUrls.synopticNearestTimeUrl(stationId);
            mesowestResult = IOManager.fetchWebPageWithAgent(mesowestUrl, false);
            station = parseMesowestResponse(mesowestResult);
        } else {
            mesowestUrl = NwsUrls.synopticLatestUrl(stationId);
            mesowestResult = IOManager.fetchWebPageWithAgent(mesowestUrl, false);
            station = parseMesowestResponse(mesowestResult);
        }

        if (fallbackJson && !isActiveStation(station)) {
            String apiWeatherUrl = NwsUrls.latestObservationUrl(stationId);
            String apiWeatherResult = IOManager.fetchWebPage(apiWeatherUrl);
            station = parseApiWeatherJson(apiWeatherResult);
        }

        if (fallbackXml && !isActiveStation(station)) {
            String xmlUrl = NwsUrls.currentObsXmlUrl(stationId);
            Document xmlResult = IOManager.fetchXml(xmlUrl);
            station = parseXmlStation(xmlResult);
        }

        if (fallbackText && !isActiveStation(station)) {
            station = loadStationFromText(stationId, location);
            // various problems capture all
        }

        if (station != null) {
            station.setId(stationId);
            fillObservationData(station.getObservations(), stationId, location);
            if (location != null && !station.hasDistance()) {
                station.updateDistance(location);
            }
        }

        return station;
    }

    /**
     * Parses an api.weather.gov observation into a new Station; null input gives null.
     */
    public static Station parseApiWeatherJson(String stationJson) {
        if (stationJson == null) {
            return null;
        }

        AnalyticsLogger.logSelectContent(TAG, "station", "json");

        Station station = new Station();
        Observations observations = new Observations();
        station.setObservations(observations);
        station.markUpdated();
        observations.setStationId("api.weather.gov");

        // A JSONException, such as a missing required field, stops parsing but still returns the
        // partly filled station. The timestamp is read early, so such a station can still pass
        // isActiveStation.
        try {
            JSONObject jsonObject = new JSONObject(stationJson);
            JSONObject geometry = jsonObject.optJSONObject("geometry");

            if (geometry != null) {
                JSONArray coordinates = geometry.optJSONArray("coordinates");

                // GeoJSON coordinates come as [longitude, latitude], hence index 0 for longitude.
                if (coordinates != null && coordinates.length() == 2) {
                    station.setLongitude(coordinates.getDouble(0));
                    station.setLatitude(coordinates.getDouble(1));
                }
            }

            JSONObject properties = jsonObject.getJSONObject("properties");
            station.setName(properties.optString("name"));
            observations.setTimeStamp(properties.getString("timestamp"));
            observations.setTemperature(parseTemperature(
                    properties.getJSONObject("temperature")));

            // textDescription and icon are read with getString, so a response without them aborts
            // the remaining fields.
            observations.setText(properties.getString("textDescription"));
            Icon icon = observations.getIcon();
            icon.setUrl(properties.getString("icon"));

            observations.setWindSpeed(parseWindSpeed(
                    properties.getJSONObject("windSpeed")));
            observations.setWindDirection(getNumericValue(
                    properties.getJSONObject("windDirection"), "degree_(angle)"));
            observations.setWindGust(parseWindSpeed(
                    properties.getJSONObject("windGust")));
            observations.setRelativeHumidity(getNumericValue(
                    properties.getJSONObject("relativeHumidity"), "percent"));
            observations.setDewpoint(parseTemperature(
                    properties.getJSONObject("dewpoint")));
            observations.setWindChill(parseTemperature(
                    properties.getJSONObject("windChill")));
            // Pressure in Pa and visibility and elevation in m are converted to inches of mercury
            // and feet; any other unit gives NaN.
            observations.setBarometricPressure(UnitConverter.pascalsToInchesHg(getNumericValue(
                    properties.getJSONObject("barometricPressure"), "Pa")));
            observations.setVisibility(UnitConverter.metersToFeet(getNumericValue(
                    properties.getJSONObject("visibility"), "m")));
            station.setElevation(UnitConverter.metersToFeet(getNumericValue(
                    properties.getJSONObject("elevation"), "m")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return station;
    }

    /**
     * Uses a fresh Station with no id, so fillMesowestStation takes the first entry in the
     * response and adopts its STID.
     */
    private static Station parseMesowestResponse(String mesowestResult) {
        return fillMesowestStation(mesowestResult, new Station());
    }

    /**
     * Parses the current-observation XML feed into a new Station; a null document gives null.
     */
    public static Station parseXmlStation(Document xmlResult) {
        if (xmlResult == null) {
            return null;
        }

        AnalyticsLogger.logSelectContent(TAG, "station", "xml");

        DomReader xmlReader = new DomReader(xmlResult);
        Station station = new Station();
        Observations observations = new Observations();
        station.setObservations(observations);
        station.markUpdated();
        observations.setStationId("XML Feed");
        station.setName(xmlReader.getValue("location"));

        station.setLatitude(GeoMath.parseDoubleOrNaN(xmlReader.getValue("latitude")));
        station.setLongitude(GeoMath.parseDoubleOrNaN(xmlReader.getValue("longitude")));

        // The RFC 822 time is rewritten in the timestamp format the other parsers use, so
        // isActiveStation can parse it the same way.
        observations.setTimeStamp(DateUtils.formatTimeStamp(
                DateUtils.parseRfc822(xmlReader.getValue("observation_time_rfc822")),
                DateUtils.getTimeStampFormat()));
        observations.setTemperature(GeoMath.parseDoubleOrNaN(xmlReader.getValue("temp_f")));

        String iconBase = xmlReader.getValue("icon_url_base");
        String iconImage = xmlReader.getValue("icon_url_name");
        // The icon URL is the base joined with the file name, set only when both parts are
        // present.
        if (iconBase != null && iconImage != null) {
            observations.getIcon().setUrl(iconBase + iconImage);
        }
        observations.setText(xmlReader.getValue("weather"));

        observations.setRelativeHumidity(GeoMath.parseDoubleOrNaN(xmlReader.getValue("relative_humidity")));
        observations.setWindSpeed(GeoMath.parseDoubleOrNaN(xmlReader.getValue("wind_mph")));
        observations.setWindDirection(GeoMath.parseDoubleOrNaN(xmlReader.getValue("wind_degrees")));
        observations.setWindGust(GeoMath.parseDoubleOrNaN(xmlReader.getValue("wind_gust_mph")));
        observations.setBarometricPressure(GeoMath.parseDoubleOrNaN(xmlReader.getValue("pressure_in")));

        observations.setDewpoint(GeoMath.parseDoubleOrNaN(xmlReader.getValue("dewpoint_f")));
        observations.setWindChill(GeoMath.parseDoubleOrNaN(xmlReader.getValue("windchill_f")));
        // Visibility arrives in miles and is stored in feet, like the other sources.
        observations.setVisibility(UnitConverter.milesToFeet(
                GeoMath.parseDoubleOrNaN(xmlReader.getValue("visibility_mi"))));

        return station;
    }

    /**
     * Parses station feature collections into {@link Station} instances.
     */
    public static List parseStationFeatures(String result, Location location) {
        // Builds one Station per feature, even without properties or geometry, so the list length
        // equals the feature count. A missing features array throws into the catch and yields
        // null, and an empty one also returns null.
        try {
            JSONArray features = new JSONObject(result).getJSONArray("features");

            if (features == null || features.length() == 0) {
                return null;
            }

            List<Station> parsedStations = new ArrayList<Station>(features.length());

            for (int i = 0; i < features.length(); i++) {
                JSONObject featureProperties = features.getJSONObject(i).optJSONObject("properties");
                Station station = new Station();
                parsedStations.add(station);

                if (featureProperties != null) {
                    // When properties exist, stationIdentifier and name are required; a feature
                    // lacking either throws and discards the whole list.
                    station.setId(
                            featureProperties.getString("stationIdentifier"));
                    station.setName(
                            featureProperties.getString("name"));
                }

                JSONObject geometry = features.getJSONObject(i).optJSONObject("geometry");

                if (geometry != null) {
                    // Coordinates follow GeoJSON order, longitude then latitude, and distance to
                    // the given location is computed only for features with geometry.
                    JSONArray coordinates = geometry.getJSONArray("coordinates");
                    station.setLongitude(coordinates.getDouble(0));
                    station.setLatitude(coordinates.getDouble(1));
                    station.updateDistance(location);
                }
            }

            return parsedStations;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
