/*
 * Parses a space-separated list of "lat,lon" pairs into GeoPoints and tests whether a coordinate
 * falls inside the resulting shape. If any pair fails to parse, all points are discarded. contains
 * then returns false and isValid reports false. toString writes the same space-separated form back
 * out.
 */
package app.alerts.model;

import java.io.Serializable;

public class Polygon2 implements Serializable {

    private GeoPoint[] points;

    public Polygon2(String str) {
        if (str == null)
            return;
        // "1,1 1,3 3,3" splits into three tokens, giving three vertices.
        String[] split = str.split(" ");
        if (split.length < 1)
            return;
        points = new GeoPoint[split.length];
        for (int i = 0; i < points.length; ++i) {
            try {
                points[i] = new GeoPoint(split[i]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Nulling the array on one bad pair keeps a half-filled array out of contains.
                points = null;
                return;
            }
        }
    }

    // Even-odd ray casting test
    public boolean contains(double latitude, double longitude) {
        if (points == null)
            return false;
        int i;
        int j;
        boolean result = false;
        // j starts at the last vertex, so the edge closing the ring back to the first point is
        // tested too.
        for (i = 0, j = points.length - 1; i < points.length; j = i++) {
            // An edge counts as a crossing only if it straddles the query longitude, which also
            // keeps its longitudes distinct, so the division is nonzero. The edge's latitude at
            // that longitude is then interpolated, and the parity flips when the query lies below
            // it.
            if ((points[i].longitude > longitude) != (points[j].longitude > longitude)  &&
                    (latitude < (points[j].latitude - points[i].latitude) * (longitude - points[i].longitude) / (points[j].longitude - points[i].longitude) + points[i].latitude)) {
                result = !result;
            }
        }
        return result;
    }

    public boolean contains(GeoPoint p) {
        return contains(p.latitude, p.longitude);
    }

    public GeoPoint[] getPoints() {
        return points;
    }

    /**
     * Three or more points are needed to enclose an area.
     */
    public boolean isValid() {
        return points != null && points.length > 2;
    }

    @Override
    public String toString() {
        if (points == null)
            return super.toString();
        String result = "";
        for (GeoPoint p : points) {
            // Each pair is followed by a space. String.split drops trailing empty strings, so this
            // output parses back through the constructor.
            result = result + p.latitude + "," + p.longitude + " ";
        }
        return result;
    }

}
