package com.solriria.weatherhere.radar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.WeatherHost;
import com.solriria.weatherhere.forecast.ForecastParser;
import com.solriria.weatherhere.forecast.WeatherStations;
import com.solriria.weatherhere.util.FileContainer;
import com.solriria.weatherhere.util.IoUtil;
import com.solriria.weatherhere.util.Stopwatch;

import java.util.LinkedList;

/**
 * Class that loads data, layer, and frames for a radar image. Loaded data is assigned to an
 * associated <i>RadarDrawable</i> when it's available. The layers are downloaded async.
 */
public class RadarLoader implements Parcelable {
	public static final Parcelable.Creator CREATOR = new RadarLoaderCreator();
	Context context;
	FileContainer cache;
	int frameCount = 10;
	String stationId;
	String description;
	Location location;
	String[] frameNames;
	String[] frameUrls;
	String[] frameLabels;
	int markerX;
	int markerY;
	boolean currentOnly;
	/**
	 * Shared by all loaders. load() starts a waiting thread only while this is zero.
	 */
	static volatile int waitingThreads = 0;
	/**
	 * Rebuilt from product on every load() and shared by all instances.
	 */
	static String baseUrl;
	static String imageSuffix;
	static String worldFileSuffix;
	/**
	 * Volatile because worker threads read and write these flags.
	 */
	volatile boolean cancelled;
	volatile boolean idle = true;
	public static String product = "N0R";
	RadarDrawable drawable;
	private Stopwatch timer = new Stopwatch();

	public RadarLoader(int frameCount) {
		this.frameCount = frameCount;
	}

	/**
	 * Must run before load(), which relies on context, handler and prefs.
	 */
	public void init(Context context, RadarDrawable drawable, Handler handler, Runnable callback) {
		this.context = context;
		this.drawable = drawable;
		this.handler = handler;
		this.callback = callback;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		idle = true;
	}

	public void release() {
		this.context = null;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getStationId() {
		return stationId;
	}

	public String getDescription() {
		return description == null ? "No info available" : description;
	}

	public boolean isCurrentOnly() {
		return currentOnly;
	}

	public boolean isIdle() {
		return idle;
	}

	public int getMarkerY() {
		return markerY;
	}

	public int getFrameUrlCount() {
		return (frameUrls == null ? 0 : frameUrls.length);
	}

	public int getMarkerX() {
		return markerX;
	}

	SharedPreferences prefs;

	private void startWaitingThread() {
		waitingThreads++;
		new Thread(new StartLoadTask(this)).start();
	}

	public void load() {
		if (idle) {
			cancelled = false;
			idle = false;

			baseUrl = "http://radar.weather.gov/ridge/RadarImg/" + product + "/";
			imageSuffix = "_" + product + "_0.gif";
			worldFileSuffix = "_" + product + "_0.gfw";

			// Try to restore cached files from a previous instance

			if (cache == null && context != null) {
				// The context must implement WeatherHost, or this cast throws.
				cache = ((WeatherHost) context).getFileContainer();
			}
			if (cache == null) {
				cache = new FileContainer(handler);
			}

			// Without a station id or cached forecast, the station is resolved first. Otherwise
			// frames, the marker world file and the frame list are loaded directly.
			if (stationId == null || cache.getForecast() == null) {
				fetchStationId();
			} else {
				// set point forecast description
				showForecastPoint(cache.getForecast());

				downloadFrames(false);

				if (!cancelled) {
					// The world file is fetched only when the marker preference is on (default
					// true). Otherwise the marker is placed at 0,0.
					if (prefs != null && prefs.getBoolean("showRadarMarker", true)) {
						downloadIndex = 0;
						cache.download(baseUrl + stationId + worldFileSuffix,
								imageCallback, true);
					} else if (drawable != null) {
						drawable.setMarkerPosition(0, 0);
					}
					if (!cancelled) {
						if (currentOnly || (prefs != null && prefs.getBoolean("currentRadarOnly", false))) {
							loadCurrentOnly();
						} else {
							loadFrames();
						}
					}
				}
			}
		} else if (waitingThreads == 0) {
			startWaitingThread();
		} else {
			WeatherActivity.log("Thread already waiting");
		}
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Requires a drawable. Location and frame URLs are kept.
	 */
	public void clear() {
		cache = null;

		drawable.reset();
		frameNames = null;
		stationId = null;
		description = null;
		currentOnly = false;
	}

	private void fetchStationId() {
		idle = false;
		Runnable callback = new StationCallback(this);
		// The callback is posted rather than run inline, so it always runs on the handler's
		// thread.
		if (cache.getForecast() == null) {
			// fetch forecast page
			cache.loadForecast(callback, false, location);
		} else {
			// the forecast text is already in memory
			handler.post(callback);
		}
	}

	public void fetchAsync(String url, Runnable callback) {
		new Thread(new FetchTask(this, url, callback)).start();
	}

	/**
	 * Extract the point description from the forecast file and set it.
	 */
	private void showForecastPoint(String forecast) {
		// The point description is only shown for GPS, network or fused locations.
		if (forecast != null && location != null && context != null) {
			// if the forecast contains an embedded forecast (the Point Forecast string is nested)
			// then use only the embedded forecast string, otherwise its the whole string
			String temp = (forecast.indexOf("Point Forecast:") != forecast
					.lastIndexOf("Point Forecast:") ? forecast.substring(forecast
					.lastIndexOf("Point Forecast:")) : forecast);

			// parse the point forecast description
			temp = ForecastParser.extractSection(temp, "Point Forecast:");
			if (temp != null) {
				WeatherActivity.log(temp);
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)
						|| location.getProvider().equals(
								LocationManager.NETWORK_PROVIDER)
						|| location.getProvider().equals("fused")) {
					((WeatherHost) context).setForecastPoint(temp);
				}
			}
		}
	}

