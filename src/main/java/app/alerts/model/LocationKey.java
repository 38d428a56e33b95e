/*
 * Pairs an optional point with an optional name to key AlertCache's location map. equals treats a
 * null member as matching only another null member, and hashCode hashes the toString text.
 */
package app.alerts.model;

public class LocationKey {

    public GeoPoint point;
    public String name;

    public LocationKey(GeoPoint p, String n) {
        point = p;
        name = n;
    }

    @Override
    public boolean equals(Object other) {
        if (other != null  &&  (other instanceof LocationKey)) {
            LocationKey otherLk = (LocationKey)other;
            // Four cases follow: both members null, only the point set, only the name set, or both
            // set. Each case requires the other key to have the same members null and equal values
            // for the rest.
            if (point == null  &&  name == null) {
                if (otherLk.point == null  &&  otherLk.name == null)
                    return true;
            } else if (point != null  &&  name == null) {
                if (otherLk.name == null  &&  point.equals(otherLk.point))
                    return true;
            } else if (point == null) {
                if (otherLk.point == null  &&  name.equals(otherLk.name))
                    return true;
            } else {
                if (point.equals(otherLk.point) && name.equals(otherLk.name))
                    return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // A point with NaN coordinates is treated like a missing one here, so that key hashes the
        // same as a name-only key even though equals tells them apart.
        boolean validPoint = point != null && point.isValid();
        boolean validName = name != null;
        if (!validPoint && !validName)
            return "No Location";
        // A point at 40.1,-75.2 named "src" gives "40.1,-75.2,src".
        if (validPoint && validName)
            return point.toString() + "," + name;
        if (validPoint)
            return point.toString();
        return name;
    }

}
