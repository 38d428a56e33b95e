/*
 * Holds one station's weather readings, using NaN for a missing number and null for a missing
 * string, so each has* method tests that marker before display code asks for a rounded,
 * unit-converted value through UnitConverter. Static formulas compute heat index and wind chill
 * from raw readings, and getApparentTemperature picks one of them at the 70-degree line. The
 * object crosses Android component boundaries as a Parcelable, so writeToParcel and the private
 * Parcel constructor must handle the fields in the same order. diff builds a readable list of the
 * fields that differ between two instances.
 */
package com.solriria.weatherhere.model;

import android.os.Parcel;
import android.os.Parcelable;

import weather.util.GeoMath;
import weather.util.TextHelper;
import weather.util.UnitConverter;

public class Observations implements Parcelable {

    private String stationId;
    private String stationName;
    private String timeStamp;   // Date and time of observation
    private double temperature;
    private String text;
    private double windSpeed;   // Wind speed
    private double windDirection;
    private double windGust;
    private double relativeHumidity;
    private double dewpoint;
    private double visibility;
    private double barometricPressure;
    private double seaLevelPressure;

    private double windChill;
    private double heatIndex;
    private Icon icon;

    /**
     * Every numeric reading starts as NaN so the has* checks report it absent until a setter
     * supplies a value; the string fields stay null. The icon starts as an empty Icon rather than
     * null, so hasValidIcon can call icon.hasUrl directly.
     */
    public Observations() {
        temperature = Double.NaN;
        windSpeed = Double.NaN;
        windDirection = Double.NaN;
        windGust = Double.NaN;
        dewpoint = Double.NaN;
        relativeHumidity = Double.NaN;
        barometricPressure = Double.NaN;
        seaLevelPressure = Double.NaN;
        windChill = Double.NaN;
        heatIndex = Double.NaN;
        visibility = Double.NaN;
        icon = new Icon();
    }

    // Heat index formula
    public static double computeHeatIndex(double tempF, double rh) {
        // Both estimates are computed up front, even when only the simple one is returned. For
        // example, tempF 75 and rh 50 give a simple value of 0.5 * (75 + 61 + 8.4 + 4.7) = 74.55.
        double hi = simpleHeatIndex(tempF, rh), hev = -42.379 + 2.04901523 * tempF + 10.14333127 * rh
                - 0.22475541 * tempF * rh - 6.83783 * Math.pow(10, -3) * Math.pow(tempF, 2)
                - 5.481717 * Math.pow(10, -2) * Math.pow(rh, 2)
                + 1.22874 * Math.pow(10, -3) * Math.pow(tempF, 2) * rh + 8.5282 * Math.pow(10, -4) * tempF * Math.pow(rh, 2)
                - 1.99 * Math.pow(10, -6) * Math.pow(tempF, 2) * Math.pow(rh, 2);
        // A simple estimate of 79 or less is final, so 74.55 from the example above is returned as
        // is and the regression value is discarded.
        if (hi <= 79)
            return hi;
        // Adjust low humidity
        if (rh <= 13 && tempF >= 80 && tempF <= 112) {
            // The range 80 to 112 keeps 17 - |tempF - 95| between 0 and 17, so the square root
            // never gets a negative argument. For example, rh 10 at 95 degrees subtracts (13 - 10)
            // / 4 * sqrt(17 / 17) = 0.75.
            return hev - (13 - rh) / 4 * Math.sqrt((17 - Math.abs(tempF - 95)) / 17);
        }
        // Adjust high humidity
        else if (rh > 85 && tempF >= 80 && tempF <= 87) {
            // For example, rh 95 at 82 degrees adds (95 - 85) / 10 * ((87 - 82) / 5) = 1.0 to the
            // regression value.
            return hev + (rh - 85) / 10 * ((87 - tempF) / 5);
        }
        return hev;
    }

