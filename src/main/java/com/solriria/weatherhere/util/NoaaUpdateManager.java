/*
 * Tracks, per station id, when that station's data was last refreshed, and decides whether another
 * refresh is due. The map is written to a Parcel as a count, followed by each id and its time in
 * milliseconds. markUpdated stamps the current time, minutesSinceUpdate derives the elapsed whole
 * minutes from it, and isUpdateDue compares that result with a threshold.
 */
package com.solriria.weatherhere.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.solriria.weatherhere.WeatherActivity;

import java.util.HashMap;
import java.util.Set;

public class NoaaUpdateManager implements Parcelable {
	
	private HashMap updateTimes; //a HashMap of station -> Time object
	private Time updateTime;
	
	public NoaaUpdateManager() {
		updateTime = new Time();
		updateTimes = new HashMap();
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: the count, then each key followed by its
	 * millis. updateTime is not restored.
	 */
	NoaaUpdateManager(Parcel in) {
		updateTime = new Time();
		updateTimes = new HashMap();
		int mapSize = in.readInt();
		for (int i = 0; i < mapSize; i++) {
			Time d = new Time();
			String k = in.readString();
			d.set(in.readLong());
			updateTimes.put(k, d);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(updateTimes.size());
		for (String k : (Set<String>) updateTimes.keySet()) {
			dest.writeString(k);
			dest.writeLong(((Time)updateTimes.get(k)).toMillis(false));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new UpdateManagerCreator();

	public void markUpdated(String stationId) {
		Time now = new Time();
		now.setToNow();

		updateTimes.put(stationId, now);
  }
  
  public boolean isUpdateDue(String stationId) {
	  int m = minutesSinceUpdate(stationId);
	  WeatherActivity.log("Minutes till next update = " + (30 - m));
	  
	  // For example, 29 elapsed minutes logs 1 and already returns true.
	  return m >= 29;
  }
  
  public int minutesSinceUpdate(String stationId) {
	  // A station never marked yields MAX_VALUE, so isUpdateDue reports it as due.
	  if (!updateTimes.containsKey(stationId)) return Integer.MAX_VALUE;
	  long toMillisStationTime = ((Time)updateTimes.get(stationId)).toMillis(false);
	  // Integer division truncates, so 125,000 ms gives 2 minutes.
	  int minutes = (int)((System.currentTimeMillis() - toMillisStationTime) / 1000 / 60);

	  return minutes;
  }
  
}
