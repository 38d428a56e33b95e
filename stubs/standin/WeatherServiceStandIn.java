package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the public weather web service the app reads (not the real service): a small HTTP server on
 * 127.0.0.1 that answers the requests of the Forecast tab's first load in the service's JSON shapes, computed
 * from the request and the places, stations and alert areas in weather-data.csv:
 * <ul>
 * <li>/points/{lat},{lon}: the nearest place's office and timezone, named after the nearest place or city record
 *     (distance and bearing from it), and a grid cell of 0.025 degrees counted from
 *     ORIGIN cells south-west of the place; a point outside the data file's covered areas answers the service's 404
 *     problem ("Data Unavailable For Requested Point");
 * <li>/gridpoints/{office}/{x},{y}/forecast: 14 day and night periods from now, temperatures from the place's
 *     seasonal normals plus a day-to-day swing and sky from a hash of the cell and date;
 * <li>/gridpoints/{office}/{x},{y}/stations: the stations nearest the cell;
 * <li>/stations/{id}/observations/latest: this hour's reading on the same curve as the forecast, with the station's
 *     coordinates;
 * <li>/alerts/active?point={lat},{lon}: the alert areas holding the point.
 * </ul>
 * Anything else answers 404, as the service does for what it doesn't know.
 */
public class WeatherServiceStandIn {
    public static final String DATA = "stubs/standin/weather-data.csv";
    static final double CELL = 0.025;
    /** The place's own cell: far enough from 0 that every covered point (out to the Aleutians) has x,y >= 0. */
    static final int ORIGIN = 2400;
    private static final Pattern POINTS = Pattern.compile("/points/(-?[\\d.]+),(-?[\\d.]+)");
    private static final Pattern GRID = Pattern.compile("/gridpoints/(\\w+)/(\\d+),(\\d+)/(forecast|stations)");
    private static final Pattern LATEST = Pattern.compile("/stations/(\\w+)/observations/latest");
    private static final Pattern POINT_QUERY = Pattern.compile("point=(-?[\\d.]+),(-?[\\d.]+)");

    /** One family of the service's requests (a class of its own under stubs/standin/): its answer, or null. */
    interface Family {
        Answer answer(String method, String path, String query, byte[] body) throws IOException;
    }

    /** A status, a content type and a body. */
    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(String body) {
            return text("application/geo+json", body);
        }

