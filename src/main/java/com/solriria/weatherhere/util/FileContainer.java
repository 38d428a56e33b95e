package com.solriria.weatherhere.util;

import android.location.Location;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.io.IOManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-URL cache of downloaded text, keyed by URL. Callbacks are posted to the handler passed to
 * the public constructor. The parcelled form carries no handler and no callbacks, so a restored
 * container only logs instead of posting.
 */
public class FileContainer implements Parcelable {
	private static class CacheEntry {
		
		/**
		 * Assumes timestamps are in ascending order. Everything from the first one at or after
		 * time is counted. For example, [100, 200, 300] since 150 gives 2, and an empty list gives
		 * 0.
		 */
		private int countTimestampsSince(long time) {
			int totalSince = 0;
			int n = timestamps.size();
			for (int i = 0; i < n; i++) {
				long t = (Long) timestamps.get(i);
				if (t >= time) {
					totalSince = n - i;
					break;
				}
			}
			return totalSince;
		}
		
		
		/**
		 * An entry that is loaded but holds null or empty data is not valid.
		 */
		private boolean isDataFresh() {
			return loaded && data != null && data.length() > 0;
		}
		
		
		private String data;
		/**
		 * Volatile because the fetch thread writes these flags while other threads read them.
		 */
		private volatile boolean loading = false;
		private volatile boolean loaded = false;
		private long lastUpdated;
		private Runnable callback;
		private ArrayList timestamps = new ArrayList(); // list of request timestamps (milliseconds)
	}
	
	private Location location;
	@SuppressWarnings("rawtypes")
	private HashMap entries;
	private Handler handler;
	
	
	/**
	 * With a null handler (as after unparcelling) or a null callback, nothing is posted, only
	 * logged.
	 */
	private void postRunnable(Runnable r) {
		if (handler == null || r == null) {
			if (handler == null)
				Log.d("FileContainer", "FC - Null handler");
			else if (r == null)
				Log.d("FileContainer", "FC - Null runnable");
		} else handler.post(r);
	}
	
	
	/**
	 * Returns the number of requests made since the specified time.
	 */
	public int countRequestsSince(long timeMillis) {
		// Sums the counts over every URL.
		int count = 0;
		for (Object entryObj : entries.values()) {
			count += ((CacheEntry) entryObj).countTimestampsSince(timeMillis);
		}
		return count;
	}
	
	
	/**
	 * Returns stored data for the specified URL. Returns null if data was
	 * never loaded at all.
	 */
	public String getData(String url) {
		if (!entries.containsKey(url))
			return null;
		return ((CacheEntry) entries.get(url)).data;
	}
	
	
	/**
	 * Returns the number of minutes since last data fetch for a particular  
	 * file. The value is Integer.MAX_VALUE if the file was never loaded.
	 */
	public int minutesSinceUpdate(String url) {
		if (!entries.containsKey(url))
			return Integer.MAX_VALUE;
		// Integer division truncates; 119,999 ms gives 1 minute. lastUpdated is set when a
		// download starts, so the count runs from the start, not the finish.
		long elapsedMillis = System.currentTimeMillis() - 
				((CacheEntry) entries.get(url)).lastUpdated;
		return (int) ((elapsedMillis / 1000) / 60);
	}
	
	
	/**
	 * Returns true if we have valid data fetched from the specified URL. If true, call
	 * getData() to access it.
	 */
	public boolean hasData(String url) {
		if (!entries.containsKey(url))
			return false;
		return ((CacheEntry) entries.get(url)).isDataFresh();
	}
	
	
	/**
	 * Returns true if loading was completed for the specified URL, but
	 * we didn't receive any content.
	 */
	public boolean isEmpty(String url) {
		// An empty string is not null, so it does not count as empty here, although hasData()
		// rejects it.
		return isLoaded(url) && getData(url) == null;
	}
	
	
	/**
	 * Returns true if files are still loading.
	 */
	public boolean isAnyLoading() {
		for (Object entryObj : entries.values()) {
			if (((CacheEntry) entryObj).loading)
				return true;
		}
		return false;
	}
	
	
	/**
	 * Returns true of loading was completed for the specified URL.
	 */
	public boolean isLoaded(String url) {
		return entries.containsKey(url) && 
				((CacheEntry) entries.get(url)).loaded;
	}
	
	
	/**
	 * Returns true if the specified URL is loading or has loaded already.
	 */
	public boolean isLoadingOrLoaded(String url) {
		return entries.containsKey(url) && (((CacheEntry) entries.get(url)).loading || 
				((CacheEntry) entries.get(url)).loaded);
	}
	
	
	/**
	 * Returns true if the specified URL is loading.
	 */
	public boolean isLoading(String url) {
		return entries.containsKey(url) && ((CacheEntry) entries.get(url)).loading;
	}
	
	
	/**
	 * Fetches the URL in the background and posts the callback to the handler
	 * when done. An existing callback for the URL is replaced without being
	 * called. If a request for the URL is already in progress, the call is ignored.
	 */
	public void fetch(String url, Runnable callback) {
		startFetch(url, callback, false, 0, true);
	}
	
	
	/**
	 * Fetches the URL. If onlyIfNotLoaded is set and valid data that isn't due for
	 * an update is stored, the callback is posted without downloading again.
	 */
	public void fetchCached(String url, Runnable callback, boolean onlyIfNotLoaded) {
		startFetch(url, callback, onlyIfNotLoaded, 0, true);
	}
	
	
	/**
	 * Synchronized so two calls for one URL cannot both start a download. The callback is replaced
	 * before the loading check, so an ignored call still swaps the callback that the running
	 * download will post.
	 */
	public synchronized void startFetch(final String url, Runnable callback, final boolean onlyIfNotLoaded, 
			final int numRetries, final boolean useUserAgent) {
		final CacheEntry entry = entries.containsKey(url) ? (CacheEntry) entries.get(url) : 
			new CacheEntry();
		if (entry.callback != null)
			Log.d("FileContainer", "replacing exiting callback for " + url);
		entry.callback = callback;
		
		if (!entries.containsKey(url))
			entries.put(url, entry);
		else if (entry.loading) {
			Log.d("FileContainer", "already loading: " + url);
			return;
		}
		
		// A cache hit posts the callback without touching lastUpdated or the request timestamps.
		if (onlyIfNotLoaded && entry.isDataFresh() && !isUpdateDue(url)) {
			// if no download necessary, dispatch runnable back to ui thread
			Log.d("FileContainer", "loading from cache: " + url);
			postRunnable(entry.callback);
		} else {
			// loading is necessary... go to background
			entry.loading = true;
			// The time is recorded before the thread starts, so it marks the request, not its
			// completion.
			final long now = System.currentTimeMillis();
			entry.lastUpdated = now;
			entry.timestamps.add(entry.lastUpdated);
			new Thread(new Runnable() {
				public void run() {
					String data = null;
					// numRetries counts extra attempts: 0 means one attempt. The loop stops at the
					// first non-empty result.
					for (int i = 0; i <= numRetries && (data == null || data.length() == 0); i++) {
						data = IOManager.fetchWebPageWithAgent(url, useUserAgent);
					}
					// Data is stored before the flags change, and loading is cleared last. A
					// reader that sees loaded therefore finds the data already in place.
					entry.data = data;
					entry.loaded = true;
					entry.loading = false;
					// post the callback back through the handler
					postRunnable(entry.callback);
				}
			}).start();
		}
	}
	

	
	/**
	 * Fetches the URL like fetchCached(), choosing whether a user agent is sent.
	 */
	public void fetchWithOptions(String url, Runnable callback, boolean onlyIfNotLoaded, 
			boolean useUserAgent) {
		startFetch(url, callback, onlyIfNotLoaded, 0, useUserAgent);
	}
	
	
	
