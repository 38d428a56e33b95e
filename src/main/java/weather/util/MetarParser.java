package weather.util;

import android.os.Build;
import android.util.Log;

import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;

import d8.o_2;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import t7.i_2;

/**
 * Holds one METAR report. The constructor normalises the text and, on API 26 and above, fills
 * station and observations through the mivek parser. The icon comes from a separate scan of the
 * words.
 */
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
        metarText = y8.g_2.v(metarText, "METAR ", false, 2, null) ? metarText.substring(6) : metarText;
        metarText = y8.g_2.g0(metarText).toString();

        // Below API 26, parsedWithMivek stays false and station and observations stay empty.
        if (Build.VERSION.SDK_INT >= 26) {
            parsedWithMivek = parseWithMivek();
        }
    }

    public final String getIconName() {
        return parseIconName();
    }

    private String parseIconName() {
        Log.d(logTag, "getIconFromMETARSimple: " + metarText);

        List parts = new y8.f_2(" ").b(metarText, 0);
        List words;
        // Drop trailing empty parts
        trimmed: {
            if (!parts.isEmpty()) {
                ListIterator iterator = parts.listIterator(parts.size());
                while (iterator.hasPrevious()) {
                    if (((String) iterator.previous()).length() != 0) {
                        words = o_2.M((Iterable) parts, iterator.nextIndex() + 1);
                        break trimmed;
                    }
                }
            }
            words = o_2.h();
        }

        // Words are checked in report order and the first match decides the icon. Within each
        // word, "+FC" is tested before the sky-cover codes. No match gives null.
        for (String str : (String[]) ((Collection) words).toArray(new String[0])) {
            if (y8.g_2.y(str, "+FC", false, 2, null)) {
                return "tornado.png";
            }
            if (y8.g_2.v(str, "SKC", false, 2, null) || y8.g_2.v(str, "CLR", false, 2, null)) {
                return "skc.png";
            }
            if (y8.g_2.v(str, "FEW", false, 2, null)) {
                return "few.png";
            } else if (y8.g_2.v(str, "SCT", false, 2, null)) {
                return "sct.png";
            } else if (y8.g_2.v(str, "BKN", false, 2, null)) {
                return "bkn.png";
            } else if (y8.g_2.v(str, "OVC", false, 2, null)) {
                return "ovc.png";
            }
        }
        return null;
    }

    public final boolean parseWithMivek() {
        Log.d(logTag, "parsing metar with mivek: " + metarText);
        z7.b_2 mivekParser = z7.b_2.c();

        try {
            t7.f_2 mivekMetar = mivekParser.b(metarText);
            Log.d(logTag, "parsing metar with mivek: " + mivekMetar);

            station.setId(mivekMetar.n());

            // Time of day converted to milliseconds
            Date date = new Date(mivekMetar.o().toNanoOfDay() / 1000000);
            observations.setTimeStamp(DateUtils.formatTimeStamp(date, DateUtils.getTimeStampFormat()));
            observations.setTemperature(mivekMetar.z());
            observations.setDewpoint(mivekMetar.y());
            observations.setBarometricPressure(mivekMetar.x());

            // These loops only log; clouds and conditions are not stored.
            for (t7.d_2 cloud : (List<t7.d_2>) mivekMetar.c()) {
                Log.d(logTag, "METAR Clouds: " + cloud.b() + ", " + cloud.c() + ", " + cloud.a());
            }

            for (i_2 condition : (List<i_2>) mivekMetar.e()) {
                Log.d(logTag, "METAR Conditions: " + condition.b() + ", " + condition.c() + ", " + condition.d());
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
