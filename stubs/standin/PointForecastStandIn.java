/*
 * Answers legacy point-forecast requests in JSON or DWML by snapping the point to a grid cell of
 * its nearest place, taking that cell's forecast periods and the nearest station's reading, and
 * adding a hazard page address when an alert area covers the point.
 */
package standin;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the weather service's legacy point forecast (not the real service):
 * GET /MapClick.php?lat=..&lon=..&FcstType=json or FcstType=dwml, as app/forecast/loader/LegacyJsonForecastLoader
 * and LegacyXmlForecastLoader read them. The periods are those of the grid forecast for the point's grid cell
 * (WeatherServiceStandIn.periods), the current observation is the nearest station's reading
 * (WeatherServiceStandIn.reading), and a hazard page address is given where the data file's alert areas hold the
 * point. A point outside the data file's covered areas has no forecast (404). Other MapClick.php requests are not this
 * family's.
 */
final class PointForecastStandIn implements WeatherServiceStandIn.Family {
    private final WeatherServiceStandIn s;

    PointForecastStandIn(WeatherServiceStandIn service) {
        s = service;
    }

    @Override
    public WeatherServiceStandIn.Answer answer(String method, String path, String query, byte[] body) {
        String type = WeatherServiceStandIn.param(query, "FcstType");
        if (!path.equals("/MapClick.php") || !("json".equals(type) || "dwml".equals(type)))
            return null;
        double lat = Double.parseDouble(WeatherServiceStandIn.param(query, "lat")), lon = Double.parseDouble(WeatherServiceStandIn.param(query, "lon"));
        // the service has no point forecast outside the areas it covers
        if (!s.covered(lat, lon))
            return WeatherServiceStandIn.NOT_FOUND;
        String[] place = s.nearestPlace(lat, lon);
        // the grid cell of the point, as /points gives it, so the periods are the grid forecast's
        int x = WeatherServiceStandIn.ORIGIN + (int) Math.round((lon - WeatherServiceStandIn.num(place, 4)) / WeatherServiceStandIn.CELL);
        int y = WeatherServiceStandIn.ORIGIN + (int) Math.round((lat - WeatherServiceStandIn.num(place, 3)) / WeatherServiceStandIn.CELL);
        double[] cell = WeatherServiceStandIn.cellPoint(place, x, y);
        double cellLat = cell[0], cellLon = cell[1];
        List<WeatherServiceStandIn.Period> periods = WeatherServiceStandIn.periods(place, cellLat, cellLon);
        String[] nearest = WeatherServiceStandIn.nearest(s.stations.stream(), lat, lon);
        WeatherServiceStandIn.Reading now = s.reading(nearest[1]);
        // The zone and county codes here are built from the grid cell numbers as 100 + cell % 100
        // (x = 57 gives Z157, x = 123 gives Z123), so they are not the service's real forecast
        // zone and county codes.
        String hazard = s.alertsAt(lat, lon).isEmpty() ? null : s.base + "/showsigwx.php?warnzone=" + place[2] + "Z" + (100 + x % 100)
                + "&warncounty=" + place[2] + "C" + (100 + y % 100) + "&firewxzone=" + place[2] + "Z" + (100 + x % 100) + "&";
        String text = type.equals("json") ? json(place, lat, lon, periods, now, hazard) : dwml(place, lat, lon, periods, now, hazard);
        return WeatherServiceStandIn.Answer.text(type.equals("json") ? "application/json" : "application/xml", text);
    }

    /** The legacy icon of a period or reading: skc, sct, bkn, or showers with their chance, "n" first at night. */
    private String icon(int sky, String[] words, boolean day, boolean chance) {
        String code = sky == 0 ? "skc" : sky == 1 ? "sct" : sky == 2 ? "bkn" : words[1].startsWith("snow") ? "sn" : "shra";
        return s.base + "/newimages/medium/" + (day ? "" : "n") + code + (sky == 3 && chance ? "40" : "") + ".png";
    }