    /**
     * A linear estimate; computeHeatIndex compares it with 79 to decide whether the full
     * regression is used.
     */
    private static double simpleHeatIndex(double tempF, double rh) {
        return 0.5 * (tempF + 61.0 + ((tempF - 68.0) * 1.2) + (rh * 0.094));
    }

    /**
     * Winds of 3 or less leave the temperature unchanged. A NaN wind fails that test and makes the
     * formula return NaN. For example, 30 degrees with a wind of 10 gives 10^0.16 ≈ 1.4454, so the
     * result is 35.74 + 18.645 - 51.674 + 18.538 ≈ 21.2.
     */
    public static double computeWindChill(double temp, double windspeedInMPH) {
        if (windspeedInMPH <= 3)
            return temp;

        return 35.74 + 0.6215 * temp - 35.75 * Math.pow(windspeedInMPH, .16) + 0.4275 * temp
                * Math.pow(windspeedInMPH, .16);
    }

    public long getRoundedWindSpeed(Units units) {
        // Math.round turns a NaN into 0, so a missing wind speed shows as 0 unless hasWindSpeed is
        // checked first.
        return Math.round(UnitConverter.convertSpeed(windSpeed, units));
    }

    public boolean hasBarometricPressure() {
        return !Double.isNaN(barometricPressure);
    }

    public boolean hasDewpoint() {
        return !Double.isNaN(dewpoint);
    }

    public boolean hasWindChill() {
        // && binds tighter than ||, so this reads (temperature known, below 70 and wind known) or
        // (at least 70 and humidity known). These are the inputs getApparentTemperature needs for
        // the formula it picks. A NaN temperature fails both sides.
        return hasTemperature() && temperature < 70 && hasWindSpeed() ||
                temperature >= 70 && hasRelativeHumidity();
    }

    public boolean hasRelativeHumidity() { return !Double.isNaN(relativeHumidity); }

    public boolean hasValidIcon() {
        return icon.hasUrl();
    }

    public boolean hasHeatIndex() {
        // Requires a temperature, a wind speed and an icon with a URL; humidity is not tested
        // here.
        return hasTemperature() && hasWindSpeed() && hasValidIcon();
    }

    public boolean hasTemperature() {
        return !Double.isNaN(temperature);
    }

    public boolean hasText() {
        return text != null;
    }

    public boolean hasVisibility() {
        return !Double.isNaN(visibility);
    }

    public boolean hasValidWindDirection() {
        // NaN fails both tests, so a direction that was never set counts as invalid. The value 999
        // is accepted alongside the range -360 to 360.
        return windDirection == 999 || (windDirection >= -360 && windDirection <= 360);
    }

    public boolean hasWindGust() {
        return !Double.isNaN(windGust);
    }

    public boolean hasWindSpeed() {
        return !Double.isNaN(windSpeed);
    }

    public void setBarometricPressure(double barometricPressure) {
        this.barometricPressure = barometricPressure;
    }

    public void setStationId(String id) {
        this.stationId = id;
    }

    public void setStationName(String name) {
        this.stationName = name;
    }

    public void setDewpoint(double dewpoint) {
        this.dewpoint = dewpoint;
    }

