/*
 * Tracks, per string key, a flag and the nanosecond time of the last activation, shared across
 * threads through a ConcurrentHashMap and per-entry locking. touch creates entries on demand, and
 * an active touch clears the flag and restarts the time. resetAll flags every existing entry, and
 * isFlagged reports that flag, treating unknown keys as unflagged.
 */
package app.io;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

final public class KeyedTimer {
    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Fields are volatile so readers that do not take the entry's lock still see the latest
     * writes.
     */
    private class Entry {
        private volatile boolean flagged;
        private volatile boolean active;
        private volatile long timestamp;

        public boolean isFlagged() {
            return flagged;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Flags only the entries that exist now; a key first touched later starts unflagged.
     */
    public void resetAll() {
        for (Entry e : entries.values()) {
            e.setFlagged(true);
        }
    }

    public boolean isFlagged(String id) {
        Entry e = entries.get(id);
        return e != null && e.isFlagged();
    }

    // Activating an entry clears its flag and restarts its timestamp
    public long touch(String id, boolean active) {
        // putIfAbsent settles a race between two first touches of the same key: the loser adopts
        // the winner's entry, so both lock the same object. An inactive touch leaves the timestamp
        // untouched and returns the last activation time, or 0 for a brand-new entry.
        Entry e = entries.get(id);
        if (e == null) {
            Entry created = new Entry();
            e = entries.putIfAbsent(id, created);
            if (e == null) {
                e = created;
            }
        }
        synchronized (e) {
            e.setActive(active);
            if (active) {
                e.setFlagged(false);
                // elapsedRealtimeNanos counts from boot, including deep sleep, so wall-clock
                // changes do not affect it.
                e.setTimestamp(SystemClock.elapsedRealtimeNanos());
            }
            return e.getTimestamp();
        }
    }
}
