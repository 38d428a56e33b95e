/*
 * Holds one alert's parsed fields and answers whether it applies to a point or a FIPS code.
 * Callers fill the public fields directly, or pass raw text to the setters: setPolygon builds a
 * Polygon2, and the three enum setters map text to Urgency, Severity and Certainty without regard
 * to case. The point checks hand off to Polygon2.contains, while the FIPS check scans the stored
 * code array. AlertCache stores these objects by id and reads hasAlertText to decide whether a
 * later copy may replace one.
 */
package app.alerts.model;

import java.io.Serializable;

public class Alert implements Serializable {

    /**
     * NOT_SET means no setter has received text yet; UNKNOWN means text arrived but matched no
     * known word.
     */
    public enum Urgency
    { IMMEDIATE, EXPECTED, FUTURE, PAST, UNKNOWN, NOT_SET; }

    public enum Severity
    { MODERATE, SEVERE, EXTREME, MINOR, UNKNOWN, NOT_SET; }

    public enum Certainty
    { OBSERVED, LIKELY, POSSIBLE, UNLIKELY, UNKNOWN, NOT_SET; }

    public String id;
    public String title;
    public String description;
    public String instruction;
    public String expires;
    public long expiresMillis;
    public String onset;
    public String updated;
    public String effective;
    public String event;
    public String areaDesc;
    public Polygon2 polygon;
    public String[] references;
    public String[] categories;
    public String status;
    public String[] fipsCodes;
    /**
     * These defaults stay in place until the matching setter receives a non-null string.
     */
    public Urgency urgency = Alert.Urgency.NOT_SET;
    public Severity severity = Alert.Severity.NOT_SET;
    public Certainty certainty = Alert.Certainty.NOT_SET;
    public boolean hasAlertText;
    public boolean isPartial = false;
    public String matched;
    public String matchedFIPS;
    public String eventEndingTime;
    public long endingMillis;
    public String msgType;
    public String link;
    public String published;

    public Alert() { }

    /**
     * Overloads rather than overrides equals(Object), so it is only picked when the argument's
     * static type is Alert. It compares ids alone, and throws NullPointerException if the other
     * alert's id is null.
     */
    public boolean equals(Alert other) {
        // If other is null, then can't be equal
        if (other == null)
            return false;
        // Otherwise, return true if the ids are equal
        return other.id.equals(id);
    }

    /**
     * An alert with no polygon never matches a point, even if it carries FIPS codes.
     */
    public boolean isInEffectFor(GeoPoint p) {
        return polygon != null  &&  polygon.contains(p);
    }

    public boolean isInEffectFor(double lat, double lon) {
        return polygon != null  &&  polygon.contains(lat, lon);
    }

    /**
     * Each stored code is tested with contains, not equals, so a query of "123" matches a stored
     * "0123456".
     */
    public boolean isInEffectFor(String fipsCode) {
        if (fipsCodes == null || fipsCode == null)
            return false;
        for (String fc : fipsCodes) {
            if (fc.contains(fipsCode))
                return true;
        }
        return false;
    }

    /**
     * A null argument leaves any earlier polygon in place. Text that fails to parse still replaces
     * it with a Polygon2 that has no points and contains nothing.
     */
    public void setPolygon(String polygonStr) {
        if (polygonStr != null)
            polygon = new Polygon2(polygonStr);
    }

    /**
     * Null returns early and keeps the current value. Other text is lowercased first, so
     * "Immediate" becomes IMMEDIATE, while an unrecognized word such as "Soon" becomes UNKNOWN.
     */
    public void setUrgency(String strVal) {
        if (strVal == null)
            return;
        strVal = strVal.toLowerCase();
        switch (strVal) {
            case "immediate":
                urgency = Urgency.IMMEDIATE;
                break;
            case "expected":
                urgency = Urgency.EXPECTED;
                break;
            case "future":
                urgency = Urgency.FUTURE;
                break;
            case "past":
                urgency = Urgency.PAST;
                break;
            default:
                urgency = Urgency.UNKNOWN;
                break;
        }
    }

    /**
     * Follows the same rules as setUrgency: null is ignored, matching is case-insensitive, and any
     * other word maps to UNKNOWN.
     */
    public void setSeverity(String strVal) {
        if (strVal == null)
            return;
        strVal = strVal.toLowerCase();
        switch (strVal) {
            case "extreme":
                severity = Severity.EXTREME;
                break;
            case "severe":
                severity = Severity.SEVERE;
                break;
            case "moderate":
                severity = Severity.MODERATE;
                break;
            case "minor":
                severity = Severity.MINOR;
                break;
            default:
                severity = Severity.UNKNOWN;
                break;
        }
    }

    /**
     * Follows the same null, case and fallback handling as the other two enum setters.
     */
    public void setCertainty(String strVal) {
        if (strVal == null)
            return;
        strVal = strVal.toLowerCase();
        switch (strVal) {
            case "observed":
                certainty = Certainty.OBSERVED;
                break;
            case "likely":
                certainty = Certainty.LIKELY;
                break;
            case "possible":
                certainty = Certainty.POSSIBLE;
                break;
            case "unlikely":
                certainty = Certainty.UNLIKELY;
                break;
            default:
                certainty = Certainty.UNKNOWN;
                break;
        }
    }

}
