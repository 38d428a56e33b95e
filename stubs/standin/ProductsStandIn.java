/*
 * Answers text-product lists and texts, the product page, the older hazard page and alerts by id,
 * rebuilding each answer on every request from the clock and the data file, so a product id from a
 * list resolves only while its issue time is still among the last three.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.WeatherServiceStandIn.*;

/**
 * Stand-in for the weather service's text products, its older hazard page and its alerts by id (not the real
 * service), computed from the request and weather-data.csv (offices, product pieces, places and alert areas):
 * <ul>
 * <li>/products/types/{HWO|AFD}/locations/{office}: the office's last three issues, newest first ("@graph");
 * <li>/products/{id}: one of those, with its productText: the office's pieces from the data file, the alerts of its
 *     areas and the forecast curve of its place (the day cards' numbers);
 * <li>/product.php?site=NWS&amp;issuedby={office}&amp;product={type}: the newest issue's text in a pre block;
 * <li>/showsigwx.php?warnzone=..&amp;warncounty=..&amp;firewxzone=..: the hazards of the point the zones name (as
 *     /points gives them), each an h3 title and a pre text, or that there is no active hazardous weather;
 * <li>/alerts/{id}: an alert /alerts/active lists (issued this hour or in the 11 before), as a feature.
 * </ul>
 */
class ProductsStandIn implements WeatherServiceStandIn.Family {
    private static final Pattern LIST = Pattern.compile("/products/types/(HWO|AFD)/locations/(\\w+)");
    private static final Pattern PRODUCT = Pattern.compile("/products/([\\w-]+)");
    private static final Pattern ZONE = Pattern.compile("([A-Z]{2})[ZC](\\d+)");
    private static final Pattern ALERT = Pattern.compile("/alerts/(urn:oid:[\\d.]+)");
    private static final String[] TYPES = {"HWO", "AFD"};
    private static final DateTimeFormatter ISSUED = DateTimeFormatter.ofPattern("hmm a z EEE MMM d yyyy", Locale.US);

    private final WeatherServiceStandIn service;

    ProductsStandIn(WeatherServiceStandIn service) {
        this.service = service;
    }

    @Override
    public WeatherServiceStandIn.Answer answer(String method, String path, String query, byte[] body) {
        Matcher m;
        String text = null;
        if ((m = LIST.matcher(path)).matches()) {
            text = list(m.group(1), m.group(2));
        } else if ((m = PRODUCT.matcher(path)).matches()) {
            text = product(m.group(1));
        } else if (path.equals("/product.php")) {
            return page(param(query, "issuedby"), param(query, "product"));
        } else if (path.equals("/showsigwx.php")) {
            return hazards(param(query, "warnzone"), param(query, "warncounty"));
        } else if ((m = ALERT.matcher(path)).matches()) {
            text = alert(m.group(1));
        } else {
            return null;
        }
        return text == null ? NOT_FOUND : Answer.json(text);
    }

    private String[] office(String id) {
        for (String[] o : service.records("office"))
            if (o[1].equalsIgnoreCase(id) && service.office(id) != null)
                return o;
        return null;
    }

