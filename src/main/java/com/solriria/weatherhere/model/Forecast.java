/*
 * Holds one location's forecast: place and office details, daily and hourly periods, hazards, the
 * observation station, zone and grid identifiers, and sunrise and sunset text. It moves between
 * Android components as a Parcelable. A loader fills it mostly through applyParsedData, which
 * builds the Day array once and afterwards only fills gaps, and through setters such as
 * setRegionalPage, which can also derive and normalize the forecast station code. Query methods
 * like hasData, hasHazards and isComplete tell callers what is ready to show. Constructors and
 * station setters keep the station non-null.
 */
package com.solriria.weatherhere.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.forecast.loader.ForecastData;
import app.forecast.loader.ObservationLoader;
import weather.util.DateUtils;
import weather.util.GeoMath;
import weather.util.TextHelper;
import weather.util.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Forecast implements Parcelable {
    /**
     * NaN means no elevation is known; hasElevation and getDetailsText test for NaN rather than
     * for zero.
     */
    private double elevation = Double.NaN;
    private String nearestCity;
    private String state;
    private String forecastStation;
    private String regionalPage;
    private String lastUpdate;
    /**
     * Zero also means the offset is not set yet: parseZoneOffset writes only while the value is
     * still zero.
     */
    private int zoneOffset = 0;  // offset from GMT in milliseconds
    /**
     * hours, hazards, days and station are volatile, so a thread that reads them sees the latest
     * reference another thread assigned; the contents of the arrays carry no such guarantee.
     */
    private volatile Hours hours;
    /**
     * Both hazard flags are set from outside, parcelled as single bytes and compared in
     * describeDifferences.
     */
    private boolean hazardCheckFinished = false;
    private boolean hazardCheckError = false;
    private String oldHazardUrl;
    private volatile Hazard[] hazards;
    private volatile Day[] days;
    private volatile Station station;
    private String discussion;
    private int gridX, gridY;
    private String gridDataUrl;
    private String forecastZone;
    private String fireWeatherZone;
    private String county;
    private String timeZone;
    private String radarStation;
    /**
     * Stays null until setUnits is called; getUnits then falls back to the shared Units instance.
     */
    private Units units;
    /**
     * Raw list of stations; it is parcelled as a count followed by the list.
     */
    private List stationList;
    /**
     * Each value is stored lowercased and written only once; see setSunrise and setSunset.
     */
    private String sunrise, sunset;

    public Forecast() {
        // Each Forecast starts with an empty Station, so hasStation and getObservations can call
        // into it without a null check.
        station = new Station();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; moving or adding a field on
     * one side only misaligns every later read.
     */
    private Forecast(Parcel in) {
        elevation = in.readDouble();
        nearestCity = in.readString();
        state = in.readString();
        forecastStation = in.readString();
        regionalPage = in.readString();
        lastUpdate = in.readString();
        zoneOffset = in.readInt();
        station = in.readParcelable(getClass().getClassLoader());
        days = in.createTypedArray(Day.CREATOR);
        hours = in.readParcelable(getClass().getClassLoader());
        hazardCheckFinished = in.readByte() != 0;
        hazardCheckError = in.readByte() != 0;
        hazards = in.createTypedArray(Hazard.CREATOR);
        oldHazardUrl = in.readString();
        discussion = in.readString();
        gridX = in.readInt();
        gridY = in.readInt();
        gridDataUrl = in.readString();
        forecastZone = in.readString();
        fireWeatherZone = in.readString();
        county = in.readString();
        timeZone = in.readString();
        radarStation = in.readString();
        units = in.readParcelable(getClass().getClassLoader());
        // A zero count means the writer left the list out, so stationList stays null instead of
        // reading a list that was never written.
        int stationsSize = in.readInt();
        if (stationsSize > 0) {
            stationList = new ArrayList(stationsSize);
            in.readList(stationList, Station.class.getClassLoader());
        }
        sunrise = in.readString();
        sunset = in.readString();
        // A parcel written with a null station gives null here; replacing it keeps the station
        // non-null.
        if (station == null) {
            station = new Station();
        }
    }

    /**
     * Parcel uses this to rebuild instances; newArray only allocates the typed array.
     */
    public static final Creator<Forecast> CREATOR = new Creator<Forecast>() {
        @Override
        public Forecast createFromParcel(Parcel in) {
            return new Forecast(in);
        }

        @Override
        public Forecast[] newArray(int size) {
            return new Forecast[size];
        }
    };

    public void setUnits(Units units) {
        this.units = units;
    }

    /**
     * True once daily periods or station observations exist; hourly data or hazards alone do not
     * count.
     */
    public boolean hasData() {
        return hasDays() || hasStation();
    }

    public void setHazardCheckFinished(boolean b) {
        hazardCheckFinished = b;
    }

    public boolean isHazardCheckFinished() {
        return hazardCheckFinished;
    }

    public String getDiscussion() {
        return discussion;
    }

    public void setDiscussion(String discussion) {
        this.discussion = discussion;
    }

    public void setGridDataUrl(String gridDataUrl) {
        this.gridDataUrl = gridDataUrl;
    }

    public void setGridX(int gridX) {
        this.gridX = gridX;
    }

    public void setGridY(int gridY) {
        this.gridY = gridY;
    }

    /**
     * Joins the coordinates with a comma, e.g. 12 and 34 give "12,34"; coordinates that were never
     * set give "0,0".
     */
    public String getGridPosition() {
        return gridX + "," + gridY;
    }

    public String getGridDataUrl() {
        return gridDataUrl;
    }

    public String getForecastZone() {
        return forecastZone;
    }

    public void setForecastZone(String forecastZone) {
        this.forecastZone = forecastZone;
    }

    public void setFireWeatherZone(String zone) {
        this.fireWeatherZone = zone;
    }

    public String getFireWeatherZone() {
        return fireWeatherZone;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public List getStationList() {
        return stationList;
    }

    public void setStationList(List stationList) {
        this.stationList = stationList;
    }

    public String getSunrise() {
        return sunrise;
    }

    public void setSunrise(String sunrise) {
        // Only the first present value is kept, lowercased; later calls are ignored even if they
        // bring different text.
        if (this.sunrise == null && TextHelper.isPresent(sunrise)) {
            this.sunrise = sunrise.toLowerCase();
        }
    }

    public String getSunset() {
        return sunset;
    }

    public void setSunset(String sunset) {
        // Same rule as setSunrise: the first present value, lowercased, wins.
        if (this.sunset == null && TextHelper.isPresent(sunset)) {
            this.sunset = sunset.toLowerCase();
        }
    }

    /**
     * Adds an elevation line only when elevation is known, then the nearest city under a
     * Description heading; each part begins with newlines so it can be appended to other detail
     * text.
     */
    public String getDetailsText() {
        String rWString = "";
        if (hasElevation()) {
            rWString += "\nForecast Elev:\t" + getElevationText();
        }
        rWString += "\n\nDescription:\n" + getNearestCity();

        return rWString;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getNearestCity() {
        return nearestCity;
    }

    public void setNearestCity(String nearestCity) {
        this.nearestCity = nearestCity;
    }

    public String getForecastStation() {
        return forecastStation;
    }

    public void setForecastStation(String forecastStation) {
        this.forecastStation = forecastStation;
    }

    public Day[] getDays() {
        return days;
    }

    /**
     * Setting an array here stops applyParsedData from building its own, because that method
     * creates days only while the field is null.
     */
    public void setDays(Day[] days) {
        this.days = days;
    }

    public Hours getHours() {
        return hours;
    }

    public void setHours(Hours hours) {
        this.hours = hours;
    }

    /**
     * Delegates to the station, which every constructor and station setter keeps non-null.
     */
    public Observations getObservations() {
        return station.getObservations();
    }

    public Station getStation() {
        // Creates an empty Station on demand, so callers get an object rather than null.
        if (station == null) {
            station = new Station();
        }
        return station;
    }

    public void setStation(Station station) {
        // Null resets the field to an empty Station instead of storing null, so hasStation and
        // getObservations never dereference null.
        if (station == null) {
            this.station = new Station();
            return;
        }
        this.station = station;
    }

    public void setOldHazardUrl(String url) {
        oldHazardUrl = url;
    }

    public String getOldHazardUrl() {
        return oldHazardUrl;
    }

    public Hazard[] getHazards() {
        return hazards;
    }

    /**
     * addHazard appends to whatever array is set here.
     */
    public void setHazards(Hazard[] hazards) {
        this.hazards = hazards;
    }

    /**
     * Each call grows the array by exactly one slot and copies the old entries, so adding n
     * hazards one at a time makes n copies; e.g. two existing hazards become a three-slot array
     * with the new one at index 2.
     */
    public void addHazard(Hazard hazard) {
        if (hazards == null) {
            hazards = new Hazard[1];
        } else { // copy over and add
            Hazard[] tempHazards = new Hazard[hazards.length + 1];
            System.arraycopy(hazards, 0, tempHazards, 0, hazards.length);
            hazards = tempHazards;
        }
        hazards[hazards.length - 1] = hazard; // add new hazard to open slot at end of array
    }

    public boolean isHazardCheckError() {
        return hazardCheckError;
    }

    public void setHazardCheckError(boolean b) {
        hazardCheckError = b;
    }

    public boolean hasElevation() {
        return !Double.isNaN(elevation);
    }

    /**
     * Null leaves every field unchanged. One trailing slash is removed unless the value is only
     * "/", e.g. "a/b/tulsa/" becomes "a/b/tulsa".
     */
    public void setRegionalPage(String page) {
        if (page == null) {
            return;
        }
        regionalPage = page;
        if (regionalPage.endsWith("/") && regionalPage.length() > 1) {
            regionalPage = regionalPage.substring(0, regionalPage.length() - 1);
        }
        // forecast station defaults to the last path segment of the regional page
        if (forecastStation == null) {
            // A value with no slash is taken whole as the station.
            if (regionalPage.lastIndexOf('/') < 0) {
                forecastStation = regionalPage;
            } else {
                forecastStation = regionalPage.substring(regionalPage.lastIndexOf('/') + 1);
            }
        }
        // Runs whether or not the station was just derived, so a station set earlier is normalized
        // too, but only when a regional page arrives.
        normalizeStation();
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setRadarStation(String radarStation) {
        this.radarStation = radarStation;
    }

    public int getZoneOffset() {
        return zoneOffset;
    }

    /**
     * Stores the zone id and derives the offset for the current instant, so any daylight saving in
     * effect now is included; TimeZone.getTimeZone returns GMT for an id it does not recognize,
     * which gives a zero offset.
     */
    public void setTimeZone(String timeZone) {
        Log.d("Forecast", "setTimeZone() called with: timeZone = ["
                + timeZone + "]");
        this.timeZone = timeZone;
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        Log.d("Forecast", "setTimeZone: rawOffset = ["
                + tz.getOffset(System.currentTimeMillis()) + "]");

        setZoneOffset(tz.getOffset(System.currentTimeMillis()));
    }

    public void setZoneOffset(int rawOffset) {
        zoneOffset = rawOffset;
    }

    // reads the hour offset from a timestamp and stores it in milliseconds
    public void parseZoneOffset(String time) {
        // Runs only while the offset is still zero, so a value from setTimeZone or an earlier call
        // takes precedence; a real zero offset lets every later call parse again.
        if (zoneOffset == 0 && time != null && time.length() != 0) {
            Log.d("Forecast", "setZoneOffset() called with: timeStamp = ["
                    + time + "]");
            zoneOffset = DateUtils.parseOffsetHours(time);
            Log.d("Forecast", "setZoneOffset: offset = ["
                    + zoneOffset + "]");
            // Hours become milliseconds, e.g. -5 gives -5 * 3,600,000 = -18,000,000.
            zoneOffset = zoneOffset * 60 * 60 * 1000;
        }
    }

    /**
     * True as soon as one non-null hazard has a title or a details URL; an array of nulls or empty
     * hazards counts as no hazards.
     */
    public boolean hasHazards() {
        if (hazards != null) {
            for (Hazard hazard : hazards) {
                if (hazard != null && (hazard.getTitle() != null || hazard.getDetailsUrl() != null)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasDays() {
        // Checks only the first slot, since applyParsedData fills every slot when it creates the
        // array.
        return days != null && days.length > 0 && days[0] != null;
    }

    public boolean hasDiscussion() {
        return discussion != null;
    }

    public boolean hasHours() {
        return hours != null && hours.hasForecast();
    }

    public boolean hasActiveStationObservations() {
        // Needs observations that report a heat index, and a station that ObservationLoader counts
        // as active.
        return hasStationObservations() && ObservationLoader.isActiveStation(station);
    }

    /**
     * Unlike hasActiveStationObservations, any observations are enough here, with or without a
     * heat index.
     */
    public boolean isStationValid() {
        return hasStation() && ObservationLoader.isActiveStation(station);
    }

    public boolean hasStation() {
        return station.getObservations() != null;
    }

    public boolean hasStationObservations() {
        // Observations count here only when they report a heat index.
        return hasStation() && station.getObservations().hasHeatIndex();
    }

    public boolean isComplete() {
        // Complete means at least three days, at least one day with an icon, and at least one high
        // or low that is not the "--" placeholder.
        return days != null && days.length >= 3 && hasDayHours() && hasValidDayData();
    }

    /**
     * Merges one parsed forecast into this object. Location fields are overwritten whenever the
     * data has them, but the Day array is built only on the first call; afterwards each day field
     * is filled only while it is still empty (null, no icon, or "--"), so a second call fills gaps
     * without replacing values. Day i's daytime period is periodNames[2i - offset], and its night
     * period is the next index.
     */
    public void applyParsedData(ForecastData data) {
        if (data.description != null) {
            // The state is the text after the first comma, trimmed, e.g. "Springfield, IL" gives
            // "IL"; with no comma, indexOf returns -1 and the whole description becomes the state.
            nearestCity = data.description;
            state = data.description.substring(data.description.indexOf(',') + 1)
                    .trim();
        } else if (data.locationName != null) {
            this.nearestCity = data.locationName;
            // Here the state is the last two characters of the name; a name shorter than two
            // characters throws StringIndexOutOfBoundsException.
            state = data.locationName.substring(data.locationName.length() - 2);
        }
        if (data.office != null) {
            forecastStation = data.office;
        }
        // credit may be null, which setRegionalPage ignores; otherwise it may also set and
        // normalize forecastStation.
        setRegionalPage(data.credit);
        if (data.elevation != null) {
            elevation = GeoMath.parseDoubleOrNaN(data.elevation);
        }

        // days
        int offset = containsString(data.periodNames[0], data.dayPeriodNames) ? 0 : 1;
        // An "M" in the last high-temperature slot sets missingToday, which shortens both the Day
        // array and the number of highs copied by one.
        boolean missingToday = data.highTemps != null
                && data.highTemps.length > 0
                && data.highTemps[data.highTemps.length - 1] != null
                && data.highTemps[data.highTemps.length - 1]
                .equals("M");
        if (days == null) { // haven't processed
            // The day count is the number of daytime names found, but never fewer than
            // dayPeriodNames holds, plus one night-only day when offset is 1, minus one when
            // missingToday. Example: 7 day names, 6 matches, offset 1 and no "M" give max(6, 7) +
            // 1 = 8 days.
            int numDays = countMatches(data.periodNames, data.dayPeriodNames);
            int needed = numDays < data.dayPeriodNames.length ? data.dayPeriodNames.length : numDays;
            days = new Day[(needed + offset)
                    - (missingToday ? 1 : 0)];
            for (int i = 0; i < days.length; i++) {
                days[i] = new Day();
            }
        }
        // With offset 1, day 0 is named after that first, night-time period.
        if (offset == 1 && days[0].name == null) {
            days[0].name = data.periodNames[0];
        }

        // if the first period is "Overnight" in the morning, dates are shifted by one day
        Calendar cal1 = Calendar.getInstance();
        // Set to 1 only when days[0] is named "overnight" in any case and the device clock is
        // before noon; each date index then moves back by one.
        int daysOffset = days[0].name != null
                && days[0].name.equalsIgnoreCase("overnight")
                && cal1.get(Calendar.AM_PM) == Calendar.AM ? 1 : 0;

        // set missing day names and dates
        if (offset == 1) {
            // The leading night-only day gets dateForDay(0); the loop below starts after it, so
            // with daysOffset 1, days[1] also gets dateForDay(0).
            days[0].date = DateUtils.dateForDay(0);
        }
        for (int i = offset; i < days.length; i++) {
            if (days[i].name == null) {
                // Names come from dayPeriodNames in order, shifted by offset, e.g. with offset 1
                // days[1] takes dayPeriodNames[0].
                days[i].name = data.dayPeriodNames[i - offset];
            }
            if (days[i].date == null) {
                if (i - daysOffset >= 0) { // could be negative after the overnight adjustment
                    days[i].date = DateUtils.dateForDay(i - daysOffset);
                }
            }
        }

        // nights
        for (int i = 0; i < days.length; i++) {
            // The night of day i is periodNames[2i + 1 - offset]: with offset 0, day 0 takes index
            // 1; with offset 1, day 0 takes index 0 and day 1 takes index 2. The length check
            // skips nights past the end of the list.
            if (days[i].nameNight == null
                    && data.periodNames.length > ((i * 2) + 1 - offset)) {
                days[i].nameNight = data.periodNames[(i * 2) + 1 - offset];
            }
        }

        // high/low temps
        int len = Math.min(days.length, data.lowTemps.length);
        for (int i = 0; i < len; i++) {
            if (days[i].getLowTemp(getUnits()).equals("--")
                    && data.lowTemps[i] != null) {
                days[i].setLowTemp(data.lowTemps[i]);
            }
        }
        // Highs fill days from index offset onward; the count is capped by the days that remain
        // and by the number of highs, minus the trailing "M" entry when missingToday is set.
        len = Math.min(days.length - offset, data.highTemps.length
                - (missingToday ? 1 : 0));
        for (int i = 0; i < len; i++) {
            if (days[i + offset].getHighTemp(getUnits()).equals("--")
                    && data.highTemps[i] != null) {
                days[i + offset].setHighTemp(data.highTemps[i]);
            }
        }

        // descriptions/icons
        for (int i = 0; i < days.length; i++) {
            // Index of the daytime period; with offset 1 it is -1 for day 0, so that day gets only
            // night text and a night icon, both from index 0.
            int periodIndex = (i * 2) - offset;

            // day
            if (periodIndex >= 0 && periodIndex < data.periodNames.length) {
                // descriptions
                if (days[i].descShort == null && data.weather != null
                        && data.weather.length > periodIndex) {
                    days[i].descShort = data.weather[periodIndex];
                }
                if (days[i].descLong == null && data.text != null
                        && data.text.length > periodIndex) {
                    days[i].descLong = data.text[periodIndex]; // day description
                }

                // icons
                if (!days[i].hasDayIcon() && data.iconLinks != null
                        && data.iconLinks.length > periodIndex) {
                    days[i].setDayIconUrl(data.iconLinks[periodIndex]);
                }
            }

            // night
            if (periodIndex + 1 < data.periodNames.length) {
                // descriptions
                if (days[i].descShortNight == null && data.weather != null
                        && data.weather.length > periodIndex + 1) {
                    days[i].descShortNight = data.weather[periodIndex + 1];
                }
                if (days[i].descLongNight == null && data.text != null
                        && data.text.length > periodIndex + 1) {
                    days[i].descLongNight = data.text[periodIndex + 1];
                }

                // icons
                if (!days[i].hasNightIcon() && data.iconLinks != null
                        && data.iconLinks.length > periodIndex + 1) {
                    days[i].setNightIconUrl(data.iconLinks[periodIndex + 1]); // night icon
                }
            }
        }
    }

    /**
     * Lists fields that differ, one per line, with this value first and f's value second. String
     * fields are compared only when this side is non-null. Days and hazards are compared only when
     * both arrays exist, up to the shorter array's length. Hours, station, units and stationList
     * are not compared.
     */
    public String describeDifferences(Forecast f) {
        StringBuilder output = new StringBuilder();
        if (!TextHelper.doublesEqual(elevation, f.elevation)) {
            output.append("elevation= ").append(elevation).append(" / ").append(f.elevation).append("\n");
        }
        if (this.nearestCity != null && !nearestCity.equals(f.nearestCity)) {
            output.append("nearestCity= ").append(nearestCity).append(" / ").append(f.nearestCity).append("\n");
        }
        if (state != null && !state.equals(f.state)) {
            output.append("state= ").append(state).append(" / ").append(f.state).append("\n");
        }
        if (forecastStation != null && !forecastStation.equals(f.forecastStation)) {
            output.append("forecastStation= ").append(forecastStation).append(" / ").append(f.forecastStation).append("\n");
        }
        if (regionalPage != null && !regionalPage.equals(f.regionalPage)) {
            output.append("regionalPage= ").append(regionalPage).append(" / ").append(f.regionalPage).append("\n");
        }
        if (lastUpdate != null && !lastUpdate.equals(f.lastUpdate)) {
            output.append("lastUpdate= ").append(lastUpdate).append(" / ").append(f.lastUpdate).append("\n");
        }
        // Primitive fields such as this one are compared whether or not they hold a value.
        if (zoneOffset != f.zoneOffset) {
            output.append("zoneOffset= ").append(zoneOffset).append(" / ").append(f.zoneOffset).append("\n");
        }
        if (days != null && f.days != null) {
            for (int i = 0; i < Math.min(days.length, f.days.length); i++) {
                if (days[i] != null && f.days[i] != null) {
                    String result = days[i].describeDifferences(f.days[i]);
                    if (!result.isBlank()) {
                        output.append("days[").append(i).append("]= ").append(result).append("\n");
                    }
                } else if (days[i] != null || f.days[i] != null) {
                    output.append("days[").append(i).append("]= ").append(days[i]).append(" / ").append(f.days[i]).append("\n");
                }
            }
        }
        if (hazardCheckFinished != f.hazardCheckFinished) {
            output.append("finishedHazardCheck= ").append(hazardCheckFinished).append(" / ").append(f.hazardCheckFinished).append("\n");
        }
        if (hazardCheckError != f.hazardCheckError) {
            output.append("wasHazardCheckError= ").append(hazardCheckError).append(" / ").append(f.hazardCheckError).append("\n");
        }
        if (hazards != null && f.hazards != null) {
            for (int i = 0; i < Math.min(hazards.length, f.hazards.length); i++) {
                if (hazards[i] != null && !hazards[i].equals(f.hazards[i])) {
                    output.append("hazards[").append(i).append("]= ").append(hazards[i]).append(" / ").append(f.hazards[i]).append("\n");
                }
            }
        }
        if (oldHazardUrl != null && !oldHazardUrl.equals(f.oldHazardUrl)) {
            output.append("oldHazardURL= ").append(oldHazardUrl).append(" / ").append(f.oldHazardUrl).append("\n");
        }
        if (discussion != null && !discussion.equals(f.discussion)) {
            output.append("discussion= ").append(discussion).append(" / ").append(f.discussion).append("\n");
        }
        if (gridX != f.gridX) {
            output.append("gridX= ").append(gridX).append(" / ").append(f.gridX).append("\n");
        }
        if (gridY != f.gridY) {
            output.append("gridY= ").append(gridY).append(" / ").append(f.gridY).append("\n");
        }
        if (gridDataUrl != null && !gridDataUrl.equals(f.gridDataUrl)) {
            output.append("gridDataURL= ").append(gridDataUrl).append(" / ").append(f.gridDataUrl).append("\n");
        }
        if (forecastZone != null && !forecastZone.equals(f.forecastZone)) {
            output.append("forecastZone= ").append(forecastZone).append(" / ").append(f.forecastZone).append("\n");
        }
        if (fireWeatherZone != null && !fireWeatherZone.equals(f.fireWeatherZone)) {
            output.append("fireWeatherZone= ").append(fireWeatherZone).append(" / ").append(f.fireWeatherZone).append("\n");
        }
        if (county != null && !county.equals(f.county)) {
            output.append("county= ").append(county).append(" / ").append(f.county).append("\n");
        }
        if (timeZone != null && !timeZone.equals(f.timeZone)) {
            output.append("timeZone= ").append(timeZone).append(" / ").append(f.timeZone).append("\n");
        }
        if (radarStation != null && !radarStation.equals(f.radarStation)) {
            output.append("radarStation= ").append(radarStation).append(" / ").append(f.radarStation).append("\n");
        }
        if (sunrise != null && !sunrise.equals(f.sunrise)) {
            output.append("sunrise= ").append(sunrise).append(" / ").append(f.sunrise).append("\n");
        }
        if (sunset != null && !sunset.equals(f.sunset)) {
            output.append("sunset= ").append(sunset).append(" / ").append(f.sunset).append("\n");
        }
        return output.toString();
    }

    /**
     * Returns true as soon as one day's hasIcon reports true; an empty array gives false.
     */
    private boolean hasDayHours() {
        boolean hasNight = false;
        for (Day day : days) {
            if (day.hasIcon()) {
                hasNight = true;
                break;
            }
        }

        return hasNight;
    }

    private boolean hasValidDayData() {
        for (Day day : days) {
            // A day counts when its high or its low, read in the current units, lacks the "--"
            // placeholder.
            if (!day.getHighTemp(getUnits()).contains("--") || !day.getLowTemp(getUnits()).contains("--")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match; a null string matches nothing, while a null entry in strings
     * throws NullPointerException.
     */
    public static boolean containsString(String string, String[] strings) {
        for (String curr : strings) {
            if (curr.equals(string)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Duplicates count every time, e.g. two "Monday" entries that both appear in match give 2.
     */
    public static int countMatches(String[] disjoints, String[] match) {
        // how many elements of disjoints[] are contained in match[]
        int count = 0;
        for (String disjoint : disjoints) {
            if (containsString(disjoint, match)) {
                count++;
            }
        }
        return count;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public String getElevationText() {
        // Converts the stored height to the active units, rounds it to a whole number and appends
        // that unit's label; callers check hasElevation first because Math.round turns NaN into 0.
        return Math.round(UnitConverter.convertHeight(elevation, getUnits()))
                + " " + getUnits().getElevationUnit();
    }

    public Units getUnits() {
        // The field is read once into a local, so a concurrent setUnits cannot change it between
        // the null check and the return.
        Units current = units;
        return current == null ? Units.getInstance() : current;
    }

    /**
     * Maps a few city-style names to short codes by exact, case-sensitive comparison. A value
     * containing ".arh.noaa.gov" is cut to its characters at indexes 1 to 3, and every other
     * value, including null, is left unchanged.
     */
    private void normalizeStation() {
        if (forecastStation != null) {
            if (forecastStation.equals("tulsa")) {
                forecastStation = "tsa";
            } else if (forecastStation.equals("keywest")) {
                forecastStation = "key";
            } else if (forecastStation.equals("boston")) {
                forecastStation = "box";
            } else if (forecastStation.equals("hnl")) {
                forecastStation = "hfo";
            } else if (forecastStation.equals("guam")) {
                forecastStation = "pq";
            } else if (forecastStation.contains(".arh.noaa.gov")) {
                forecastStation = forecastStation.substring(1, 4);
            }
        }
    }

    @Override
    public String toString() {
        // Days, hazards and station are left out of this text.
        return "Forecast{elevation=" + elevation + ", nearestCity='" + nearestCity + "', state='" + state
                + "', forecastStation='" + forecastStation + "', regionalPage='" + regionalPage
                + "', lastUpdate='" + lastUpdate + "', zoneOffset=" + zoneOffset + ", hours=" + hours
                + ", finishedHazardCheck=" + hazardCheckFinished + ", wasHazardCheckError=" + hazardCheckError
                + ", oldHazardURL='" + oldHazardUrl + "', discussion='" + discussion + "', gridX=" + gridX
                + ", gridY=" + gridY + ", gridDataURL='" + gridDataUrl + "', forecastZone='" + forecastZone
                + "', fireWeatherZone='" + fireWeatherZone + "', county='" + county + "', timeZone='" + timeZone
                + "', radarStation='" + radarStation + "', units=" + units + ", stationList=" + stationList
                + ", sunrise='" + sunrise + "', sunset='" + sunset + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the contract with the Parcel constructor; booleans are written
        // as single bytes, which the reader treats as true when nonzero.
        dest.writeDouble(elevation);
        dest.writeString(nearestCity);
        dest.writeString(state);
        dest.writeString(forecastStation);
        dest.writeString(regionalPage);
        dest.writeString(lastUpdate);
        dest.writeInt(zoneOffset);
        dest.writeParcelable(station, flags);
        dest.writeTypedArray(days, flags);
        dest.writeParcelable(hours, flags);
        dest.writeByte(hazardCheckFinished ? (byte) 1 : (byte) 0);
        dest.writeByte(hazardCheckError ? (byte) 1 : (byte) 0);
        dest.writeTypedArray(hazards, flags);
        dest.writeString(oldHazardUrl);
        dest.writeString(discussion);
        dest.writeInt(gridX);
        dest.writeInt(gridY);
        dest.writeString(gridDataUrl);
        dest.writeString(forecastZone);
        dest.writeString(fireWeatherZone);
        dest.writeString(county);
        dest.writeString(timeZone);
        dest.writeString(radarStation);
        dest.writeParcelable(units, flags);
        // A null list and an empty list both write 0, so both come back as null.
        dest.writeInt(stationList == null ? 0 : stationList.size());
        // the list is only read back when its size is positive
        if (stationList != null && stationList.size() > 0) {
            dest.writeList(stationList);
        }
        dest.writeString(sunrise);
        dest.writeString(sunset);
    }
}
