/*
 * Holds one location's forecast: place, state, office code, elevation, UTC offset, current
 * conditions in today, per-day entries in days, and optional hazards and hourly data. updateFrom
 * merges a ForecastResponse into this object. It creates the days array on the first call, and
 * later calls only fill fields that are still blank, so earlier values win. Hourly, hazard and
 * today parts come in through setters. Hours.computeDaylight calls parseUtcOffset, which reads
 * state, so state should be set first by updateFrom or setState. All fields are parcelled in one
 * fixed order.
 */
package com.solriria.weatherhere.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.forecast.hourly.Hours;
import com.solriria.weatherhere.util.TimeFormatter;

import java.util.Date;
import java.util.TimeZone;

public class Forecast implements Parcelable {
    /**
     * Kept as the received text; formatElevation parses it only when showing metric units.
     */
    private String elevation;
    private String location;
    private String state;
    private String stationCode;
    private String url;
    private String stationName;
    /**
     * Milliseconds once parseUtcOffset has run; zero means not yet computed.
     */
    private int utcOffset;
    /**
     * These four references are volatile, so replacing a whole reference is seen by other threads;
     * the contents of the referenced objects are not covered by this.
     */
    private volatile Day today;
    private volatile Day[] days;
    private volatile Hazards hazards;
    private volatile Hours hours;

    public Forecast() {
        today = new Day();
    }

    /**
     * Precondition: periodNames must have an entry, and dayPeriodNames, lows and highs must be
     * non-null, since their first element or length is read without checks.
     */
    public void updateFrom(ForecastResponse response) {
        if (response.areaDescription != null) {
            location = response.areaDescription;
            // Takes the text after the first comma, trimmed, so "Springfield, IL" gives "IL"; with
            // no comma indexOf returns -1 and the whole description is used.
            state = response.areaDescription.substring(response.areaDescription.indexOf(',') + 1).trim();
        } else if (response.cityState != null) {
            location = response.cityState;
            // Takes the last two characters; cityState shorter than two characters makes substring
            // throw.
            state = response.cityState.substring(response.cityState.length() - 2);
        }
        if (response.officeUrl != null) {
            url = response.officeUrl;
            // A lone "/" is kept, which leaves the segment below empty.
            if (url.endsWith("/") && url.length() > 1) {
                url = url.substring(0, url.length() - 1);
            }
            // The code is the last path segment: a URL ending "/abc/" is trimmed to "/abc" and
            // yields "abc"; with no slash the whole string is used.
            if (url.lastIndexOf('/') < 0) {
                stationCode = url;
            } else {
                stationCode = url.substring(url.lastIndexOf('/') + 1);
            }
            // A few office names that are not short codes are replaced by fixed codes.
            if (stationCode.equals("tulsa")) {
                stationCode = "tsa";
            } else if (stationCode.equals("keywest")) {
                stationCode = "key";
            } else if (stationCode.equals("hnl")) {
                stationCode = "hfo";
            } else if (stationCode.equals("guam")) {
                stationCode = "pq";
            } else if (stationCode.contains(".arh.noaa.gov")) {
                // Keeps characters 1 to 3 of a host name carrying this suffix.
                stationCode = stationCode.substring(1, 4);
            }

            // Anything that still looks like a host or URL, or is longer than three characters, is
            // dropped, leaving stationCode null.
            if (stationCode.contains(".gov") || stationCode.contains("http") || stationCode.length() > 3) {
                stationCode = null;
            }
        }
        if (response.elevation != null) {
            elevation = response.elevation;
        }
        // 1 when the first period is not a day period, so an extra leading day is needed
        int rejigger = containsString(response.periodNames[0], response.dayPeriodNames) ? 0 : 1;
        // realDays is 1 when the last high is "M"; that drops one day from a new array and stops
        // the highs loop before the final high.
        int realDays = response.highs != null && response.highs.length > 0 && response.highs[response.highs.length - 1] != null && response.highs[response.highs.length - 1].equals("M") ? 1 : 0;
        // days is built only on the first call and reused after that, so its length is fixed from
        // then on. Example: a first period that is not a day period, six matching day names and a
        // last high other than "M" give 1 + 6 - 0 = 7 days.
        if (days == null) {
            int numMatches = countMatches(response.periodNames, response.dayPeriodNames);
            // Makes at least one entry per day period name, even if fewer names matched.
            if (numMatches < response.dayPeriodNames.length) {
                numMatches = response.dayPeriodNames.length;
            }
            days = new Day[rejigger + numMatches - realDays];
            for (int i = 0; i < days.length; i++) {
                days[i] = new Day();
                // Days are labelled by position through TimeFormatter, not by the response's
                // period names.
                days[i].dayName = TimeFormatter.getDayName(i);
            }
        }
        // The leading night-only day takes the first period's name.
        if (rejigger == 1 && days[0].periodName == null) {
            days[0].periodName = response.periodNames[0];
        }
        // The remaining days take day period names in order, shifted by rejigger; names are set
        // only while still null.
        for (int i = rejigger; i < days.length; i++) {
            if (days[i].periodName == null) {
                days[i].periodName = response.dayPeriodNames[i - rejigger];
            }
        }
        // Lows line up with days from index 0, while highs below start at days[rejigger], since a
        // leading night has a low but no high. Only slots still showing "--" are filled.
        for (int i = 0, l = Math.min(days.length, response.lows.length); i < l; i++) {
            if (days[i].getLow().equals("--") && response.lows[i] != null) {
                days[i].setLow(response.lows[i]);
            }
        }
        for (int i = 0, l = Math.min(days.length - rejigger, response.highs.length - realDays); i < l; i++) {
            if (days[i + rejigger].getHigh().equals("--") && response.highs[i] != null) {
                days[i + rejigger].setHigh(response.highs[i]);
            }
        }
        for (int i = 0; i < days.length; i++) {
            // Each day owns two consecutive periods, day then night, starting at i*2 - rejigger.
            // With rejigger 1, day 0 gets -1 (no day part, night from period 0) and day 1 gets
            // periods 1 and 2.
            int periodIndex = i * 2 - rejigger;
            if (periodIndex >= 0 && periodIndex < response.periodNames.length) {
                // Each field is set only while it is still null and the matching array is long
                // enough, so a missing array leaves it unset.
                if (days[i].daySummary == null && response.summaries != null && response.summaries.length > periodIndex) {
                    days[i].daySummary = response.summaries[periodIndex];
                }
                if (days[i].dayIcon == null && response.icons != null && response.icons.length > periodIndex) {
                    days[i].dayIcon = response.icons[periodIndex];
                }
                if (days[i].dayDetails == null && response.details != null && response.details.length > periodIndex) {
                    days[i].dayDetails = response.details[periodIndex];
                }
            }
            if (periodIndex + 1 < response.periodNames.length) {
                if (days[i].nightSummary == null && response.summaries != null && response.summaries.length > periodIndex + 1) {
                    days[i].nightSummary = response.summaries[periodIndex + 1];
                }
                if (days[i].nightIcon == null && response.icons != null && response.icons.length > periodIndex + 1) {
                    days[i].nightIcon = response.icons[periodIndex + 1];
                }
                if (days[i].nightDetails == null && response.details != null && response.details.length > periodIndex + 1) {
                    days[i].nightDetails = response.details[periodIndex + 1];
                }
            }
        }
    }

