/*
 * Keeps alerts in two concurrent maps: one from location keys to arrays of alert ids, and one from
 * ids to Alert objects. putAlerts writes every alert into the id map before it records the id
 * array for a key, and getAlertsFor resolves a key's ids back through the id map. Lookups by
 * coordinates scan the keys for an exact latitude and longitude match and ignore the key's name.
 */
package app.alerts.model;

import android.location.Location;

import com.solriria.weatherhere.model.WLocation;


import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class AlertCache {

    // Maps LocationKey's to string arrays of ids
    private final ConcurrentHashMap<LocationKey,String[]> idsByLocation = new ConcurrentHashMap<>();
    // Maps ids to Alert objects
    private final ConcurrentHashMap<String,Alert> alertsById = new ConcurrentHashMap<>();

    /**
     * Returns null when no alert with this id is stored.
     */
    public final Alert getAlert(String id) {
        return alertsById.get(id);
    }

    /**
     * This is a linear scan with exact double comparison. If several keys share the coordinates
     * but have different names, whichever the iterator reaches first is returned.
     */
    public final LocationKey findLocation(double lat, double lon) {
        final Iterator<LocationKey> iter = idsByLocation.keySet().iterator();
        while(iter.hasNext()){
            final LocationKey key = iter.next();
            if (key.point.latitude == lat && key.point.longitude == lon)
                return key;
        }
        return null;
    }

    public final Alert[] getAlertsNear(final Location location) {
        final LocationKey key = findLocation(location.getLatitude(), location.getLongitude());
        if (key == null) return null;
        return getAlertsFor(key);
    }
    public final Alert[] getAlertsNear(final WLocation location) {
        final LocationKey key = findLocation(location.getLatitude(), location.getLongitude());
        if (key == null) return null;
        return getAlertsFor(key);
    }

    public final Alert[] getAlertsFor(LocationKey key) {
        final String[] alertIds = idsByLocation.get(key);
        if (alertIds != null) {
            final Alert[] alerts = new Alert[alertIds.length];
            for (int i = 0; i < alerts.length; ++i) {
                // Throws if a stored id has no alert. putAlerts stores every id's alert, or keeps
                // an existing one, before recording the ids.
                alerts[i] = Objects.requireNonNull(alertsById.get(alertIds[i]));
            }
            return alerts;
        }
        return null;
    }

    public final Alert[] getAlertsFor(GeoPoint point, String source) {
        // LocationKey equality needs both the point and the name to match, so the same point under
        // another source is a separate entry.
        final LocationKey key = new LocationKey(point, source);
        return getAlertsFor(key);
    }

    public final boolean hasAlert(String id) {
        return alertsById.containsKey(id);
    }

    /**
     * Replaces any existing entry unconditionally, unlike putAlerts, which keeps alerts that
     * already have text.
     */
    public final void addAlert(final Alert alert) {
        alertsById.put(alert.id, alert);
    }

    public final void putAlerts(LocationKey key, final Alert[] alerts) {
        // First add/replace all alerts in the Alert map
        for (int i = 0; i < alerts.length; ++i) {
            final Alert existingAlert = alertsById.get(alerts[i].id);
            // An alert that already has its text is kept rather than overwritten by an incoming
            // copy. Its id is still listed for this key below.
            if (existingAlert != null  &&  existingAlert.hasAlertText)
                continue;
            alertsById.put(alerts[i].id, alerts[i]);
        }
        // Save the ids in the location table
        final String[] alertIds = new String[alerts.length];
        for (int i = 0; i < alertIds.length; ++i) {
            alertIds[i] = alerts[i].id;
        }
        // Replaces the key's whole previous id list. Alerts dropped from the list stay in
        // alertsById.
        idsByLocation.put(key, alertIds);
    }

    public final void putAlerts(GeoPoint point, String source, final Alert[] alerts) {
        final LocationKey key = new LocationKey(point, source);
        putAlerts(key, alerts);
    }

}
