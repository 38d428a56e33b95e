/*
 * Holds one forecast day with separate day and night parts: names, short and long descriptions,
 * high and low temperatures, rain chances and two Icon objects. Temperatures are stored as raw
 * strings that default to "--" and are only parsed and converted to units when read, so a getter
 * shows "--" for any text that is not a number. Short descriptions fall back to the icon's
 * description, and long ones are converted to units or replaced by a fixed text. Day is Parcelable
 * and writes and reads its eleven strings and two icons in one fixed order. describeDifferences
 * reports fields that do not match another Day.
 */
package com.solriria.weatherhere.model;

import android.os.Parcel;
import android.os.Parcelable;

import weather.util.GeoMath;
import weather.util.UnitConverter;

public class Day implements Parcelable {
    protected String nameNight;
    protected String date, descShort, descShortNight;
    protected String descLong, descLongNight;
    protected String name;
    /**
     * "--" marks a missing temperature; hasHighTemp and hasLowTemp look for it.
     */
    private String highTemp = "--";
    private String lowTemp = "--";
    /**
     * Read only by the parcel code and by describeDifferences; this class has no setter for them.
     */
    private String chanceRain, chanceRainNight;
    /**
     * Both icons start as non-null objects, so the icon getters and the hasUrl checks work on a
     * new Day.
     */
    private Icon dayIcon = new Icon();
    private Icon nightIcon = new Icon();

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescShortNight(String descShortNight) {
        this.descShortNight = descShortNight;
    }

    public Icon getDayIcon() {
        return dayIcon;
    }

    public Icon getNightIcon() {
        return nightIcon;
    }

    /**
     * Turns the stored text into NaN when it is not a number, converts the value to the given
     * units and rounds it. Example: "--" gives NaN and returns "--", while a converted 22.6
     * returns "23".
     */
    public String getLowTemp(Units units) {
        // this value could be high low or random, make sure is number
        double lowTemp = UnitConverter.convertTemperature(
                GeoMath.parseDoubleOrNaN(this.lowTemp), units);

        if (Double.isNaN(lowTemp))
            return "--";
        else
            return String.valueOf(Math.round(lowTemp));
    }

    /**
     * Works like getLowTemp, but for the high temperature.
     */
    public String getHighTemp(Units units) {
        // this value could be high low or random, make sure is number
        double highTemp = UnitConverter.convertTemperature(
                GeoMath.parseDoubleOrNaN(this.highTemp), units);

        if (Double.isNaN(highTemp))
            return "--";
        else
            return String.valueOf(Math.round(highTemp));
    }

    public void setHighTemp(String temp) {
        this.highTemp = temp;
    }

    public void setLowTemp(String temp) {
        this.lowTemp = temp;
    }

    public void setDescShort(String desc) {
        this.descShort = desc;
    }

    public void setDescLong(String desc) {
        this.descLong = desc;
    }

    /**
     * The forecast text is rewritten for the chosen units; a null description gives a fixed
     * placeholder.
     */
    public String getDescLong(Units units) {
        if (descLong != null)
            return UnitConverter.convertForecastUnits(descLong, units);
        else
            return "Details unavailable";
    }

    /**
     * Fallback order: the stored short text, then the day icon's description if the icon has a
     * URL, then an empty string.
     */
    public String getDescShort() {
        if (descShort != null)
            return descShort;
        else if (dayIcon.hasUrl())
            return dayIcon.getDescription();
        else
            return "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameNight() {
        return nameNight;
    }

    public void setNameNight(String nameNight) {
        this.nameNight = nameNight;
    }

    public void setDayIconUrl(String iconUrl) {
        dayIcon.setUrl(iconUrl);
    }

    public void setNightIconUrl(String iconUrl) {
        nightIcon.setUrl(iconUrl);
    }

    /**
     * Night version of getDescLong.
     */
    public String getDescLongNight(Units units) {
        if (descLongNight != null)
            return UnitConverter.convertForecastUnits(descLongNight, units);
        else
            return "Details unavailable";
    }

    public void setDescLongNight(String descLongNight) {
        this.descLongNight = descLongNight;
    }

    /**
     * Night version of getDescShort, which falls back to the night icon.
     */
    public String getDescShortNight() {
        if (descShortNight != null)
            return descShortNight;
        else if (nightIcon.hasUrl())
            return nightIcon.getDescription();
        else
            return "";
    }

