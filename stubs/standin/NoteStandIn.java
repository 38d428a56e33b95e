package standin;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import static standin.WeatherServiceStandIn.*;

/**
 * Stand-in for the app's own small servers (not the real ones): the ping page (/ping), which holds the marker the
 * app looks for to tell a working connection from a restricted one, and the server note (/weather/weather_note,
 * /weather/weather_error): the note marker and the note's text with its [version N] and [location lat,lon,km]
 * sections, from weather-data.csv. The markers are copied as the app's code writes them.
 */
class NoteStandIn implements WeatherServiceStandIn.Family {
    /** As ForecastFragmentLoader.getNetworkStatus writes it. */
    static final String PING_MARKER = "ed443caad83f10c8c03d5c3fd94d21128a190c353e46e04f9e63390119e3246d";
    /** As NotificationHelper.handleNotificationIntent writes it. */
    static final String NOTE_MARKER = "6ee2bfbf9d1074029d05045aa594b85894649fd2e091a5735d18bf09d7e1039e";

    private final WeatherServiceStandIn service;

    NoteStandIn(WeatherServiceStandIn service) {
        this.service = service;
    }

    @Override
    public WeatherServiceStandIn.Answer answer(String method, String path, String query, byte[] body) {
        if (path.equals("/ping"))
            return WeatherServiceStandIn.Answer.text("text/html; charset=UTF-8", "<html><body>ok " + iso(ZonedDateTime.now(ZoneOffset.UTC)) + " " + PING_MARKER + "</body></html>\n");
        if (path.startsWith("/weather/"))
            for (String[] note : service.records("note"))
                if (path.equals("/weather/" + note[1]))
                    return WeatherServiceStandIn.Answer.text("text/plain; charset=UTF-8", NOTE_MARKER + String.join(",", List.of(note).subList(2, note.length)) + "\n");
        return null;
    }
}