        /** A 200 answer of the type with the text in UTF-8. */
        static Answer text(String type, String body) {
            return new Answer(200, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    final List<String[]> places = new ArrayList<>();
    final List<String[]> stations = new ArrayList<>();
    final List<String[]> alerts = new ArrayList<>();
    /** Every record of the data file by its kind (first field). */
    final java.util.Map<String, List<String[]>> records = new java.util.HashMap<>();
    private final List<Family> families = new ArrayList<>();
    private final HttpServer server;
    final String base;

    private WeatherServiceStandIn(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty())
                continue;
            String[] f = line.split(",");
            records.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        places.addAll(records("place"));
        stations.addAll(records("station"));
        alerts.addAll(records("alert"));
        // the other families of requests, each in its own class
        families.add(new HourlyStandIn(this));
        families.add(new PlaceSearchStandIn(this));
        families.add(new AlertServerStandIn(this));
        families.add(new MapServicesStandIn(this));
        families.add(new ProductsStandIn(this));
        families.add(new TidesStandIn(this));
        families.add(new NoteStandIn(this));
        families.add(new PointForecastStandIn(this));
        families.add(new StationSourcesStandIn(this));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the server on the port (0: any free one) with the data file at DATA. */
    public static WeatherServiceStandIn start(int port) throws IOException {
        return new WeatherServiceStandIn(Path.of(DATA), port);
    }

    /** The data file's records of one kind, none if it has none. */
    List<String[]> records(String kind) {
        return records.getOrDefault(kind, List.of());
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] request = exchange.getRequestBody().readAllBytes();
        Answer answer = null;
        try {
            for (Family family : families)
                if (answer == null)
                    answer = family.answer(exchange.getRequestMethod(), path, query, request);
        } catch (RuntimeException e) {
            answer = null;
        }
        if (answer == null)
            answer = answer(path, query);
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer answer(String path, String query) {
        String body = null;
        try {
            Matcher m;
            if ((m = POINTS.matcher(path)).matches()) {
                double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
                if (!covered(lat, lon))
                    return new Answer(404, "application/problem+json", ("{\"title\":\"Data Unavailable For Requested Point\","
                            + "\"type\":" + q(base + "/problems/InvalidPoint") + ",\"status\":404,"
                            + "\"detail\":" + q("Unable to provide data for requested point " + m.group(1) + "," + m.group(2)) + "}")
                            .getBytes(StandardCharsets.UTF_8));
                body = points(lat, lon);
            } else if ((m = GRID.matcher(path)).matches()) {
                String[] place = office(m.group(1));
                if (place != null) {
                    double[] point = cellPoint(place, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
                    body = m.group(4).equals("forecast") ? forecast(place, point[0], point[1]) : stations(point[0], point[1]);
                }
            } else if ((m = LATEST.matcher(path)).matches()) {
                body = latest(m.group(1));
            } else if (path.equals("/alerts/active") && query != null && (m = POINT_QUERY.matcher(query)).find()) {
                body = alerts(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
            }
        } catch (RuntimeException e) {
            body = null;
        }
        return body == null ? NOT_FOUND : Answer.json(body);
    }

    static final Answer NOT_FOUND = new Answer(404, "application/problem+json",
            "{\"status\":404,\"title\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));

    private String points(double lat, double lon) {
        String[] place = nearestPlace(lat, lon);
        int x = ORIGIN + (int) Math.round((lon - num(place, 4)) / CELL), y = ORIGIN + (int) Math.round((lat - num(place, 3)) / CELL);
        String grid = base + "/gridpoints/" + place[5] + "/" + x + "," + y;
        // the point is named after the nearest town, a place or a city record
        String[] town = nearestTown(lat, lon);
        double distance = km(lat, lon, num(town, 3), num(town, 4)) * 1000;
        return "{\"id\":" + q(base + "/points/" + lat + "," + lon) + ",\"properties\":{"
                + "\"cwa\":" + q(place[5]) + ",\"gridId\":" + q(place[5]) + ",\"gridX\":" + x + ",\"gridY\":" + y
                + ",\"forecast\":" + q(grid + "/forecast") + ",\"forecastHourly\":" + q(grid + "/forecast/hourly")
                + ",\"forecastGridData\":" + q(grid) + ",\"observationStations\":" + q(grid + "/stations")
                + ",\"relativeLocation\":{\"type\":\"Feature\",\"properties\":{\"city\":" + q(town[1]) + ",\"state\":" + q(town[2])
                + ",\"distance\":{\"unitCode\":\"wmoUnit:m\",\"value\":" + Math.round(distance) + "}"
                + ",\"bearing\":{\"unitCode\":\"wmoUnit:degree_(angle)\",\"value\":" + Math.round(bearing(num(town, 3), num(town, 4), lat, lon)) + "}}}"
                + ",\"forecastZone\":" + q(base + "/zones/forecast/" + place[2] + "Z" + (100 + x % 100))
                + ",\"county\":" + q(base + "/zones/county/" + place[2] + "C" + (100 + y % 100))
                + ",\"fireWeatherZone\":" + q(base + "/zones/fire/" + place[2] + "Z" + (100 + x % 100))
                + ",\"timeZone\":" + q(place[6]) + ",\"radarStation\":" + q(place[7]) + "}}";
    }

    /** The latitude and longitude of a cell of the place's office grid. */
    static double[] cellPoint(String[] place, int x, int y) {
        return new double[]{num(place, 3) + (y - ORIGIN) * CELL, num(place, 4) + (x - ORIGIN) * CELL};
    }

    /** Whether the point lies in one of the data file's covered areas. */
    boolean covered(double lat, double lon) {
        for (String[] a : records("area"))
            if (lat >= num(a, 2) && lon >= num(a, 3) && lat <= num(a, 4) && lon <= num(a, 5))
                return true;
        return false;
    }

    /** One forecast period of the grid cell: what the grid forecast and the point forecast both give. */
    static final class Period {
        int number, temperature, sky, wind;
        boolean day;
        String name, direction, text;
        String[] words;
        ZonedDateTime start, end;
    }

    /** The cell's 14 day and night periods from now on the place's curve. */
    static List<Period> periods(String[] place, double lat, double lon) {
        ZoneId zone = ZoneId.of(place[6]);
        ZonedDateTime now = ZonedDateTime.now(zone).truncatedTo(ChronoUnit.HOURS);
        boolean day = now.getHour() >= 6 && now.getHour() < 18;
        ZonedDateTime start = now;
        List<Period> periods = new ArrayList<>();
        for (int i = 1; i <= 14; i++) {
            Period p = new Period();
            p.number = i;
            p.day = day;
            p.start = start;
            p.end = day ? start.withHour(18) : start.plusDays(start.getHour() >= 18 ? 1 : 0).withHour(6);
            ZonedDateTime date = day || start.getHour() >= 18 ? start : start.minusDays(1);
            p.temperature = (int) Math.round(day ? high(place, lat, lon, date) : low(place, lat, lon, date));
            p.sky = (int) (hash(lat, lon, date, day) % 4);
            p.words = sky(p.sky, p.temperature);
            p.wind = 3 + (int) (hash(lat, lon, date, !day) % 12);
            p.direction = COMPASS[(int) (hash(lon, lat, date, day) % 8)];
            p.name = name(i, day, date, now);
            p.text = p.words[0] + ", with a " + (day ? "high near " : "low around ") + p.temperature
                    + ". " + p.direction + " wind " + p.wind + " to " + (p.wind + 5) + " mph.";
            periods.add(p);
            start = p.end;
            day = !day;
        }
        return periods;
    }

    String forecast(String[] place, double lat, double lon) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(place[6])).truncatedTo(ChronoUnit.HOURS);
        StringBuilder periods = new StringBuilder();
        for (Period p : periods(place, lat, lon)) {
            periods.append(p.number > 1 ? "," : "").append("{\"number\":").append(p.number).append(",\"name\":").append(q(p.name))
                    .append(",\"startTime\":").append(q(iso(p.start))).append(",\"endTime\":").append(q(iso(p.end)))
                    .append(",\"isDaytime\":").append(p.day).append(",\"temperature\":").append(p.temperature)
                    .append(",\"temperatureUnit\":\"F\",\"probabilityOfPrecipitation\":{\"unitCode\":\"wmoUnit:percent\",\"value\":")
                    .append(p.sky == 3 ? "40" : "null").append("},\"windSpeed\":").append(q(p.wind + " to " + (p.wind + 5) + " mph"))
                    .append(",\"windDirection\":").append(q(p.direction))
                    .append(",\"icon\":").append(q(base + "/icons/land/" + (p.day ? "day/" : "night/") + p.words[1] + "?size=medium"))
                    .append(",\"shortForecast\":").append(q(p.words[0]))
                    .append(",\"detailedForecast\":").append(q(p.text)).append("}");
        }
        return "{\"properties\":{\"units\":\"us\",\"updated\":" + q(iso(now)) + ",\"generatedAt\":" + q(iso(now)) + ",\"periods\":[" + periods + "]}}";
    }

    static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    static String[] sky(int sky, int temperature) {
        switch (sky) {
            case 0: return new String[]{"Sunny", "skc"};
            case 1: return new String[]{"Partly Sunny", "sct"};
            case 2: return new String[]{"Mostly Cloudy", "bkn"};
            default: return temperature < 34 ? new String[]{"Chance Snow Showers", "snow,40"} : new String[]{"Chance Rain Showers", "rain_showers,40"};
        }
    }

    static String name(int number, boolean day, ZonedDateTime date, ZonedDateTime now) {
        if (number <= 2 && date.toLocalDate().equals(now.toLocalDate().minusDays(now.getHour() < 6 ? 1 : 0)))
            return day ? "Today" : "Tonight";
        String weekday = date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
        return day ? weekday : weekday + " Night";
    }

    String stations(double lat, double lon) {
        List<String[]> nearest = new ArrayList<>(stations);
        nearest.sort(Comparator.comparingDouble(s -> km(lat, lon, num(s, 3), num(s, 4))));
        StringBuilder features = new StringBuilder();
        for (int i = 0; i < Math.min(3, nearest.size()); i++) {
            String[] s = nearest.get(i);
            features.append(i > 0 ? "," : "").append("{\"id\":").append(q(base + "/stations/" + s[1]))
                    .append(",\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[").append(s[4]).append(",").append(s[3])
                    .append("]},\"properties\":{\"stationIdentifier\":").append(q(s[1])).append(",\"name\":").append(q(s[2]))
                    .append(",\"elevation\":{\"unitCode\":\"wmoUnit:m\",\"value\":").append(s[5])
                    .append("},\"timeZone\":").append(q(nearestPlace(num(s, 3), num(s, 4))[6])).append("}}");
        }
        return "{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}";
    }

    /** A station's reading of one hour: what every observation source gives for that station and hour. */
    static final class Reading {
        String[] station, place;
        ZonedDateTime time;
        double celsius, dewpoint, humidity, windKmh, pascals, visibility = 16090;
        int direction, sky;
        boolean day;
        String[] words;

        double fahrenheit() {
            return celsius * 9 / 5 + 32;
        }

        /** What was seen, without the forecast's words (Clear, Mostly Cloudy, Rain Showers ...). */
        String text() {
            return words[0].replace("Sunny", "Clear").replace("Chance ", "");
        }
    }

    /** The station's latest reading (at 54 minutes past the hour) on the same curve as the forecast, or null. */
    Reading reading(String id) {
        String[] station = stations.stream().filter(s -> s[1].equalsIgnoreCase(id)).findFirst().orElse(null);
        if (station == null)
            return null;
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(nearestPlace(num(station, 3), num(station, 4))[6]));
        ZonedDateTime time = now.getMinute() >= 54 ? now.withMinute(54) : now.minusHours(1).withMinute(54);
        return reading(station, time.truncatedTo(ChronoUnit.MINUTES));
    }

    /** The station's reading at the time (in its place's zone) on the same curve as the forecast. */
    Reading reading(String[] station, ZonedDateTime time) {
        Reading r = new Reading();
        r.station = station;
        double lat = num(station, 3), lon = num(station, 4);
        r.place = nearestPlace(lat, lon);
        r.time = time;
        double f = fahrenheit(r.place, lat, lon, time);
        double c = (f - 32) * 5 / 9, dewpoint = dewpoint(lat, lon, time, c);
        r.day = time.getHour() >= 6 && time.getHour() < 18;
        r.sky = (int) (hash(lat, lon, time, r.day) % 4);
        r.words = sky(r.sky, (int) f);
        r.celsius = round(c);
        r.dewpoint = round(dewpoint);
        r.humidity = round(humidity(c, dewpoint));
        r.windKmh = round(1.609 * (3 + hash(lat, lon, time, false) % 12));
        r.direction = (int) (45 * (hash(lon, lat, time, true) % 8));
        r.pascals = 101325 + 100 * (hash(lat, lon, time, true) % 20) - 1000;
        return r;
    }

    String latest(String id) {
        Reading r = reading(id);
        return r == null ? null : observation(r);
    }

    /** The reading as the service's observation, with the station's coordinates. */
    String observation(Reading r) {
        String[] station = r.station;
        ZonedDateTime time = r.time;
        return "{\"id\":" + q(base + "/stations/" + station[1] + "/observations/" + iso(time)) + ",\"type\":\"Feature\""
                + ",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + station[4] + "," + station[3] + "]},\"properties\":{"
                + "\"station\":" + q(base + "/stations/" + station[1]) + ",\"timestamp\":" + q(iso(time.withZoneSameInstant(ZoneOffset.UTC)))
                + ",\"textDescription\":" + q(r.text())
                + ",\"icon\":" + q(base + "/icons/land/" + (r.day ? "day/" : "night/") + r.words[1] + "?size=medium")
                + ",\"elevation\":" + value("m", num(station, 5))
                + ",\"temperature\":" + value("degC", r.celsius) + ",\"dewpoint\":" + value("degC", r.dewpoint)
                + ",\"windDirection\":" + value("degree_(angle)", r.direction)
                + ",\"windSpeed\":" + value("km_h-1", r.windKmh) + ",\"windGust\":" + value("km_h-1", Double.NaN)
                + ",\"barometricPressure\":" + value("Pa", r.pascals)
                + ",\"seaLevelPressure\":" + value("Pa", Double.NaN) + ",\"visibility\":" + value("m", r.visibility)
                + ",\"relativeHumidity\":" + value("percent", r.humidity)
                + ",\"windChill\":" + value("degC", Double.NaN) + ",\"heatIndex\":" + value("degC", Double.NaN)
                + ",\"precipitationLastHour\":" + value("mm", r.sky == 3 ? round(RAIN / 6) : 0) + "}}";
    }