    /**
     * Checks only fields that are set on this Day; a field that is null here but set on day is not
     * reported. Each mismatch adds a line "field: this / other", and matching days give an empty
     * string. day is read whenever any field here is set, so it must not be null then.
     */
    public String describeDifferences(Day day) {
        StringBuilder stringBuilder = new StringBuilder();

        if (name != null && !name.equals(day.name)) {
            stringBuilder.append("name: ");
            stringBuilder.append(name);
            stringBuilder.append(" / ");
            stringBuilder.append(day.name);
            stringBuilder.append('\n');
        }

        if (nameNight != null && !nameNight.equals(day.nameNight)) {
            stringBuilder.append("nameNight: ");
            stringBuilder.append(nameNight);
            stringBuilder.append(" / ");
            stringBuilder.append(day.nameNight);
            stringBuilder.append('\n');
        }

        if (date != null && !date.equals(day.date)) {
            stringBuilder.append("date: ");
            stringBuilder.append(date);
            stringBuilder.append(" / ");
            stringBuilder.append(day.date);
            stringBuilder.append('\n');
        }

        if (descShort != null && !descShort.equals(day.descShort)) {
            stringBuilder.append("descShort: ");
            stringBuilder.append(descShort);
            stringBuilder.append(" / ");
            stringBuilder.append(day.descShort);
            stringBuilder.append('\n');
        }

        if (descShortNight != null && !descShortNight.equals(day.descShortNight)) {
            stringBuilder.append("descShortNight: ");
            stringBuilder.append(descShortNight);
            stringBuilder.append(" / ");
            stringBuilder.append(day.descShortNight);
            stringBuilder.append('\n');
        }

        if (descLong != null && !descLong.equals(day.descLong)) {
            stringBuilder.append("descLong: ");
            stringBuilder.append(descLong);
            stringBuilder.append(" / ");
            stringBuilder.append(day.descLong);
            stringBuilder.append('\n');
        }

        if (descLongNight != null && !descLongNight.equals(day.descLongNight)) {
            stringBuilder.append("descLongNight: ");
            stringBuilder.append(descLongNight);
            stringBuilder.append(" / ");
            stringBuilder.append(day.descLongNight);
            stringBuilder.append('\n');
        }

        if (highTemp != null && !highTemp.equals(day.highTemp)) {
            stringBuilder.append("highTemp: ");
            stringBuilder.append(highTemp);
            stringBuilder.append(" / ");
            stringBuilder.append(day.highTemp);
            stringBuilder.append('\n');
        }

        if (lowTemp != null && !lowTemp.equals(day.lowTemp)) {
            stringBuilder.append("lowTemp: ");
            stringBuilder.append(lowTemp);
            stringBuilder.append(" / ");
            stringBuilder.append(day.lowTemp);
            stringBuilder.append('\n');
        }

        if (chanceRain != null && !chanceRain.equals(day.chanceRain)) {
            stringBuilder.append("chanceRain: ");
            stringBuilder.append(chanceRain);
            stringBuilder.append(" / ");
            stringBuilder.append(day.chanceRain);
            stringBuilder.append('\n');
        }

        if (chanceRainNight != null && !chanceRainNight.equals(day.chanceRainNight)) {
            stringBuilder.append("chanceRainNight: ");
            stringBuilder.append(chanceRainNight);
            stringBuilder.append(" / ");
            stringBuilder.append(day.chanceRainNight);
            stringBuilder.append('\n');
        }

        return stringBuilder.toString();
    }

    public boolean hasAnyTemp() {
        return hasHighTemp() || !hasLowTemp();
    }

    /**
     * Looks only for the "--" marker, not for a number, so text such as "N/A" counts as present
     * even though getHighTemp prints "--" for it.
     */
    public boolean hasHighTemp() {
        return !highTemp.contains("--");
    }

    public boolean hasLowTemp() {
        return !lowTemp.contains("--");
    }

    public boolean hasDayIcon() {
        return dayIcon.getUrl() != null;
    }

    public boolean hasNightIcon() {
        return nightIcon.getUrl() != null;
    }

    /**
     * True if either half of the day has an icon URL.
     */
    public boolean hasIcon() {
        return hasDayIcon() || hasNightIcon();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Day(Parcel): names, date, four
        // descriptions, temperatures, rain chances, then the two icons. Changing only one side
        // shifts every later field.
        dest.writeString(name);
        dest.writeString(nameNight);
        dest.writeString(date);
        dest.writeString(descShort);
        dest.writeString(descShortNight);
        dest.writeString(descLong);
        dest.writeString(descLongNight);
        dest.writeString(highTemp);
        dest.writeString(lowTemp);
        dest.writeString(chanceRain);
        dest.writeString(chanceRainNight);
        dest.writeParcelable(dayIcon, flags);
        dest.writeParcelable(nightIcon, flags);
    }

    /**
     * Android uses CREATOR to rebuild Day objects and arrays from a Parcel.
     */
    public static final Creator<Day> CREATOR = new Creator<Day>() {
        @Override
        public Day createFromParcel(Parcel in) {
            return new Day(in);
        }

        @Override
        public Day[] newArray(int size) {
            return new Day[size];
        }
    };

    /**
     * When the high temperature is missing, the night short description is used; otherwise the day
     * one.
     */
    public String getDescription() {
        if (!hasHighTemp())
            return getDescShortNight();
        else
            return getDescShort();
    }

    /**
     * Fields start as null, except the "--" temperatures and the empty icons.
     */
    public Day() {

    }

    private Day(Parcel in) {
        name = in.readString();
        nameNight = in.readString();
        date = in.readString();
        descShort = in.readString();
        descShortNight = in.readString();
        descLong = in.readString();
        descLongNight = in.readString();
        highTemp = in.readString();
        lowTemp = in.readString();
        chanceRain = in.readString();
        chanceRainNight = in.readString();
        // Icons are read with Day's class loader so that the Icon class can be found while
        // unparcelling.
        dayIcon = in.readParcelable(getClass().getClassLoader());
        nightIcon = in.readParcelable(getClass().getClassLoader());
    }
}