    private static int sky(WeatherServiceStandIn.Reading r) {
        return r.words[1].startsWith("skc") ? 0 : r.words[1].startsWith("sct") ? 1 : r.words[1].startsWith("bkn") ? 2 : 3;
    }

    private static String list(List<String> values) {
        StringBuilder b = new StringBuilder("[");
        for (String v : values)
            b.append(b.length() > 1 ? "," : "").append(v == null ? "null" : WeatherServiceStandIn.q(v));
        return b.append("]").toString();
    }

    private String json(String[] place, double lat, double lon, List<WeatherServiceStandIn.Period> periods,
                        WeatherServiceStandIn.Reading r, String hazard) {
        List<String> names = new ArrayList<>(), labels = new ArrayList<>(), temperatures = new ArrayList<>(), pops = new ArrayList<>(),
                weather = new ArrayList<>(), icons = new ArrayList<>(), texts = new ArrayList<>(), starts = new ArrayList<>();
        for (WeatherServiceStandIn.Period p : periods) {
            names.add(p.name);
            starts.add(WeatherServiceStandIn.iso(p.start));
            labels.add(p.day ? "High" : "Low");
            temperatures.add(String.valueOf(p.temperature));
            // The chance of precipitation in this stub is always 40 for shower periods and null
            // for all others, whereas the service gives its own percentage for each period.
            pops.add(p.sky == 3 ? "40" : null);
            weather.add(p.words[0]);
            icons.add(icon(p.sky, p.words, p.day, true));
            texts.add(p.text);
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(place[6])).truncatedTo(ChronoUnit.HOURS);
        String[] st = r.station;
        String wind = String.valueOf(Math.round(r.windKmh / 1.609344));
        // The layoutKey here is fixed at n14 whatever the number of periods, unlike the dwml form
        // below, which counts them; the service's own key follows its period count.
        return "{\"creationDate\":" + WeatherServiceStandIn.q(WeatherServiceStandIn.iso(now))
                + ",\"credit\":" + WeatherServiceStandIn.q(s.base + "/" + place[5].toLowerCase(Locale.US) + "/")
                + ",\"location\":{\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon + "\",\"elevation\":\"" + Math.round(WeatherServiceStandIn.num(st, 5) * 3.281) + "\""
                + ",\"wfo\":" + WeatherServiceStandIn.q(place[5]) + ",\"timezone\":" + WeatherServiceStandIn.q(place[6])
                + ",\"areaDescription\":" + WeatherServiceStandIn.q(place[1] + " " + place[2]) + "}"
                + ",\"time\":{\"layoutKey\":\"k-p12h-n14-1\",\"startPeriodName\":" + list(names) + ",\"startValidTime\":" + list(starts)
                + ",\"tempLabel\":" + list(labels) + "}"
                + ",\"data\":{\"temperature\":" + list(temperatures) + ",\"pop\":" + list(pops) + ",\"weather\":" + list(weather)
                + ",\"iconLink\":" + list(icons)
                + ",\"hazardUrl\":" + list(hazard == null ? List.of() : List.of(hazard)) + ",\"text\":" + list(texts) + "}"
                + ",\"currentobservation\":{\"id\":" + WeatherServiceStandIn.q(st[1]) + ",\"name\":" + WeatherServiceStandIn.q(st[2])
                + ",\"elev\":\"" + Math.round(WeatherServiceStandIn.num(st, 5) * 3.281) + "\",\"latitude\":\"" + st[3] + "\",\"longitude\":\"" + st[4] + "\""
                + ",\"Date\":" + WeatherServiceStandIn.q(DateTimeFormatter.ofPattern("d MMM h:mm a z", Locale.US).format(r.time))
                + ",\"Temp\":\"" + Math.round(r.fahrenheit()) + "\",\"Dewp\":\"" + Math.round(r.dewpoint * 9 / 5 + 32) + "\""
                + ",\"Relh\":\"" + Math.round(r.humidity) + "\",\"Winds\":\"" + wind + "\",\"Windd\":\"" + r.direction + "\""
                + ",\"Weather\":" + WeatherServiceStandIn.q(r.text()) + ",\"Weatherimage\":" + WeatherServiceStandIn.q(icon(sky(r), r.words, r.day, false).replaceAll(".*/", ""))
                + ",\"Visibility\":\"" + WeatherServiceStandIn.round(r.visibility / 1609.344) + "\",\"Altimeter\":\"" + WeatherServiceStandIn.round(r.pascals / 100) + "\""
                + ",\"SLP\":\"" + String.format(Locale.US, "%.2f", r.pascals / 3386.389) + "\",\"timezone\":" + WeatherServiceStandIn.q(r.time.getZone().getId()) + "}}";
    }

