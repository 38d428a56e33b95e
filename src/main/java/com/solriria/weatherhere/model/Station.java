/*
 * Describes one weather station: its id, network number, name, coordinates, elevation, distance
 * from a reference point and its latest Observations. Unknown coordinates and elevation are NaN,
 * and an unknown distance is Double.MAX_VALUE. updateDistance fills the distance from a Location,
 * and compareTo orders stations by it, so sorting a list puts the nearest first. As a Parcelable
 * it writes and reads its fields in one fixed order and nests its Observations.
 */
package com.solriria.weatherhere.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import weather.util.DateUtils;
import weather.util.GeoMath;
import weather.util.TextHelper;
import weather.util.UnitConverter;

public class Station implements Parcelable, Comparable<Station> {

    private String id;
    private int netId;
    private String name;
    private double latitude;
    private double longitude;
    private double distance;
    private double elevation;
    private long lastUpdated;

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getNetId() {
        return netId;
    }

    public String getName() {
        return name;
    }

    public double getRawDistance() {
        return distance;
    }

    public double getElevation() {
        return elevation;
    }

    public boolean hasObservations() {
        return currentObservations != null;
    }

    public boolean hasDistance() {
        // MAX_VALUE is the "unknown" marker. A NaN distance also fails this test.
        return distance < Double.MAX_VALUE;
    }

    public boolean hasElevation() {
        return !Double.isNaN(elevation);
    }

    public boolean hasCoordinates() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    public boolean hasObservationText() {
        // Dereferences currentObservations, so call it only when hasObservations is true. It tests
        // the observation's timestamp, not its text.
        return currentObservations.getTimeStamp() != null;
    }

    private Observations currentObservations;

    public Station() {
        // Distance of Double.MAX_VALUE marks an unknown distance
        distance = Double.MAX_VALUE;
        // NaN coordinates stop updateDistance from running until both are set.
        latitude = Double.NaN;
        longitude = Double.NaN;
        elevation = Double.NaN;
        // -1 marks "never updated"; markUpdated replaces it with wall-clock milliseconds.
        lastUpdated = -1; // We don't know when
    }

    public void markUpdated() {
        lastUpdated = System.currentTimeMillis();
    }

    @Override
    public int compareTo(Station other) {
        // Double.compare puts stations with the MAX_VALUE marker after every known distance. For
        // example, distances 2.0 and 5.0 give a negative result, so the 2.0 station sorts first.
        return Double.compare(distance, other.distance);
    }

    public String diff(Station other) {
        // other must be non-null. id and name are compared only when this side is non-null.
        // lastUpdated and the observations are not compared.
        StringBuilder sb = new StringBuilder();
        if (this.id != null && !this.id.equals(other.id))
            sb.append("id= "+this.id+" / "+other.id+"\n");
        if (this.netId != other.netId)
            sb.append("mNetId= "+this.netId+" / "+other.netId+"\n");
        if (this.name!= null && !this.name.equals(other.name))
            sb.append("name="+this.name+" / "+other.name+"\n");
        if (!TextHelper.doublesEqual(this.latitude, other.latitude))
            sb.append("latitude= "+this.latitude+" / "+other.latitude+"\n");
        if (!TextHelper.doublesEqual(this.longitude, other.longitude))
            sb.append("longitude= "+this.longitude+" / "+other.longitude+"\n");
        if (!TextHelper.doublesEqual(this.distance, other.distance))
            sb.append("distance= "+this.distance+" / "+other.distance+"\n");
        if (!TextHelper.doublesEqual(this.elevation, other.elevation))
            sb.append("elevation= "+this.elevation+" / "+other.elevation+"\n");
        return sb.toString();
    }

    public Observations getObservations() {
        return currentObservations;
    }

    public double getDistance(Units units) {
        // The marker becomes NaN for display. Otherwise the stored distance is converted and
        // rounded to one decimal place.
        if (distance == Double.MAX_VALUE) {
            return Double.NaN;
        }
        return GeoMath.roundTo(UnitConverter.convertDistance(distance, units), 1);
    }

    public String getElevationText(Units units) {
        // Null means the elevation is unknown. Otherwise the result is the rounded converted
        // value, a space and the unit label, for example "<n> ft" under US units.
        if (Double.isNaN(elevation)) return null;

        return Math.round(UnitConverter.convertHeight(elevation, units)) + " " + units.getElevationUnit();
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getTimeStampText() {
        // Dereferences currentObservations, so it must be set first.
        return DateUtils.formatDate(DateUtils.parseTimeStamp(currentObservations.getTimeStamp()));
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNetId(int netId) {
        this.netId = netId;
    }

    public void setObservations(Observations currentObservations) {
        this.currentObservations = currentObservations;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "Station{" +
                "id='" + id + '\'' +
                ", mNetId=" + netId +
                ", name='" + name + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", distance=" + distance +
                ", elevation=" + elevation +
                ", currentObservations=" + currentObservations +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void updateDistance(Location location) {
        // Runs only when both coordinates are known; otherwise the previous distance, at first
        // MAX_VALUE, is kept. The great-circle distance in kilometres is stored converted to feet,
        // so the raw distance is in feet.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            distance = UnitConverter.kilometersToFeet(GeoMath.greatCircleDistanceKm(location.getLatitude(), location.getLongitude(),
                    latitude, longitude));
        }
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor. lastUpdated is carried here even though diff
        // and toString leave it out.
        dest.writeString(id);
        dest.writeInt(netId);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(distance);
        dest.writeDouble(elevation);
        dest.writeLong(lastUpdated);
        dest.writeParcelable(currentObservations, flags);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    private Station(Parcel in) {
        // Reads in the same order writeToParcel writes. The nested Observations is loaded with
        // this class's class loader.
        id = in.readString();
        netId = in.readInt();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        elevation = in.readDouble();
        lastUpdated = in.readLong();
        currentObservations = (Observations) in.readParcelable(getClass().getClassLoader());
    }
}
