/*
 * Turns the text of a notification intent into a message shown by WeatherActivity. Text is handled
 * only when it contains a fixed marker string; after removing it, the part before the first
 * "[location " or "[version " tag is kept, then sections tagged with the app's versionCode and
 * sections whose point lies within the tagged distance of the activity's location are appended.
 * sendNoteRequest and sendErrorRequest separately start DownloadService requests against noteHost.
 */
package com.solriria.weatherhere;

import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.solriria.weatherhere.util.DownloadService;

import weather.util.GeoMath;

public abstract class NotificationHelper {

    private static final String TAG = "Notification";
    private static final String LOCATION_TAG = "[location ";
    private static final String VERSION_TAG = "[version ";
    /** Host of the server note requests; a run can point it elsewhere. */
    public static String noteHost = "https://notes.example";

    /**
     * Reads sections of the form "[location lat,lon,dist]text" and returns each text, preceded by
     * a blank line, whose point lies within dist km of the location. For "[location
     * 40.0,-105.0,50]Snow" and a location 30 km away, it returns "\n\nSnow". A null location
     * returns "" at once.
     */
    private static String buildLocationMessages(String message, Location location) {
        if (location == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int locationIdx = message.indexOf(LOCATION_TAG);
        while (locationIdx >= 0) {
            locationIdx += LOCATION_TAG.length(); // length of tag
            // A missing comma or "]" makes indexOf return -1 and substring throw;
            // handleNotificationIntent catches that, so the whole message is dropped.
            String latStr = message.substring(locationIdx, message.indexOf(",", locationIdx));
            locationIdx += latStr.length() + 1;
            String lonStr = message.substring(locationIdx, message.indexOf(",", locationIdx));
            locationIdx += lonStr.length() + 1;
            String distStr = message.substring(locationIdx, message.indexOf("]", locationIdx));
            locationIdx += distStr.length() + 1;

            String mes;
            int closeIdx = message.indexOf(LOCATION_TAG, locationIdx);
            int versionIdx = message.indexOf(VERSION_TAG, locationIdx);
            // the message ends at the next location marker, or at a version marker before it
            int endIdx = closeIdx < 0 ? message.length() : closeIdx;
            // A version tag inside this section cuts the text there, so the version text is not
            // shown as part of the location text.
            if (versionIdx > 0 && versionIdx < endIdx) {
                mes = message.substring(locationIdx, versionIdx);
            } else {
                mes = message.substring(locationIdx, endIdx);
            }

            double distance = GeoMath.greatCircleDistanceKm(location.getLatitude(), location.getLongitude(), GeoMath.parseDoubleOrNaN(latStr), GeoMath.parseDoubleOrNaN(lonStr));
            Log.d(TAG, "message found with distance " + distance);
            // An unparseable coordinate or distance yields NaN, and any comparison with NaN is
            // false, so such a section is skipped.
            if (distance <= GeoMath.parseDoubleOrNaN(distStr)) {
                // Text already present in the result is not appended again, so several tags that
                // share the same text show it once.
                if (!sb.toString().contains(mes)) {
                    sb.append("\n");
                    sb.append("\n");
                    sb.append(mes);
                }
            }

            // Searches again from the end of this section's tag, so each tag is visited exactly
            // once.
            locationIdx = message.indexOf(LOCATION_TAG, locationIdx);
        }
        return sb.toString();
    }

    /**
     * Returns the text before the earliest tag, trimmed: "Hello [version 12]x" becomes "Hello".
     * Text with no tags is returned unchanged and untrimmed.
     */
    private static String trimAtMarkers(String message) {
        int locationIdx = message.indexOf(LOCATION_TAG);
        int versionIdx = message.indexOf(VERSION_TAG);
        if (locationIdx < 0 && versionIdx < 0) {
            return message;
        } else if (locationIdx < 0) { // only version found
            return message.substring(0, versionIdx).trim(); // trim off version message
        } else if (versionIdx < 0) { // only location found
            return message.substring(0, locationIdx).trim(); // trim off the location message
        } else { // found both, so trim at closest
            return message.substring(0, Math.min(locationIdx, versionIdx)).trim();
        }
    }

    /**
     * Builds the shown text in a fixed order: the text before any tag, then the sections for this
     * version, then the sections near the current location. A missing "text" extra or a malformed
     * tag throws, and the catch drops the whole notification; an empty result shows nothing.
     */
    @SuppressWarnings("WeakerAccess")
    static void handleNotificationIntent(Intent intent, WeatherActivity weatherActivity) {
        try {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("text");
            // Text without the fixed marker is ignored; every occurrence of the marker is removed
            // before parsing.
            if (message.contains("6ee2bfbf9d1074029d05045aa594b85894649fd2e091a5735d18bf09d7e1039e")) {
                message = message.replace("6ee2bfbf9d1074029d05045aa594b85894649fd2e091a5735d18bf09d7e1039e", "");
            } else {
                return;
            }
            message = message.trim();
            if (message.length() < 1) {
                return;
            }

            String result = trimAtMarkers(message);

            result += buildVersionMessages(message);
            result += buildLocationMessages(message, weatherActivity.getLocation());

            // remove extra whitespace
            result = result.trim();
            if (result.length() > 0) {
                weatherActivity.showMessage(title, result, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads sections of the form "[version N]text" and appends, each after a blank line, the texts
     * whose N equals WeatherApplication.versionCode; unlike location sections, repeated texts are
     * not removed. A non-numeric N logs the error and skips only that section.
     */
    private static String buildVersionMessages(String message) {
        StringBuilder sb = new StringBuilder();
        int versionIdx = message.indexOf(VERSION_TAG);
        while (versionIdx >= 0) {
            versionIdx += VERSION_TAG.length(); // length of tag
            String version = message.substring(versionIdx, message.indexOf("]", versionIdx));
            versionIdx += version.length() + 1;

            String mes;
            int closeIdx = message.indexOf(LOCATION_TAG, versionIdx);
            int nextVersionIdx = message.indexOf(VERSION_TAG, versionIdx);
            // the message ends at the next version marker, or at a location marker before it
            int endIdx = nextVersionIdx < 0 ? message.length() : nextVersionIdx;
            // A location tag inside this section cuts the text there, as the version tag does in
            // buildLocationMessages.
            if (closeIdx > 0 && closeIdx < endIdx) {
                mes = message.substring(versionIdx, closeIdx);
            } else {
                mes = message.substring(versionIdx, endIdx);
            }

            try {
                int versionNumber = Integer.parseInt(version);
                if (versionNumber == WeatherApplication.versionCode) {
                    sb.append("\n");
                    sb.append("\n");
                    sb.append(mes);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            versionIdx = message.indexOf(VERSION_TAG, versionIdx);
        }
        return sb.toString();
    }

    /**
     * Returns the time the request was started, not when the download finishes.
     */
    public static long sendNoteRequest(WeatherActivity weatherActivity) {
        sendDownloadRequest(weatherActivity, noteHost + "/weather/weather_note");
        return System.currentTimeMillis();
    }

    private static void sendDownloadRequest(WeatherActivity weatherActivity, String url) {
        DownloadService.startDownload(weatherActivity, "Notification", url, true, 422);
    }

    public static void sendErrorRequest(WeatherActivity weatherActivity) {
        sendDownloadRequest(weatherActivity, noteHost + "/weather/weather_error");
    }
}