    private String dwml(String[] place, double lat, double lon, List<WeatherServiceStandIn.Period> periods,
                        WeatherServiceStandIn.Reading r, String hazard) {
        StringBuilder all = new StringBuilder(), days = new StringBuilder(), nights = new StringBuilder(), highs = new StringBuilder(),
                lows = new StringBuilder(), pops = new StringBuilder(), weather = new StringBuilder(), icons = new StringBuilder(),
                texts = new StringBuilder();
        int dayCount = 0;
        for (WeatherServiceStandIn.Period p : periods) {
            String start = "<start-valid-time period-name=\"" + p.name + "\">" + WeatherServiceStandIn.iso(p.start) + "</start-valid-time>";
            all.append(start);
            (p.day ? days : nights).append(start);
            (p.day ? highs : lows).append("<value>").append(p.temperature).append("</value>");
            dayCount += p.day ? 1 : 0;
            pops.append(p.sky == 3 ? "<value>40</value>" : "<value xsi:nil=\"true\"/>");
            weather.append("<weather-conditions weather-summary=\"").append(p.words[0]).append("\"/>");
            icons.append("<icon-link>").append(icon(p.sky, p.words, p.day, true)).append("</icon-link>");
            texts.append("<text>").append(p.text).append("</text>");
        }
        String[] st = r.station;
        int n = periods.size(), nightCount = n - dayCount;
        String office = place[5].toLowerCase(Locale.US);
        String knots = String.valueOf(Math.round(r.windKmh / 1.852));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dwml version=\"1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<head><source><credit>" + s.base + "/" + office + "/</credit></source></head>"
                // the current observations come first: the reader takes each of their single values from the first element of its name
                + "<data type=\"current observations\"><location><location-key>point1</location-key>"
                + "<point latitude=\"" + st[3] + "\" longitude=\"" + st[4] + "\"/><area-description>" + st[2] + "</area-description>"
                + "<height datum=\"mean sea level\" height-units=\"feet\">" + Math.round(WeatherServiceStandIn.num(st, 5) * 3.281) + "</height></location>"
                + "<time-layout time-coordinate=\"local\"><layout-key>k-p1h-n1-1</layout-key>"
                + "<start-valid-time type=\"current\" period-name=\"current\">" + WeatherServiceStandIn.iso(r.time) + "</start-valid-time></time-layout>"
                + "<parameters applicable-location=\"point1\">"
                // the reader takes the temperature as the text before a "<units>" marker in the value
                + "<temperature type=\"apparent\" units=\"Fahrenheit\" time-layout=\"k-p1h-n1-1\"><value>" + Math.round(r.fahrenheit()) + "&lt;units&gt;F</value></temperature>"
                + "<temperature type=\"dew point\" units=\"Fahrenheit\" time-layout=\"k-p1h-n1-1\"><value>" + Math.round(r.dewpoint * 9 / 5 + 32) + "</value></temperature>"
                + "<humidity type=\"relative\" time-layout=\"k-p1h-n1-1\"><value>" + Math.round(r.humidity) + "</value></humidity>"
                + "<weather time-layout=\"k-p1h-n1-1\"><weather-conditions weather-summary=\"" + r.text() + "\"/>"
                + "<weather-conditions><value><visibility units=\"statute miles\">" + WeatherServiceStandIn.round(r.visibility / 1609.344) + "</visibility></value></weather-conditions></weather>"
                + "<conditions-icon type=\"forecast-NWS\" time-layout=\"k-p1h-n1-1\"><icon-link>" + icon(sky(r), r.words, r.day, false) + "</icon-link></conditions-icon>"
                + "<direction type=\"wind\" units=\"degrees true\" time-layout=\"k-p1h-n1-1\"><value>" + WeatherServiceStandIn.COMPASS[r.direction / 45] + "</value></direction>"
                + "<wind-speed type=\"sustained\" units=\"knots\" time-layout=\"k-p1h-n1-1\"><value>" + knots + "</value></wind-speed>"
                + "<pressure type=\"barometer\" units=\"inches of mercury\" time-layout=\"k-p1h-n1-1\"><value>"
                + String.format(Locale.US, "%.2f", r.pascals / 3386.389) + "</value></pressure></parameters></data>"
                + "<data type=\"forecast\"><location><location-key>point1</location-key><description>" + place[1] + ", " + place[2] + "</description>"
                + "<point latitude=\"" + lat + "\" longitude=\"" + lon + "\"/><area-description>" + place[1] + " " + place[2] + "</area-description></location>"
                + "<time-layout time-coordinate=\"local\" summarization=\"12hourly\"><layout-key>k-p12h-n" + n + "-1</layout-key>" + all + "</time-layout>"
                + "<time-layout time-coordinate=\"local\" summarization=\"12hourly\"><layout-key>k-p24h-n" + dayCount + "-1</layout-key>" + days + "</time-layout>"
                + "<time-layout time-coordinate=\"local\" summarization=\"12hourly\"><layout-key>k-p24h-n" + nightCount + "-2</layout-key>" + nights + "</time-layout>"
                + "<parameters applicable-location=\"point1\">"
                + "<temperature type=\"maximum\" units=\"Fahrenheit\" time-layout=\"k-p24h-n" + dayCount + "-1\"><name>Daily Maximum Temperature</name>" + highs + "</temperature>"
                + "<temperature type=\"minimum\" units=\"Fahrenheit\" time-layout=\"k-p24h-n" + nightCount + "-2\"><name>Daily Minimum Temperature</name>" + lows + "</temperature>"
                + "<probability-of-precipitation type=\"12 hour\" units=\"percent\" time-layout=\"k-p12h-n" + n + "-1\"><name>12 Hourly Probability of Precipitation</name>" + pops + "</probability-of-precipitation>"
                + "<weather time-layout=\"k-p12h-n" + n + "-1\"><name>Weather Type, Coverage, Intensity</name>" + weather + "</weather>"
                + "<conditions-icon type=\"forecast-NWS\" time-layout=\"k-p12h-n" + n + "-1\"><name>Conditions Icons</name>" + icons + "</conditions-icon>"
                + (hazard == null ? "" : "<hazards time-layout=\"k-p12h-n" + n + "-1\"><name>Watches, Warnings, and Advisories</name><hazard-conditions>"
                + "<hazard headline=\"" + s.alertsAt(lat, lon).get(0)[1] + "\">"
                + "<hazardTextURL>" + hazard.replace("&", "&amp;") + "</hazardTextURL></hazard></hazard-conditions></hazards>")
                + "<wordedForecast time-layout=\"k-p12h-n" + n + "-1\" dataSource=\"" + office + "Netcdf\"><name>Text Forecast</name>" + texts + "</wordedForecast>"
                + "</parameters></data></dwml>";
    }
}
