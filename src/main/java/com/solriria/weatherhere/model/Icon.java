/*
 * Builds weather icon bitmaps from icon URLs, drawing from images bundled in the app's assets
 * where it can and fetching over the network otherwise. downloadIcon sorts each URL into one of
 * two paths. Direct images, including DualImage.php query URLs, go through loadPngBitmap or
 * loadDualIcon. Day/night paths go through extractPath to loadIconBitmap for one condition, or to
 * loadCompoundIcon for a "left/right" pair, and composeBitmaps or drawOverlay add the optional
 * ",NN" coverage overlays. Every public load entry first calls initResources, which fills the
 * static decode buffers, result pool and overlay images; the static loaders that write those
 * shared buffers are synchronized on the class or called only from such loaders. Each instance
 * holds a URL, its bitmap and an atomic flag that lets one load run at a time, and only the URL
 * survives parceling.
 */
package com.solriria.weatherhere.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.io.IOManager;
import app.io.Stopwatch;

import app.resources2.Drawables;

import weather.util.TextHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances share every static buffer and lookup table; the only per-instance state is url, bitmap
 * and the loading flag.
 */
public class Icon implements Parcelable {

    /**
     * Codes for which isStandardCode returns false, so buildIconPath keeps the day/ folder for
     * them at night and iconFromText adds no "n" prefix.
     */
    private static final String[] specialKeys = {
            "cold", "haze", "hot", "ts_hurr_warn", "ts_warn", "ts_watch"
    };
    /**
     * Pairs of code and description, searched by iconFromDescription. A day row comes before its
     * night twin, so a matching description yields the day code first; for example "Overcast"
     * gives "ovc.png".
     */
    private static final String[][] codeDescriptions = {
            {"skc",             "Fair"},
            {"nskc",            "Fair"},
            {"few",             "A Few Clouds"},
            {"nfew",            "A Few Clouds"},
            {"sct",             "Partly Cloudy"},
            {"nsct",            "Partly Cloudy"},
            {"bkn",             "Mostly Cloudy"},
            {"nbkn",            "Mostly Cloudy"},
            {"ovc",             "Overcast"},
            {"novc",            "Overcast"},
            {"sn",              "Snow"},
            {"nsn",             "Snow"},
            {"ra_sn",           "Rain Snow"},
            {"nra_sn",          "Rain Snow"},
            {"raip",            "Rain / Ice Pellets"},
            {"nraip",           "Rain / Ice Pellets"},
            {"fzra",            "Freezing Rain"},
            {"nfzra",           "Freezing Rain"},
            {"ra_fzra",         "Freezing Rain / Rain"},
            {"nra_fzra",        "Freezing Rain / Rain"},
            {"fzra_sn",         "Freezing Rain / Snow"},
            {"nfzra_sn",        "Freezing Rain / Snow"},
            {"ip",              "Ice Pellets"},
            {"nip",             "Ice Pellets"},
            {"snip",            "Snow / Ice Pellets"},
            {"nsnip",           "Snow / Ice Pellets"},
            {"minus_ra",        "Light Rain"},
            {"ra",              "Rain"},
            {"nra",             "Rain"},
            {"shra",            "Rain Showers"},
            {"nshra",           "Rain Showers"},
            {"hi_shwrs",        "Showers in Vicinity"},
            {"hi_nshwrs",       "Showers in Vicinity"},
            {"tsra",            "Thunderstorm"},
            {"ntsra",           "Thunderstorm"},
            {"hi_tsra",         "Thunderstorm in Vicinity"},
            {"hi_ntsra",        "Thunderstorm in Vicinity"},
            {"scttsra",         "Scattered Thunderstorms"},
            {"nscttsra",        "Scattered Thunderstorms"},
            {"fc",              "Funnel Cloud"},
            {"nfc",             "Funnel Cloud"},
            {"tor",             "Tornado"},
            {"ntor",            "Tornado"},
            {"hur_warn",        "Hurricane Warning"},
            {"hur_watch",       "Hurricane Watch"},
            {"ts_warn",         "Tropical Storm Warning"},
            {"ts_watch",        "Tropical Storm Watch"},
            {"ts_nowarn",       "Tropical Storm Conditions presently exist w/Hurricane Warning in effect"},
            {"wind_skc",        "Windy"},
            {"nwind_skc",       "Windy"},
            {"wind_few",        "A Few Clouds and Windy"},
            {"nwind_few",       "A Few Clouds and Windy"},
            {"wind_sct",        "Partly Cloudy and Windy"},
            {"nwind_sct",       "Partly Cloudy and Windy"},
            {"wind_bkn",        "Mostly Cloudy and Windy"},
            {"nwind_bkn",       "Mostly Cloudy and Windy"},
            {"wind_ovc",        "Overcast and Windy"},
            {"nwind_ovc",       "Overcast and Windy"},
            {"du",              "Dust"},
            {"ndu",             "Dust"},
            {"fu",              "Smoke"},
            {"nfu",             "Smoke"},
            {"hz",              "Haze"},
            {"hot",             "Hot"},
            {"cold",            "Cold"},
            {"ncold",           "Cold"},
            {"blizzard",        "Blizzard"},
            {"nblizzard",       "Blizzard"},
            {"fg",              "Fog/Mist"},
            {"nfg",             "Fog/Mist"}
    };
    /**
     * Asset base names with descriptions; getDescription matches these names as suffixes of the
     * URL.
     */
    private static final String[][] fileNameDescriptions = {
            {"skc",                 "Fair/clear"},
            {"few",                 "A few clouds"},
            {"sct",                 "Partly cloudy"},
            {"bkn",                 "Mostly cloudy"},
            {"ovc",                 "Overcast"},
            {"wind_skc",            "Fair/clear and windy"},
            {"wind_few",            "A few clouds and windy"},
            {"wind_sct",            "Partly cloudy and windy"},
            {"wind_bkn",            "Mostly cloudy and windy"},
            {"wind_ovc",            "Overcast and windy"},
            {"snow",                "Snow"},
            {"rain_snow",           "Rain/snow"},
            {"rain_sleet",          "Rain/sleet"},
            {"snow_sleet",          "Snow/sleet"},
            {"fzra",                "Freezing Rain"},
            {"rain_fzra",           "Rain/freezing rain"},
            {"sleet",               "Sleet"},
            {"rain",                "Rain"},
            {"rain_showers",        "Rain showers (high cloud cover)"},
            {"rain_showers_hi",     "Rain showers (low cloud cover)"},
            {"tsra",                "Thunderstorm (high cloud cover)"},
            {"tsra_sct",            "Thunderstorm (medium cloud cover)"},
            {"tsra_hi",             "Thunderstorm (low cloud cover)"},
            {"tornado",             "Tornado"},
            {"hur_warn",            "Hurricane warning"},
            {"hur_watch",           "Hurricane watch"},
            {"ts_warn",             "Tropical storm warning"},
            {"ts_watch",            "Tropical storm watch"},
            {"ts_hurr_warn",        "Tropical storm with hurricane warning in effect"},
            {"dust",                "Dust"},
            {"smoke",               "Smoke"},
            {"haze",                "Haze"},
            {"hot",                 "Hot"},
            {"cold",                "Cold"},
            {"blizzard",            "Blizzard"},
            {"fog",                 "Fog/mist"}
    };
    /**
     * Rows of condition text, asset code and display text. iconFromText and descriptionOfText stop
     * at the first case-insensitive match on the first column, so a repeated text such as "haze"
     * or "small hail" always resolves to its earlier row. A row with an empty code makes
     * iconFromText return ".png", or "n.png" at night.
     */
    private static final String[][] conditionTable = {
            {"clear",           "skc",      "Clear"},
            {"thin scattered",  "few",      "A few clouds"},
            {"scattered",       "sct",      "Partly cloudy"},
            {"broken",          "bkn",      "Mostly cloudy"},
            {"overcast",        "ovc",      "Overcast"},
            {"showers",         "rain",     "Rain"},
            {"thunderstorm",    "tsra",     "Thunderstorm"},
            {"freezing rain",   "fzra",     "Frezzing rain"},
            {"drizzle",         "rain",     "Drizzle"},
            {"rain",            "rain",     "Rain"},
            {"snow",            "snow",     "Snow"},
            {"snow grains",     "snow",     "Snow grains"},
            {"hail",            "sleet",    "Hail"},
            {"small hail",      "sleet",    "Hail"},
            {"fog",             "fog",      "Fog"},
            {"mist",            "fog",      "Mist"},
            {"haze",            "haze",     "Haze"},
            {"smoke",           "smoke",    "Smoke"},
            {"volcanic ash",    "smoke",    "Volcanic ash"},
            {"dust storm",      "dust",     "Dust storm"},
            {"widespread dust", "dust",     "Widespread dust"},
            {"sand",            "dust",     "Sand"},
            {"sand whirls",     "dust",     "Sand whirls"},
            {"sand storm",      "dust",     "Sand storm"},
            {"funnel cloud",    "",         "Funnel cloud"},
            {"ice crystals",    "sleet",    "Ice crystals"},
            {"ice pellets",     "sleet",    "Ice pellets"},
            {"spray",           "",         ""},
            {"squalls",         "",         "Squalls"},
            {"unknown prcp",    "",         "Unknown precip"},
            {"mod rain",        "rain",     "Rain"},
            {"mod drizzle",     "rain",     "Drizzle"},
            {"mod snow",        "snow",     "Snow"},
            {"mod hail",        "sleet",    "Hail"},
            {"thunder",         "tsra",     "Thunder"},
            {"haze",            "haze",     "Haze"},
            {"smoke",           "smoke",    "Smoke"},
            {"dust",            "dust",     "Dust"},
            {"fog",             "fog",      "Fog"},
            {"squalls",         "",         "Squalls"},
            {"volcanic ash",    "smoke",    "Volcanic ash"},
            {"lt rain",         "rain",     "Light rain"},
            {"hvy rain",        "rain",     "Heavy rain"},
            {"mod frz rain",    "rain_fzra","Freezing rain"},
            {"mod rain shwr",   "rain",     "Rain showers"},
            {"lt drizzle",      "rain",     "Drizzle"},
            {"hvy drizzle",     "rain",     "Drizzle"},
            {"frz drizzle",     "fzra",     "Freezing drizzle"},
            {"lt snow",         "snow",     "Light snow"},
            {"hvy snow",        "snow",     "Heavy snow"},
            {"mod snow shwr",   "snow",     "Snow"},
            {"mod ice pellet",  "sleet",    "Ice pellets"},
            {"mod snow grain",  "snow_sleet","Snow grains"},
            {"mod snow pellet", "snow_sleet","Snow pellets"},
            {"lt hail",         "sleet",    "Light hail"},
            {"hvy hail",        "sleet",    "Heavy hail"},
            {"lt thunder",      "tsra",     "Light thunderstorm"},
            {"hvy thunder",     "tsra",     "Heavy thunderstorm"},
            {"ice fog",         "fog",      "Ice fog"},
            {"ground fog",      "fog",      "Ground fog"},
            {"blowing snow",    "snow",     "Blowing snow"},
            {"blowing dust",    "dust",     "Blowing dust"},
            {"blowing spray",   "fog",      "Blowing spray"},
            {"blowing sand",    "dust",     "Blowing sand"},
            {"mod ice crystals","sleet",    "Ice"},
            {"ice needles",     "",         "Ice"},
            {"small hail",      "sleet",    "Hail"},
            {"smoke, haze",     "smoke",    "Smoke/Haze"},
            {"dust whirls",     "dust",     "Dust whirls"},
            {"unknown prcp",    "",         "Unknown precip"},
            {"lt frz rain",     "fzra",     "Light freezing rain"},
            {"hvy frz rain",    "fzra",     "Heavy freezing rain"},
            {"lt rain shwr",    "rain",     "Light rain showers"},
            {"hvy rain shwr",   "rain",     "Heavy rain showers"},
            {"lt freezing drizzle", "fzra", "Freezing drizzle"},
            {"hvy freezing drizzle", "fzra","Freezing drizzle"},
            {"lt snow shwr",    "snow",     "Light snow"},
            {"hvy snow shwr",   "snow",     "Heavy snow"},
            {"lt ice pellets",  "sleet",    "Light ice pellets"},
            {"hvy ice pellets", "sleet",    "Heavy ice pellets"},
            {"lt snow grains",  "snow_sleet","Light snow grains"},
            {"hvy snow grains", "snow_sleet","Heavy snow grains"},
            {"lt snow pellets", "snow_sleet","Light snow pellets"},
            {"hvy snow pellets","snow_sleet","Heavy snow pellets"},
            {"mod ice pellets shwr","sleet","Ice pellets"},
            {"lt ice crystals", "sleet",    "Ice crystals"},
            {"hvy ice crystals","sleet",    "Ice crystals"},
            {"mod thunder shwr","tsra",     "Thunderstorm"},
            {"snow pellet shwr","sleet",    "Snow pellets"},
            {"hvy blowing dust","dust",     "Blowing dust"},
            {"hvy blowing sand","dust",     "Blowing sand"},
            {"hvy blowing snow","blizzard", "Blowing snow"},
            {"lt ice pellet shwr","sleet",  "Ice pellets"},
            {"hvy ice pellet shwr","sleet", "Ice pellets"},
            {"lt rain thunder shwr","tsra", "Light thunderstorm"},
            {"hvy rain thunder shwr","tsra","Heavy thunderstorm"},
            {"Tornado",         "tornado",  "Tornado"},
            {"Funnel Cloud",    "tornado",  "Funnel cloud"},
            {"Water Spout",     "tornado",  "Water spout"}
    };
    /**
     * Width and height in pixels of every pooled, buffered or newly created result bitmap.
     * initResources copies it from the divider overlay's height, and it stays zero until then.
     */
    private static int iconSize;
    /**
     * Decode target reused by loadIconBitmap and loadPngBitmap. The decoded asset is copied into a
     * result bitmap straight away, because the next call overwrites this buffer.
     */
    private static Bitmap scratchBitmap;
    /**
     * Separate decode targets for the two halves of a split icon, so decoding the right half does
     * not overwrite the left half before composeBitmaps draws both.
     */
    private static Bitmap leftCache;
    private static Bitmap rightCache;
    /**
     * Decode target for the single coverage overlay in drawOverlay.
     */
    private static Bitmap overlayCache;
    /**
     * Decode targets for the left and right coverage overlays of split icons.
     */
    private static Bitmap leftOverlayCache;
    private static Bitmap rightOverlayCache;
    /**
     * Fallback bitmap given to an instance whose load produced nothing; isDefaultBitmap compares
     * against it by reference.
     */
    private static Bitmap defaultBitmap;
    /**
     * Badge that addCornerBadge scales into the bottom-right corner.
     */
    private static Bitmap cornerBadge;
    /**
     * Backdrop drawn beneath each coverage overlay in drawOverlay and composeBitmaps.
     */
    private static Bitmap bannerOverlay;
    /**
     * Drawn over a split icon when its two coverage values differ by 30 or more.
     */
    private static Bitmap arrowOverlay;
    /**
     * Line drawn between the halves of a split icon. Its height also sets iconSize, so it must be
     * decoded before any bitmap is created.
     */
    private static Bitmap dividerOverlay;
    /**
     * Preallocated result bitmaps that the loaders take with remove(0); when the pool is null or
     * empty, a fresh iconSize bitmap is created instead. Vector's synchronized methods guard the
     * list itself.
     */
    private static Vector bitmapPool;
    /**
     * Read only inside initResources, so its value at that call decides whether the pool and
     * buffers are allocated.
     */
    private static boolean poolEnabled;
    /**
     * Set by whichever load path wins compareAndSet and cleared when that path finishes, so
     * concurrent callers skip the load instead of starting a second download.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private static final Bitmap.Config pixelConfig = Bitmap.Config.ARGB_8888;
    /**
     * Source of the icon; downloadPngIcon may rewrite it from http: to https:. It is the only
     * field written to a Parcel.
     */
    private String url;
    private Bitmap bitmap;

