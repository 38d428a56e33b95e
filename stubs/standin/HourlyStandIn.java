package standin;

import static standin.WeatherServiceStandIn.CELL;
import static standin.WeatherServiceStandIn.RAIN;
import static standin.WeatherServiceStandIn.hash;
import static standin.WeatherServiceStandIn.iso;
import static standin.WeatherServiceStandIn.num;
import static standin.WeatherServiceStandIn.q;
import static standin.WeatherServiceStandIn.round;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Objects;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the hourly requests of the public weather web service (not the real service), one family of
 * WeatherServiceStandIn's requests, computed from the request and weather-data.csv on the same curve as the
 * stand-in's forecast periods and latest observation:
 * <ul>
 * <li>/gridpoints/{office}/{x},{y}: the grid cell's raw data for the coming seven days, each layer a run of
 *     {validTime "start/PTnH", value} in the service's units (amounts of rain in spans of up to six hours);
 * <li>/MapClick.php?lat=..&amp;lon=..&amp;FcstType=digitalDWML: the same hours of the point's grid cell as the
 *     digital forecast in DWML (one hourly time layout, the series in Fahrenheit, percent, miles an hour,
 *     degrees and inches), 404 outside the data file's covered areas; other MapClick.php products are not this
 *     family's;
 * <li>/stations/{id}/observations?limit=N: the station's N hourly readings back from its latest, newest first.
 * </ul>
 * An hour's sky, chance of rain and wind come from the forecast period holding it (day 6 to 18, night 18 to 6).
 */
final class HourlyStandIn implements WeatherServiceStandIn.Family {
    private static final Pattern GRID_DATA = Pattern.compile("/gridpoints/(\\w+)/(\\d+),(\\d+)");
    private static final Pattern HISTORY = Pattern.compile("/stations/(\\w+)/observations");
    private static final int HOURS = 7 * 24;
    /** Sky cover (percent) of the forecast's sky words: sunny, partly sunny, mostly cloudy, showers. */
    private static final double[] SKY_COVER = {8, 45, 78, 92};

    private final WeatherServiceStandIn service;

    HourlyStandIn(WeatherServiceStandIn service) {
        this.service = service;
    }

    @Override
    public WeatherServiceStandIn.Answer answer(String method, String path, String query, byte[] body) {
        if (!method.equals("GET"))
            return null;
        Matcher m;
        if ((m = GRID_DATA.matcher(path)).matches()) {
            String[] place = service.office(m.group(1));
            if (place == null)
                return null;
            int x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
            return WeatherServiceStandIn.Answer.json(gridData(place, x, y));
        }
        if (path.equals("/MapClick.php") && "digitalDWML".equals(WeatherServiceStandIn.param(query, "FcstType")))
            return digital(Double.parseDouble(WeatherServiceStandIn.param(query, "lat")), Double.parseDouble(WeatherServiceStandIn.param(query, "lon")));
        if ((m = HISTORY.matcher(path)).matches()) {
            String history = history(m.group(1), Integer.parseInt(Objects.requireNonNullElse(WeatherServiceStandIn.param(query, "limit"), "24")));
            return history == null ? null : WeatherServiceStandIn.Answer.json(history);
        }
        return null;
    }


    /** The grid cell's weather in the hour from time (in the place's zone). */
    static final class Hour {
        final ZonedDateTime time;
        final double fahrenheit, dewpoint, humidity, sky, direction, wind, gust, chance, rain;

        Hour(String[] place, double lat, double lon, ZonedDateTime time) {
            this.time = time;
            boolean day = time.getHour() >= 6 && time.getHour() < 18;
            // the date of the forecast period holding the hour, as the forecast names it
            ZonedDateTime date = day || time.getHour() >= 18 ? time : time.minusDays(1);
            fahrenheit = WeatherServiceStandIn.fahrenheit(place, lat, lon, time);
            double c = (fahrenheit - 32) * 5 / 9;
            dewpoint = WeatherServiceStandIn.dewpoint(lat, lon, time, c);
            humidity = WeatherServiceStandIn.humidity(c, dewpoint);
            int words = (int) (hash(lat, lon, date, day) % 4);
            sky = SKY_COVER[words];
            // the period's "n to n+5 mph", strongest at noon
            int least = 3 + (int) (hash(lat, lon, date, !day) % 12);
            wind = least + 5 * (1 - Math.cos(2 * Math.PI * time.getHour() / 24)) / 2;
            gust = least >= 8 ? wind + 8 : Double.NaN;
            direction = 45 * (hash(lon, lat, date, day) % 8);
            chance = words == 3 ? 40 : 0;
            rain = words == 3 ? RAIN / 6 : 0;
        }