    public void setRelativeHumidity(double relativeHumidity) { this.relativeHumidity = relativeHumidity; }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public String diff(Observations other) {
        // other must be non-null. The string fields are compared only when this side is non-null,
        // so a null here never shows up as a difference. The doubles go through
        // TextHelper.doublesEqual. Station id, station name and icon are not compared. An empty
        // result means nothing compared differs.
        StringBuilder sb = new StringBuilder();
        if (this.timeStamp != null && !this.timeStamp.equals(other.timeStamp))
            sb.append("timeStamp= "+this.timeStamp+" / "+other.timeStamp+"\n");
        if (!TextHelper.doublesEqual(this.temperature, other.temperature))
            sb.append("temperature= "+this.temperature+" / "+other.temperature+"\n");
        if (this.text != null && !this.text.equals(other.text))
            sb.append("text="+this.text+" / "+other.text+"\n");
        if (!TextHelper.doublesEqual(this.windSpeed, other.windSpeed))
            sb.append("windSpeed= "+this.windSpeed+" / "+other.windSpeed+"\n");
        if (!TextHelper.doublesEqual(this.windDirection, other.windDirection))
            sb.append("windDirection= "+this.windDirection+" / "+other.windDirection+"\n");
        if (!TextHelper.doublesEqual(this.windGust, other.windGust))
            sb.append("windGust= "+this.windGust+" / "+other.windGust+"\n");
        if (!TextHelper.doublesEqual(this.relativeHumidity, other.relativeHumidity))
            sb.append("relativeHumidity= "+this.relativeHumidity+" / "+other.relativeHumidity+"\n");
        if (!TextHelper.doublesEqual(this.dewpoint, other.dewpoint))
            sb.append("dewpoint= "+this.dewpoint+" / "+other.dewpoint+"\n");
        if (!TextHelper.doublesEqual(this.visibility, other.visibility))
            sb.append("visibility= "+this.visibility+" / "+other.visibility+"\n");
        if (!TextHelper.doublesEqual(this.barometricPressure, other.barometricPressure))
            sb.append("barometricPressure= "+this.barometricPressure+" / "+other.barometricPressure+"\n");
        if (!TextHelper.doublesEqual(this.seaLevelPressure, other.seaLevelPressure))
            sb.append("seaLevelPressure= "+this.seaLevelPressure+" / "+other.seaLevelPressure+"\n");
        if (!TextHelper.doublesEqual(this.windChill, other.windChill))
            sb.append("windChill= "+this.windChill+" / "+other.windChill+"\n");
        if (!TextHelper.doublesEqual(this.heatIndex, other.heatIndex))
            sb.append("heatIndex= "+this.heatIndex+" / "+other.heatIndex+"\n");
        return sb.toString();
    }

    public void setText(String text) {
        // Null, empty, "na" and "null" (in any case) become a fixed placeholder, so after any call
        // to setText, hasText is true. text stays null only if setText is never called.
        if (text == null || text.isEmpty() || text.equalsIgnoreCase("na") || text.equalsIgnoreCase("null")) {
            text = "Summary not available";
        }
        this.text = text;
    }

