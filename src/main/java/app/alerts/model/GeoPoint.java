/*
 * Holds a latitude and longitude pair, with NaN in either field marking a point that failed to
 * parse. toString renders "lat,lon" for valid points, hashCode derives from that string, and
 * equals compares both doubles exactly. The String constructor reads the same "lat,lon" form that
 * Polygon2 splits out of its input.
 */
package app.alerts.model;

import java.io.Serializable;

public class GeoPoint implements Serializable {

    public double latitude;
    public double longitude;

    public GeoPoint(double lat, double lon) {
        latitude = lat;
        longitude = lon;
    }

    public boolean isValid() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof GeoPoint))
            return false;
        GeoPoint otherPoint = (GeoPoint)other;
        return latitude == otherPoint.latitude && longitude == otherPoint.longitude;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        if (isValid())
            return latitude + "," + longitude;
        return "No Location";
    }

    /**
     * "40.1,-75.2" yields 40.1 and -75.2. Text without a comma, or starting with one, stays NaN.
     * Non-numeric text throws NumberFormatException, which Polygon2 catches.
     */
    public GeoPoint(String str) {
        latitude = Double.NaN;
        longitude = Double.NaN;
        int indexOfComma = str.indexOf(",");
        if (indexOfComma <= 0)
            return;
        latitude = Double.parseDouble(str.substring(0, indexOfComma));
        longitude = Double.parseDouble(str.substring(indexOfComma + 1));
    }

}