        double celsius() {
            return (fahrenheit - 32) * 5 / 9;
        }
    }

    /** The hours of the grid cell at lat,lon from this hour on. */
    private static Hour[] hours(String[] place, double lat, double lon) {
        ZonedDateTime start = ZonedDateTime.now(ZoneId.of(place[6])).truncatedTo(ChronoUnit.HOURS);
        Hour[] hours = new Hour[HOURS];
        for (int i = 0; i < HOURS; i++)
            hours[i] = new Hour(place, lat, lon, start.plusHours(i));
        return hours;
    }

    private String gridData(String[] place, int x, int y) {
        double[] point = WeatherServiceStandIn.cellPoint(place, x, y);
        Hour[] hours = hours(place, point[0], point[1]);
        String now = iso(ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS));
        return "{\"id\":" + q(service.base + "/gridpoints/" + place[5] + "/" + x + "," + y) + ",\"type\":\"Feature\",\"properties\":{"
                + "\"updateTime\":" + q(now) + ",\"validTimes\":" + q(utc(hours[0].time) + "/P" + HOURS / 24 + "D")
                + ",\"forecastOffice\":" + q(service.base + "/offices/" + place[5])
                + ",\"gridId\":" + q(place[5]) + ",\"gridX\":" + x + ",\"gridY\":" + y
                + ",\"temperature\":" + layer(hours, "degC", Hour::celsius, false)
                + ",\"dewpoint\":" + layer(hours, "degC", h -> h.dewpoint, false)
                + ",\"relativeHumidity\":" + layer(hours, "percent", h -> Math.round(h.humidity), false)
                + ",\"skyCover\":" + layer(hours, "percent", h -> h.sky, false)
                + ",\"windDirection\":" + layer(hours, "degree_(angle)", h -> h.direction, false)
                + ",\"windSpeed\":" + layer(hours, "km_h-1", h -> h.wind * 1.609344, false)
                + ",\"windGust\":" + layer(hours, "km_h-1", h -> h.gust * 1.609344, false)
                + ",\"probabilityOfPrecipitation\":" + layer(hours, "percent", h -> h.chance, false)
                + ",\"quantitativePrecipitation\":" + layer(hours, "mm", h -> h.rain, true) + "}}";
    }

    /**
     * One layer of grid data: runs of hours with the same value, each as {validTime "start/PTnH", value}; an
     * amount is the run's sum, and its runs end at 0, 6, 12 and 18 o'clock.
     */
    private static String layer(Hour[] hours, String unit, ToDoubleFunction<Hour> of, boolean amount) {
        StringBuilder values = new StringBuilder();
        int from = 0;
        for (int i = 1; i <= hours.length; i++) {
            if (i < hours.length && Double.compare(tenths(of.applyAsDouble(hours[i])), tenths(of.applyAsDouble(hours[from]))) == 0
                    && !(amount && hours[i].time.getHour() % 6 == 0))
                continue;
            double value = tenths(of.applyAsDouble(hours[from]) * (amount ? i - from : 1));
            values.append(from > 0 ? "," : "").append("{\"validTime\":").append(q(utc(hours[from].time) + "/PT" + (i - from) + "H"))
                    .append(",\"value\":").append(Double.isNaN(value) ? "null" : String.valueOf(value)).append("}");
            from = i;
        }
        return "{\"uom\":\"wmoUnit:" + unit + "\",\"values\":[" + values + "]}";
    }

    /** The value to a tenth; NaN (no value) stays NaN. */
    private static double tenths(double value) {
        return Double.isNaN(value) ? value : round(value);
    }

    private static String utc(ZonedDateTime time) {
        return iso(time.withZoneSameInstant(ZoneOffset.UTC));
    }

    /** The digital forecast of the grid cell holding lat,lon (the cell the points answer names). */
    private WeatherServiceStandIn.Answer digital(double lat, double lon) {
        // the service has no digital forecast outside the areas it covers
        if (!service.covered(lat, lon))
            return WeatherServiceStandIn.NOT_FOUND;
        String[] place = service.nearestPlace(lat, lon);
        long x = Math.round((lon - num(place, 4)) / CELL), y = Math.round((lat - num(place, 3)) / CELL);
        Hour[] hours = hours(place, num(place, 3) + y * CELL, num(place, 4) + x * CELL);
        String key = "k-p1h-n" + hours.length + "-1";
        StringBuilder layout = new StringBuilder();
        for (Hour h : hours)
            layout.append("<start-valid-time>").append(iso(h.time)).append("</start-valid-time><end-valid-time>")
                    .append(iso(h.time.plusHours(1))).append("</end-valid-time>\n");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<dwml version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
                + "<head><product concise-name=\"time-series\" operational-mode=\"official\"><creation-date refresh-frequency=\"PT1H\">"
                + iso(hours[0].time) + "</creation-date></product></head>\n<data>\n"
                + "<location><location-key>point1</location-key><description>" + place[1] + ", " + place[2] + "</description>"
                + "<point latitude=\"" + lat + "\" longitude=\"" + lon + "\"/></location>\n"
                + "<time-layout time-coordinate=\"local\" summarization=\"none\"><layout-key>" + key + "</layout-key>\n" + layout
                + "</time-layout>\n<parameters applicable-location=\"point1\">\n"
                + series("temperature", "hourly", "Fahrenheit", key, hours, h -> h.fahrenheit, "%.0f")
                + series("temperature", "dew point", "Fahrenheit", key, hours, h -> h.dewpoint * 9 / 5 + 32, "%.0f")
                + series("humidity", "relative", "percent", key, hours, h -> h.humidity, "%.0f")
                + series("wind-speed", "sustained", "miles/hour", key, hours, h -> h.wind, "%.0f")
                + series("wind-speed", "gust", "miles/hour", key, hours, h -> h.gust, "%.0f")
                + series("direction", "wind", "degrees true", key, hours, h -> h.direction, "%.0f")
                + series("cloud-amount", "total", "percent", key, hours, h -> h.sky, "%.0f")
                + series("probability-of-precipitation", "floating", "percent", key, hours, h -> h.chance, "%.0f")
                + series("hourly-qpf", "floating", "inches", key, hours, h -> h.rain / 25.4, "%.2f")
                + "</parameters>\n</data>\n</dwml>\n";
        return WeatherServiceStandIn.Answer.text("text/xml; charset=UTF-8", xml);
    }

    private static String series(String tag, String type, String units, String key, Hour[] hours, ToDoubleFunction<Hour> of, String format) {
        StringBuilder values = new StringBuilder();
        for (Hour h : hours) {
            double value = of.applyAsDouble(h);
            values.append(Double.isNaN(value) ? "<value xsi:nil=\"true\"/>" : "<value>" + String.format(Locale.US, format, value) + "</value>");
        }
        return "<" + tag + " type=\"" + type + "\" units=\"" + units + "\" time-layout=\"" + key + "\">" + values + "</" + tag + ">\n";
    }

    /** The station's readings, hourly at 54 minutes past, from its latest back: limit of them, newest first. */
    private String history(String id, int limit) {
        String[] station = service.stations.stream().filter(s -> s[1].equalsIgnoreCase(id)).findFirst().orElse(null);
        if (station == null)
            return null;
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(service.nearestPlace(num(station, 3), num(station, 4))[6]));
        ZonedDateTime latest = (now.getMinute() >= 54 ? now : now.minusHours(1)).withMinute(54).truncatedTo(ChronoUnit.MINUTES);
        StringBuilder features = new StringBuilder();
        for (int i = 0; i < Math.min(limit, 500); i++)
            features.append(i > 0 ? "," : "").append(service.observation(service.reading(station, latest.minusHours(i))));
        return "{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}";
    }
}
