/*
 * Plain JUnit checks of the alert model with no Android runtime. The AlertCache tests show alerts
 * stored once by id while each place keeps its own list of ids. Polygon2 tests cover containment
 * in a concave ring. Alert tests cover parsing of severity, urgency and certainty and matching of
 * FIPS codes. LocationKey and GeoPoint tests cover equality, hashing, text forms and parsing.
 */
package app.alerts.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlertModelTest {

    /**
     * hasAlertText tells a full copy from a bare one; the cache keeps a full copy over a bare copy
     * with the same id.
     */
    private static Alert alert(String id, boolean hasText) {
        Alert alert = new Alert();
        alert.id = id;
        alert.hasAlertText = hasText;
        return alert;
    }

    @Test
    public void cacheStoresAlertsOnceAndListsTheirIdsByPlace() {
        AlertCache cache = new AlertCache();
        Alert shared = alert("a1", false), other = alert("a2", false);
        // The same alert object is listed for two places.
        cache.putAlerts(new GeoPoint(40.1, -75.2), "42017", new Alert[]{shared, other});
        cache.putAlerts(new GeoPoint(39.9, -75.1), "42101", new Alert[]{shared});

        assertArrayEquals(new Alert[]{shared, other}, cache.getAlertsFor(new GeoPoint(40.1, -75.2), "42017"));
        // Both places hand back the one stored instance, not separate copies.
        assertSame(shared, cache.getAlertsFor(new GeoPoint(39.9, -75.1), "42101")[0]);
        // a place is found by its exact coordinates whatever its county; an unknown place has no list (null), not none
        assertEquals("42101", cache.findLocation(39.9, -75.1).name);
        // Coordinates must match exactly; a change in the fifth decimal place finds nothing.
        assertNull(cache.findLocation(39.9, -75.10001));
        // The same point with another county is a different place, because the key holds both
        // fields.
        assertNull(cache.getAlertsFor(new GeoPoint(40.1, -75.2), "42101"));

        // a newer list replaces the place's ids; an alert already holding its text is kept over a bare copy
        Alert full = alert("a1", true);
        cache.addAlert(full);
        // A new list for the first place names a1 alone, as a bare copy, so a2 leaves that place's
        // list.
        cache.putAlerts(new GeoPoint(40.1, -75.2), "42017", new Alert[]{alert("a1", false)});
        assertArrayEquals(new Alert[]{full}, cache.getAlertsFor(new GeoPoint(40.1, -75.2), "42017"));
        // Dropping a2 from a place's list does not remove it from the cache.
        assertTrue(cache.hasAlert("a2"));
        // The full copy added earlier is the one both places now see.
        assertSame(full, cache.getAlertsFor(new GeoPoint(39.9, -75.1), "42101")[0]);
    }

    @Test
    public void polygonContainsPointsInsideItsRingOnly() {
        // a concave "L": the notch at the upper right is outside
        Polygon2 l = new Polygon2("40,-76 40,-74 41,-74 41,-75 42,-75 42,-76");
        assertTrue(l.isValid());
        assertTrue(l.contains(40.5, -75.5));
        assertTrue(l.contains(41.5, -75.5));
        assertTrue(l.contains(new GeoPoint(40.5, -74.5)));
        // This point lies in the cut-out block, inside the bounding box but outside the ring.
        assertFalse(l.contains(41.5, -74.5));
        assertFalse(l.contains(39.5, -75.5));
        assertFalse(l.contains(40.5, -73.5));

        Alert alert = new Alert();
        // An alert with no polygon and no county codes is not in effect at a point.
        assertFalse(alert.isInEffectFor(40.5, -75.5));
        alert.setPolygon("40,-76 40,-74 41,-74 41,-75 42,-75 42,-76");
        alert.setPolygon(null);
        // After the null call the point, which lies inside the ring, still counts as in effect.
        assertTrue(alert.isInEffectFor(40.5, -75.5));
        // Two vertices cannot enclose an area, so the ring is not valid.
        assertFalse(new Polygon2("40,-76 40,-74").isValid());
        assertFalse(new Polygon2(" ").contains(0, 0));
    }

    @Test
    public void alertLevelsParseIgnoringCaseAndFipsMatchBySubstring() {
        Alert alert = new Alert();
        // A new alert starts at NOT_SET, not at UNKNOWN.
        assertEquals(Alert.Severity.NOT_SET, alert.severity);
        alert.setSeverity("Severe");
        alert.setUrgency("IMMEDIATE");
        alert.setCertainty("likely");
        assertEquals(Alert.Severity.SEVERE, alert.severity);
        assertEquals(Alert.Urgency.IMMEDIATE, alert.urgency);
        assertEquals(Alert.Certainty.LIKELY, alert.certainty);
        alert.setSeverity(null);
        // A null leaves the previous level in place.
        assertEquals(Alert.Severity.SEVERE, alert.severity);
        alert.setSeverity("Catastrophic");
        alert.setUrgency("");
        // Unrecognised text and an empty string both give UNKNOWN.
        assertEquals(Alert.Severity.UNKNOWN, alert.severity);
        assertEquals(Alert.Urgency.UNKNOWN, alert.urgency);

        alert.fipsCodes = new String[]{"042017", "042101"};
        // "42101" matches as a substring of the six-digit code "042101".
        assertTrue(alert.isInEffectFor("42101"));
        assertFalse(alert.isInEffectFor("42045"));
        assertFalse(alert.isInEffectFor((String) null));
        // Equality goes by id alone; whether the text is held does not count.
        assertTrue(alert("a1", false).equals(alert("a1", true)));
        assertFalse(alert("a1", false).equals((Alert) null));
    }

    @Test
    public void locationKeysMatchOnBothFieldsTreatingNullAsAValue() {
        LocationKey both = new LocationKey(new GeoPoint(40.1, -75.2), "42017");
        assertEquals(both, new LocationKey(new GeoPoint(40.1, -75.2), "42017"));
        assertEquals(both.hashCode(), new LocationKey(new GeoPoint(40.1, -75.2), "42017").hashCode());
        assertNotEquals(both, new LocationKey(new GeoPoint(40.1, -75.2), null));
        // Equality holds in both directions when only one key has a null county.
        assertNotEquals(new LocationKey(new GeoPoint(40.1, -75.2), null), both);
        assertEquals(new LocationKey(new GeoPoint(40.1, -75.2), null), new LocationKey(new GeoPoint(40.1, -75.2), null));
        assertEquals(new LocationKey(null, "42017"), new LocationKey(null, "42017"));
        // A null point differs from a set point even when the counties are the same.
        assertNotEquals(new LocationKey(null, "42017"), new LocationKey(new GeoPoint(40.1, -75.2), "42017"));
        assertEquals(new LocationKey(null, null), new LocationKey(null, null));
        // The text form is "lat,lon,county".
        assertEquals("40.1,-75.2,42017", both.toString());
        // A point that cannot be parsed is left out of the text, so only the county is shown.
        assertEquals("42017", new LocationKey(new GeoPoint("no point"), "42017").toString());
        assertEquals("No Location", new LocationKey(null, null).toString());

        GeoPoint parsed = new GeoPoint("40.5,-75.25");
        assertEquals(new GeoPoint(40.5, -75.25), parsed);
        // Text with no latitude before the comma gives an invalid point.
        assertFalse(new GeoPoint(",40").isValid());
    }
}