    public void setHours(Hours hours) {
        this.hours = hours;
    }

    /**
     * Counts the entries of fulls that exactly equal some entry in subs; repeated entries in fulls
     * are each counted.
     */
    public static int countMatches(String[] fulls, String[] subs) {
        int matches = 0;
        for (String s : fulls) {
            if (containsString(s, subs)) {
                matches++;
            }
        }
        return matches;
    }

    /**
     * Exact, case-sensitive match; an empty subs gives false. s may be null because equals is
     * called on each sub, but a null sub throws.
     */
    public static boolean containsString(String s, String[] subs) {
        boolean found = false;
        for (String sub : subs) {
            if (sub.equals(s)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public String getStationCode() {
        return stationCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setElevation(String elevation) {
        this.elevation = elevation;
    }

    public String getElevation() {
        return elevation;
    }

    /**
     * With US units the stored text gets " ft" appended; otherwise the text is parsed, converted
     * from feet and rounded to whole meters. The choice follows the static Day.unitSystem.
     */
    public String formatElevation() {
        return Day.unitSystem.equals("US") ? elevation + " ft" : Math.round(Day.feetToMeters(Day.parseNumber(elevation))) + " meters";
    }

    public void setElevationValue(String elevation) {
        this.elevation = elevation;
    }

    /**
     * Runs only while utcOffset is 0, so the first parse sticks, and a true zero offset is parsed
     * again on every call. For states containing AZ, HI or GU, the hours from TimeFormatter drop
     * by one while Los Angeles is on daylight time. The result is then turned into milliseconds,
     * so -7 hours becomes -25,200,000.
     */
    public void parseUtcOffset(String time) {
        if (utcOffset == 0) {
            if (time != null && time.length() != 0) {
                utcOffset = TimeFormatter.getUtcOffsetHours(time);
                if (state != null) {
                    TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
                    if (tz.inDaylightTime(new Date()) && (state.contains("AZ") || state.contains("HI") || state.contains("GU"))) {
                        utcOffset -= 1;
                    }
                }
                utcOffset *= 60 * 60000;
            }
        }
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    public Hours getHours() {
        return hours;
    }

    public Day getToday() {
        return today;
    }

    public Day[] getDays() {
        return days;
    }

    public void setToday(Day today) {
        this.today = today;
    }

    public void setDays(Day[] days) {
        this.days = days;
    }

    public boolean hasForecast() {
        return hasDays() || hasCurrentConditions();
    }

    public boolean hasDays() {
        return days != null && days.length > 0 && days[0] != null;
    }

    /**
     * Complete means at least three days, one day whose hasData is true, and one day whose high or
     * low is not the "--" placeholder.
     */
    public boolean isComplete() {
        return days != null && days.length >= 3 && hasDayWithDetail() && hasAnyValue();
    }

    private boolean hasDayWithDetail() {
        boolean detail = false;
        for (Day day : days) {
            if (day.hasData()) {
                detail = true;
                break;
            }
        }
        return detail;
    }

    private boolean hasAnyValue() {
        boolean any = false;
        for (Day day : days) {
            // Uses contains rather than equals, so any value that holds "--" counts as empty.
            if (!day.getHigh().contains("--") || !day.getLow().contains("--")) {
                any = true;
                break;
            }
        }
        return any;
    }

    /**
     * Checks only the last day's day-side details, summary and icon; night fields are not
     * required.
     */
    public boolean hasFullLastDay() {
        return days != null && hasDays() && days[days.length - 1] != null && days[days.length - 1].dayDetails != null && days[days.length - 1].daySummary != null && days[days.length - 1].dayIcon != null;
    }

    public boolean hasCurrentConditions() {
        // Needs today to be non-null; current conditions exist when the temperature is not "--" or
        // details are present.
        return !today.getTemperature().equals("--") || today.dayDetails != null;
    }

    public boolean hasHourly() {
        return hours != null && hours.isValid();
    }

    public Hazards getHazards() {
        return hazards;
    }

    public boolean hasHazards() {
        return hazards != null;
    }

    public boolean hasHazardText() {
        return hazards != null && hazards.getText() != null;
    }

    public void setHazards(Hazards hazards) {
        this.hazards = hazards;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(elevation);
        dest.writeString(location);
        dest.writeString(state);
        dest.writeString(stationCode);
        dest.writeString(url);
        dest.writeString(stationName);
        dest.writeInt(utcOffset);
        dest.writeParcelable(today, flags);
        dest.writeTypedArray(days, flags);
        dest.writeParcelable(hazards, flags);
        dest.writeParcelable(hours, flags);
    }

    Forecast(Parcel parcel) {
        elevation = parcel.readString();
        location = parcel.readString();
        state = parcel.readString();
        stationCode = parcel.readString();
        url = parcel.readString();
        stationName = parcel.readString();
        utcOffset = parcel.readInt();
        // Nested parcelables are read with this class's class loader.
        today = parcel.readParcelable(getClass().getClassLoader());
        days = (Day[]) parcel.createTypedArray(Day.CREATOR);
        hazards = parcel.readParcelable(getClass().getClassLoader());
        hours = parcel.readParcelable(getClass().getClassLoader());
    }

    public static final Parcelable.Creator CREATOR = new ForecastCreator();

    /**
     * Sixteen abbreviated compass points, matched by removeDirections without regard to case.
     */
    private static final String[] COMPASS_POINTS = new String[]{"N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW"};

    /**
     * Drops every word up to and including the last compass point, and puts a comma
     * before a trailing two-letter word that has none.
     * @param text Has wind direction, or possibly null
     * @return The remaining text, or the given text when nothing would remain
     */
    public static String removeDirections(String text){
        if (text == null){
            return text;
        }
        String trimmedText = text.trim();
        String[] words = trimmedText.split("\\s+"); //split by white space
        // Zero or one word comes back as given, untrimmed.
        if (words.length <= 1){
            return text;
        }
        int directionsRemoved = 0;
        // directionsRemoved ends as one past the index of the last compass word anywhere in the
        // text, so every word before it is dropped, directions or not.
        for(int i = 0; i < words.length; i++){
            for(int j=0; j < COMPASS_POINTS.length; j++){
                directionsRemoved = words[i].equalsIgnoreCase(COMPASS_POINTS[j])?i+1:directionsRemoved;
            }
        }
        // If the last word is a direction nothing would remain, so the original text is returned.
        if (directionsRemoved >= words.length){
            return text;
        }
        StringBuilder builder = new StringBuilder();
        for(int i = directionsRemoved; i<words.length; i++){
            builder.append(words[i]);
            // Example: "Wind S Austin TX" is cut after "S". Because the final word has two letters
            // and "Austin" has no comma, a comma is added, giving "Austin, TX".
            if (words.length > 1 && i == (words.length-2) && words[words.length-1].length() == 2 && !words[words.length-2].endsWith(",")){
                builder.append(',');
            }
            if (i < words.length-1) {
                builder.append(" ");
            }
        }
        return builder.toString();
    }
}