    /** The k-th latest issue time of a product (k = 0: the newest): outlooks at 4:30 and 15:30, discussions every 6 hours. */
    private static ZonedDateTime issued(String type, String[] place, int k) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(place[6])).truncatedTo(ChronoUnit.MINUTES);
        // Issue times in this stub are fixed clock times in the place's zone (HWO at 4:30 and
        // 15:30, AFD every six hours from 3:45), whereas the service's products are issued
        // whenever the office sends them.
        int[][] times = type.equals("HWO") ? new int[][]{{15, 30}, {4, 30}} : new int[][]{{21, 45}, {15, 45}, {9, 45}, {3, 45}};
        List<ZonedDateTime> found = new ArrayList<>();
        for (int day = 0; found.size() <= k; day++)
            for (int[] t : times) {
                ZonedDateTime time = now.minusDays(day).withHour(t[0]).withMinute(t[1]);
                if (!time.isAfter(now) && found.size() <= k)
                    found.add(time);
            }
        return found.get(k);
    }

    private static String id(String type, String office, ZonedDateTime time) {
        return UUID.nameUUIDFromBytes((type + office + iso(time)).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String name(String type) {
        return type.equals("HWO") ? "Hazardous Weather Outlook" : "Area Forecast Discussion";
    }

    private static String wmo(String type, String office) {
        return (type.equals("HWO") ? "FLUS4" : "FXUS6") + (1 + Math.abs(office.hashCode()) % 6);
    }

    private String header(String type, String office, ZonedDateTime time) {
        return "{\"@id\":" + q(service.base + "/products/" + id(type, office, time)) + ",\"id\":" + q(id(type, office, time))
                + ",\"wmoCollectiveId\":" + q(wmo(type, office))
                + ",\"issuingOffice\":" + q("K" + office) + ",\"issuanceTime\":" + q(iso(time.withZoneSameInstant(ZoneOffset.UTC)))
                + ",\"productCode\":" + q(type) + ",\"productName\":" + q(name(type));
    }

    private String list(String type, String officeId) {
        String[] office = office(officeId);
        if (office == null)
            return null;
        String[] place = service.office(officeId);
        StringBuilder graph = new StringBuilder();
        // This stub lists only the last three issues, while the service's list holds many more.
        for (int k = 0; k < 3; k++)
            graph.append(k > 0 ? "," : "").append(header(type, office[1], issued(type, place, k))).append("}");
        return "{\"@context\":{\"@version\":\"1.1\"},\"@graph\":[" + graph + "]}";
    }

    private String product(String id) {
        for (String[] office : service.records("office")) {
            String[] place = service.office(office[1]);
            if (place == null)
                continue;
            for (String type : TYPES)
                for (int k = 0; k < 3; k++) {
                    ZonedDateTime time = issued(type, place, k);
                    if (id(type, office[1], time).equals(id))
                        return header(type, office[1], time) + ",\"productText\":" + q(text(type, office, place, time)) + "}";
                }
        }
        return null;
    }

    private WeatherServiceStandIn.Answer page(String officeId, String type) {
        String[] office = officeId == null ? null : office(officeId);
        if (office == null || type == null || !List.of(TYPES).contains(type))
            return NOT_FOUND;
        String[] place = service.office(officeId);
        String text = text(type, office, place, issued(type, place, 0));
        return html("<html><head><title>" + name(type) + " - NWS " + office[2] + "</title></head><body>\n<pre class=\"glossaryProduct\">\n"
                + text + "</pre>\n</body></html>\n");
    }

    private static WeatherServiceStandIn.Answer html(String page) {
        return WeatherServiceStandIn.Answer.text("text/html; charset=UTF-8", page);
    }

    /** The office's piece of a product from the data file ("" if it has none). */
    private String piece(String type, String office, String section) {
        for (String[] p : service.records("product"))
            if (p[1].equals(type) && p[2].equalsIgnoreCase(office) && p[3].equals(section))
                return String.join(",", List.of(p).subList(4, p.length));
        return "";
    }

    private static String weekday(ZonedDateTime date) {
        return date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
    }

    /** The day's sky words at the place, as the day cards give them. */
    private static String skyWords(String[] place, ZonedDateTime date) {
        double lat = num(place, 3), lon = num(place, 4);
        return sky((int) (hash(lat, lon, date, true) % 4), (int) Math.round(high(place, lat, lon, date)))[0];
    }

    private String text(String type, String[] office, String[] place, ZonedDateTime time) {
        StringBuilder t = new StringBuilder("000\n");
        t.append(wmo(type, office[1])).append(" K").append(office[1])
                .append(' ').append(DateTimeFormatter.ofPattern("ddHHmm").format(time.withZoneSameInstant(ZoneOffset.UTC))).append('\n')
                .append(type).append(office[1]).append("\n\n").append(name(type)).append("\nNational Weather Service ").append(office[2])
                .append('\n').append(ISSUED.format(time)).append("\n\n");
        double lat = num(place, 3), lon = num(place, 4);
        ZonedDateTime today = time; // the days counted from the issue's: today and tonight, then the next six
        if (type.equals("HWO")) {
            t.append(piece(type, office[1], "areas")).append("\n\n.DAY ONE...").append(time.getHour() >= 12 ? "Tonight" : "Today and tonight")
                    .append(".\n\n");
            StringBuilder alerts = new StringBuilder();
            ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
            for (String[] a : service.alerts) {
                String[] near = service.nearestPlace((num(a, 3) + num(a, 5)) / 2, (num(a, 4) + num(a, 6)) / 2);
                if (near[5].equalsIgnoreCase(office[1]))
                    alerts.append("A ").append(a[1]).append(" is in effect for the ").append(near[1]).append(" area until ")
                            .append(DateTimeFormatter.ofPattern("h a z EEEE", Locale.US).format(hour.plusHours(12).withZoneSameInstant(ZoneId.of(place[6]))))
                            .append(".\n\n");
            }
            t.append(alerts.length() > 0 ? alerts : "No hazardous weather is expected at this time.\n\n");
            t.append(".DAYS TWO THROUGH SEVEN...").append(weekday(today.plusDays(1))).append(" through ").append(weekday(today.plusDays(6)))
                    .append(".\n\n");
            List<String> wet = new ArrayList<>();
            String kind = null;
            for (int d = 1; d <= 6; d++) {
                String words = skyWords(place, today.plusDays(d));
                if (words.startsWith("Chance")) {
                    wet.add(weekday(today.plusDays(d)));
                    kind = kind == null ? words.substring(7) : kind.equals(words.substring(7)) ? kind : "Rain and Snow Showers";
                }
            }
            t.append(wet.isEmpty() ? "No hazardous weather is expected at this time." : kind + " are possible " + String.join(" and ", wet) + ".")
                    .append("\n\n.SPOTTER INFORMATION STATEMENT...\n\n").append(piece(type, office[1], "spotter")).append("\n\n$$\n");
        } else {
            t.append(".SYNOPSIS...\n").append(piece(type, office[1], "synopsis")).append("\n\n&&\n\n.NEAR TERM /THROUGH TONIGHT/...\n");
            if (time.getHour() < 18)
                t.append(skyWords(place, today)).append(" today with highs near ").append(Math.round(high(place, lat, lon, today))).append(". ");
            t.append("Lows tonight around ").append(Math.round(low(place, lat, lon, today))).append(".\n\n.SHORT TERM /")
                    .append(weekday(today.plusDays(1)).toUpperCase(Locale.US)).append(" THROUGH ").append(weekday(today.plusDays(2)).toUpperCase(Locale.US))
                    .append("/...\n");
            for (int d = 1; d <= 2; d++)
                t.append(weekday(today.plusDays(d))).append(": ").append(skyWords(place, today.plusDays(d)).toLowerCase(Locale.US))
                        .append(", highs near ").append(Math.round(high(place, lat, lon, today.plusDays(d)))).append(" and lows around ")
                        .append(Math.round(low(place, lat, lon, today.plusDays(d)))).append(". ");
            t.append("\n\n.LONG TERM /").append(weekday(today.plusDays(3)).toUpperCase(Locale.US)).append(" THROUGH ")
                    .append(weekday(today.plusDays(6)).toUpperCase(Locale.US)).append("/...\n").append(piece(type, office[1], "long term"))
                    .append("\n\n&&\n\n.AVIATION /").append(DateTimeFormatter.ofPattern("HH").format(time.withZoneSameInstant(ZoneOffset.UTC)))
                    .append("Z TAF PERIOD/...\n").append(piece(type, office[1], "aviation")).append("\n\n&&\n\n$$\n");
        }
        return wrap(t.toString());
    }

    /** The text with its lines broken at spaces to at most 66 characters, as products are sent. */
    private static String wrap(String text) {
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            while (line.length() > 66 && line.lastIndexOf(' ', 66) > 0) {
                int cut = line.lastIndexOf(' ', 66);
                out.append(line, 0, cut).append('\n');
                line = line.substring(cut + 1);
            }
            out.append(line.stripTrailing()).append('\n');
        }
        return out.substring(0, out.length() - 1);
    }

    /** The cell number a zone or county of /points ends in (100 + cell % 100): the one of those nearest the place's own. */
    private static int cell(Matcher zone) {
        return ORIGIN - 50 + Math.floorMod(Integer.parseInt(zone.group(2)) - 100 - (ORIGIN - 50), 100);
    }

    private WeatherServiceStandIn.Answer hazards(String zone, String county) {
        Matcher z = ZONE.matcher(zone == null ? "" : zone), c = ZONE.matcher(county == null ? "" : county);
        String[] place = null;
        for (String[] p : service.places)
            if (place == null && z.matches() && c.matches() && p[2].equals(z.group(1)))
                place = p;
        if (place == null)
            return NOT_FOUND;
        double[] point = cellPoint(place, cell(z), cell(c));
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        StringBuilder page = new StringBuilder("<html><head><title>Hazardous Weather Conditions - " + place[1] + " area, " + place[2]
                + "</title></head><body>\n");
        List<String[]> found = service.alertsAt(point[0], point[1]);
        for (String[] a : found)
            page.append("<h3>").append(a[1]).append("</h3>\n<pre>").append(headline(a, place, hour)).append("\n\n").append(description(a, place))
                    .append("\n\n").append(INSTRUCTION).append("\n</pre>\n");
        if (found.isEmpty())
            page.append("<h3>There is no active hazardous weather for ").append(zone).append(".</h3>\n");
        return html(page.append("</body></html>\n").toString());
    }

    private String alert(String id) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        // This stub finds an alert by id only if it was issued in the current hour or the 11
        // before, and older ids get 404, while the service still returns past alerts by id.
        for (int h = 0; h < 12; h++)
            for (String[] a : service.alerts)
                if (alertId(a, now.minusHours(h)).equals(id))
                    return service.alert(a, service.nearestPlace((num(a, 3) + num(a, 5)) / 2, (num(a, 4) + num(a, 6)) / 2), now.minusHours(h));
        return null;
    }
}