	private void loadFrames() {
		new Thread(new FrameListTask(this)).start();
	}

	final void loadCurrentOnly() {
		currentOnly = true;
		Thread thread = new Thread(new CurrentLoadTask(this));
		thread.start();
	}

	/**
	 * Runs the download task on a new thread.
	 */
	private void downloadFrames(boolean debug) {
		new Thread(new DownloadTask(this, debug)).start();
	}

	Handler handler;
	Runnable callback;
	Runnable frameLoader = new FrameLoadTask(this);
	int downloadedFrames = 0;
	int downloadIndex = 0;
	private Runnable imageCallback = new ImageCallback(this);

	/**
	 * Parses the radar station id from the link in the forecast page, falling back to the nearest
	 * station from the local station list.
	 *
	 * @param forecast html page containing the forecast for the location.
	 */
	final String resolveStationId(String forecast) {
		// A missing "radar.php?rid=" makes indexOf return -1, so start becomes 13, below the
		// 14-character prefix length. The same test applies to "rid=" (start 3 versus 4). The id
		// is the next three characters uppercased, so "rid=abc…" gives "ABC". The fallback needs a
		// non-null location and returns "noStationID" if no station is found.
		if (forecast == null) {
			// resolution failed
			return null;
		}

		// attempt to parse the station id in the link to nws radar site
		int start = forecast.indexOf("radar.php?rid=") + "radar.php?rid=".length();
		if (start < "radar.php?rid=".length()) {
			start = forecast.indexOf("rid=") + "rid=".length();
		}
		if (start < "rid=".length() || start + 3 >= forecast.length()
				|| forecast.contains("rid=atx")) {
			// use local list instead
			WeatherStations nearest = new WeatherStations("radarstations");
			nearest.load(context);
			// search from the location itself
			String id = nearest.getId(nearest.findNearest(
					location.getLatitude(), location.getLongitude()));
			return id != null ? id : "noStationID";
		} else {
			// grab the station id from the link
			return forecast.substring(start, start + 3).toUpperCase();
		}
	}

