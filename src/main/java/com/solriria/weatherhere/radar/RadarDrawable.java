/*
 * Keeps a bounded, oldest-first list of radar frames and combines each one with the overlay
 * bitmaps that are present (topography, county, overlay, highways, cities) and a location marker
 * into one displayed bitmap. New frames arrive through addFrame and overlays through the setters,
 * and both lead to update. update picks or builds the composite for currentIndex and posts the
 * updater runnable on the handler. init must run before anything is composed or played, because it
 * supplies the context, handler, marker and executor. Once animating is set, a frame's bitmap is
 * replaced by its composite when the memory estimate allows, and its composed flag records this.
 * The Parcel form keeps indexes, the marker position, the frame limit, the running flag and the
 * frame timestamps, but no bitmaps.
 */
package com.solriria.weatherhere.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.solriria.weatherhere.DrawableIds;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.IoUtil;
import com.solriria.weatherhere.util.Stopwatch;
import com.solriria.weatherhere.util.TimeFormatter;

import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays a looped animated radar sequence from a set of frames. Each frame is put together from the
 * radar data, the road and city overlays, county overlay, topographical overlays, etc. It also
 * contains metadata about each frame such as the timestamp.
 */
public class RadarDrawable implements Parcelable {
	/**
	 * Once frames reaches this size, addFrame drops the oldest frame before it appends.
	 * hasFreeMemory also uses it to size its reserve.
	 */
	private int frameLimit;
	static int defaultFrameCount = 300;
	LinkedList<RadarLayer> frames;
	int currentIndex;
	private Bitmap topoImage;
	private Bitmap countyImage;
	private Bitmap overlayImage;
	private Bitmap highwayImage;
	private Bitmap cityImage;
	private Bitmap marker;
	/**
	 * The bitmap that getImage returns. It may be the same object as a frame's or the newest
	 * layer's bitmap rather than a separate copy.
	 */
	private Bitmap composite;
	/**
	 * drawLayers draws the marker only when both values are non-negative.
	 */
	private int markerX, markerY;
	/**
	 * Shown alone, with overlays, only while frames is empty.
	 */
	private RadarLayer newestLayer;

	private Handler handler;
	private Context context;
	private Runnable updater;

	/**
	 * This field is static, so the switch to ARGB_8888 in init applies to every instance from then
	 * on.
	 */
	public static Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

	public RadarDrawable(int frameCount) {
		frameLimit = frameCount;
		frames = new LinkedList<RadarLayer>();
	}