    /** Millimetres of rain in six hours of a rainy period. */
    static final double RAIN = 2.5;

    /** The dew point (degrees C) at the place and time for a temperature of c degrees C. */
    static double dewpoint(double lat, double lon, ZonedDateTime time, double c) {
        return c - 4 - hash(lat, lon, time, true) % 8;
    }

    /** Relative humidity (percent) of air at c degrees C with the dew point given. */
    static double humidity(double c, double dewpoint) {
        return 100 * Math.exp(17.625 * dewpoint / (243.04 + dewpoint)) / Math.exp(17.625 * c / (243.04 + c));
    }

    String alerts(double lat, double lon) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        StringBuilder features = new StringBuilder();
        for (String[] a : alertsAt(lat, lon))
            features.append(features.length() > 0 ? "," : "").append(alert(a, nearestPlace(lat, lon), now));
        return "{\"type\":\"FeatureCollection\",\"title\":\"Current watches, warnings, and advisories\",\"features\":[" + features + "]}";
    }

    /** The alert of an alert area issued at the hour, as a feature, its area named after the place. */
    String alert(String[] a, String[] place, ZonedDateTime hour) {
        String id = alertId(a, hour);
        return "{\"id\":" + q(base + "/alerts/" + id) + ",\"type\":\"Feature\",\"properties\":{\"id\":" + q(id)
                + ",\"areaDesc\":" + q(place[1] + " area, " + place[2]) + ",\"event\":" + q(a[1])
                + ",\"severity\":" + q(a[2]) + ",\"urgency\":\"Expected\",\"certainty\":\"Likely\""
                + ",\"status\":\"Actual\",\"messageType\":\"Alert\",\"sent\":" + q(iso(hour)) + ",\"effective\":" + q(iso(hour))
                + ",\"onset\":" + q(iso(hour)) + ",\"expires\":" + q(iso(hour.plusHours(12)))
                + ",\"headline\":" + q(headline(a, place, hour))
                + ",\"description\":" + q(description(a, place)) + ",\"instruction\":" + q(INSTRUCTION) + "}}";
    }

    static final String INSTRUCTION = "Monitor later forecasts.";

    static String headline(String[] a, String[] place, ZonedDateTime hour) {
        return a[1] + " issued " + DateTimeFormatter.ofPattern("MMMM d 'at' h:mma z", Locale.US).format(hour) + " by NWS " + place[5];
    }

    static String description(String[] a, String[] place) {
        return "* WHAT..." + a[1] + " for the " + place[1] + " area.";
    }

    /** The data file's alert areas that hold the point. */
    List<String[]> alertsAt(double lat, double lon) {
        List<String[]> found = new ArrayList<>();
        for (String[] a : alerts)
            if (lat >= num(a, 3) && lon >= num(a, 4) && lat <= num(a, 5) && lon <= num(a, 6))
                found.add(a);
        return found;
    }

    /** The id of an alert area's alert issued at the hour. */
    static String alertId(String[] alert, ZonedDateTime hour) {
        return "urn:oid:2.49.0.1.840.0." + Math.abs((alert[1] + hour).hashCode());
    }

    /** The temperature at the time on the day's curve: the low at 6, the high at 15. */
    static double fahrenheit(String[] place, double lat, double lon, ZonedDateTime time) {
        double high = high(place, lat, lon, time), low = low(place, lat, lon, time);
        double f = low + (high - low) * (1 - Math.cos(Math.PI * Math.max(0, Math.min(9, time.getHour() - 6)) / 9)) / 2;
        if (time.getHour() > 15)
            f = high - (high - low) * (time.getHour() - 15) / 15.0;
        return f;
    }

    // the seasonal normal for the date, from the January and July normals, with a swing of up to 6 degrees a day
    static double seasonal(double january, double july, double lat, double lon, ZonedDateTime date) {
        double mean = (january + july) / 2, amplitude = (july - january) / 2;
        double normal = mean - amplitude * Math.cos(2 * Math.PI * (date.getDayOfYear() - 15) / 365.25);
        return normal + (hash(lat, lon, date, true) % 13) - 6;
    }

    static double high(String[] place, double lat, double lon, ZonedDateTime date) {
        return seasonal(num(place, 8), num(place, 10), lat, lon, date);
    }

    static double low(String[] place, double lat, double lon, ZonedDateTime date) {
        return Math.min(seasonal(num(place, 9), num(place, 11), lat, lon, date), high(place, lat, lon, date) - 4);
    }

    static long hash(double lat, double lon, ZonedDateTime date, boolean salt) {
        long h = Math.round(lat * 40) * 31 + Math.round(lon * 40) * 17 + date.toLocalDate().toEpochDay() * 7 + (salt ? 3 : 0);
        h ^= (h << 13);
        h ^= (h >>> 7);
        h ^= (h << 17);
        return Math.abs(h % 1000003);
    }

    String[] office(String office) {
        return places.stream().filter(p -> p[5].equalsIgnoreCase(office)).findFirst().orElse(null);
    }

    String[] nearestPlace(double lat, double lon) {
        return nearest(places.stream(), lat, lon);
    }

    /** The nearest of the data file's place and city records. */
    String[] nearestTown(double lat, double lon) {
        return nearest(Stream.concat(places.stream(), records("city").stream()), lat, lon);
    }

    /** The record nearest lat,lon, by its latitude and longitude in fields 3 and 4. */
    static String[] nearest(Stream<String[]> records, double lat, double lon) {
        return records.min(Comparator.comparingDouble(r -> km(lat, lon, num(r, 3), num(r, 4)))).get();
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static double num(String[] fields, int index) {
        return Double.parseDouble(fields[index]);
    }

    static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    static String value(String unit, double value) {
        return "{\"unitCode\":\"wmoUnit:" + unit + "\",\"value\":" + (Double.isNaN(value) ? "null" : String.valueOf(value))
                + ",\"qualityControl\":\"V\"}";
    }

    static String iso(ZonedDateTime time) {
        return time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** The decoded value of a query parameter, or null. */
    static String param(String query, String name) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