    public double convertPressure(double altitude, Units units) {
        // The metric path needs an altitude and gives NaN without one. The imperial path ignores
        // altitude. The choice rests on useMetric, not on pressureUnit.
        if (units.useMetric && Double.isNaN(altitude)) {
            return Double.NaN;
        }

        // Pick the calculation type according to if we are in imperial or metric units
        double output = units.useMetric ? UnitConverter.convertPressureAtAltitude(barometricPressure, units, altitude)
                : UnitConverter.convertPressure(barometricPressure, units);
        // Rounded to two decimal places.
        return GeoMath.roundTo(output, 2);
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getStationId() {
        return stationId;
    }

    public void setVisibility(double visibility) {
        this.visibility = visibility;
    }

    public String getStationName() {
        return stationName;
    }

    public void setWindChill(double windchill) {
        windChill = windchill;
    }

    public double getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(double windDirection) {
        this.windDirection = windDirection;
    }

    public double getDewpoint() {
        return dewpoint;
    }

    public void setWindGust(double windGust) {
        this.windGust = windGust;
    }

    public long getDewpointRounded(Units units) {
        return Math.round(UnitConverter.convertTemperature(dewpoint, units));
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    public long getApparentTemperature(Units units) {
        // The formulas work on the raw stored temperature, and the unit conversion is applied only
        // to their result. A NaN temperature fails the < 70 test, takes the heat index branch and
        // ends as NaN, which Math.round turns into 0. Any exception also gives 0, so check
        // hasWindChill first to tell a missing value from a real 0.
        try {
            // Wind chill below 70, heat index otherwise
            double tempToUse = temperature;
            if (temperature < 70)
                tempToUse = Observations.computeWindChill(temperature, windSpeed);
            else
                tempToUse = computeHeatIndex(temperature, relativeHumidity);

            return Math.round(UnitConverter.convertTemperature(tempToUse, units));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A missing humidity (NaN) rounds to 0.
     */
    public long getRelativeHumidityRounded() { return Math.round(relativeHumidity); }

    public Icon getIcon() {
        return icon;
    }

    public String getWindDirectionShort() {
        return UnitConverter.degreesToCompass(windDirection, UnitConverter.compassNames);
    }

    public String getWindDirectionMedium() {
        return UnitConverter.degreesToCompass(windDirection, UnitConverter.compassAbbreviations);
    }

    public String getWindDirectionLong() {
        return UnitConverter.degreesToCompass(windDirection, UnitConverter.compassArrows);
    }

    public double getTemperature() {
        return temperature;
    }

    public long getRoundedTemperature(Units units) {
        return Math.round(UnitConverter.convertTemperature(temperature, units));
    }

    public String getText() {
        return text;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public double getVisibility() {
        return visibility;
    }

    public double getRoundedVisibility(Units units) {
        // Converted first, then rounded to one decimal place.
        return GeoMath.roundTo(UnitConverter.convertDistance(visibility, units), 1);
    }

    public String getDistanceUnitName(Units units) {
        return units.getDistanceUnit();
    }

    @Override
    public String toString() {
        return "Observations{" +
                "timeStamp='" + timeStamp + '\'' +
                ", temperature=" + temperature +
                ", text='" + text + '\'' +
                ", windSpeed=" + windSpeed +
                ", windDirection=" + windDirection +
                ", windGust=" + windGust +
                ", relativeHumidity=" + relativeHumidity +
                ", dewpoint=" + dewpoint +
                ", visibility=" + visibility +
                ", barometricPressure=" + barometricPressure +
                ", seaLevelPressure=" + seaLevelPressure +
                ", windChill=" + windChill +
                ", heatIndex=" + heatIndex +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the private Parcel constructor. A
        // field added to one must be added to the other in the same position.
        dest.writeString(stationId);
        dest.writeString(stationName);
        dest.writeString(timeStamp);
        dest.writeDouble(temperature);
        dest.writeString(text);
        dest.writeDouble(windSpeed);
        dest.writeDouble(windDirection);
        dest.writeDouble(windGust);
        dest.writeDouble(relativeHumidity);
        dest.writeDouble(dewpoint);
        dest.writeDouble(visibility);
        dest.writeDouble(barometricPressure);
        dest.writeDouble(seaLevelPressure);
        dest.writeDouble(windChill);
        dest.writeDouble(heatIndex);
        dest.writeParcelable(icon, flags);
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Observations> CREATOR = new Creator<Observations>() {
        @Override
        public Observations createFromParcel(Parcel in) {
            return new Observations(in);
        }

        @Override
        public Observations[] newArray(int size) {
            return new Observations[size];
        }
    };

    private Observations(Parcel in) {
        // Reads the fields back in exactly the order writeToParcel wrote them. The icon is loaded
        // with this class's class loader.
        stationId = in.readString();
        stationName = in.readString();
        timeStamp = in.readString();
        temperature = in.readDouble();
        text = in.readString();
        windSpeed = in.readDouble();
        windDirection = in.readDouble();
        windGust = in.readDouble();
        relativeHumidity = in.readDouble();
        dewpoint = in.readDouble();
        visibility = in.readDouble();
        barometricPressure = in.readDouble();
        seaLevelPressure = in.readDouble();
        windChill = in.readDouble();
        heatIndex = in.readDouble();
        icon = (Icon) in.readParcelable(getClass().getClassLoader());
    }

    public long getRoundedGust(Units units) {
        // As with wind speed, a missing gust (NaN) rounds to 0.
        return Math.round(UnitConverter.convertSpeed(windGust, units));
    }
}
