/*
 * Keeps, per string key, a flag and the time it was last set, and can be carried in a Parcel.
 * setFlag(key, true) stamps the current time, isFlagged reports the flag, and isExpired measures
 * the age of that stamp against a limit in milliseconds. The methods that touch the map are
 * synchronized on the instance.
 */
package com.solriria.weatherhere;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;

public class UpdateManager implements Parcelable {

    /**
     * Raw map from String keys to UpdateRecord values, so every read casts.
     */
    private final HashMap records = new HashMap<>();

    synchronized boolean isFlagged(String t) {
        return records.containsKey(t)
                && ((UpdateRecord) records.get(t)).getFlag();
    }

    private synchronized long getLastTime(String t) {
        // A key that was never set reads as time 0, which isExpired treats as not expired.
        return !records.containsKey(t) ? 0 :
                ((UpdateRecord) records.get(t)).getTime();
    }

    /**
     * The expiration is in milliseconds; the log shows the age in minutes. Example: stamped 10
     * minutes ago gives an age of 600000 ms, so an expiration of 300000 returns true. A key never
     * set (last = 0) always returns false.
     */
    synchronized boolean isExpired(String t, long expiration) {
        long last = getLastTime(t);
        Log.d("UpdateManager", "time from " + t + " is " +
                ((System.currentTimeMillis()-last)/1000/60));
        return last > 0
                && System.currentTimeMillis() - last > expiration;
    }

    synchronized void setFlag(String t, boolean set) {
        UpdateRecord record = (UpdateRecord) records.get(t);
        if (record == null) {
            record = new UpdateRecord();
        }
        // Clearing the flag keeps the earlier time, so expiry is still measured from the last time
        // it was set.
        if (set) {
            record.setTime(System.currentTimeMillis());
        }
        record.setFlag(set);
        records.put(t, record);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the entry count, then for each entry the key, the flag as 1 or 0, and the
        // time; the Parcel constructor reads them back in this order.
        dest.writeInt(records.size());
        for (Object o : records.keySet()) {
            String key = (String) o;
            dest.writeString(key);
            dest.writeInt(((UpdateRecord) records.get(key)).getFlag() ? 1 : 0);
            dest.writeLong(((UpdateRecord) records.get(key)).getTime());
        }
    }

    UpdateManager() {

    }

    /**
     * Must read fields in exactly the order writeToParcel wrote them, or keys, flags and times
     * shift out of place.
     */
    private UpdateManager(Parcel in) {
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String next = in.readString();
            UpdateRecord record = new UpdateRecord();
            record.setFlag(in.readInt() == 1);
            record.setTime(in.readLong());
            records.put(next, record);
        }
    }

    public static final Creator<UpdateManager> CREATOR
            = new Creator<UpdateManager>() {
        public UpdateManager createFromParcel(Parcel in) {
            return new UpdateManager(in);
        }

        public UpdateManager[] newArray(int size) {
            return new UpdateManager[size];
        }
    };

    private class UpdateRecord {
        private boolean flag;
        private long time;

        boolean getFlag() {
            return flag;
        }

        long getTime() {
            return time;
        }

        void setFlag(boolean flag) {
            this.flag = flag;
        }

        void setTime(long time) {
            this.time = time;
        }
    }
}
