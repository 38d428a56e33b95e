/*
 * Geographic distance and numeric rounding helpers that treat NaN as the marker for a missing
 * value. greatCircleDistanceKm applies the spherical law of cosines on a sphere of radius 6378.16
 * km. distanceFromLocation parses a "lat,lon" string and passes it to that method together with
 * the device location. roundTo passes NaN through unchanged, and roundAll applies it element by
 * element.
 */
package weather.util;

import android.location.Location;

public abstract class GeoMath {

    public static double greatCircleDistanceKm(double lat1, double lon1, double lat2, double lon2) {
        lat1 = toRadians(lat1);
        lon1 = toRadians(lon1);
        lat2 = toRadians(lat2);
        lon2 = toRadians(lon2);
        // Clamping the cosine to [-1, 1] keeps rounding error from pushing it just past 1 for
        // identical or antipodal points, where acos would return NaN.
        double a = Math.acos(Math.min(1.0, Math.max(-1.0,
                Math.sin(lat1) * Math.sin(lat2) +
                        Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1)
        ))) * 6378.16;
        return a;
    }

    public static double distanceFromLocation(String metarGPS, Location userLocation) {
        // Expects "lat,lon"; for "40.0,-75.0" the comma is at index 4. Without a comma, i is -1
        // and substring throws.
        int i = metarGPS.indexOf(",");
        double lat = Double.parseDouble(metarGPS.substring(0, i));
        double lon = Double.parseDouble(metarGPS.substring(i + 1));
        return greatCircleDistanceKm(userLocation.getLatitude(), userLocation.getLongitude(), lat, lon);
    }

    public static double parseDoubleOrNaN(String number) {
        if (number == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    public static double roundTo(double value, int places) {
        if (Double.isNaN(value)) {
            return value;
        }
        double scale = Math.pow(10.0, places);
        // With places 2, 2.346 scales to 234.6, rounds to 235 and gives 2.35.
        return (double) Math.round(value * scale) / scale;
    }

    public static double[] roundAll(double[] values, int places) {
        if (values == null) {
            return null;
        }

        // Rounds in place and returns the same array it was given.
        for (int i = 0, length = values.length; i < length; i++) {
            values[i] = GeoMath.roundTo(values[i], places);
        }
        return values;
    }

    private static double toRadians(double x) {
        return x * Math.PI / 180.0;
    }
}
