/*
 * Answers only the tide-prediction station list, keeping the data file's tide records that lie
 * within the radius in miles by great-circle distance and sorting them nearest first; any other
 * path falls through to the next family.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static standin.WeatherServiceStandIn.*;

/**
 * Stand-in for the tides and currents metadata service (not the real one): /mdapi/prod/webapi/tidepredstations.json
 * ?lat=..&amp;lon=..&amp;radius=.. lists the tide-prediction stations of weather-data.csv within radius miles of the
 * point, nearest first.
 */
class TidesStandIn implements WeatherServiceStandIn.Family {
    private final WeatherServiceStandIn service;

    TidesStandIn(WeatherServiceStandIn service) {
        this.service = service;
    }

    @Override
    public WeatherServiceStandIn.Answer answer(String method, String path, String query, byte[] body) {
        if (!path.equals("/mdapi/prod/webapi/tidepredstations.json"))
            return null;
        double lat = Double.parseDouble(param(query, "lat")), lon = Double.parseDouble(param(query, "lon"));
        double miles = Double.parseDouble(param(query, "radius"));
        List<String[]> near = new ArrayList<>();
        for (String[] s : service.records("tide"))
            if (km(lat, lon, num(s, 4), num(s, 5)) / 1.609344 <= miles)
                near.add(s);
        near.sort(Comparator.comparingDouble(s -> km(lat, lon, num(s, 4), num(s, 5))));
        StringBuilder list = new StringBuilder();
        for (String[] s : near)
            list.append(list.length() > 0 ? ",\n" : "\n").append("{ \"stationId\": ").append(q(s[1])).append(", \"name\": ").append(q(s[2]))
                    .append(", \"state\": ").append(q(s[3])).append(", \"lat\": ").append(s[4]).append(", \"lon\": ").append(s[5])
                    .append(", \"distance\": ").append(round(km(lat, lon, num(s, 4), num(s, 5)) / 1.609344)).append(" }");
        return Answer.json("{ \"stationList\": [" + list + "\n] }");
    }
}