	public void init(Runnable updater, Handler handler, Context context) {
		this.handler = handler;
		this.updater = updater;
		this.context = context;
		// drawLayers draws this marker bitmap, so init has to run before any composition.
		marker = BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.gps);
		executor = new ScheduledThreadPoolExecutor(1);
		if (Build.VERSION.SDK_INT >= 19) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
	}

	public void release() {
		context = null;
		handler = null;
		updater = null;
		// After shutdown, start would submit to a stopped executor, so init must run again before
		// playback.
		executor.shutdown();
	}

	public boolean addFrame(Bitmap frame, String timestamp) {
		if (frame == null) {
			return false;
		}
		RadarLayer layer = new RadarLayer(this, frame, timestamp);
		// For example, with a limit of 10 and 10 frames held, the oldest is removed and the new
		// one appended, so the size stays 10.
		if (frames.size() == frameLimit) {
			frames.removeFirst();
		}
		frames.addLast(layer);
		// Jumps to the frame just added.
		currentIndex = frames.size() - 1;
		// The frame is composed at once only while animating and with enough estimated memory.
		// Otherwise it stays raw, and update composes it when it is shown.
		if (animating && hasFreeMemory(frames.size())) {
			frames.getLast().bitmap = composeWithRetry(frame);
			if (frames.isEmpty()) {
				return false;
			}
			// Keeps the raw frame so that the entry does not hold null.
			if (frames.getLast().bitmap == null) {
				frames.getLast().bitmap = frame;
			}

			// Marks the overlays as already drawn into the bitmap, so update will not draw them a
			// second time.
			frames.getLast().composed = true;
		}

		update();

		return true;
	}

	/**
	 * A null image keeps the previous overlay. The redraw happens only while animating.
	 */
	public void setTopo(Bitmap image) {
		if (image != null) {
			topoImage = image;
		}
		if (animating) {
			update();
		}
	}

	public void setCounty(Bitmap image) {
		if (image != null) {
			countyImage = image;
		}
		if (animating) {
			update();
		}
	}

	public void setHighways(Bitmap image) {
		if (image != null) {
			highwayImage = image;
		}
		if (animating) {
			update();
		}
	}

	public void setCities(Bitmap image) {
		if (image != null) {
			cityImage = image;
		}
		if (animating) {
			update();
		}
	}

	/**
	 * update runs even for a null image, so the current view is refreshed anyway.
	 */
	public void setNewest(Bitmap image) {
		if (image != null) {
			newestLayer = new RadarLayer(this);
			newestLayer.bitmap = image;
		}
		update();
	}

	public boolean hasTopo() {
		return topoImage != null;
	}

	public boolean hasCounty() {
		return countyImage != null;
	}

	public boolean hasHighways() {
		return highwayImage != null;
	}

	public boolean hasCities() {
		return cityImage != null;
	}

	public void setMarkerPosition(int x, int y) {
		markerX = x;
		markerY = y;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public String getCurrentTime() {
		return (frames.isEmpty() ? "Time N/A"
				: TimeFormatter.formatFrameTime(frames.get(currentIndex).getTimestamp()));
	}

	public String getLatestTime() {
		return (frames.isEmpty() ? "Time N/A"
				: TimeFormatter.formatUpdateTime(frames.getLast().getTimestamp()));
	}

	public int getAgeMinutes() {
		if (frames.isEmpty()) {
			return -1;
		}
		// The stored timestamp has no zone, so "Z" is appended to parse it as UTC. Integer
		// division truncates: 150000 ms gives 2 minutes.
		Time updateTime = TimeFormatter.parseTime(frames.getLast().getTimestamp() + "Z");
		return (int) (((System.currentTimeMillis() - updateTime.toMillis(false)) / 1000) / 60);
	}

	public boolean isEmpty() {
		return getLayerTotal() == 0;
	}

	public int getLayerTotal() {
		int total = (frames == null ? 0 : frames.size());
		total += (newestLayer == null ? 0 : 1);
		return total;
	}

	/**
	 * Counts only the overlay bitmaps present, from 0 to 5. Frames and the newest layer are not
	 * counted.
	 */
	public int countLayers() {
		int total = 0;
		total += (topoImage == null ? 0 : 1);
		total += (countyImage == null ? 0 : 1);
		total += (overlayImage == null ? 0 : 1);
		total += (highwayImage == null ? 0 : 1);
		total += (cityImage == null ? 0 : 1);
		return total;
	}

	/**
	 * @return true if there are additional layers to be added to the animation
	 */
	private boolean hasLayers() {
		return countLayers() > 0;
	}

	/**
	 * Set only by startAnimation and cleared by reset. It decides whether frames get composed with
	 * the overlays.
	 */
	private boolean animating = false;

	public void startAnimation() {
		// With no overlays present, frames are shown raw and animating stays false.
		if (hasLayers()) {
			animating = true;

			update();
		}
	}

	public void previousFrame() {
		// Wraps backward: with 5 frames, index 0 goes to 4.
		currentIndex = (currentIndex <= 0 ? frames.size() - 1 : currentIndex - 1);
		update();
	}

	public void nextFrame() {
		// Wraps forward: with 5 frames, index 4 goes to 0.
		currentIndex = (currentIndex >= frames.size() - 1 ? 0 : currentIndex + 1);
		update();
	}

	/**
	 * Writes the message onto the given bitmap in place and returns that same bitmap.
	 */
	private Bitmap drawLowMemoryError(Bitmap bm) {
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(22f);
		canvas.drawText("Low Memory Error!", 150, 150, paint);
		canvas.drawText("There was not enough", 150, 220, paint);
		canvas.drawText("memory to display", 150, 250, paint);
		canvas.drawText("this image.", 150, 280, paint);
		return bm;
	}

	/**
	 * Draws onto composite in this order: topography, the frame at the origin, county, overlay,
	 * highways, cities, then the marker. Later layers cover earlier ones.
	 */
	private Bitmap drawLayers(Bitmap layer, Bitmap composite) {
		Canvas canvas = new Canvas(composite);
		Matrix matrix = new Matrix();
		// Topography is drawn at twice its pixel size. Every other layer is drawn at 1:1.
		matrix.setScale(2f, 2f);
		if (topoImage != null)
			canvas.drawBitmap(topoImage, matrix, null);
		canvas.drawBitmap(layer, 0, 0, null);
		if (countyImage != null)
			canvas.drawBitmap(countyImage, 0, 0, null);
		if (overlayImage != null)
			canvas.drawBitmap(overlayImage, 0, 0, null);
		if (highwayImage != null)
			canvas.drawBitmap(highwayImage, 0, 0, null);
		if (cityImage != null)
			canvas.drawBitmap(cityImage, 0, 0, null);

		// draw marker
		if (markerX >= 0 && markerY >= 0) {
			// The bitmap is offset so that the marker point sits 16 px right of and 18 px below
			// its top-left corner.
			canvas.drawBitmap(marker, markerX - 16, markerY - 18, null);
		}

		return composite;
	}

	/**
	 * A null layer is reloaded from the disk cache by the current frame's timestamp. If that also
	 * fails, a 500x500 error image is used instead. On OutOfMemoryError, the first frame bitmap
	 * still held, other than the layer itself, is recycled and composing is tried once more. If
	 * the retry fails, the uncomposed
	 * layer, possibly null, is returned.
	 */
	private Bitmap composeWithRetry(Bitmap layer) {
		Bitmap composite = null;
		try {
			// The bitmap is reloaded by the timestamp at currentIndex. This also restores a frame
			// whose bitmap was recycled by an earlier memory failure.
			if (layer == null) {
				layer = IoUtil.readCachedBitmap(
						"radarCache_" + frames.get(currentIndex).timestamp, context);
			}
			// The placeholder always uses RGB_565, whatever bitmapConfig holds.
			composite = (layer == null ? drawLowMemoryError(Bitmap.createBitmap(500, 500,
					Bitmap.Config.RGB_565)) : drawLayers(layer, Bitmap.createBitmap(layer.getWidth(),
					layer.getHeight(), bitmapConfig)));
		} catch (OutOfMemoryError e) {
			// falls back to the uncomposed layer if the retry fails too
			composite = layer;
			WeatherActivity.log("OutOfMemoryError adding layers");
			// first retry, clear some of the frame bitmaps and try again
			for (RadarLayer layerN : frames) {
				// Frees one other frame's bitmap per failure. That frame is reloaded from the
				// cache the next time update shows it.
				if (layerN.bitmap != null && layerN.bitmap != layer) {
					layerN.bitmap.recycle();
					layerN.bitmap = null;
					System.gc();
					break;
				}
			}
			try {
				composite = (layer == null ? drawLowMemoryError(Bitmap.createBitmap(500, 500,
						Bitmap.Config.RGB_565)) : drawLayers(layer, Bitmap.createBitmap(
						layer.getWidth(), layer.getHeight(), bitmapConfig)));
			} catch (OutOfMemoryError e2) {
				WeatherActivity.log("OutOfMemoryError adding layers twice");
			}
		}
		return composite;
	}

	/**
	 * Overlays and the newest layer are kept.
	 */
	public void clearFrames() {
		frames.clear();
		currentIndex = 0;
	}

	public void clearNewest() {
		newestLayer = null;
	}

	/**
	 * The marker bitmap, the marker position, the handler and the executor survive a reset.
	 * Bitmaps are dropped here, not recycled.
	 */
	public void reset() {
		clearFrames();
		composite = null;
		newestLayer = null;
		topoImage = null;
		countyImage = null;
		overlayImage = null;
		highwayImage = null;
		cityImage = null;
		animating = false;
	}

	/**
	 * Update the composite image with all the layers. This can be called when the radar image is
	 * first set or when any of the other layers are set.
	 */
	protected void update() {
		try {
			// Returns without posting when there is neither a frame nor a newest bitmap to show.
			if (!(frames.isEmpty() && (newestLayer == null || newestLayer.bitmap == null))) {
				if (frames.isEmpty()) {
					// add overlays and pins to single image
					if (!hasLayers()) {// we're just showing newest with no layers
						composite = newestLayer.bitmap;
					} else {
						composite = composeWithRetry(newestLayer.bitmap);
					}
				} else if (animating && !frames.get(currentIndex).composed) {
					// hasFreeMemory depends only on the frame count and the limit, not on the
					// index passed in. When it succeeds, the composite replaces the raw bitmap, so
					// later visits reuse it.
					if (animating && hasFreeMemory(currentIndex)) {
						composite = composeWithRetry(frames.get(currentIndex).bitmap);

						frames.get(currentIndex).bitmap = composite;
						frames.get(currentIndex).composed = true;
					} else if (animating && !frames.get(currentIndex).composed) {
						// When memory is short, the frame is composed just for display and not
						// stored, so the next visit composes it again.
						composite = composeWithRetry(frames.get(currentIndex).bitmap);
					} else {
						composite = frames.get(currentIndex).bitmap;
					}
				} else {
					composite = frames.get(currentIndex).bitmap;
				}
			} else {
				return;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			return;
		}

		// The redraw runs on the handler's thread. After release, both are null, so the call is
		// only logged.
		if (handler != null && updater != null) {
			handler.post(updater);
		} else {
			WeatherActivity.log("couldn't update - no handler or updater");
		}
	}

	private boolean hasFreeMemory(int frameNumber) {

		// The check reserves 1 MiB for each unfilled slot plus a 4 MiB margin. For example, a
		// limit of 10 with 6 frames needs more than 4×1048576 + 4194304 = 8 MiB available.
		return (getAvailableMemory() > ((frameLimit - frames.size()) * 1048576) + 4194304);
	}

	private long getAvailableMemory() {
		final long heapSize = Runtime.getRuntime().totalMemory();
		final long heapRemaining = Runtime.getRuntime().freeMemory();
		final long nativeUsage = Debug.getNativeHeapAllocatedSize();

		// Estimates memory as the maximum heap, minus the Java heap in use, minus the allocated
		// native heap.
		return Runtime.getRuntime().maxMemory() - (heapSize - heapRemaining) - nativeUsage;
	}

	/**
	 * Builds the composite on demand if no update has produced one yet.
	 */
	public Bitmap getImage() {
		if (composite == null) {
			update();
		}

		return composite;
	}

	/**
	 * Returns the live list. RadarLoader.loadFromDisk fills in frame bitmaps through it after a
	 * restore.
	 */
	protected LinkedList<RadarLayer> getFrames() {
		return frames;
	}

	ScheduledThreadPoolExecutor executor;
	ScheduledFuture future;
	boolean running = false;
	Runnable animator = new PlaybackTask(this);
	Stopwatch timer = new Stopwatch();

	/**
	 * The running flag stops a second scheduling while a playback is pending. The animator is
	 * scheduled to run at once.
	 */
	public void start() {
		if (!running) {
			running = true;
			future = executor.schedule(animator, 0, TimeUnit.MILLISECONDS);
		}
	}

	public void stop() {
		if (running) {
			running = false;
			if (future != null) {

				// A pass of the animator that is already running is allowed to finish.
				future.cancel(false);
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public int getFrameCount() {
		return (frames == null ? 0 : frames.size());
	}

	/*****************
	 * Let's make this thing parcelable
	 *******************/

	private RadarDrawable(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them, so both methods must
		// change together.
		currentIndex = in.readInt();
		markerY = in.readInt();
		markerX = in.readInt();
		frameLimit = in.readInt();
		running = Boolean.parseBoolean(in.readString());

		int size = in.readInt();
		frames = new LinkedList<RadarLayer>();
		for (int i = 0; i < size; i++) {
			// Frames come back with timestamps only. Their bitmaps stay null until loadFromDisk
			// reads them from the cache.
			frames.add(i, new RadarLayer(this));
			frames.get(i).timestamp = in.readString();
		}
		// Only the presence of the newest layer was written, so its bitmap has to be set again.
		if (Boolean.parseBoolean(in.readString())) {
			newestLayer = new RadarLayer(this);
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Times the serialization for the log line below.
		timer.start();
		out.writeInt(currentIndex);
		out.writeInt(markerY);
		out.writeInt(markerX);
		out.writeInt(frameLimit);
		out.writeString(Boolean.toString(running));
		out.writeInt(frames.size());
		for (int i = 0; i < frames.size(); i++) {
			out.writeString(frames.get(i).timestamp);
		}
		out.writeString(Boolean.toString(newestLayer == null ? false : true));
		WeatherActivity.log("Time writing to disk: " + timer.getElapsed());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new RadarDrawableCreator();
}
