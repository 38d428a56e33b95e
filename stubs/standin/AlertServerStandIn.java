package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's own alert server (the app maker's, which can't be had; this is not it): the county
 * lookup, the alert lists and the push registrations the app keeps there, computed from the request and the
 * data file's alert areas and counties (weather-data.csv, kinds "alert" and "county"):
 * <ul>
 * <li>GET /fips?latitude=..&longitude=..: the FIPS code of the county holding the point, as plain text;
 * <li>GET /list?latitude=..&longitude=..[&fips=..] (or fips alone): the alerts whose areas hold the point (the
 *     county's middle for fips alone), as a JSON array in the fields the app's Alert reads, with the ids,
 *     events and texts the weather service's /alerts/active gives for that point;
 * <li>GET /list?id=..: that one alert as a JSON object, while it is in force (12 hours from its hour);
 * <li>POST and DELETE /register with {"token","name","location":{"latitude","longitude"},...}: adds (or moves)
 *     and removes the token's place of that name, kept in memory; GET /register?token=..: the token's places
 *     as [{"name","location":{"latitude","longitude"}}], [] for a token it doesn't know;
 * <li>POST /update with "token\nlatitude,longitude": moves the token's "autoLocation" place there;
 * </ul>
 */
final class AlertServerStandIn implements WeatherServiceStandIn.Family {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private final WeatherServiceStandIn service;
    /** Each token's places by name: latitude, longitude. */
    private final Map<String, Map<String, double[]>> registrations = new LinkedHashMap<>();

    AlertServerStandIn(WeatherServiceStandIn service) {
        this.service = service;
    }

    @Override
    public WeatherServiceStandIn.Answer answer(String method, String path, String query, byte[] body) {
        String latitude = WeatherServiceStandIn.param(query, "latitude"), longitude = WeatherServiceStandIn.param(query, "longitude");
        if (method.equals("GET") && path.equals("/fips") && latitude != null && longitude != null) {
            String[] county = county(Double.parseDouble(latitude), Double.parseDouble(longitude));
            return county == null ? WeatherServiceStandIn.NOT_FOUND : text(county[1]);
        }
        if (method.equals("GET") && path.equals("/list"))
            return list(latitude, longitude, WeatherServiceStandIn.param(query, "fips"), WeatherServiceStandIn.param(query, "id"));
        if (path.equals("/register"))
            return register(method, method.equals("GET") ? WeatherServiceStandIn.param(query, "token") : null, body);
        if (method.equals("POST") && path.equals("/update")) {
            String[] lines = new String(body, StandardCharsets.UTF_8).trim().split("\n");
            String[] point = lines[lines.length - 1].split(",");
            synchronized (registrations) {
                Map<String, double[]> places = registrations.get(lines[0].trim());
                if (places == null || !places.containsKey("autoLocation"))
                    return WeatherServiceStandIn.NOT_FOUND;
                places.put("autoLocation", new double[]{Double.parseDouble(point[0]), Double.parseDouble(point[1])});
            }
            return text("updated");
        }
        return null;
    }

    private WeatherServiceStandIn.Answer list(String latitude, String longitude, String fips, String id) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        if (id != null) {
            for (int hours = 0; hours < 12; hours++)
                for (String[] a : service.alerts)
                    if (WeatherServiceStandIn.alertId(a, now.minusHours(hours)).equals(id))
                        return WeatherServiceStandIn.Answer.json(alert(a, (num(a, 3) + num(a, 5)) / 2, (num(a, 4) + num(a, 6)) / 2, now.minusHours(hours)));
            return WeatherServiceStandIn.NOT_FOUND;
        }
        double lat, lon;
        if (latitude != null && longitude != null) {
            lat = Double.parseDouble(latitude);
            lon = Double.parseDouble(longitude);
        } else {
            String[] county = service.records("county").stream().filter(c -> c[1].equals(fips)).findFirst().orElse(null);
            if (county == null)
                return WeatherServiceStandIn.NOT_FOUND;
            lat = (num(county, 4) + num(county, 6)) / 2;
            lon = (num(county, 5) + num(county, 7)) / 2;
        }
        StringBuilder alerts = new StringBuilder();
        for (String[] a : service.alertsAt(lat, lon))
            alerts.append(alerts.length() > 0 ? "," : "").append(alert(a, lat, lon, now));
        return WeatherServiceStandIn.Answer.json("[" + alerts + "]");
    }

    /** An alert area's alert issued at the hour, as the app's Alert reads it, described for the point's place. */
    private String alert(String[] a, double lat, double lon, ZonedDateTime hour) {
        String[] place = service.nearestPlace(lat, lon);
        ZoneId zone = ZoneId.of(place[6]);
        StringBuilder points = new StringBuilder(), fips = new StringBuilder();
        for (double[] corner : new double[][]{{num(a, 3), num(a, 4)}, {num(a, 5), num(a, 4)}, {num(a, 5), num(a, 6)}, {num(a, 3), num(a, 6)}})
            points.append(points.length() > 0 ? "," : "").append("{\"latitude\":").append(corner[0]).append(",\"longitude\":").append(corner[1]).append("}");
        for (String[] c : service.records("county"))
            if (num(c, 4) <= num(a, 5) && num(c, 6) >= num(a, 3) && num(c, 5) <= num(a, 6) && num(c, 7) >= num(a, 4))
                fips.append(fips.length() > 0 ? "," : "").append(WeatherServiceStandIn.q(c[1]));
        String sent = TIME.format(hour.withZoneSameInstant(zone));
        return "{\"id\":" + WeatherServiceStandIn.q(WeatherServiceStandIn.alertId(a, hour)) + ",\"event\":" + WeatherServiceStandIn.q(a[1])
                + ",\"title\":" + WeatherServiceStandIn.q(a[1] + " issued " + DateTimeFormatter.ofPattern("MMMM d 'at' h:mma z", Locale.US).format(hour)
                        + " by NWS " + place[5])
                + ",\"areaDesc\":" + WeatherServiceStandIn.q(place[1] + " area, " + place[2])
                + ",\"severity\":" + WeatherServiceStandIn.q(a[2].toUpperCase(Locale.US)) + ",\"urgency\":\"EXPECTED\",\"certainty\":\"LIKELY\""
                + ",\"status\":\"Actual\",\"msgType\":\"Alert\",\"published\":" + WeatherServiceStandIn.q(sent)
                + ",\"onset\":" + WeatherServiceStandIn.q(sent) + ",\"effective\":" + WeatherServiceStandIn.q(sent)
                + ",\"expires\":" + WeatherServiceStandIn.q(TIME.format(hour.plusHours(12).withZoneSameInstant(zone)))
                + ",\"description\":" + WeatherServiceStandIn.q("* WHAT..." + a[1] + " for the " + place[1] + " area.")
                + ",\"instruction\":\"Monitor later forecasts.\",\"hasAlertText\":true"
                + ",\"polygon\":{\"points\":[" + points + "]},\"fipsCodes\":[" + fips + "]}";
    }

    private WeatherServiceStandIn.Answer register(String method, String token, byte[] body) {
        synchronized (registrations) {
            if (method.equals("GET")) {
                StringBuilder places = new StringBuilder();
                for (Map.Entry<String, double[]> place : registrations.getOrDefault(token, Map.of()).entrySet())
                    places.append(places.length() > 0 ? "," : "").append("{\"name\":").append(WeatherServiceStandIn.q(place.getKey()))
                            .append(",\"location\":{\"latitude\":").append(place.getValue()[0]).append(",\"longitude\":").append(place.getValue()[1]).append("}}");
                return token == null ? WeatherServiceStandIn.NOT_FOUND : WeatherServiceStandIn.Answer.json("[" + places + "]");
            }
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String owner = request.get("token").getAsString(), name = request.get("name").getAsString();
            if (method.equals("POST")) {
                JsonObject location = request.getAsJsonObject("location");
                registrations.computeIfAbsent(owner, k -> new LinkedHashMap<>())
                        .put(name, new double[]{location.get("latitude").getAsDouble(), location.get("longitude").getAsDouble()});
            } else if (method.equals("DELETE")) {
                if (registrations.containsKey(owner))
                    registrations.get(owner).remove(name);
            } else {
                return null;
            }
            return text("ok");
        }
    }

    private String[] county(double lat, double lon) {
        for (String[] c : service.records("county"))
            if (lat >= num(c, 4) && lon >= num(c, 5) && lat <= num(c, 6) && lon <= num(c, 7))
                return c;
        return null;
    }

    private static double num(String[] fields, int index) {
        return WeatherServiceStandIn.num(fields, index);
    }

    private static WeatherServiceStandIn.Answer text(String text) {
        return WeatherServiceStandIn.Answer.text("text/plain; charset=utf-8", text);
    }
}