	/**
	 * Compute the pixel offset of a location from the associated world file. The world file holds
	 * the upper left origin of the bitmap and the scale.
	 *
	 * @param latitude The latitude of the location
	 * @param longitude The longitude of the location
	 * @param tfw Contents of a world file.
	 * @return The row and column pixel offset of the location, or null
	 */
	private int[] computePixelOffset(double latitude, double longitude, String tfw) {
		int[] pixelOffset = null;
		// Header properties:
		// line 1: resolution
		// line 2: rotation
		// line 3: rotation
		// line 4: negative resolution
		// line 5: western origin (longitude)
		// line 6: northern origin (latitude)
		if (tfw != null) {
			String[] fileLines = tfw.split("\n");
			// need to pull resolution and origin points to calculate marker offset
			if (fileLines.length >= 6) {
				try {
					double resolution = Double.parseDouble(fileLines[0]);
					double northOrigin = Double.parseDouble(fileLines[5]);
					double westOrigin = Double.parseDouble(fileLines[4]);
					double pixelY = Math.abs(northOrigin - latitude) / resolution;
					double pixelX = Math.abs(westOrigin - longitude) / resolution;
					pixelOffset = new int[] {
						(int)Math.round(pixelY), (int)Math.round(pixelX)
					};
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return pixelOffset;
	}

	/**
	 * @param name The raw timestamp from the frame name as served by an NWS directory listing.
	 * @return The timestamp converted to an Android-friendly timestamp without slashes or colons.
	 */
	final String toTimestamp(String name) {
		String[] parts = name.split("_");
		return parts[1] + "T" + parts[2] + "00";
	}

	/**
	 * Get the desired subset of frames from a list of frames.
	 */
	private String[] sliceFrames(String[] frames, int frameOffset, int frameTotal) {
		String[] desired;
		if (frames == null || frameOffset >= frames.length) {
			// bad args, return empty frame list
			desired = new String[] {};
		} else {
			int size = (frames.length - frameOffset > frameTotal ? frameTotal
					: (frames.length - frameOffset));
			int offset = frames.length - frameOffset > frameTotal ? frameOffset
					+ ((frames.length - frameOffset) - frameTotal) : frameOffset;
			desired = new String[size];
			System.arraycopy(frames, offset, desired, 0, size);
		}
		return desired;
	}

	/**
	 * Returns the first match, or -1 for a null array or no match. Null elements throw.
	 */
	private int indexOfString(String[] array, String target) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (array[i].equals(target)) {
					return i;
				}
			}

		}
		return -1;
	}

	/**
	 * Load the url of each frame so that we can fetch the image from the url later.
	 */
	final String[] fetchFrameUrls() {
		String[] frames = null;
		// fetch directory listing from nws
		String forecast = IoUtil.fetchText(baseUrl + stationId + "/?" + System.currentTimeMillis());
		// parse each file in the directory listing
		if (!cancelled && forecast != null) {
			// Each split part after the first is one file, cut at the closing quote. Returns null,
			// never an empty array, on cancel, fetch failure or no entries.
			String[] parts = forecast.split("<a href=\"" + stationId + "_");
			String[] urls = new String[parts.length - 1];
			if (urls.length >= 1) {
				// extract the url from the file
				for (int i = 0; i < urls.length; i++) {
					urls[i] = baseUrl + stationId + '/' + stationId + "_"
							+ parts[i + 1].substring(0, parts[i + 1].indexOf("\">"));
				}
				return urls;
			}
		}
		return frames;
	}

	/*****************
	 * Let's make this thing parcelable
	 *******************/

	public RadarLoader(Parcel in) {
		frameCount = in.readInt();
		stationId = in.readString();
		location = in.readParcelable(getClass().getClassLoader());
		frameNames = in.createStringArray();
		frameUrls = in.createStringArray();
		frameLabels = in.createStringArray();
		markerX = in.readInt();
		markerY = in.readInt();
		currentOnly = Boolean.valueOf(in.readString());
		idle = Boolean.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(frameCount);
		out.writeString(stationId);
		out.writeParcelable(location, flags);
		out.writeStringArray(frameNames);
		out.writeStringArray(frameUrls);
		out.writeStringArray(frameLabels);
		out.writeInt(markerX);
		out.writeInt(markerY);
		out.writeString(Boolean.toString(currentOnly));
		out.writeString(Boolean.toString(idle));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Frames must already carry their timestamps. startAnimation runs last, after every overlay is
	 * set.
	 */
	public void loadFromDisk(Context context) {
		timer.start();
		LinkedList<RadarLayer> frames = drawable.getFrames();
		for (int i = 0; i < frames.size(); i++) {
			Bitmap b = IoUtil.readCachedBitmap(
					"radarCache_" + frames.get(i).getTimestamp(), context);
			frames.get(i).setBitmap(b);
		}
		Bitmap newest = IoUtil.readCachedBitmap("radarCache_newest", context);
		drawable.setNewest(newest);
		Bitmap topo = IoUtil.readBitmap("radarCache_topo", context, true);
		drawable.setTopo(topo);

		Bitmap county = IoUtil.readCachedBitmap("radarCache_county", context);
		drawable.setCounty(county);
		Bitmap cities = IoUtil.readCachedBitmap("radarCache_cities", context);
		drawable.setCities(cities);
		Bitmap highways = IoUtil.readCachedBitmap("radarCache_highways", context);
		drawable.setHighways(highways);
		drawable.startAnimation();
		WeatherActivity.log("Time reading from disk: " + timer.getElapsed());
	}

}
