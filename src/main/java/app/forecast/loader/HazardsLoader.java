/*
 * Turns hazard responses into Hazard arrays stored on a Forecast, from either an alerts JSON feed
 * or an HTML page of <h3> titles each followed by a <pre> body. The JSON path builds one Hazard
 * per feature in parseAlerts, then mergeUpdates folds later hazards of the same type into the
 * first one and removeNulls compacts the array. Both public loaders return true when the input was
 * handled, even if no hazards were set, and false only when parsing throws. When
 * prepend_nws_folder is false, each path stores a fixed error text instead of real details.
 */
package app.forecast.loader;

import android.util.Log;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weather.util.TextHelper;

/**
 * Loads hazards from either the alerts JSON or legacy HTML responses.
 */
public abstract class HazardsLoader {

    /**
     * Works in place. For each hazard, indexOfHazard finds the first slot with the same type, and
     * if that slot is earlier, this hazard's details are appended after a PREVIOUS UPDATE banner
     * and its own slot is set to null. With types [A, B, A, A], slot 0 ends up holding all three A
     * texts in feed order, and slots 2 and 3 become null.
     */
    private static Hazard[] mergeUpdates(Hazard[] hazards) {
        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i] == null) continue;
            int index = indexOfHazard(hazards, hazards[i].getType());
            if (index != -1 && index < i) {
                String update = hazards[index].getDetailsUrl() + "\n*********************\n PREVIOUS UPDATE\n*********************\n\n" + hazards[i].getDetailsUrl();
                hazards[index].setDetailsUrl(update);
                hazards[i] = null;
            }
        }

        return hazards;
    }

    /**
     * Returns the first non-null slot whose type equals short_desc, or -1 if there is none.
     * Because the search starts at 0, mergeUpdates always merges into the earliest match.
     */
    private static int indexOfHazard(Hazard[] hazards, String short_desc) {
        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i] != null && hazards[i].getType().equals(short_desc)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A missing "features" key or malformed JSON returns false. An empty array still counts as
     * success and leaves the forecast's hazards as they were.
     */
    public static boolean loadFromAlerts(Forecast forecast, String data, boolean prepend_nws_folder) {
        try {
            JSONObject json = new JSONObject(data);
            JSONArray features = json.getJSONArray("features");

            if (features.length() == 0) {
                Log.d("HazardsLoader", "loadFromAlerts: no hazards");
            } else {
                forecast.setHazards(parseAlerts(features, prepend_nws_folder));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true without touching the forecast when there is no <h3> title or when the first
     * title reports no active hazardous weather.
     */
    public static boolean loadFromHtml(Forecast forecast, String data, boolean prepend_nws_folder) {
        try {
            int index = 0;
            String title = TextHelper.substringBetweenFrom(data, "<h3>", "</h3>", index);

            if (title != null && title.toLowerCase().contains("no active hazardous weather")) {
                return true;
            } else if (title == null) {
                return true;
            }

            if (!prepend_nws_folder) {
                Hazard[] hazards = new Hazard[1];
                Hazard hazard = new Hazard();
                hazard.setTitle("Unexpected error getting hazard detail. Please notify developer");
                hazards[0] = hazard;
                forecast.setHazards(hazards);
                return true;
            }

            List<Hazard> hazards = new ArrayList<>();
            // index records how far the page has been read, so each title search starts after the
            // previous title. For "Flood Watch" found at 100, index becomes 100 + 4 + 11 + 5 =
            // 120, and the first <pre> body after that point becomes its details.
            while (title != null) {
                Log.d("HazardsLoader", "loadOld: " + title);
                Hazard hazard = new Hazard();
                hazard.setTitle(title);
                hazard.setType(title);
                int title_located = data.indexOf("<h3>" + title + "</h3>", index);
                // If the exact tag is not found from index onward, the loop stops and keeps the
                // hazards already collected.
                if (title_located == -1) break;
                index = title_located + "<h3>".length() + title.length() + "</h3>".length();
                String detail = TextHelper.substringBetweenFrom(data, "<pre>", "</pre>", index);
                hazard.setDetailsUrl(TextHelper.reflowText(detail));
                hazards.add(hazard);
                title = TextHelper.substringBetweenFrom(data, "<h3>", "</h3>", index);
            }

            forecast.setHazards(hazards.toArray(new Hazard[0]));
            return true;
        } catch (Exception | OutOfMemoryError error) {
            error.printStackTrace();
            return false;
        }
    }

    private static Hazard[] parseAlerts(JSONArray features, boolean prepend_nws_folder) {
        int length = features.length();
        // Sized to the feature count. A feature without an object or without properties leaves a
        // null slot, which removeNulls later drops.
        Hazard[] hazards = new Hazard[length];

        for (int i = 0; i < length; i++) {
            JSONObject feature = features.optJSONObject(i);

            if (feature != null) {
                JSONObject properties = feature.optJSONObject("properties");

                if (properties != null) {
                    hazards[i] = new Hazard();

                    String event = properties.optString("event");
                    hazards[i].setTitle(event);
                    // The event name is also used as the type, so alerts with the same event are
                    // merged by mergeUpdates.
                    hazards[i].setType(event);

                    if (!prepend_nws_folder) {
                        hazards[i].setDetailsUrl("Unexpected error getting hazard detail. Please notify developer");
                    } else {
                        String headline = properties.optString("headline");
                        // A missing or JSON null key gives null, so absent parts are left out.
                        // Headline uses the one-argument optString, which gives an empty string
                        // instead.
                        String description = properties.isNull("description") ? null : properties.optString("description");
                        String instruction = properties.isNull("instruction") ? null : properties.optString("instruction");
                        String area_desc = properties.isNull("areaDesc") ? null : properties.optString("areaDesc");

                        // Content which will be reflowed at the end
                        String raw = "";
                        // The parts are joined in a fixed order: headline, description,
                        // instruction, then area. Each part except the area is followed by a blank
                        // line.
                        raw += (headline != null ? headline + "\n\n" : "");
                        raw += (description != null ? description + "\n\n" : "");
                        raw += (instruction != null ? instruction + "\n\n" : "");
                        raw += (area_desc != null ? "TARGET AREA... " + area_desc : "");

                        raw = TextHelper.reflowText(raw);
                        hazards[i].setDetailsUrl(raw);
                    }
                }
            }
        }

        return removeNulls(mergeUpdates(hazards));
    }

    /**
     * Counts first so the result has exactly the right size, then copies the non-null entries in
     * order. An all-null input gives an empty array.
     */
    private static Hazard[] removeNulls(Hazard[] dirty) {
        int length = 0;
        for (Hazard dirtyMixed : dirty) if (dirtyMixed != null) length++;
        Hazard[] clean = new Hazard[length];

        for (int i = 0, j = 0; i < dirty.length; i++) {
            if (dirty[i] != null) clean[j++] = dirty[i];
        }

        return clean;
    }

}
