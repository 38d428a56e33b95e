package app.forecast.loader;

import android.util.Log;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hours;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import app.io.Stopwatch;
import weather.util.DomReader;
import weather.util.GeoMath;

/**
 * Parses the digital (hourly) forecast, DWML as MapClick's digitalDWML gives it, into the forecast's
 * Hours: one hour per start-valid-time of the hourly temperature's time layout, each series read from
 * the element named, and typed, after it. The place name fills the forecast's nearest city when it has
 * none yet, and the first start time its zone offset.
 */
public final class HistoryLoader {

    private HistoryLoader() {
    }

    /**
     * Runs onLoaded once the forecast has hours, else onError, on the calling thread. A document that
     * cannot be parsed or has no hourly temperatures ends in onError. in_legacy_mode labels the hours
     * without the start time's zone offset, as in HourlyLoader.
     */
    public static void load(Forecast forecast, String data, Runnable onLoaded, Runnable onError, boolean in_legacy_mode) {
        try {
            Stopwatch stopwatch = new Stopwatch();
            stopwatch.start();

            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(data)));
            Element temperatures = findSeries(document, "temperature", "hourly");
            if (temperatures == null)
                throw new IllegalArgumentException("no hourly temperatures in the digital forecast");
            String[] times = startTimes(document, temperatures.getAttribute("time-layout"));
            int count = times.length;

            Hours hours = new Hours(times, in_legacy_mode);
            hours.setTemperatures(readSeries(temperatures, count));
            hours.setDewPoints(readSeries(findSeries(document, "temperature", "dew point"), count));
            hours.setHumidities(readSeries(findSeries(document, "humidity", "relative"), count));
            hours.setWindSpeedsPlaceholder(readSeries(findSeries(document, "wind-speed", "sustained"), count));
            hours.setWindGustsPlaceholder(readSeries(findSeries(document, "wind-speed", "gust"), count));
            hours.setAirQualities(readSeries(findSeries(document, "direction", "wind"), count));
            hours.setCloudCovers(readSeries(findSeries(document, "cloud-amount", "total"), count));
            hours.setPrecipChances(readSeries(findSeries(document, "probability-of-precipitation", "floating"), count));
            hours.setPrecipAmounts(readSeries(findSeries(document, "hourly-qpf", "floating"), count));

            hours.sanitize();
            hours.computeAdjustedPrecip();
            hours.computeFeelsLike();

            DomReader reader = new DomReader(document);
            if (forecast.getNearestCity() == null) {
                String place = reader.getText("description");
                if (place == null)
                    place = reader.getText("area-description");
                if (place == null)
                    place = reader.getText("city");
                forecast.setNearestCity(place);
            }
            forecast.parseZoneOffset(times[0]);

            forecast.setHours(hours);
            Log.d("HistoryLoader", "load: " + count + " hours in " + stopwatch.elapsedMillis());
        } catch (Exception e) {
            e.printStackTrace();
            onError.run();
            return;
        }

        if (forecast.hasHours())
            onLoaded.run();
        else
            onError.run();
    }

    /** The first element with this tag and type attribute, or null. */
    private static Element findSeries(Document document, String tag, String type) {
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (type.equals(element.getAttribute("type")))
                return element;
        }
        return null;
    }

    /**
     * The start times of the time layout with this key, or of the first layout when none has it. A
     * document without start times throws, as the hours need at least one.
     */
    private static String[] startTimes(Document document, String layoutKey) {
        NodeList layouts = document.getElementsByTagName("time-layout");
        Element layout = null;
        for (int i = 0; i < layouts.getLength(); i++) {
            Element candidate = (Element) layouts.item(i);
            if (layout == null)
                layout = candidate;
            NodeList keys = candidate.getElementsByTagName("layout-key");
            if (keys.getLength() > 0 && layoutKey.equals(keys.item(0).getTextContent().trim())) {
                layout = candidate;
                break;
            }
        }
        List<String> times = new ArrayList<>();
        if (layout != null) {
            NodeList starts = layout.getElementsByTagName("start-valid-time");
            for (int i = 0; i < starts.getLength(); i++)
                times.add(starts.item(i).getTextContent().trim());
        }
        if (times.isEmpty())
            throw new IllegalArgumentException("no start-valid-time in the digital forecast");
        return times.toArray(new String[0]);
    }

    /**
     * The series' value entries, one per hour: NaN where a value is nil or missing, and for hours past
     * the last entry. Null when the document has no such series.
     */
    private static double[] readSeries(Element series, int count) {
        if (series == null)
            return null;
        double[] values = new double[count];
        int index = 0;
        for (Node child = series.getFirstChild(); child != null && index < count; child = child.getNextSibling()) {
            if (child instanceof Element && "value".equals(child.getNodeName()))
                values[index++] = GeoMath.parseDoubleOrNaN(child.getTextContent().trim());
        }
        for (; index < count; index++)
            values[index] = Double.NaN;
        return values;
    }
}
