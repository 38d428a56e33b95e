/*
 * Resolves the FIPS code for a point. It uses a SharedPreferences entry if that entry is within
 * the age limit in loadFips and downloads the code otherwise. Either way the code lands in an
 * in-memory map that getFips reads, and onLoaded runs afterwards.
 */
package app.alerts;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solriria.weatherhere.util.FileContainer;

import app.alerts.model.GeoPoint;
import app.forecast.loader.NwsUrls;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class FipsLoader extends androidx.lifecycle.ViewModel {

    public static final Companion Companion = new Companion();

    private static final String fipsUrlBase = NwsUrls.noaaWeatherHost + "/fips?";

    private final FileContainer fileContainer;
    private final ConcurrentHashMap fipsCache;

    public FipsLoader() {
        fileContainer = new FileContainer(new Handler(Looper.getMainLooper()));
        fipsCache = new ConcurrentHashMap();
    }

    /**
     * onLoaded runs even when no data was fetched, and getFips then still returns null for this
     * point.
     */
    private static final void cacheFipsResult(FipsLoader loader, String url, GeoPoint gps, SharedPreferences fipsCache, Runnable onLoaded) {
        if (loader.fileContainer.hasData(url)) {
            String data = loader.fileContainer.getData(url);
            // Trimmed so that surrounding whitespace or a trailing newline in the body is not
            // stored.
            String code = data.trim();
            loader.fipsCache.put(gps, code);
            // Stored as "code,timestamp" so the age can be checked on the next load
            fipsCache.edit().putString(gps.toString(), code + "," + System.currentTimeMillis()).apply();
        }

        if (onLoaded != null) {
            onLoaded.run();
        }

    }

    /**
     * Null until loadFips has finished for this point.
     */
    public final String getFips(GeoPoint gps) {
        return (String)this.fipsCache.get(gps);
    }

    public final void loadFips(GeoPoint gps, SharedPreferences fipsCache, Runnable onLoaded) {
        List cacheData = null;
        String cached = fipsCache.getString(gps.toString(), null);
        if (cached != null) {
            // The entry format is "code,millis": index 0 is the code and index 1 the save time.
            cacheData = Arrays.asList(cached.split(","));
        }

        // Cached codes are used for up to 90 days
        if (cacheData != null && System.currentTimeMillis() < Long.parseLong((String)cacheData.get(1)) + 7776000000L) {
            Log.d("FipsLoader", "loading FIPS from cache: " + cacheData.get(0));
            this.fipsCache.put(gps, cacheData.get(0));
            if (onLoaded != null) {
                onLoaded.run();
            }

        } else {
            Log.d("FipsLoader", "downloading FIPS code");
            String urlStr = fipsUrlBase + "latitude=" + gps.latitude + "&longitude=" + gps.longitude;
            // The callback runs when the fetch completes; cacheFipsResult fills the map and
            // rewrites the preference with a fresh timestamp.
            this.fileContainer.fetchCached(urlStr, () -> {
                cacheFipsResult(this, urlStr, gps, fipsCache, onLoaded);
            }, false);
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }


}
