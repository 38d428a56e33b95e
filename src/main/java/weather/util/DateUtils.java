package weather.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date parsing and formatting for the time stamps the weather data carries: ISO 8601 with a "+00:00" or a
 * "-0000" offset, and RFC 822. Formats are new on each call, as SimpleDateFormat is not thread safe.
 */
public final class DateUtils {

    /** Set from the device setting at start; hour labels follow it. */
    public static boolean use24HourFormat;

    private static final Pattern OFFSET = Pattern.compile("([+-])(\\d\\d):?(\\d\\d)$");

    private DateUtils() {
    }

    /** ISO 8601 with a colon in the offset, or "Z": "2024-05-01T14:00:00-05:00". */
    public static SimpleDateFormat getInputFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    }

    /** ISO 8601 with an RFC 822 offset: "2024-05-01T14:00:00-0500". */
    public static SimpleDateFormat getOutputFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }

    /** How observation time stamps are stored. */
    public static SimpleDateFormat getTimeStampFormat() {
        return getInputFormat();
    }

    /** The first of the formats that reads the text, or null when none does. */
    public static Date parseDate(String text, SimpleDateFormat... formats) {
        if (text == null)
            return null;
        for (SimpleDateFormat format : formats) {
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    public static Date parseTimeStamp(String timeStamp) {
        return parseDate(timeStamp, getTimeStampFormat(), getOutputFormat(), getRfc822Format());
    }

    public static Date parseStartDate(String startDate) {
        return parseDate(startDate, getInputFormat(), getOutputFormat());
    }

    public static SimpleDateFormat getRfc822Format() {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    public static Date parseRfc822(String text) {
        return parseDate(text, getRfc822Format());
    }

    public static String formatTimeStamp(Date date, SimpleDateFormat format) {
        return date == null ? null : format.format(date);
    }

    /** The offset at the end of an ISO time stamp in whole hours ("-05:00" gives -5); 0 when it has none. */
    public static int parseOffsetHours(String time) {
        Matcher m = OFFSET.matcher(time == null ? "" : time.trim());
        if (!m.find())
            return 0;
        int hours = Integer.parseInt(m.group(2));
        return "-".equals(m.group(1)) ? -hours : hours;
    }

    /** A short local time and day, "2:53 PM Mon"; "" for no date. */
    public static String formatDate(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat(use24HourFormat ? "HH:mm EEE" : "h:mm a EEE", Locale.US).format(date);
    }

    /** As formatDate, with the time read in the given zone. */
    public static String formatDate(Date date, TimeZone timeZone) {
        if (date == null)
            return "";
        SimpleDateFormat format = new SimpleDateFormat(use24HourFormat ? "HH:mm EEE" : "h:mm a EEE", Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /** The calendar date daysAhead days from today, "Dec 16". */
    public static String dateForDay(int daysAhead) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysAhead);
        return new SimpleDateFormat("MMM d", Locale.US).format(calendar.getTime());
    }

    /** The legacy JSON forecast's observation date with the year appended: "16 Dec 3:53 pm CST 2026". */
    public static SimpleDateFormat getInputDateFormat() {
        return new SimpleDateFormat("d MMM h:mm a z yyyy", Locale.US);
    }

    /** The time in a decoded METAR report: "2053 UTC 16 December 2026". */
    public static SimpleDateFormat getAviationFormat() {
        SimpleDateFormat format = new SimpleDateFormat("HHmm 'UTC' d MMMM yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** "3pm,Monday": the hour label, a comma, then the day name. */
    public static String getDayLabel(Date date) {
        return getTimeLabel(date, 0);
    }

    /** As getDayLabel, for the time shifted by offsetMillis. */
    public static String getTimeLabel(Date date, long offsetMillis) {
        if (date == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat((use24HourFormat ? "HH:mm" : "ha") + ",EEEE", Locale.US);
        return format.format(new Date(date.getTime() + offsetMillis));
    }

    /** "5 minutes ago". */
    public static String formatRelativeTime(long millis, Context context) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** A local time of day, "2:53 PM". */
    public static String formatTime(long millis, Context context) {
        return new SimpleDateFormat(use24HourFormat ? "HH:mm" : "h:mm a", Locale.US).format(new Date(millis));
    }

    /** Whether both dates fall on the same calendar day in the default time zone. */
    public static boolean isSameDay(Date a, Date b) {
        Calendar first = Calendar.getInstance();
        first.setTime(a);
        Calendar second = Calendar.getInstance();
        second.setTime(b);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
