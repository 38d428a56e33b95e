/*
 * Routes map-layer requests by path: WMS GetMap, GetCapabilities and GetFeatureInfo under a
 * workspace, ArcGIS REST service info, multidimensional info and export, and the two tile paths,
 * with frame times built from maplayer records counted from the current time.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map layer services the Maps tab reads (not the real services): the nowCOAST WMS, the
 * map services' image export and time info, the Mesonet tile cache and the colorized satellite tiles. Written
 * from the app's callers (NowCoastTileProvider, AlertsLoader, AbstractWeatherLayer, MesonetTileProvider,
 * ColorizedSatelliteProvider). A map is a renderer, so every image is a plain tile: a 256x256 PNG of one
 * translucent solid colour derived from the layer's name. Frame times come from the data file's maplayer
 * records, counted from now; alerts at a point from its alert areas, as /alerts/active gives them.
 * <ul>
 * <li>/{workspace}/ows?...REQUEST=GetMap&LAYERS=...: the layer's tile;
 * <li>/{workspace}/ows?...REQUEST=GetCapabilities: the workspace's layers, each with its time dimension;
 * <li>/alerts/ows?...REQUEST=GetFeatureInfo&QUERY_LAYERS=watches_warnings_advisories: the alerts at the point;
 * <li>/{folder}/rest/services/{service}/{dataset}/{type}/?f=pjson: the dataset's time extent;
 * <li>.../{type}/multiDimensionalInfo?f=pjson (ImageServer): the dataset's times;
 * <li>.../{type}/export or exportImage?f=image&layers=show:...: the layer's tile;
 * <li>/cache/tile.py/1.0.0/{layer}/{z}/{x}/{y}.png and /arcgis/rest/services/{service}/MapServer/tile/{z}/{y}/{x}: tiles.
 * </ul>
 */
final class MapServicesStandIn implements WeatherServiceStandIn.Family {
    private static final int SIZE = 256;
    private static final Pattern WMS = Pattern.compile("/(\\w+)/ows");
    private static final Pattern REST = Pattern.compile(
            "/(\\w+)/rest/services/(\\w+)/(\\w+)/(ImageServer|MapServer)/(|export|exportImage|multiDimensionalInfo)");
    private static final Pattern MESONET = Pattern.compile("/cache/tile\\.py/1\\.0\\.0/([\\w.-]+)/\\d+/\\d+/\\d+\\.png");
    private static final Pattern TILE = Pattern.compile("/arcgis/rest/services/([\\w/]+)/MapServer/tile/\\d+/\\d+/\\d+");
    private static final DateTimeFormatter WMS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    private final WeatherServiceStandIn service;
    private final Map<String, byte[]> tiles = new ConcurrentHashMap<>();

    MapServicesStandIn(WeatherServiceStandIn service) {
        this.service = service;
    }

    @Override
    public WeatherServiceStandIn.Answer answer(String method, String path, String query, byte[] body) throws IOException {
        Map<String, String> params = params(query);
        Matcher m;
        if ((m = WMS.matcher(path)).matches()) {
            String request = params.getOrDefault("REQUEST", "");
            if (request.equalsIgnoreCase("GetMap") && params.containsKey("LAYERS"))
                return png(params.get("LAYERS"));
            if (request.equalsIgnoreCase("GetCapabilities"))
                return capabilities(m.group(1));
            if (request.equalsIgnoreCase("GetFeatureInfo") && m.group(1).equals("alerts")
                    && "watches_warnings_advisories".equals(params.get("QUERY_LAYERS")))
                return featureInfo(params);
            return null;
        }
        if ((m = REST.matcher(path)).matches()) {
            String folder = m.group(1) + "/" + m.group(2), dataset = m.group(3), type = m.group(4);
            switch (m.group(5)) {
                case "":
                    return "pjson".equals(params.get("F")) ? timeInfo(folder, dataset) : null;
                case "multiDimensionalInfo":
                    return "pjson".equals(params.get("F")) && type.equals("ImageServer") ? dimensions(folder, dataset) : null;
                default:
                    return "image".equals(params.get("F")) ? png(folder + "/" + dataset + "/" + params.getOrDefault("LAYERS", "")) : null;
            }
        }
        if ((m = MESONET.matcher(path)).matches() || (m = TILE.matcher(path)).matches())
            return png(m.group(1));
        return null;
    }