    /**
     * Rebuilds an Icon through the Parcel constructor, which restores only url.
     */
    public static final Parcelable.Creator<Icon> CREATOR = new Parcelable.Creator() {

        public Icon createFromParcel(Parcel in) {
            return new Icon(in);
        }

        public Icon[] newArray(int size) {
            return new Icon[size];
        }
    };

    /**
     * Parses both strings as integers and returns the distance between them. It returns -1 when
     * either string is null or not a number; -1 stays below the arrow threshold of 30, so no arrow
     * is shown. For example, "60" and "20" give 40.
     */
    private static int absoluteDifference(String a, String b) {
        if (a != null && b != null) {
            int numA;
            try {
                numA = Integer.parseInt(a);
            } catch(NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }

            int numB;
            try {
                numB = Integer.parseInt(b);
            } catch(NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }

            return Math.abs(numA - numB);
        } else {
            return -1;
        }
    }

    /**
     * Returns the text after the first slash; with no slash, indexOf gives -1 and the whole string
     * comes back. For example, "rain,60/sct,20" gives "sct,20".
     */
    public static String stripFirstSegment(String path) {
        return path.substring(path.indexOf("/") + 1);
    }

    /**
     * Builds a single-condition icon from a path such as "sct,40": the base "sct" picks the asset
     * through buildIconPath, and "40" picks a coverage overlay. The asset is decoded into the
     * shared scratchBitmap and then drawn onto a pooled or new bitmap, so the result never aliases
     * the buffer. Returns null when decoding fails.
     */
    public static synchronized Bitmap loadIconBitmap(String url, Context context) {
        String path = extractPath(url);
        String baseName = beforeComma(path);
        String coverage = afterComma(path);

        Bitmap result;
        if (bitmapPool!=null && !bitmapPool.isEmpty()) {
            result = (Bitmap)bitmapPool.remove(0);
        } else {
            result = Bitmap.createBitmap(iconSize, iconSize, pixelConfig);
        }

        scratchBitmap = IOManager.decodeAssetReusing(scratchBitmap, buildIconPath(url, baseName), context);
        if (scratchBitmap == null) return null;

        // Copies the decode onto the result, because scratchBitmap is reused on the next call.
        new Canvas(result).drawBitmap(scratchBitmap, new Matrix(), null);

        // If drawOverlay cannot load the overlay it returns null, and that null becomes the
        // result.
        if (coverage != null) {
            return drawOverlay(result, coverage, context);
        }
        return result;
    }

