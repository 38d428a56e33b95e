/*
 * Static helpers that load app assets, point into public storage and fetch network resources,
 * turning each into a Bitmap, text, JSON or a DOM Document. Every network method opens an
 * instrumented HttpURLConnection and applies the shared static timeouts. Where asked, it also
 * sends a User-Agent built from userAgentBase plus userAgentSuffix, then reads the response and
 * disconnects in finally. Failures are printed or logged and swallowed, so callers get null
 * instead of an exception; a refused map tile gives the shared blank tile. Changing the static
 * fields at the bottom affects every later request.
 */
package app.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import weather.tiles.MapTileProvider;

/**
 * Being abstract, the class cannot be instantiated; every member is static and used through the
 * class name.
 */
abstract public class IOManager {
    /**
     * Only a non-null, mutable bitmap can serve as the decode target for inBitmap reuse.
     */
    private static boolean isMutableBitmap(Bitmap bm) {
        return bm != null && bm.isMutable();
    }

    /**
     * Returns a reader over the asset, decoded with the platform default charset, that the caller
     * must close. A missing asset or other error is printed and yields null.
     */
    public static BufferedReader openAssetReader(String filename, Context context) {
        try {
            AssetManager assets = context.getAssets();
            return new BufferedReader(new InputStreamReader(assets.open(filename)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes an asset, reusing b's pixel memory when b is mutable. If decoding into b throws, for
     * instance because the new image cannot fit b, the asset is reopened and decoded into a fresh
     * bitmap. Reopening is needed because try-with-resources has already closed the first stream.
     */
    public static Bitmap decodeAssetReusing(Bitmap b, String filename, Context context) {
        try {
            AssetManager assets = context.getAssets();
            if (isMutableBitmap(b)) {
                try (InputStream in = assets.open(filename)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inBitmap = b;
                    return BitmapFactory.decodeStream(in, null, options);
                } catch (Exception e) {
                    try (InputStream in = assets.open(filename)) {
                        return BitmapFactory.decodeStream(in);
                    }
                }
            } else {
                try (InputStream in = assets.open(filename)) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        } catch (OutOfMemoryError | Exception e) {
            // OutOfMemoryError is caught alongside exceptions, so a large image yields null rather
            // than ending the process.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Plain decode with no reuse; returns null when the asset is missing, cannot be decoded or
     * runs out of memory.
     */
    public static Bitmap decodeAsset(String filename, Context context) {
        try {
            AssetManager assets = context.getAssets();
            try (InputStream in = assets.open(filename)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends a newline after every line read, so CRLF endings become LF and the result ends with
     * a newline. An empty asset gives an empty string; errors give null.
     */
    public static String readAssetText(String filename, Context context) {
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager assets = context.getAssets();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(assets.open(filename)))) {
                String line = in.readLine();
                while (line != null) {
                    sb.append(line).append("\n");
                    line = in.readLine();
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads and decodes an image, always sending the User-Agent. An error status makes
     * getInputStream throw, and that, like undecodable data or running out of memory, returns
     * null.
     */
    public static Bitmap fetchBitmap(String urlString) {
        Bitmap bmp = null;
        HttpURLConnection urlConnection = null;
        Log.d("IOManager", "Parsing: " + urlString);
        try {
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestProperty("User-Agent", userAgentBase + userAgentSuffix);
            InputStream in = urlConnection.getInputStream();
            bmp = BitmapFactory.decodeStream(in);
            in.close();
            urlConnection.disconnect();
        } catch (OutOfMemoryError | Exception e) {
            bmp = null;
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * Same flow as fetchBitmap but requires an HTTPS connection: a URL that opens any other kind
     * fails the cast and returns null like every other error.
     */
    public static Bitmap fetchSecureBitmap(String urlString) {
        Bitmap bmp = null;
        HttpsURLConnection urlConnection = null;
        Log.d("IOManager", "Parsing: " + urlString);
        try {
            urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestProperty("User-Agent", userAgentBase + userAgentSuffix);
            InputStream in = urlConnection.getInputStream();
            bmp = BitmapFactory.decodeStream(in);
            in.close();
            urlConnection.disconnect();
        } catch (OutOfMemoryError | Exception e) {
            bmp = null;
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * Only builds a path inside the shared public Downloads directory; nothing is created or
     * checked here.
     */
    public static File downloadsFile(String file) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file);
    }

    /**
     * Reads the whole body in 1024-char chunks and parses it as a single JSON object; agent
     * decides whether the User-Agent header is sent. An array or non-JSON body, an HTTP error
     * status or a timeout is logged with the URL and yields null.
     */
    public static JSONObject fetchJson(String urlString, boolean agent) {
        StringBuilder sb = new StringBuilder();
        InputStreamReader in = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            if (agent) {
                urlConnection.setRequestProperty("User-Agent", userAgentBase + userAgentSuffix);
            }
            in = new InputStreamReader(urlConnection.getInputStream());
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                sb.append(buff, 0, read);
            }
            Log.d("IOManager", "L=" + sb.length() + " - HTTP:" + urlString);
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.e("IOManager", "Error parsing: " + urlString, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Reading the response code first sends the request. A 403 returns the shared blank tile, so
     * callers can tell a refusal from other failures. Those others, including other error
     * statuses, return null, and undecodable data also gives null from decodeStream.
     */
    public static Bitmap fetchMapTile(String urlString, boolean agent) {
        Log.d("IOManager", "getMapTile: " + urlString);
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            if (agent) {
                urlConnection.setRequestProperty("User-Agent", userAgentBase + userAgentSuffix);
            }
            // Access refused by the tile server: report it and fall back to the blank tile
            if (urlConnection.getResponseCode() == 403) {
                Log.d("IOManager", "getMapTile: " + urlConnection.getResponseCode() + ", " + urlConnection.getResponseMessage());
                // Recorded as a non-fatal SecurityException so refusals show up in crash reporting
                // without stopping the app.
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new SecurityException("getMapTile: " + urlConnection.getResponseCode() + ", " + urlConnection.getResponseMessage()));
                return MapTileProvider.blankTile;
            }
            in = urlConnection.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            urlConnection.disconnect();
            return bmp;
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
        return null;
    }

    /**
     * Collects the stream as newline-terminated lines and closes it, so the caller's stream cannot
     * be read again afterwards; errors give null.
     */
    public static String readStreamText(InputStream in) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(in));
            String line = br.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = br.readLine();
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Allows one redirect hop and always sends the User-Agent.
     */
    public static String fetchWebPage(String urlString) {
        return fetchWebPageText(urlString, true, true);
    }

    /**
     * Like fetchWebPage but lets the caller leave out the User-Agent header.
     */
    public static String fetchWebPageWithAgent(String urlString, boolean agent) {
        return fetchWebPageText(urlString, true, agent);
    }

    /**
     * Fetches a page as text with each line newline-terminated. A 301 or 302 is followed only when
     * both followRedirect and the static followRedirects are true. The recursive call passes
     * false, so at most one hop is taken and a redirect loop cannot recurse. This covers redirects
     * the connection does not follow on its own, such as a switch between http and https.
     */
    private static String fetchWebPageText(String urlString, boolean followRedirect, boolean agent) {
        long start = System.currentTimeMillis();
        BufferedReader in = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestProperty("Accept", "text/plain");
            if (agent) {
                urlConnection.setRequestProperty("User-Agent", userAgentBase + userAgentSuffix);
            }
            // getResponseCode sends the request here, so the status is already known for the
            // redirect check below.
            Log.d("IOManager", "getWebPage: " + urlConnection.getResponseCode() + ", " + urlConnection.getResponseMessage());

            // normally, 3xx is redirect
            if (followRedirect && followRedirects) {
                int status = urlConnection.getResponseCode();

                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = urlConnection.getHeaderField("Location");
                    // A relative Location, such as a bare path, is resolved against the URL that
                    // was requested.
                    URL base = new URL(urlString);
                    URL next = new URL(base, location);  // Deal with relative URLs
                    // After the recursive fetch returns, the finally block still disconnects this
                    // first connection.
                    return fetchWebPageText(next.toExternalForm(), false, agent);
                }
            }
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line = in.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = in.readLine();
            }
            in.close();
            urlConnection.disconnect();
            // Size is in whole kilobytes of characters by integer division, so a body under 1024
            // characters logs 0K.
            Log.d("IOManager", sb.length() / 1024 + "K - " + (System.currentTimeMillis() - start) + "ms " + urlString);
            return sb.toString();
        } catch (Exception | OutOfMemoryError e) {
            Log.d("IOManager", "Error Parsing: " + urlString);
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Parses the response straight into a DOM Document with a default DocumentBuilder. Parse
     * errors are logged with the URL; they and any other failure return null.
     */
    public static Document fetchXml(String urlString) {
        HttpURLConnection urlConnection = null;
        Document doc = null;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestProperty("Accept", "text/plain");
            urlConnection.setRequestProperty("User-Agent", userAgentBase + userAgentSuffix);
            doc = builder.parse(new InputSource(urlConnection.getInputStream()));
            // getContentLength is -1 when the server sends no length, which the integer division
            // logs as 0K.
            Log.d("IOManager", urlConnection.getContentLength() / 1024 + "K - XML:" + urlString);
            return doc;
        } catch (SAXException se) {
            Log.d("IOManager", "Parsing: " + urlString);
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * True when storage is mounted either writable or read-only.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True only for the writable mounted state; read-only media gives false.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Prefix of the User-Agent header; userAgentSuffix is appended on each request that sends the
     * header, so changing either affects all later requests.
     */
    public static String userAgentBase = "Jordan Smith (developer@mail.example/555-555-0100/weather.example)";
    public static String userAgentSuffix = "";
    public static String cookies = "";
    /**
     * Timeouts in milliseconds applied to every connection: 10 seconds to connect and 15 seconds
     * for reads.
     */
    public static int connectTimeout = 10000;
    public static int readTimeout = 15000;
    /**
     * Global switch; when false, fetchWebPageText reads the body of a 301 or 302 response instead
     * of following it.
     */
    public static boolean followRedirects = true;
}