    /** The query's parameters by their upper-case names, decoded. */
    private static Map<String, String> params(String query) {
        Map<String, String> params = new TreeMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq).toUpperCase(Locale.US),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    /** The layer's plain tile: one translucent colour, its hue from the name. */
    private WeatherServiceStandIn.Answer png(String layer) throws IOException {
        // Unlike a real WMS or tile server, the image ignores BBOX, WIDTH, HEIGHT, TIME and the
        // tile indexes: each layer name gets one 256x256 translucent colour, cached in tiles so
        // every later request for that name returns the same bytes.
        byte[] bytes = tiles.get(layer);
        if (bytes == null) {
            Color hue = Color.getHSBColor(Math.floorMod(layer.hashCode(), 360) / 360f, 0.8f, 0.9f);
            BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            int argb = 0x80 << 24 | (hue.getRGB() & 0xffffff);
            for (int y = 0; y < SIZE; y++)
                for (int x = 0; x < SIZE; x++)
                    image.setRGB(x, y, argb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            bytes = out.toByteArray();
            tiles.put(layer, bytes);
        }
        return new WeatherServiceStandIn.Answer(200, "image/png", bytes);
    }

    /** The maplayer records of a workspace or folder/service, and of one layer or dataset if named. */
    private List<String[]> layers(String owner, String layer) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : service.records("maplayer"))
            if (r[1].equals(owner) && (layer == null || r[2].equals(layer) || r[2].equals("*")))
                found.add(r);
        return found;
    }

    /** A record's frame times in epoch milliseconds, oldest first: every step minutes, on the step, from first to last. */
    private static long[] frames(String[] layer) {
        long step = Long.parseLong(layer[3]) * 60000L, first = Long.parseLong(layer[4]) * 60000L, last = Long.parseLong(layer[5]) * 60000L;
        long now = System.currentTimeMillis() / step * step;
        long[] times = new long[(int) ((last - first) / step) + 1];
        for (int i = 0; i < times.length; i++)
            times[i] = now + first + i * step;
        return times;
    }

    private static String wmsTime(long millis) {
        return WMS_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    private WeatherServiceStandIn.Answer capabilities(String workspace) {
        List<String[]> layers = layers(workspace, null);
        if (layers.isEmpty())
            return null;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WMS_Capabilities version=\"1.3.0\">"
                + "<Service><Name>WMS</Name><Title>" + workspace + "</Title></Service><Capability><Request><GetMap><Format>image/png</Format>"
                + "</GetMap></Request><Layer><Title>" + workspace + "</Title><CRS>EPSG:3857</CRS>");
        for (String[] layer : layers) {
            long[] times = frames(layer);
            int step = Integer.parseInt(layer[3]);
            xml.append("<Layer queryable=\"1\" opaque=\"0\"><Name>").append(layer[2]).append("</Name><Title>").append(layer[2])
                    .append("</Title><Dimension name=\"time\" units=\"ISO8601\" default=\"").append(wmsTime(times[times.length - 1]))
                    .append("\" nearestValue=\"1\">").append(wmsTime(times[0])).append("/").append(wmsTime(times[times.length - 1]))
                    .append(step % 60 == 0 ? "/PT" + step / 60 + "H" : "/PT" + step + "M").append("</Dimension></Layer>");
        }
        xml.append("</Layer></Capability></WMS_Capabilities>\n");
        return WeatherServiceStandIn.Answer.text("text/xml", xml.toString());
    }

    private WeatherServiceStandIn.Answer timeInfo(String folder, String dataset) {
        List<String[]> layers = layers(folder, dataset);
        if (layers.isEmpty())
            return null;
        long[] times = frames(layers.get(0));
        // currentVersion is fixed at 10.91 here, where a real server reports its own version.
        return json("{\n  \"currentVersion\": 10.91,\n  \"name\": " + WeatherServiceStandIn.q(folder + "/" + dataset)
                + ",\n  \"timeInfo\": {\n    \"timeExtent\": [\n      " + times[0] + ",\n      " + times[times.length - 1]
                + "\n    ],\n    \"timeReference\": null,\n    \"defaultTimeInterval\": " + layers.get(0)[3]
                + ",\n    \"defaultTimeIntervalUnits\": \"esriTimeUnitsMinutes\"\n  }\n}\n");
    }

    private WeatherServiceStandIn.Answer dimensions(String folder, String dataset) {
        List<String[]> layers = layers(folder, dataset);
        if (layers.isEmpty())
            return null;
        long[] times = frames(layers.get(0));
        String values = Arrays.toString(times).replace("[", "").replace("]", "");
        return json("{\n  \"multidimensionalInfo\": {\n    \"variables\": [\n      {\n        \"name\": " + WeatherServiceStandIn.q(dataset)
                + ",\n        \"dimensions\": [\n          {\n            \"name\": \"StdTime\",\n            \"unit\": \"ISO8601\",\n"
                + "            \"values\": [" + values + "],\n            \"hasRegularIntervals\": true,\n"
                + "            \"extent\": [" + times[0] + ", " + times[times.length - 1] + "]\n          }\n        ]\n      }\n    ]\n  }\n}\n");
    }

    /** The point the query's pixel I,J stands for in its CRS:84 box, and the alert areas holding it. */
    private WeatherServiceStandIn.Answer featureInfo(Map<String, String> params) {
        String[] box = params.get("BBOX").split(",");
        double west = Double.parseDouble(box[0]), south = Double.parseDouble(box[1]), east = Double.parseDouble(box[2]), north = Double.parseDouble(box[3]);
        double width = Double.parseDouble(params.get("WIDTH")), height = Double.parseDouble(params.get("HEIGHT"));
        double lon = west + (Double.parseDouble(params.get("I")) + 0.5) / width * (east - west);
        double lat = north - (Double.parseDouble(params.get("J")) + 0.5) / height * (north - south);
        int count = Integer.parseInt(params.getOrDefault("FEATURE_COUNT", "1"));
        // Issuance and onset are always the current UTC hour and expiration and ends twelve hours
        // later, whatever the alert, where a real service gives each alert's own times.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(java.time.temporal.ChronoUnit.HOURS);
        StringBuilder features = new StringBuilder();
        int n = 0;
        for (String[] a : service.alertsAt(lat, lon)) {
            if (n == count)
                break;
            // The geometry is only the rectangle spanned by the record's fields 3 to 6, written in
            // lon,lat order and closed by repeating the first corner, not an alert's issued
            // polygon.
            String[] corners = {a[4] + "," + a[3], a[6] + "," + a[3], a[6] + "," + a[5], a[4] + "," + a[5], a[4] + "," + a[3]};
            features.append(n > 0 ? "," : "").append("{\"type\":\"Feature\",\"id\":\"watches_warnings_advisories.").append(++n)
                    .append("\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[").append(String.join("],[", corners)).append("]]]}")
                    .append(",\"properties\":{\"prod_type\":").append(WeatherServiceStandIn.q(a[1]))
                    .append(",\"cap_id\":").append(WeatherServiceStandIn.q(WeatherServiceStandIn.alertId(a, now)))
                    .append(",\"issuance\":").append(WeatherServiceStandIn.q(WeatherServiceStandIn.iso(now)))
                    .append(",\"onset\":").append(WeatherServiceStandIn.q(WeatherServiceStandIn.iso(now)))
                    .append(",\"expiration\":").append(WeatherServiceStandIn.q(WeatherServiceStandIn.iso(now.plusHours(12))))
                    .append(",\"ends\":").append(WeatherServiceStandIn.q(WeatherServiceStandIn.iso(now.plusHours(12)))).append("}}");
        }
        return json("{\"type\":\"FeatureCollection\",\"features\":[" + features + "],\"totalFeatures\":\"unknown\",\"numberReturned\":" + n
                + ",\"timeStamp\":" + WeatherServiceStandIn.q(WeatherServiceStandIn.iso(ZonedDateTime.now(ZoneOffset.UTC))) + ",\"crs\":null}");
    }

    private static WeatherServiceStandIn.Answer json(String body) {
        return WeatherServiceStandIn.Answer.text("application/json", body);
    }
}