    /**
     * Loads an icon named by the last URL segment. For example, ".../ra70.jpg" becomes "ra70.png";
     * extractCoverage finds "70", stripSuffixCode leaves "ra.png", and toIconPath maps that to
     * "icons/land/day/rain.png" before the "70" overlay is drawn.
     */
    public static synchronized Bitmap loadPngBitmap(String url, Context context) {
        // file name of the icon, normalized to .png
        String code = url.substring(url.lastIndexOf("/")+1);
        // Only the three letters "jpg" are swapped, so "x.jpg" becomes "x.png"; any other name
        // without ".png" gets ".png" appended.
        if (code.endsWith("jpg")) {
            code = code.substring(0, code.length()-3) + "png";
        } else if (!code.endsWith(".png")) {
            code = code + ".png";
        }
        String coverage = extractCoverage(code);
        if (coverage != null) {
            code = stripSuffixCode(code, coverage);
        }

        Bitmap result;
        if (bitmapPool!=null && !bitmapPool.isEmpty()) {
            result = (Bitmap)bitmapPool.remove(0);
        } else {
            result = Bitmap.createBitmap(iconSize, iconSize, pixelConfig);
        }

        scratchBitmap = IOManager.decodeAssetReusing(scratchBitmap, toIconPath(code), context);
        if (scratchBitmap == null) return null;

        new Canvas(result).drawBitmap(scratchBitmap, new Matrix(), null);

        if (coverage != null) {
            return drawOverlay(result, coverage, context);
        }
        return result;
    }

