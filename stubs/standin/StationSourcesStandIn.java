/*
 * Answers three observation feeds from the same per-station reading that
 * WeatherServiceStandIn.reading computes, so a station shows one set of values whether it is asked
 * for as XML, a decoded METAR or Synoptic JSON; a path it does not know returns null so the next
 * family can try it.
 */
package standin;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the station chain's other observation sources (not the real services), each giving a station's
 * reading of the hour as /stations/{id}/observations/latest gives it (WeatherServiceStandIn.reading), in the shape
 * app/forecast/loader/ObservationLoader reads:
 * <ul>
 * <li>GET /xml/current_obs/{id}.xml: the current observation feed (parseXmlStation);
 * <li>GET /api/data/metar?ids={id}&amp;format=decoded: the aviation service's decoded METAR (parseAviationWeather);
 * <li>GET /v2/stations/metadata?radius={lat},{lon},{miles}: Synoptic's stations near a point (parseStationList);
 * <li>GET /v2/stations/latest?stid={id,...} or ?radius=..., and /v2/stations/nearesttime?stid=...: Synoptic's
 *     latest readings (fillMesowestStation, parseStationList).
 * </ul>
 * A station the data file doesn't list has no answer here (404).
 */
final class StationSourcesStandIn implements WeatherServiceStandIn.Family {
    private static final Pattern CURRENT_OBS = Pattern.compile("/xml/current_obs/(\\w+)\\.xml");
    private static final Pattern RADIUS = Pattern.compile("(-?[\\d.]+),(-?[\\d.]+),([\\d.]+)");
    private final WeatherServiceStandIn s;

    StationSourcesStandIn(WeatherServiceStandIn service) {
        s = service;
    }

    @Override
    public WeatherServiceStandIn.Answer answer(String method, String path, String query, byte[] body) {
        Matcher m;
        String text = null, type = "text/plain";
        if ((m = CURRENT_OBS.matcher(path)).matches()) {
            text = currentObs(s.reading(m.group(1)));
            type = "application/xml";
        } else if (path.equals("/api/data/metar") && "decoded".equals(WeatherServiceStandIn.param(query, "format"))) {
            // Only one station is looked up, so a comma-separated ids list finds nothing and
            // answers 404 here, while the aviation service returns a METAR for each listed
            // station.
            text = decodedMetar(s.reading(WeatherServiceStandIn.param(query, "ids")));
        } else if (path.equals("/v2/stations/metadata") || path.equals("/v2/stations/latest") || path.equals("/v2/stations/nearesttime")) {
            // Nearesttime gives the same latest reading as /latest and ignores any requested time,
            // while Synoptic's nearesttime answers with the observation nearest the time the
            // request asks for.
            text = synoptic(query, !path.endsWith("metadata"));
            type = "application/json";
        } else {
            return null;
        }
        return text == null ? WeatherServiceStandIn.NOT_FOUND : WeatherServiceStandIn.Answer.text(type, text);
    }

