/*
 * Holds the display unit choices for temperature, speed, pressure and the measurement system, plus
 * two flags, with US defaults. The string setters map preference values onto the enums and ignore
 * strings they do not recognise, leaving the earlier choice in place. getInstance hands out one
 * shared instance created on first use, while the public and Parcel constructors make independent
 * objects. The name getters produce the unit labels shown beside values.
 */
package com.solriria.weatherhere.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Units implements Parcelable {
    /**
     * Stays null until the first getInstance call creates it.
     */
    private static Units instance = null;

    public enum UnitSystem {
        METRIC, US
    }

    public enum SpeedUnit {
        MPH, // Miles per hour
        KPH, // Kilometers per hour
        MPS, // Meters per second
        KNOTS
    }

    public enum PressureUnit {
        INCHES,    // Inches of mercury (InHg)
        PASCALS,   // Pascals
        MILLIBARS, // Millibars
    }

    public enum TemperatureUnit {
        FAHRENHEIT, CELSIUS, KELVIN,
    }

    public static Units getInstance() {
        if (instance == null) {
            instance = new Units();
        }
        return instance;
    }

    public TemperatureUnit temperatureUnit;
    public SpeedUnit speedUnit;
    public UnitSystem unitSystem;
    public PressureUnit pressureUnit;
    /**
     * Kept apart from unitSystem: setUnitSystem does not change it, and
     * Observations.convertPressure branches on this flag, not on unitSystem.
     */
    public boolean useMetric;
    /** The "showStationPressure" setting, as the main screen applies it. */
    public boolean showStationPressure;

    public Units() {
        // Defaults
        temperatureUnit = TemperatureUnit.FAHRENHEIT;
        speedUnit = SpeedUnit.MPH;
        unitSystem = UnitSystem.US;
        pressureUnit = PressureUnit.INCHES;
        // showStationPressure is not set here, so it starts as false.
        useMetric = false;
    }

    public String getDistanceUnit() {
        // Only US gives imperial labels; any other system gives metric ones.
        return unitSystem == UnitSystem.US ? "mi" : "km";
    }

    public String getSmallDistanceUnit() {
        return unitSystem == UnitSystem.US ? "in" : "mm";
    }

    public String getElevationUnit() {
        return unitSystem == UnitSystem.US ? "ft" : "meters";
    }

    public String getPressureUnitName() {
        switch (pressureUnit) {
            case INCHES: return "in";
            case MILLIBARS: return "mb";
            case PASCALS: return "pa";
        }
        // Required because the compiler does not treat a switch statement over an enum as
        // exhaustive. A null pressureUnit throws NullPointerException at the switch and never
        // reaches this line.
        return "pa";
    }

    public String getSpeedUnitName() {
        switch (speedUnit) {
            case MPH: return "mph";
            case KPH: return "kph";
            case KNOTS: return "knots";
            case MPS: return "m/s";
        }
        // Like the pressure fallback, reached only if no case matches.
        return "m/s";
    }

    public String getTemperatureUnitName() {
        switch (temperatureUnit) {
            case FAHRENHEIT: return "\u00B0F";
            case CELSIUS: return "\u00B0C";
            case KELVIN: return "K";
        }
        return "K";
    }

    public String getTemperatureSymbol() {
        // Kelvin is written without a degree sign; the other units use the bare degree sign.
        return temperatureUnit == TemperatureUnit.KELVIN ? "K" : "\u00B0";
    }


    public void setUnitSystem(String unitSystem) {
        // Only the exact string "US" selects US, so "us" or any other text selects METRIC. A null
        // argument throws.
        this.unitSystem = (unitSystem.equals("US")) ? UnitSystem.US : UnitSystem.METRIC;
    }

    public void setPressureUnit(String pressureUnitString) {
        // Expects the labels "in", "pa" or "mb". Any other string leaves pressureUnit unchanged,
        // and null throws NullPointerException.
        switch (pressureUnitString) {
            case "in":
                this.pressureUnit = PressureUnit.INCHES;
                break;
            case "pa":
                this.pressureUnit = PressureUnit.PASCALS;
                break;
            case "mb":
                this.pressureUnit = PressureUnit.MILLIBARS;
                break;
        }
    }

    public void setSpeedUnit(String speedUnit) {
        // Expects "mph", "kph", "knots" or "mps". Note that MPS is set from "mps" while
        // getSpeedUnitName labels it "m/s". Unknown strings leave speedUnit unchanged.
        switch (speedUnit) {
            case "mph":
                this.speedUnit = SpeedUnit.MPH;
                break;
            case "kph":
                this.speedUnit = SpeedUnit.KPH;
                break;
            case "knots":
                this.speedUnit = SpeedUnit.KNOTS;
                break;
            case "mps":
                this.speedUnit = SpeedUnit.MPS;
                break;
        }
    }

    public void setTemperatureUnit(String temperatureUnitString) {
        // Matching is case-sensitive on the full capitalised names, so "celsius" leaves the unit
        // unchanged.
        switch (temperatureUnitString) {
            case "Fahrenheit":
                this.temperatureUnit = TemperatureUnit.FAHRENHEIT;
                break;
            case "Celsius":
                this.temperatureUnit = TemperatureUnit.CELSIUS;
                break;
            case "Kelvin":
                this.temperatureUnit = TemperatureUnit.KELVIN;
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enums are written as Serializable and the booleans as single bytes. The Parcel
        // constructor must read them in this same order.
        dest.writeSerializable(temperatureUnit);
        dest.writeSerializable(speedUnit);
        dest.writeSerializable(unitSystem);
        dest.writeSerializable(pressureUnit);
        dest.writeByte((byte) (useMetric ? 1 : 0));
        dest.writeByte((byte) (showStationPressure ? 1 : 0));
    }

    public static final Creator<Units> CREATOR = new Creator<Units>() {
        @Override
        public Units createFromParcel(Parcel in) {
            return new Units(in);
        }

        @Override
        public Units[] newArray(int size) {
            return new Units[size];
        }
    };

    private Units(Parcel in) {
        // Mirrors writeToParcel: the four enums first, then the two flag bytes, where any non-zero
        // byte means true.
        temperatureUnit = (TemperatureUnit) in.readSerializable();
        speedUnit = (SpeedUnit) in.readSerializable();
        unitSystem = (UnitSystem) in.readSerializable();
        pressureUnit = (PressureUnit) in.readSerializable();
        useMetric = in.readByte() != 0;
        showStationPressure = in.readByte() != 0;
    }
}
