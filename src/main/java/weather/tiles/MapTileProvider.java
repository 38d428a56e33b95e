/*
 * Fetches map tiles for Google Maps; subclasses supply the URLs, and this class handles caching,
 * rate limiting and progress display. getTile builds one URL or a list of layered URLs.
 * getTileBytes then checks the static tileCache, waits for a permit when usesPermits is true, and
 * downloads and PNG-encodes the image. All providers share the static limiters, counters, cache
 * and the cancelled and rateLimited flags, so a rate limit seen by one provider stops new
 * downloads in all of them until updateStatusRunnable reports it and clears it.
 */
package weather.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solriria.weatherhere.WeatherApplication;

import app.io.IOManager;
import app.io.RateCounter;

import app.resources2.ResIdsN;
import app.resources2.WeatherView;

import com.google.common.util.concurrent.RateLimiter;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MapTileProvider implements TileProvider
{
	public static int MAX_REQUESTS_PER_SECOND = 8;
	/**
	 * When positive, this is passed to Guava's RateLimiter as a warmup period in seconds. It and
	 * the rate are read only when the shared limiter is first created.
	 */
	public static int RATE_LIMIT_WINDOW = 0;
	public static int FALSE_LIMIT_LOG_THRESHOLD = 10;
	public static boolean USE_LIMITER = true;
	public static int LIMITER_MULTIPLIER = 1;
	public static String LIMITER_TYPE = "SMOOTH_BURSTY_RATE_LIMITER";
	public static boolean CACHE_TILES = false;
	public static RateLimiter burstyLimiter;
	private static RateCounter logLimiter;
	private static String lastLimiterStatus;

	/** A URL cache for tile images. */
	public static final LruCache<String, byte[]> tileCache = new LruCache<String, byte[]>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8))
	{
		/** Measure item size in kilobytes rather than units which is more practical for a bitmap
		 * cache
		 */
		protected int sizeInKilobytes(String url, byte[] bitmap)
		{
			// Integer division weighs each entry in whole kilobytes, so a 900-byte tile counts as
			// 0 and a 5000-byte tile as 4. The capacity is one eighth of the heap in kilobytes: a
			// 256 MB heap gives 268435456 / 1024 / 8 = 32768.
			return bitmap.length / 1024;
		}

		@Override
		protected int sizeOf(String url, byte[] bitmap)
		{
			return sizeInKilobytes(url, bitmap);
		}
	};

	public static boolean cancelled = false;
	/**
	 * loadingTotal counts downloaded bitmaps, loadingCount counts getTile calls in progress, and
	 * waitingCount counts threads inside a permit wait loop. All three appear in the debug status
	 * line.
	 */
	public static AtomicInteger loadingTotal = new AtomicInteger(0);
	private static final AtomicInteger loadingCount = new AtomicInteger();
	/**
	 * IOManager.fetchMapTile returns this bitmap as a marker, and it is compared by identity. It
	 * also serves as the lock for the constructor's setup of the static limiters.
	 */
	public static final Bitmap blankTile = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	private static final AtomicInteger waitingCount = new AtomicInteger();
	/**
	 * While set, cache misses return null without a request. It is cleared and reported only once
	 * no tile loads remain.
	 */
	private static AtomicBoolean rateLimited = new AtomicBoolean(false);
	private static final Paint paint = new Paint();
	private String layer;
	private final WeatherView host;
	private TextView statusView;
	private boolean tileRequested = false;
	private boolean emptyTile = false;
	private Runnable pendingCallback;

	protected MapTileProvider(String layer, WeatherView host)
	{
		synchronized (MapTileProvider.blankTile)
		{
			// Guard against non-positive request rates.
			if (MAX_REQUESTS_PER_SECOND <= 0)
			{
				FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("MAX_REQUESTS_PER_SECOND was " + MAX_REQUESTS_PER_SECOND + ", but must be positive"));
				MapTileProvider.MAX_REQUESTS_PER_SECOND = 8;
			}
			if (burstyLimiter == null)
			{
				burstyLimiter = RATE_LIMIT_WINDOW > 0 ? RateLimiter.create(MAX_REQUESTS_PER_SECOND, RATE_LIMIT_WINDOW, TimeUnit.SECONDS) : RateLimiter.create(MAX_REQUESTS_PER_SECOND);
			}
			if (logLimiter == null)
			{
				// The first matching branch picks the RateCounter argument: 10_000 in debug
				// builds, otherwise 1_000 when USE_LIMITER is set, then MAX_REQUESTS_PER_SECOND *
				// LIMITER_MULTIPLIER * 2 (16 with the defaults) for the log limiter, else 10.
				if (WeatherApplication.debug)
				{
					logLimiter = new RateCounter(10_000);
				}
				else if (USE_LIMITER)
				{
					logLimiter = new RateCounter(1_000);
				}
				else if (LIMITER_TYPE.equals("LOG_LIMITER"))
				{
					logLimiter = new RateCounter(MAX_REQUESTS_PER_SECOND * LIMITER_MULTIPLIER * 2);
				}
				else
				{
					logLimiter = new RateCounter(10);
				}
			}
		}
		this.layer = layer;
		this.host = host;
		if (WeatherApplication.debug)
		{
			this.statusView = host.getActivity().findViewById(ResIdsN.debugStatus);
			statusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Downloads one tile and re-encodes it as PNG. A blank-tile marker yields null. While the log
	 * counter is below FALSE_LIMIT_LOG_THRESHOLD the marker is only reported; past it, rateLimited
	 * is set and the counter state is kept for the later report.
	 */
	private byte[] fetchBitmapBytes(String tile_url)
	{
		Bitmap bitmap = IOManager.fetchMapTile(tile_url, usesPermits());
		if (bitmap == blankTile)
		{
			if (logLimiter.getCount() < FALSE_LIMIT_LOG_THRESHOLD)
			{
				Log.d("MapTileProvider", "False rate limit error: Log count = " + logLimiter.getCount() + ", loadingTotal = " + loadingTotal.get() + ", loadingCount = " + loadingCount.get());
				FirebaseCrashlytics.getInstance().recordException(new IllegalAccessError("False rate limit error: Log count = " + logLimiter.getCount() + ", loadingTotal = " + loadingTotal.get() + ", loadingCount = " + loadingCount.get()));
				return null;
			}
			else
			{
				Log.d("MapTileProvider", "getTile: rate limiting detected - " + logLimiter.toString());
				rateLimited.set(true);
				lastLimiterStatus = logLimiter.toString();
				return null;
			}
		}
		else
		{
			// The count is raised before encoding, so a null bitmap still increments loadingTotal
			// even though encodePng then returns null.
			loadingTotal.incrementAndGet();
			return encodePng(bitmap);
		}
	}

	/**
	 * Waits on the limiter chosen by LIMITER_TYPE until it allows a request or cancelled is set,
	 * then fetches. It returns null when cancelled, and a type matching neither case skips the
	 * wait.
	 */
	private byte[] acquirePermitThenFetch(String tileUrl)
	{
		Log.d("MapTileProvider", "getTile: requesting permit");
		boolean myPermit = false;
		switch (LIMITER_TYPE)
		{
			case "SMOOTH_BURSTY_RATE_LIMITER":
			{
				// Keep trying for a permit, pausing a second after each failed attempt.
				while (!cancelled && !myPermit)
				{
					waitingCount.incrementAndGet();
					// tryAcquire returns false at once if no permit could be granted within five
					// seconds. A failed attempt then sleeps one second before retrying.
					myPermit = burstyLimiter.tryAcquire(5, TimeUnit.SECONDS);
					if (!myPermit)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					waitingCount.decrementAndGet();
				}
				break;
			}
			case "LOG_LIMITER":
			{
				// No permit is taken here; each waiting thread rechecks the counter after a random
				// sleep of under one second.
				while (!cancelled && logLimiter.rateOver(LIMITER_MULTIPLIER) > MAX_REQUESTS_PER_SECOND)
				{
					waitingCount.incrementAndGet();
					try
					{
						// Random sleep time spreads out the "wakeups" so we don't open too many connections at once.
						Thread.sleep((long) (Math.random() * 1000));
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					waitingCount.decrementAndGet();
				}
				break;
			}
		}
		if (cancelled)
		{
			Log.d("MapTileProvider", "downloadImage: CANCELED");
			return null;
		}
		else
		{
			Log.d("MapTileProvider", "getTile: permit granted");
			if (USE_LIMITER) logLimiter.record(true);
			return fetchBitmapBytes(tileUrl);
		}
	}

	private byte[] encodePng(Bitmap bitmap)
	{
		byte[] bytes = null;
		if (bitmap != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bytes = bos.toByteArray();
		}
		return bytes;
	}

	/**
	 * Builds the cache key. With a non-null layer the key is the whole URL. With a null layer, a
	 * URL containing "?" loses its last six characters (a 40-character URL keeps 34), and any
	 * other URL gets no key, so it is neither looked up nor stored.
	 */
	private String stripTimestamp(String tile_url)
	{
		String tile_name = null;
		if (layer != null)
		{
			tile_name = tile_url;
		}
		else if (tile_url.contains("?"))
		{
			if (tile_url.length() > 6)
			{
				tile_name = tile_url.substring(0, tile_url.length() - 6);
			}
		}
		return tile_name;
	}

	/**
	 * Returns cached bytes when present. Otherwise it fetches through the permit path or directly,
	 * according to usesPermits, and stores the result only when CACHE_TILES is set.
	 */
	private byte[] getTileBytes(String tile_url)
	{
		if (tile_url == null) return null;
		byte[] bytes = null;
		String tile_name;
		tile_name = stripTimestamp(tile_url);
		if (tile_name != null)
		{
			bytes = tileCache.get(tile_name);
		}
		if (bytes == null)
		{
			if (!rateLimited.get())
			{
				if (usesPermits())
				{
					bytes = acquirePermitThenFetch(tile_url);
				}
				else
				{
					bytes = fetchBitmapBytes(tile_url);
				}
				if (CACHE_TILES && tile_name != null && bytes != null)
				{
					tileCache.put(tile_name, bytes);
				}
			}
		}
		else
		{
			Log.d("MapTileProvider", "tileCache: " + tile_name);
		}
		return bytes;
	}

	/**
	 * The first URL is the base image, and later URLs are drawn over it in order at 0,0 without
	 * scaling. The array must be non-empty. With no base image there is no tile, and an overlay
	 * URL that yields no bytes is skipped.
	 */
	private byte[] composeTiles(String[] tileUrls)
	{
		byte[] tile;
		if (tileUrls == null) return null;
		tile = getTileBytes(tileUrls[0]);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A Canvas can draw only into a mutable bitmap, so the base image is decoded with
		// inMutable set. The overlays can stay read-only.
		opts.inMutable = true;
		if (tile == null) return null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(tile, 0, tile.length, opts);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (int i = 1; i < tileUrls.length; i++)
		{
			tile = getTileBytes(tileUrls[i]);
			if (tile == null) continue;
			Bitmap tileImage = BitmapFactory.decodeByteArray(tile, 0, tile.length);
			canvas.drawBitmap(tileImage, 0, 0, paint);
		}
		return encodePng(bitmap);
	}

	public boolean isRetryable()
	{
		return true;
	}

	public boolean isOverlay()
	{
		return false;
	}

	public void setPendingCallback(Runnable callback)
	{
		synchronized (this)
		{
			pendingCallback = callback;
		}
	}

	@Override
	public com.google.android.gms.maps.model.Tile getTile(int x, int y, int zoomLevel)
	{
		Tile tile = null;
		byte[] bytes;
		String tile_url;
		com.google.android.gms.maps.model.Tile gmsTile;
		String[] tileUrls;
		Log.d("getTile", "Getting tile " + x + ", " + y + ", " + zoomLevel + ", " + layer + ", " + getTileWidth() + "x" + getTileHeight());
		// The count goes up before the fetch and down after it, with a UI-thread status update
		// each time, so the host's "maps" updating flag covers the whole download.
		loadingCount.getAndIncrement();
		host.getActivity().runOnUiThread(updateStatusRunnable);
		tileUrls = getOverlayTileUrls(x, y, zoomLevel, layer);
		if (tileUrls != null)
		{
			bytes = composeTiles(tileUrls);
		}
		else
		{
			tile_url = buildTileUrl(x, y, zoomLevel, layer);
			bytes = getTileBytes(tile_url);
		}
		loadingCount.getAndDecrement();
		host.getActivity().runOnUiThread(updateStatusRunnable);
		tileRequested = true;
		emptyTile = (bytes == null);
		Runnable callback;
		// The callback is taken and cleared under the lock, so it runs once, after the first tile
		// that finishes once the callback was set.
		synchronized (this)
		{
			callback = pendingCallback;
			pendingCallback = null;
		}
		if (callback != null)
		{
			callback.run();
		}
		// NO_TILE tells the map that no tile exists here. Null marks the tile as unavailable for
		// now so the map can ask again; null is used for ordinary failures, but not when cancelled
		// or rate limited.
		if (cancelled || (rateLimited.get() && bytes == null))
		{
			gmsTile = TileProvider.NO_TILE;
		}
		else if (bytes == null)
		{
			gmsTile = null;
		}
		else
		{
			tile = new Tile(getTileWidth(), getTileHeight(), bytes);
			gmsTile = tile;
		}
		return gmsTile;
	}

	public abstract String getProviderName();

	public abstract String[] getProducts();

	public abstract String getProduct();

	public abstract void setProduct(String product);

	public int getMaxZoom()
	{
		return -1;
	}

	public int getTileHeight()
	{
		return 256;
	}

	public int getTileWidth()
	{
		return 256;
	}

	public abstract boolean isTimeSensitive();

	public abstract boolean usesPermits();

	public abstract String buildTileUrl(int x, int y, int zoomLevel, String product);

	public String[] getOverlayTileUrls(int x, int y, int zoomLevel, String product)
	{
		return null;
	}

	public abstract int getLegendId();

	public boolean isTileRequested()
	{
		return tileRequested;
	}

	public abstract String[] getTimeSuffixes();

	/**
	 * Runs on the UI thread as each load starts and ends. It matches the host's "maps" flag to
	 * whether any load is in progress and fills the debug line. Once nothing is loading, it turns
	 * a set rateLimited flag into a single toast and crash report, then clears the flag.
	 */
	private final Runnable updateStatusRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			boolean loading = loadingCount.get() > 0;
			if (host.isUpdating("maps") != loading)
			{
				host.setUpdating("maps", loading);
			}
			if (statusView != null)
			{
				statusView.setText(String.format(Locale.US, "Downloading: %s / %s / %s   RPS: %.1f/s, %.1f/s, %.1f/m", waitingCount.get(), loadingCount.get(), loadingTotal.get(), logLimiter.getCurrentRate(), logLimiter.getMaxRate(), logLimiter.rateOver(60)));
			}
			if (!loading)
			{
				if (rateLimited.getAndSet(false))
				{
					Toast.makeText(host.getActivity(), "Error downloading map images", Toast.LENGTH_LONG).show();
					Log.d("MapTileProvider", "Rate Limit Exceeded: " + lastLimiterStatus);
					FirebaseCrashlytics.getInstance().recordException(new SecurityException("Rate Limit Exceeded: " + lastLimiterStatus));
					lastLimiterStatus = null;
				}
			}
		}
	};
}