    private static String f(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    private static long fahrenheit(double celsius) {
        return Math.round(celsius * 9 / 5 + 32);
    }

    /** The sky as a METAR group: clear, scattered, broken, or showers under an overcast. */
    private static String skyGroup(WeatherServiceStandIn.Reading r) {
        String code = r.words[1];
        return code.startsWith("skc") ? "CLR" : code.startsWith("sct") ? "SCT050" : code.startsWith("bkn") ? "BKN040"
                : (code.startsWith("snow") ? "-SHSN" : "-SHRA") + " OVC030";
    }

    private static String icon(WeatherServiceStandIn.Reading r) {
        String code = r.words[1];
        code = code.startsWith("skc") ? "skc" : code.startsWith("sct") ? "sct" : code.startsWith("bkn") ? "bkn" : code.startsWith("snow") ? "sn" : "shra";
        return (r.day ? "" : "n") + code + ".png";
    }

    private String currentObs(WeatherServiceStandIn.Reading r) {
        if (r == null)
            return null;
        String[] st = r.station;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><current_observation version=\"1.0\">"
                + "<location>" + st[2] + ", " + r.place[2] + "</location><station_id>" + st[1] + "</station_id>"
                + "<latitude>" + st[3] + "</latitude><longitude>" + st[4] + "</longitude>"
                + "<observation_time_rfc822>" + DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(r.time)
                + "</observation_time_rfc822><weather>" + r.text() + "</weather>"
                + "<temp_f>" + f(r.fahrenheit()) + "</temp_f><temp_c>" + f(r.celsius) + "</temp_c>"
                + "<relative_humidity>" + Math.round(r.humidity) + "</relative_humidity>"
                + "<wind_degrees>" + r.direction + "</wind_degrees><wind_mph>" + f(r.windKmh / 1.609344) + "</wind_mph>"
                + "<pressure_mb>" + f(r.pascals / 100) + "</pressure_mb><pressure_in>" + String.format(Locale.US, "%.2f", r.pascals / 3386.389) + "</pressure_in>"
                + "<dewpoint_f>" + f(r.dewpoint * 9 / 5 + 32) + "</dewpoint_f><dewpoint_c>" + f(r.dewpoint) + "</dewpoint_c>"
                + "<visibility_mi>" + String.format(Locale.US, "%.2f", r.visibility / 1609.344) + "</visibility_mi>"
                + "<icon_url_base>" + s.base + "/weather/images/fcicons/</icon_url_base><icon_url_name>" + icon(r) + "</icon_url_name>"
                + "</current_observation>";
    }

    private static String metarTemperature(double celsius) {
        long c = Math.round(celsius);
        return (c < 0 ? "M" : "") + String.format(Locale.US, "%02d", Math.abs(c));
    }

    /** The raw METAR of the reading: station, time, wind, visibility, sky, temperature/dewpoint, altimeter. */
    private static String metar(WeatherServiceStandIn.Reading r) {
        // Visibility is always written as 10SM whatever the reading's visibility field holds,
        // while a real METAR reports the visibility that was observed.
        return r.station[1] + " " + DateTimeFormatter.ofPattern("ddHHmm'Z'", Locale.US).format(r.time.withZoneSameInstant(ZoneOffset.UTC))
                + " " + String.format(Locale.US, "%03d%02dKT", r.direction, Math.round(r.windKmh / 1.852)) + " 10SM " + skyGroup(r)
                + " " + metarTemperature(r.celsius) + "/" + metarTemperature(r.dewpoint)
                + " A" + Math.round(r.pascals / 33.86389);
    }

    private static String decodedMetar(WeatherServiceStandIn.Reading r) {
        if (r == null)
            return null;
        String sky = skyGroup(r);
        String clouds = sky.equals("CLR") ? "clear skies" : sky.startsWith("SCT") ? "scattered clouds at 5000 feet AGL"
                : sky.startsWith("BKN") ? "broken clouds at 4000 feet AGL" : "overcast clouds at 3000 feet AGL";
        return "METAR for: " + r.station[1] + " (" + r.station[2] + ", " + r.place[2] + ", US) observed at "
                + DateTimeFormatter.ofPattern("HHmm 'UTC' d MMMM yyyy", Locale.US).format(r.time.withZoneSameInstant(ZoneOffset.UTC)) + "\n"
                + "Temperature: " + f(r.celsius) + " C (" + fahrenheit(r.celsius) + " F)\n"
                + "Dewpoint: " + f(r.dewpoint) + " C (" + fahrenheit(r.dewpoint) + " F)\n"
                + "Winds: from " + r.direction + " degrees at " + Math.round(r.windKmh / 1.852) + " knots\n"
                + "Visibility: 10 or more sm\n"
                + "Altimeter: " + String.format(Locale.US, "%.2f", r.pascals / 3386.389) + " inches Hg (" + f(r.pascals / 100) + " mb)\n"
                + "Clouds: " + clouds + "\n"
                + (sky.contains("SH") ? "Weather: " + sky.split(" ")[0] + " (light " + (sky.contains("SN") ? "snow" : "rain") + " showers)\n" : "")
                + "Text: " + metar(r) + "\n";
    }

    /** Synoptic's answer: the stations asked for by id, or those within the radius (nearest first), with their readings or not. */
    private String synoptic(String query, boolean readings) {
        List<String[]> chosen = new ArrayList<>();
        double lat = Double.NaN, lon = Double.NaN;
        // Only stid, radius and limit are read, so a token and a variable list are ignored and
        // every reading is returned, while Synoptic refuses a request that has no token.
        String ids = WeatherServiceStandIn.param(query, "stid");
        String radius = WeatherServiceStandIn.param(query, "radius");
        Matcher m;
        if (ids != null) {
            for (String id : ids.split(",|%2C"))
                s.stations.stream().filter(st -> st[1].equalsIgnoreCase(id)).findFirst().ifPresent(chosen::add);
        } else if (radius != null && (m = RADIUS.matcher(radius.replace("%2C", ","))).matches()) {
            double la = lat = Double.parseDouble(m.group(1)), lo = lon = Double.parseDouble(m.group(2)), miles = Double.parseDouble(m.group(3));
            for (String[] st : s.stations)
                if (WeatherServiceStandIn.km(la, lo, WeatherServiceStandIn.num(st, 3), WeatherServiceStandIn.num(st, 4)) / 1.609344 <= miles)
                    chosen.add(st);
            chosen.sort(Comparator.comparingDouble(st -> WeatherServiceStandIn.km(la, lo, WeatherServiceStandIn.num(st, 3), WeatherServiceStandIn.num(st, 4))));
            String limit = WeatherServiceStandIn.param(query, "limit");
            if (limit != null && chosen.size() > Integer.parseInt(limit))
                chosen = chosen.subList(0, Integer.parseInt(limit));
        }
        if (chosen.isEmpty())
            return "{\"SUMMARY\":{\"RESPONSE_CODE\":2,\"RESPONSE_MESSAGE\":\"No stations found for this request.\"}}";
        StringBuilder stations = new StringBuilder();
        for (String[] st : chosen) {
            WeatherServiceStandIn.Reading r = s.reading(st[1]);
            stations.append(stations.length() > 0 ? "," : "").append("{\"STID\":").append(WeatherServiceStandIn.q(st[1]))
                    .append(",\"NAME\":").append(WeatherServiceStandIn.q(st[2])).append(",\"MNET_ID\":\"1\",\"STATUS\":\"ACTIVE\"")
                    .append(",\"LATITUDE\":\"").append(st[3]).append("\",\"LONGITUDE\":\"").append(st[4]).append("\"")
                    .append(",\"ELEVATION\":\"").append(Math.round(WeatherServiceStandIn.num(st, 5) * 3.281)).append("\"")
                    .append(",\"TIMEZONE\":").append(WeatherServiceStandIn.q(r.place[6]));
            if (!Double.isNaN(lat))
                stations.append(",\"DISTANCE\":").append(WeatherServiceStandIn.round(
                        WeatherServiceStandIn.km(lat, lon, WeatherServiceStandIn.num(st, 3), WeatherServiceStandIn.num(st, 4)) / 1.609344));
            if (readings) {
                String time = WeatherServiceStandIn.q(DateTimeFormatter.ISO_INSTANT.format(r.time));
                stations.append(",\"OBSERVATIONS\":{")
                        .append("\"air_temp_value_1\":{\"value\":").append(r.celsius).append(",\"date_time\":").append(time).append("}")
                        .append(",\"dew_point_temperature_value_1d\":{\"value\":").append(r.dewpoint).append(",\"date_time\":").append(time).append("}")
                        .append(",\"relative_humidity_value_1\":{\"value\":").append(r.humidity).append(",\"date_time\":").append(time).append("}")
                        .append(",\"wind_speed_value_1\":{\"value\":").append(WeatherServiceStandIn.round(r.windKmh / 3.6)).append(",\"date_time\":").append(time).append("}")
                        .append(",\"wind_direction_value_1\":{\"value\":").append(r.direction).append(",\"date_time\":").append(time).append("}")
                        .append(",\"altimeter_value_1\":{\"value\":").append(r.pascals).append(",\"date_time\":").append(time).append("}")
                        .append(",\"visibility_value_1\":{\"value\":").append(WeatherServiceStandIn.round(r.visibility / 1609.344)).append(",\"date_time\":").append(time).append("}")
                        .append(",\"weather_summary_value_1d\":{\"value\":").append(WeatherServiceStandIn.q(summary(r))).append(",\"date_time\":").append(time).append("}")
                        .append(",\"metar_value_1\":{\"value\":").append(WeatherServiceStandIn.q(metar(r))).append(",\"date_time\":").append(time).append("}}");
            }
            stations.append("}");
        }
        return "{\"SUMMARY\":{\"RESPONSE_CODE\":1,\"RESPONSE_MESSAGE\":\"OK\",\"NUMBER_OF_OBJECTS\":" + chosen.size() + "}"
                + ",\"UNITS\":{\"position\":\"ft\",\"elevation\":\"ft\",\"air_temp\":\"Celsius\",\"dew_point_temperature\":\"Celsius\""
                + ",\"relative_humidity\":\"%\",\"wind_speed\":\"m/s\",\"wind_direction\":\"Degrees\",\"altimeter\":\"Pascals\""
                + ",\"visibility\":\"Statute miles\",\"weather_summary\":\"code\",\"metar\":\"text\"}"
                + ",\"STATION\":[" + stations + "]}";
    }

    /** The sky in the words the conditions table knows. */
    private static String summary(WeatherServiceStandIn.Reading r) {
        String code = r.words[1];
        return code.startsWith("skc") ? "clear" : code.startsWith("sct") ? "scattered" : code.startsWith("bkn") ? "broken"
                : code.startsWith("snow") ? "snow" : "showers";
    }
}