	/**
	 * Returns true if the data for the specified URL should be updated.
	 */
	public boolean isUpdateDue(String url) {
		int minutesElapsed = minutesSinceUpdate(url);
		// Only used for the log message. Data becomes due at 29 elapsed minutes. A URL never seen
		// gives Integer.MAX_VALUE, so it is always due.
		int minutesTillNextUpdate = 30 - minutesElapsed;
		Log.d("FileContainer", "Minutes till next update = " + minutesTillNextUpdate);
		return minutesElapsed >= 29;
	}
	
	
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the Parcel constructor field for field. Callbacks and
		// the handler are not written.
		dest.writeParcelable(location, flags);
		dest.writeInt(entries.size());
		for (Object keyObj : entries.keySet()) {
			String key = (String) keyObj;
			CacheEntry entry = (CacheEntry) entries.get(key);
			dest.writeString(key);
			dest.writeString(entry.data);
			dest.writeLong(entry.lastUpdated);
			// Booleans go out as single bytes, 1 for true.
			dest.writeByte((byte)(entry.loading ? 1 : 0));
			dest.writeByte((byte)(entry.loaded ? 1 : 0));
			dest.writeInt(entry.timestamps.size());
			for (Object object : entry.timestamps) {
				dest.writeLong((Long) object);
			}
		}
	}
	

	public static final Parcelable.Creator<FileContainer> CREATOR = 
			new Parcelable.Creator<FileContainer>() {
		@Override
		public FileContainer createFromParcel(Parcel source) {
			return new FileContainer(source);
		}

		@Override
		public FileContainer[] newArray(int size) {
			return new FileContainer[size];
		}
		
	};
	
	
	private FileContainer(Parcel p) {
		location = p.readParcelable(getClass().getClassLoader());
		entries = new HashMap();
		int numEntries = p.readInt();
		for (int i = 0; i < numEntries; i++) {
			String key = p.readString();
			CacheEntry entry = new CacheEntry();
			entry.data = p.readString();
			entry.lastUpdated = p.readLong();
			// No fetch thread survives parcelling, so a restored entry is never loading.
			p.readByte();
			entry.loading = false;
			entry.loaded = p.readByte() == 1;
			int numTimestamps = p.readInt();
			entry.timestamps = new ArrayList(numTimestamps);
			for (int c = 0; c < numTimestamps; c++)
				entry.timestamps.add(p.readLong());
			entries.put(key, entry);
		}
	}
	
	
	/**
	 * Every fetch callback is posted to this handler and runs on its thread.
	 */
	public FileContainer(Handler handler) {
		this.handler = handler;
		entries = new HashMap();
	}

}
