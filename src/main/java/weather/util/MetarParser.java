/*
 * Wraps one METAR report string. The constructor strips a leading "METAR " and surrounding
 * whitespace, then on SDK 26 or later runs the mivek library parser at once to fill the station id
 * and observations. getIconName works from the raw text alone: it scans the tokens for the first
 * funnel cloud or sky-cover code and maps it to an icon file name. parsedWithMivek records whether
 * the library parse succeeded. Both paths read metarText, so it must be normalized before either
 * runs.
 */
package weather.util;

import android.os.Build;
import android.util.Log;

import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import io.github.mivek.model.Cloud;
import io.github.mivek.model.Metar;
import io.github.mivek.model.WeatherCondition;

public final class MetarParser {
    private final String logTag;
    private final Station station;
    private final Observations observations;
    private String metarText;
    private boolean parsedWithMivek;

    public MetarParser(String metarString) {
        super();
        metarText = metarString;
        logTag = "METARParser";
        station = new Station();
        observations = new Observations();

        // Remove the "METAR" prefix if there.
        metarText = metarText.startsWith("METAR ") ? metarText.substring(6) : metarText;
        metarText = metarText.trim();

        // On devices below SDK 26 the library is never called, so parsedWithMivek stays false and
        // station and observations keep their defaults.
        if (Build.VERSION.SDK_INT >= 26) {
            parsedWithMivek = parseWithMivek();
        }
    }

    public final String getIconName() {
        return parseIconName();
    }

    private String parseIconName() {
        Log.d(logTag, "getIconFromMETARSimple: " + metarText);

        // A limit of -1 keeps empty tokens, including trailing ones. The labelled block cuts the
        // list after the last non-empty token, or to an empty list if every token is empty.
        List parts = Arrays.asList(metarText.split(" ", -1));
        List words;
        // Drop trailing empty parts
        trimmed: {
            if (!parts.isEmpty()) {
                ListIterator iterator = parts.listIterator(parts.size());
                while (iterator.hasPrevious()) {
                    if (((String) iterator.previous()).length() != 0) {
                        // After previous(), nextIndex() is the index of the non-empty element just
                        // returned, so the +1 keeps that element in the sublist.
                        words = parts.subList(0, iterator.nextIndex() + 1);
                        break trimmed;
                    }
                }
            }
            words = Collections.emptyList();
        }

        // Tokens are checked in order and the first match wins. For "KXYZ 121651Z SCT030 BKN050"
        // the result is sct.png, and a "+FC" token ahead of any sky cover gives tornado.png. With
        // no match the method returns null.
        for (String str : (String[]) ((Collection) words).toArray(new String[0])) {
            if (str.contains("+FC")) {
                return "tornado.png";
            }
            if (str.startsWith("SKC") || str.startsWith("CLR")) {
                return "skc.png";
            }
            if (str.startsWith("FEW")) {
                return "few.png";
            } else if (str.startsWith("SCT")) {
                return "sct.png";
            } else if (str.startsWith("BKN")) {
                return "bkn.png";
            } else if (str.startsWith("OVC")) {
                return "ovc.png";
            }
        }
        return null;
    }

    public final boolean parseWithMivek() {
        Log.d(logTag, "parsing metar with mivek: " + metarText);
        io.github.mivek.parser.MetarParser mivekParser = io.github.mivek.parser.MetarParser.getInstance();

        try {
            Metar mivekMetar = mivekParser.parse(metarText);
            Log.d(logTag, "parsing metar with mivek: " + mivekMetar);

            station.setId(mivekMetar.getStation());

            // Time of day converted to milliseconds
            Date date = new Date(mivekMetar.getTime().toNanoOfDay() / 1000000);
            observations.setTimeStamp(DateUtils.formatTimeStamp(date, DateUtils.getTimeStampFormat()));
            observations.setTemperature(mivekMetar.getTemperature());
            observations.setDewpoint(mivekMetar.getDewPoint());
            observations.setBarometricPressure(mivekMetar.getAltimeter());

            // These loops only log; clouds and conditions are not stored in observations.
            for (Cloud cloud : mivekMetar.getClouds()) {
                Log.d(logTag, "METAR Clouds: " + cloud.getQuantity() + ", " + cloud.getType() + ", " + cloud.getHeight());
            }

            for (WeatherCondition condition : mivekMetar.getWeatherConditions()) {
                Log.d(logTag, "METAR Conditions: " + condition.getIntensity() + ", " + condition.getDescriptive() + ", " + condition.getPhenomenons());
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
