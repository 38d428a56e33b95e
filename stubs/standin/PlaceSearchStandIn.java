package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the place search services LocationSearch asks (not the real services): the ArcGIS
 * geocoder's suggest and find, and the geonames search page the app falls back on when the device's
 * Geocoder finds nothing. The typed text is matched against the data file's places and cities
 * (weather-data.csv, kinds "place" and "city"):
 * <ul>
 * <li>/arcgis/rest/services/World/GeocodeServer/suggest?...&maxSuggestions=..&text=..: the matching places as
 *     {"suggestions":[{"text":"City, ST, USA","magicKey":..}]}, the forecast places first, then the other
 *     cities by population;
 * <li>/arcgis/rest/services/World/GeocodeServer/find?f=json&magicKey=..: that place's point as
 *     {"locations":[{"name":..,"feature":{"geometry":{"x":lon,"y":lat}}}]}, none for a key it never gave;
 * <li>/search.html?q=..&country=US: a page naming the best match with its &lt;latitude&gt; and &lt;longitude&gt;,
 *     or saying no place was found.
 * </ul>
 * A place matches when its "name state" (commas and case aside) starts with the typed words.
 */
final class PlaceSearchStandIn implements WeatherServiceStandIn.Family {
    private static final String GEOCODER = "/arcgis/rest/services/World/GeocodeServer/";
    private final WeatherServiceStandIn service;

    PlaceSearchStandIn(WeatherServiceStandIn service) {
        this.service = service;
    }

    @Override
    public WeatherServiceStandIn.Answer answer(String method, String path, String query, byte[] body) {
        if (!method.equals("GET"))
            return null;
        if (path.equals(GEOCODER + "suggest")) {
            String max = WeatherServiceStandIn.param(query, "maxSuggestions");
            List<String[]> found = matches(WeatherServiceStandIn.param(query, "text"));
            StringBuilder suggestions = new StringBuilder();
            for (int i = 0; i < Math.min(found.size(), max == null ? 5 : Integer.parseInt(max)); i++)
                suggestions.append(i > 0 ? "," : "").append("{\"text\":").append(WeatherServiceStandIn.q(label(found.get(i)) + ", USA"))
                        .append(",\"magicKey\":").append(WeatherServiceStandIn.q(key(found.get(i)))).append(",\"isCollection\":false}");
            return WeatherServiceStandIn.Answer.json("{\"suggestions\":[" + suggestions + "]}");
        }
        if (path.equals(GEOCODER + "find")) {
            String key = WeatherServiceStandIn.param(query, "magicKey");
            StringBuilder locations = new StringBuilder();
            for (String[] place : candidates())
                if (key(place).equals(key))
                    locations.append("{\"name\":").append(WeatherServiceStandIn.q(label(place) + ", USA"))
                            .append(",\"feature\":{\"geometry\":{\"x\":").append(place[4]).append(",\"y\":").append(place[3])
                            .append("},\"attributes\":{\"Score\":100,\"Addr_type\":\"Locality\"}}}");
            return WeatherServiceStandIn.Answer.json("{\"spatialReference\":{\"wkid\":4326,\"latestWkid\":4326},\"locations\":[" + locations + "]}");
        }
        if (path.equals("/search.html") && "US".equals(WeatherServiceStandIn.param(query, "country"))) {
            String q = WeatherServiceStandIn.param(query, "q");
            List<String[]> found = matches(q);
            String result = found.isEmpty() ? "<p>No place found for " + html(q) + "</p>"
                    : "<table><tr><td><a>" + html(found.get(0)[1]) + "</a></td><td>" + found.get(0)[2] + ", United States</td>"
                    + "<td><latitude>" + found.get(0)[3] + "</latitude></td><td><longitude>" + found.get(0)[4] + "</longitude></td></tr></table>";
            return WeatherServiceStandIn.Answer.text("text/html; charset=utf-8",
                    "<html><head><title>Search " + html(q) + "</title></head><body>" + result + "</body></html>");
        }
        return null;
    }

    /** The forecast places (name, state, latitude, longitude first), then the other cities, largest first. */
    private List<String[]> candidates() {
        List<String[]> all = new ArrayList<>(service.places);
        List<String[]> cities = new ArrayList<>(service.records("city"));
        cities.sort(Comparator.comparingDouble(c -> -WeatherServiceStandIn.num(c, 5)));
        all.addAll(cities);
        return all;
    }

    private List<String[]> matches(String text) {
        List<String[]> found = new ArrayList<>();
        String typed = words(text == null ? "" : text);
        if (typed.isEmpty())
            return found;
        for (String[] place : candidates())
            if (words(place[1] + " " + place[2]).startsWith(typed))
                found.add(place);
        return found;
    }

    private static String words(String text) {
        return text.replace(',', ' ').trim().replaceAll("\\s+", " ").toLowerCase(Locale.US);
    }

    private static String label(String[] place) {
        return place[1] + ", " + place[2];
    }

    /** The place's key: a hash of its name and position. */
    private static String key(String[] place) {
        return Integer.toHexString((place[1] + "|" + place[2] + "|" + place[3] + "|" + place[4]).hashCode());
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
