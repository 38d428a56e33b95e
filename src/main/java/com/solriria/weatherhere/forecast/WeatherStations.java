/*
 * Loads weather station names and coordinates from a comma-separated asset file into three
 * parallel 3000-slot arrays, then answers nearby-station queries against them. loadAsync runs
 * loadStations on a background thread and posts the callback through a Handler made on the calling
 * thread. The volatile loading and canceled flags are shared between that worker and callers.
 * getStationsNear waits for a running load, then filters by great-circle distance and sorts.
 */
package com.solriria.weatherhere.forecast;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solriria.weatherhere.model.Station;

import app.io.IOManager;
import app.io.Stopwatch;

import weather.util.GeoMath;
import weather.util.UnitConverter;

import app.io.AnalyticsLogger;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * loads stations data from a file. the data must be single lines of comma
 * separated strings in the form of StationName,latitude,longitude. also only supports max 3000
 * stations right now
 */
public class WeatherStations implements Parcelable {
	private final String fileName;
	/**
	 * latitudes[i], longitudes[i] and names[i] describe one station, where i is its line index in
	 * the file.
	 */
	private double[] latitudes;
	private double[] longitudes;
	private String[] names;

	private boolean loaded;
	private volatile boolean loading;
	private volatile boolean canceled;
	private Stopwatch timer = new Stopwatch();

	public void cancel() {
		canceled = true;
	}

	/**
	 * Returns null if a load is still running after 10 seconds or nothing is loaded; otherwise
	 * returns a sorted list, possibly empty, of stations strictly closer than miles.
	 */
	List getStationsNear(Location location, int miles) {
		Stopwatch stopwatch = new Stopwatch();
		stopwatch.start();
		// wait up to 10 seconds for a running load to finish
		while (loading) {
			if (stopwatch.elapsedMillis() > 10000) {
				return null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (loaded) {
			List ss = new ArrayList();
			for (int i = 0; i < 3000; i++) {
				double d = GeoMath.greatCircleDistanceKm(location.getLatitude(), location.getLongitude(),
						latitudes[i], longitudes[i]);
				// The radius test is done in miles, but the distance stored on each Station is in
				// feet.
				d = UnitConverter.kilometersToMiles(d);
				if (d < miles) {
					Station s = new Station();
					s.setId(names[i]);
					s.setLatitude(latitudes[i]);
					s.setLongitude(longitudes[i]);
					s.setDistance(UnitConverter.milesToFeet(d));
					ss.add(s);
				}
			}
			// Ordering comes from Station's own comparison.
			Collections.sort(ss);
			return ss;
		} else {
			return null;
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAsync(final Context context, final Runnable callback) {
		// A second call while loading returns at once, so its callback is never posted.
		if (loading) return;
		// A no-argument Handler binds to the calling thread's Looper, so the callback runs there
		// rather than on the worker.
		final Handler handler = new Handler();
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadStations(context);
				if (callback != null) {
					handler.post(callback);
				}
			}
		}).start();
	}

	public void loadStations(Context context) {
		timer.start();
		// Clearing canceled here means a cancel() issued before this point has no effect.
		canceled = false;

		int i = 0;

		BufferedReader in = IOManager.openAssetReader(fileName, context);

		try {
			String s;
			while ((s = in.readLine()) != null) {
				if (canceled) {
					in.close();
					Log.d("WeatherStations", "canceling loading stations after " + timer.elapsedMillis());
					// After a cancel both flags are false, so getStationsNear returns null.
					loading = loaded = false;
					return;
				}
				int start = 0;
				int comma;
				// For "ABC,40.5,-74.2" the first comma yields name "ABC", and the second splits
				// "40.5" from "-74.2".
				comma = s.indexOf(",", start);
				names[i] = s.substring(start, comma);
				start = comma + 1;
				comma = s.indexOf(",", start);

				latitudes[i] = Double.parseDouble(s.substring(start, comma));
				start = comma + 1;
				longitudes[i] = Double.parseDouble(s.substring(start));

				i++;
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				in.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		loaded = true;
		loading = false;

		AnalyticsLogger.logTiming("stations", fileName, timer.elapsedMillis());
		Log.d("WeatherStations", "loading weather stations took: " + timer.elapsedMillis());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		// loaded is written as text and read back with Boolean.parseBoolean.
		dest.writeString(Boolean.toString(loaded));
		dest.writeDoubleArray(latitudes);
		dest.writeDoubleArray(longitudes);
		dest.writeStringArray(names);
	}

	public final static Creator<WeatherStations> CREATOR = new Creator<WeatherStations>() {

		@Override
		public WeatherStations createFromParcel(Parcel source) {
			return new WeatherStations(source);
		}

		@Override
		public WeatherStations[] newArray(int size) {
			return new WeatherStations[size];
		}

	};

	/**
	 * Reads fields in the exact order writeToParcel writes them; loading and canceled are not
	 * carried and start false.
	 */
	private WeatherStations(Parcel in) {
		fileName = in.readString();
		loaded = Boolean.parseBoolean(in.readString());
		latitudes = in.createDoubleArray();
		longitudes = in.createDoubleArray();
		names = in.createStringArray();
	}

	public WeatherStations(String fileName) {
		this.fileName = fileName;
		latitudes = new double[3000];
		longitudes = new double[3000];
		names = new String[3000];
	}
}