    /**
     * Consulted by buildIconPath; while it returns false, even marine URLs resolve to the land/
     * folder.
     */
    private static boolean hasMarineVariant(String code) {
        return false;
    }

    /**
     * True unless the code equals one of specialKeys; a null code never matches, so it counts as
     * standard.
     */
    public static boolean isStandardCode(String code) {
        boolean valid = true;
        for (String key: specialKeys) {
            if (key.equals(code)) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * Null-safe; a null url gives false.
     */
    public static boolean hasComma(String url) {
        return url!=null && url.contains(",");
    }

    public static boolean hasQuery(String url) {
        return url!=null && url.contains("?");
    }

    /**
     * Setup run at the start of every load. Each resource is created only while its field is null,
     * so repeat calls cost little more than the checks.
     */
    public static synchronized void initResources(Context context) {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(context.getResources(), Drawables.defaultIcon);
        }

        if (cornerBadge == null) {
            cornerBadge = BitmapFactory.decodeResource(context.getResources(), Drawables.cornerBadge);
        }

        if (bannerOverlay == null) {
            bannerOverlay = IOManager.decodeAsset("icons/overlays/banner.png", context);
        }

        if (arrowOverlay == null) {
            arrowOverlay = IOManager.decodeAsset("icons/overlays/arrow.png", context);
        }

        if (dividerOverlay == null) {
            dividerOverlay = IOManager.decodeAsset("icons/overlays/div.png", context);
        }

        // Every later bitmap takes its size from this asset, so the divider must decode before any
        // loader runs.
        iconSize = dividerOverlay.getHeight();

        // Number of preallocated result bitmaps in the pool.
        int concurrentLoads = 2 + 6 + 6;

        if (poolEnabled) {
            if (bitmapPool==null) {
                // The fourteen bitmaps (2 + 6 + 6) are created only while the pool is null, so a
                // pool that has been emptied is not refilled here.
                bitmapPool = new Vector(concurrentLoads);
                for (int i=0; i<concurrentLoads; i++) {
                    bitmapPool.add(Bitmap.createBitmap(iconSize, iconSize, pixelConfig));
                }
            }

            if (scratchBitmap==null) {
                scratchBitmap = Bitmap.createBitmap(iconSize, iconSize, pixelConfig);
            }

            if (leftCache==null) {
                leftCache = Bitmap.createBitmap(iconSize, iconSize, pixelConfig);
            }

            if (rightCache==null) {
                rightCache = Bitmap.createBitmap(iconSize, iconSize, pixelConfig);
            }

            if (overlayCache==null) {
                overlayCache = Bitmap.createBitmap(iconSize, iconSize, pixelConfig);
            }

            if (leftOverlayCache==null) {
                leftOverlayCache = Bitmap.createBitmap(iconSize, iconSize, pixelConfig);
            }

            if (rightOverlayCache==null) {
                rightOverlayCache = Bitmap.createBitmap(iconSize, iconSize, pixelConfig);
            }
        }

        // Logs the setup time only when it took at least one millisecond.
        if (stopwatch.elapsedMillis() > 0) {
            android.util.Log.d("Icon", stopwatch.elapsedMillis() + " for init");
        }
    }

    public static boolean isDay(String url) {
        return url != null && url.contains("/day/");
    }

    /**
     * True when the text after /day/ or /night/ still contains a slash, which marks a left/right
     * pair. False when extractPath finds neither marker.
     */
    public static boolean hasNestedPath(String url) {
        String path = extractPath(url);
        return path != null && path.contains("/");
    }

    public static boolean isMarine(String url) {
        return url != null && url.contains("/marine/");
    }

    public static boolean isNight(String url) {
        return url != null && url.contains("/night/");
    }

    /**
     * A URL counts as a direct image when it ends in ".png" or lacks "/icons/"; downloadIcon sends
     * these to downloadPngIcon and parses the rest as day/night paths.
     */
    public static boolean isDirectImage(String url) {
        return url != null && ((url.endsWith(".png")) || !url.contains("/icons/"));
    }

    /**
     * Draws the banner and then the "r" variant of the coverage overlay, such as
     * "icons/overlays/40r.png", onto result in place. Returns null when the overlay cannot be
     * decoded, or when drawing throws NullPointerException or runs out of memory.
     */
    private static Bitmap drawOverlay(Bitmap result, String coverage, Context context) {
        Bitmap overlay;
        try {
            overlay = IOManager.decodeAssetReusing(overlayCache, "icons/overlays/" + coverage + "r.png", context);
            if (overlay==null) return null;

            Canvas canvas = new Canvas(result);
            Matrix m = new Matrix();
            canvas.drawBitmap(bannerOverlay, m, null);
            canvas.drawBitmap(overlay, m, null);
            return result;
        } catch(NullPointerException | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a code file name to an asset path. Codes whose asset names differ are mapped one by
     * one; any other name is treated as night when it starts with "n", which is then stripped. For
     * example, "nbkn.png" gives "icons/land/night/bkn.png" and "skc.png" gives
     * "icons/land/day/skc.png".
     */
    private static String toIconPath(String input) {
        if (input == null) return null;

        if (input.equals("ip.png")) return "icons/land/day/sleet.png";
        if (input.equals("nip.png")) return "icons/land/night/sleet.png";
        if (input.equals("tor.png")) return "icons/land/day/tornado.png";
        if (input.equals("ntor.png")) return "icons/land/night/tornado.png";
        if (input.equals("hz.png")) return "icons/land/day/haze.png";
        if (input.equals("nhz.png")) return "icons/land/night/haze.png";
        if (input.equals("fg.png")) return "icons/land/day/fog.png";
        if (input.equals("nfg.png")) return "icons/land/night/fog.png";
        if (input.equals("du.png")) return "icons/land/day/dust.png";
        if (input.equals("ndu.png")) return "icons/land/night/dust.png";
        if (input.equals("fu.png")) return "icons/land/day/smoke.png";
        if (input.equals("nfu.png")) return "icons/land/night/smoke.png";
        if (input.equals("shra.png")) return "icons/land/day/rain_showers.png";
        if (input.equals("nshra.png")) return "icons/land/night/rain_showers.png";
        if (input.equals("hi_shwrs.png")) return "icons/land/day/rain_showers_hi.png";
        if (input.equals("hi_nshwrs.png")) return "icons/land/night/rain_showers_hi.png";
        if (input.equals("hi_tsra.png")) return "icons/land/day/tsra_hi.png";
        if (input.equals("hi_ntsra.png")) return "icons/land/night/tsra_hi.png";
        if (input.equals("sn.png")) return "icons/land/day/snow.png";
        if (input.equals("nsn.png")) return "icons/land/night/snow.png";
        if (input.equals("scttsra.png")) return "icons/land/day/tsra_sct.png";
        if (input.equals("nscttsra.png")) return "icons/land/night/tsra_sct.png";
        if (input.equals("ra.png")) return "icons/land/day/rain.png";
        if (input.equals("nra.png")) return "icons/land/night/rain.png";
        if (input.equals("ra_sn.png")) return "icons/land/day/rain_snow.png";
        if (input.equals("nra_sn.png")) return "icons/land/night/rain_snow.png";
        if (input.equals("raip.png")) return "icons/land/day/rain_sleet.png";
        if (input.equals("nraip.png")) return "icons/land/night/rain_sleet.png";

        // The generic rule runs only after the explicit cases, since those need renamed targets
        // such as "sn.png" becoming snow.png.
        StringBuilder sb = new StringBuilder("icons/land/");
        boolean isNight = input.startsWith("n");
        sb.append(isNight ? "night/" : "day/");
        sb.append(isNight ? input.substring(1) : input);
        return sb.toString();
    }

    /**
     * Leaves url and bitmap null; with no url, load only logs and falls back to the default
     * bitmap.
     */
    public Icon() {

    }

    /**
     * The values are divisors, not pixels: composeBitmaps computes iconSize divided by the value,
     * so a negative divisor moves the left half leftward. With iconSize 80, "tsra.png" (-8) shifts
     * by -10 px, and "wind_skc.png" (-12) by -6 px under integer division.
     */
    private static Map buildOffsets() {
        Map map = new HashMap();
        map.put("du.png",           -4);
        map.put("ndu.png",          -4);
        map.put("fg.png",           -2);
        map.put("nfg.png",          -2);
        map.put("fzra.png",         -5);
        map.put("nfzra.png",        -5);
        map.put("fzra_sn.png",      -4);
        map.put("nfzra_sn.png",     -4);
        map.put("hi_shwrs.png",     -2);
        map.put("hi_nshwrs.png",    -2);
        map.put("mix.png",          -4);
        map.put("nmix.png",         -4);
        map.put("ra.png",           -3);
        map.put("nra.png",          -3);
        map.put("ra_fzra.png",      -3);
        map.put("nra_fzra.png",     -3);
        map.put("raip.png",         -4);
        map.put("nraip.png",        -4);
        map.put("ra_sn.png",        -4);
        map.put("nra_sn.png",       -4);
        map.put("scttsra.png",      -4);
        map.put("nscttsra.png",     -4);
        map.put("shra.png",         -6);
        map.put("nshra.png",        -6);
        map.put("tsra.png",         -8);
        map.put("ntsra.png",        -8);
        map.put("wind_bkn.png",     -12);
        map.put("wind_few.png",     -12);
        map.put("wind_ovc.png",     -12);
        map.put("wind_sct.png",     -12);
        map.put("wind_skc.png",     -12);
        map.put("nwind_bkn.png",    -12);
        map.put("nwind_few.png",    -12);
        map.put("nwind_ovc.png",    -12);
        map.put("nwind_sct.png",    -12);
        map.put("nwind_skc.png",    -12);
        return Collections.unmodifiableMap(map);
    }

    // Divisors of the icon size that shift the left half of a split icon, keyed by file name.
    private static final Map overlapOffsets = buildOffsets();

    /**
     * Fills bitmap from url. A null url leaves it null; a direct image goes to downloadPngIcon.
     * Otherwise the icon comes from local assets, built as a compound icon when the path holds a
     * slash. If that throws or yields null, IOManager.fetchSecureBitmap fetches the URL. The
     * calling load methods substitute defaultBitmap when everything fails.
     */
    private void downloadIcon(Context context) {
        if (url==null) {
            bitmap = null;
            android.util.Log.d("Icon", "downloadIcon: icon url is null");
        } else if (isDirectImage(url)) {
            downloadPngIcon(context);
        } else {
            Stopwatch stopwatch = new Stopwatch();
            stopwatch.start();

            try {
                if (hasNestedPath(url)) {
                    bitmap = loadCompoundIcon(url, context);
                } else {
                    bitmap = loadIconBitmap(url, context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bitmap == null) {
                bitmap = IOManager.fetchSecureBitmap(url);
            }

            android.util.Log.d("Icon", stopwatch.elapsedMillis() + " for " + url);
        }
    }

    /**
     * Tries local assets first: DualImage.php URLs become split icons through loadDualIcon, and
     * other URLs become single icons through loadPngBitmap.
     */
    private void downloadPngIcon(Context context) {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        try {
            if (url.contains("DualImage.php?")) {
                bitmap = loadDualIcon(url, context);
            } else {
                bitmap = loadPngBitmap(url, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            // The url field itself is rewritten here, so getUrl and the log line afterwards show
            // the https form.
            url = url.replace("http:", "https:");
            bitmap = IOManager.fetchBitmap(url);
        }

        // DualImage URLs get one last fetch, with "forecast" replaced by "dualicons-forecast".
        if (bitmap == null && url.contains("DualImage.php?")) {
            bitmap =  IOManager.fetchBitmap(url.replace("forecast", "dualicons-forecast"));
        }

        android.util.Log.d("Icon", stopwatch.elapsedMillis() + " for " + url);
    }

    /**
     * Composites a split icon onto a pooled or new bitmap. The halves are compared by reference:
     * when left and right are the same object, as the callers arrange for equal base names, one
     * image fills the icon, no divider is drawn and the right overlay sits unshifted. Otherwise
     * the left half is shifted by its overlapOffsets divisor and the right half starts at
     * iconSize/2. Returns null on NullPointerException or OutOfMemoryError.
     */
    private static Bitmap composeBitmaps(Bitmap left,
                                         Bitmap right,
                                         Bitmap leftOverlay,
                                         Bitmap rightOverlay,
                                         boolean shouldAddArrow,
                                         String separatorOffsetKey,
                                         boolean increaseDividerSpacing) {
        try {
            Bitmap result;
            if (bitmapPool!=null && !bitmapPool.isEmpty()) {
                result = (Bitmap)bitmapPool.remove(0);
            } else {
                result = Bitmap.createBitmap(iconSize, iconSize, pixelConfig);
            }

            Canvas canvas = new Canvas(result);
            Matrix noTransform = new Matrix();

            if (left==right) {
                canvas.drawBitmap(left, noTransform, null);
            } else {
                float separatorOffset = 0;
                if (overlapOffsets.containsKey(separatorOffsetKey)) {
                    // Integer division of iconSize by the divisor; a key missing from the map
                    // leaves the offset at 0.
                    separatorOffset = iconSize / (Integer)overlapOffsets.get(separatorOffsetKey);
                }
                canvas.drawBitmap(left, separatorOffset, 0, null);
            }

            // The left overlay and its banner go down before the right half, so the right image
            // covers any part that reaches past the middle.
            if (leftOverlay != null) {
                canvas.drawBitmap(bannerOverlay, noTransform, null);
                canvas.drawBitmap(leftOverlay, noTransform, null);
            }

            if (left != right) {
                canvas.drawBitmap(right, iconSize/2, 0, null);
            }

            if (rightOverlay != null) {
                if (left!=right) {
                    canvas.drawBitmap(bannerOverlay, iconSize/2, 0, null);
                    // With iconSize 80, the right overlay starts at about 47.1 px when
                    // increaseDividerSpacing is set, and at 53.3 px when it is not.
                    float rightOffset = increaseDividerSpacing ? iconSize/1.7f : iconSize/1.5f;
                    canvas.drawBitmap(rightOverlay, rightOffset, 0, null);
                } else {
                    canvas.drawBitmap(rightOverlay, noTransform, null);
                }
            }

            // Divider and arrow are drawn last so they sit above both halves and their overlays.
            if (left != right) canvas.drawBitmap(dividerOverlay, noTransform, null);
            if (shouldAddArrow) {
                canvas.drawBitmap(arrowOverlay, noTransform, null);
            }
            return result;
        } catch (NullPointerException | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new bitmap the size of input, with cornerBadge scaled into the rightmost third and
     * bottom quarter; a 90x80 input gets the rect (60,60)-(90,80). Needs initResources to have
     * loaded cornerBadge, and returns null for null input.
     */
    public static Bitmap addCornerBadge(Bitmap input) {
        if (input==null) return null;

        Bitmap result = Bitmap.createBitmap(input.getWidth(), input.getHeight(), pixelConfig);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(input, new Matrix(), null);

        Rect trgRect = new Rect();
        trgRect.set(input.getWidth() - input.getWidth()/3, input.getHeight() - input.getHeight()/4, input.getWidth(), input.getHeight());
        canvas.drawBitmap(cornerBadge, null, trgRect, null);
        return result;
    }

    /**
     * Drops ".png" (4 characters) and the coverage digits, then adds ".png" back: "ra70.png" with
     * "70" becomes "ra.png".
     */
    private static String stripSuffixCode(String basePath, String coverage) {
        return basePath.substring(0, basePath.length()-4-coverage.length()) + ".png";
    }

    /**
     * Builds a split icon from a path such as "rain,60/sct,20". The left base "rain" decodes into
     * leftCache and the right base "sct" into rightCache. The coverages 60 and 20 differ by 40, so
     * an arrow is added, and the overlays "60l.png" and "20l.png" are drawn. Equal bases reuse the
     * left bitmap, and then the right overlay uses its "r" variant.
     */
    private static synchronized Bitmap loadCompoundIcon(String url, Context context) {
        String path = extractPath(url);
        String leftSegment = beforeFirstSlash(path);
        String rightSegment = stripFirstSegment(path);
        String leftBase = beforeComma(leftSegment);
        String rightBase = beforeComma(rightSegment);

        Bitmap leftBmp = IOManager.decodeAssetReusing(leftCache, buildIconPath(url, leftBase), context);
        Bitmap rightBmp = leftBase.equals(rightBase)
                ? leftBmp
                : IOManager.decodeAssetReusing(rightCache, buildIconPath(url, rightBase), context);
        if (leftBmp == null || rightBmp == null) return null;

        String leftCov = afterComma(leftSegment);
        String rightCov = afterComma(rightSegment);
        // Only a right coverage of exactly "100" moves the right overlay to iconSize/1.7.
        boolean widerSpacing = rightCov != null && rightCov.equals("100");
        boolean showArrow = absoluteDifference(leftCov, rightCov) >= 30;

        // Only coverage strings of two or three characters get an overlay, so "5" or "1000" draws
        // none.
        Bitmap leftOlay = (leftCov != null && (leftCov.length() == 2 || leftCov.length() == 3))
                ? IOManager.decodeAssetReusing(leftOverlayCache, "icons/overlays/" + leftCov + "l.png", context)
                : null;

        String rk = (leftBmp == rightBmp) ? "r.png" : "l.png";
        Bitmap rightOlay = (rightCov != null && (rightCov.length() == 2 || rightCov.length() == 3))
                ? IOManager.decodeAssetReusing(rightOverlayCache, "icons/overlays/" + rightCov + rk, context)
                : null;
        // The left base plus ".png" is the key into overlapOffsets.
        return composeBitmaps(leftBmp, rightBmp, leftOlay, rightOlay, showArrow, leftBase + ".png", widerSpacing);
    }

    /**
     * Composes the same way as loadCompoundIcon, but reads its codes from DualImage.php query
     * parameters: i and j hold the left and right codes, ip and jp the coverage values. 14 is the
     * length of "DualImage.php?", and the appended "&" ends the last parameter like the others.
     * Divider spacing is never widened here.
     */
    private static synchronized Bitmap loadDualIcon(String url, Context context) {
        String afterI = url.substring(url.lastIndexOf("DualImage.php?") + 14) + "&";
        String leftCode = toIconPath(TextHelper.substringBetweenFrom(afterI, "i=", "&", 0) + ".png");
        String rightCode = toIconPath(TextHelper.substringBetweenFrom(afterI, "j=", "&", 0) + ".png");
        if (leftCode.equals(".png") || rightCode.equals(".png")) return null;

        Bitmap leftBmp = IOManager.decodeAssetReusing(leftCache, leftCode, context);
        Bitmap rightBmp = leftCode.equals(rightCode)
                ? leftBmp
                : IOManager.decodeAssetReusing(rightCache, rightCode, context);
        if (leftBmp == null || rightBmp == null) return null;

        String leftRain = TextHelper.substringBetweenFrom(afterI, "ip=", "&", 0);
        String rightRain = TextHelper.substringBetweenFrom(afterI, "jp=", "&", 0);
        boolean showArrow = absoluteDifference(leftRain, rightRain) >= 30;

        Bitmap leftOlay = (leftRain != null && (leftRain.length() == 2 || leftRain.length() == 3))
                ? IOManager.decodeAssetReusing(leftOverlayCache, "icons/overlays/" + leftRain + "l.png", context)
                : null;

        String rk = (leftBmp == rightBmp) ? "r.png" : "l.png";
        Bitmap rightOlay = (rightRain != null && (rightRain.length() == 2 || rightRain.length() == 3))
                ? IOManager.decodeAssetReusing(rightOverlayCache, "icons/overlays/" + rightRain + rk, context)
                : null;
        return composeBitmaps(leftBmp, rightBmp, leftOlay, rightOlay, showArrow,
                TextHelper.substringBetweenFrom(afterI, "i=", "&", 0) + ".png", false);
    }

    /**
     * Text before the first slash; throws StringIndexOutOfBoundsException when there is no slash,
     * which is why callers check hasNestedPath first.
     */
    public static String beforeFirstSlash(String input) {
        return input.substring(0, input.indexOf("/"));
    }

    /**
     * Null or comma-free input is returned unchanged; "sct,40" gives "sct".
     */
    public static String beforeComma(String input) {
        if (hasComma(input)) {
            return input.substring(0, input.indexOf(","));
        } else {
            return input;
        }
    }

    /**
     * Takes effect at the next initResources call; a pool or buffers that already exist are left
     * as they are.
     */
    public static void setPoolEnabled(boolean enabled) {
        poolEnabled = enabled;
    }

    /**
     * Case-insensitive reverse lookup where the first matching row wins, so "Fair" gives
     * "skc.png", not "nskc.png". Returns null when nothing matches; description must be non-null.
     */
    public static String iconFromDescription(String description) {
        for (int i=0; i<codeDescriptions.length; i++) {
            if (description.equalsIgnoreCase(codeDescriptions[i][1])) {
                return codeDescriptions[i][0] + ".png";
            }
        }
        return null;
    }

    /**
     * At night the code gets an "n" prefix unless the text itself is one of specialKeys: "rain"
     * gives "nrain.png", but "haze" gives "haze.png". text must be non-null.
     */
    public static String iconFromText(String text, boolean isDay) {
        for (int i=0; i<conditionTable.length; i++) {
            if (text.equalsIgnoreCase(conditionTable[i][0])) {
                if (isDay || !isStandardCode(text)) {
                    return conditionTable[i][1] + ".png";
                } else {
                    return "n" + conditionTable[i][1] + ".png";
                }
            }
        }
        return null;
    }

    /**
     * Returns the text between "/day/" or "/night/" and either "?" or the end of the URL; "/day/"
     * is checked first. ".../day/sct,40?size=small" gives "sct,40", and a URL with neither marker
     * gives null.
     */
    public static String extractPath(String url) {
        int end = hasQuery(url) ? url.indexOf("?") : url.length();
        if (isDay(url)) {
            return url.substring(url.indexOf("/day/")+5, end);
        } else if (isNight(url)) {
            return url.substring(url.indexOf("/night/")+7, end);
        } else {
            return null;
        }
    }

    /**
     * A night URL with base "bkn" gives "icons/land/night/bkn.png", while base "hot" stays in day/
     * because specialKeys lists it.
     */
    private static String buildIconPath(String url, String baseName) {
        String region = isMarine(url) && hasMarineVariant(baseName) ? "marine/" : "land/";
        String timeOfDay = isNight(url) && isStandardCode(baseName) ? "night/" : "day/";
        return "icons/" + region + timeOfDay + baseName + ".png";
    }

    /**
     * Decodes the default on first use and touches no other resource, unlike initResources.
     */
    public static Bitmap loadDefaultBitmap(Context context) {
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(context.getResources(), Drawables.defaultIcon);
        }
        return defaultBitmap;
    }

    /**
     * Display text for a condition; "" when nothing matches.
     */
    public static String descriptionOfText(String text) {
        for (int i=0; i<conditionTable.length; i++) {
            if (text.equalsIgnoreCase(conditionTable[i][0])) {
                return conditionTable[i][2];
            }
        }
        return "";
    }

    /**
     * Trimmed text after the first comma, or null when there is no comma or only spaces follow it;
     * "sct, 40" gives "40".
     */
    public static String afterComma(String input) {
        if (!hasComma(input)) return null;

        String after = input.substring(input.indexOf(",")+1).trim();
        if (after.equals("")) {
            return null;
        } else {
            return after;
        }
    }

    /**
     * "100.png" gives "100"; any other name ending in "0.png" gives the character six from the end
     * plus "0", so "ra70.png" gives "70". Every other name gives null.
     */
    private static String extractCoverage(String filename) {
        String suffix = null;
        if (filename.endsWith("100.png")) {
            suffix = "100";
        } else if (filename.endsWith("0.png")) {
            suffix = filename.charAt(filename.length()-6) + "0";
        }
        return suffix;
    }

    public String getDescription() {
        // The extension is removed only when the last dot is past index 1 and followed by at least
        // three characters. The row with the longest code that is a suffix of the key wins. For
        // example, ".../fog.png" gives "Fog/mist".
        final String key = url.lastIndexOf(".") > 1 && url.lastIndexOf(".") < url.length()-3
                ? url.substring(0, url.lastIndexOf(".")) : url;
        String best = "";
        int bestLength = -1;
        for (int i=0; i<fileNameDescriptions.length; i++) {
            // The strict comparison keeps the first of equally long matches. ".../wind_skc.png"
            // ends with both "skc" and "wind_skc", and the 8-character row wins with "Fair/clear
            // and windy". Returns "" when nothing matches; url must be non-null.
            if (key.endsWith(fileNameDescriptions[i][0]) && fileNameDescriptions[i][0].length() > bestLength) {
                bestLength = fileNameDescriptions[i][0].length();
                best = fileNameDescriptions[i][1];
            }
        }
        return best;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasUrl() {
        return url!=null;
    }

    public boolean hasBitmap() {
        return bitmap!=null;
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Reference comparison; true after a failed load installed the default, and also when both are
     * null.
     */
    public boolean isDefaultBitmap() {
        return bitmap == defaultBitmap;
    }

    /**
     * Checks only url and the flag, so it is also true when a bitmap is already loaded.
     */
    public boolean needsLoad() {
        return hasUrl() && !isLoading();
    }

    /**
     * Loads on the calling thread. If a bitmap already exists, or another load holds the flag, it
     * returns at once without waiting.
     */
    public void load(Context context) {
        initResources(context);
        if (bitmap==null && loading.compareAndSet(false, true)) {
            downloadIcon(context);
            if (bitmap==null) bitmap = defaultBitmap;
            loading.set(false);
        }
    }

    public void loadIntoView(final ImageView image) {
        loadIntoViewWithCallback(image, null);
    }

    public void loadIntoViewWithCallback(final ImageView image, final Runnable callback) {
        loadIntoViewsWithCallback(new ImageView[] {image}, callback);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the callback runs there once the
     * background download finishes. If a bitmap already exists, the callback runs immediately on
     * this thread. If another load is in progress, this call's callback never runs.
     */
    public void loadInBackground(final Runnable callback, final Context context) {
        initResources(context);

        final Handler handler = new Handler();

        if (bitmap==null && loading.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                public void run() {
                    downloadIcon(context);
                    if (bitmap==null) bitmap = defaultBitmap;
                    loading.set(false);
                    if (callback!=null) handler.post(callback);
                }
            }).start();
        } else if (bitmap!=null && callback!=null) {
            callback.run();
        }
    }

    /**
     * images must hold at least one view, whose context drives initResources and the download.
     * applyView falls back to the default bitmap, shares one rounded drawable with a 4 px radius
     * across all views, clears the flag, then runs the callback. If a load is already in progress,
     * this call does nothing.
     */
    public void loadIntoViewsWithCallback(final ImageView[] images, final Runnable callback) {
        initResources(images[0].getContext());

        final Runnable applyView = new Runnable() {
            public void run() {
                if (bitmap == null) bitmap = defaultBitmap;

                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(images[0].getResources(), bitmap);
                drawable.setCornerRadius(4.0f);
                for (ImageView image: images) {
                    image.setImageDrawable(drawable);
                }

                loading.set(false);
                if (callback != null) callback.run();
            }
        };

        if (loading.compareAndSet(false, true)) {
            if (bitmap!=null) {
                // The flag is also taken when a bitmap exists; applyView runs synchronously here
                // and clears it.
                applyView.run();
            } else {
                final Handler handler = new Handler();
                // Downloads off the caller's thread, then posts applyView back to the handler's
                // thread, since views must be updated on the thread that owns them.
                new Thread(new Runnable() {
                    public void run() {
                        downloadIcon(images[0].getContext());
                        handler.post(applyView);
                    }
                }).start();
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A 80 px bitmap at scale 0.5 becomes 40x40 with filtering. With no bitmap, defaultBitmap is
     * returned unscaled; on OutOfMemoryError the result is null.
     */
    public Bitmap getScaledBitmap(float scale) {
        Bitmap result;
        if (bitmap==null) {
            result = defaultBitmap;
        } else {
            try {
                result = Bitmap.createScaledBitmap(
                        bitmap, (int)(bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * A non-null bitmap makes every load method skip downloading.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Does not clear bitmap, so a previously loaded image stays until setBitmap(null).
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only url is written; bitmap and the loading flag are not, so the receiving side must load
     * again.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
    }

    /**
     * Reads back only the url written by writeToParcel; bitmap stays null until a load runs.
     */
    public Icon(Parcel in) {
        this.url = in.readString();
    }

}
