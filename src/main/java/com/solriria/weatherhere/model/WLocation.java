/*
 * A saved place made of coordinates, name, description, group and three flags. equals and hashCode
 * use only the coordinate key, so two entries at the same coordinates are equal whatever their
 * names. save stores it in SharedPreferences under "pos,lat,lon" with the text fields and the
 * alerting flag joined by "<seperator>". load rebuilds it through the (key, description)
 * constructor, which parses both strings. It also travels as a Parcelable, with its booleans
 * written as strings.
 */
package com.solriria.weatherhere.model;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.location.GeoLocator;

import weather.util.GeoMath;

import java.io.Writer;

public class WLocation implements Parcelable {

    private String name;
    private String description;
    private String group;
    private double latitude;
    private double longitude;
    private boolean isDefault = false;
    private boolean isActivated = false;
    private boolean isAlerting = false;

    public WLocation(double lat, double lon, String name, String des, String group) {
        // Only this constructor rounds to six decimal places and turns null strings into empty
        // ones, which lets getDisplayName call length safely.
        this.latitude = GeoMath.roundTo(lat, 6);
        this.longitude = GeoMath.roundTo(lon, 6);
        this.name = name == null ? "" : name;
        this.description = des == null ? "" : des;
        this.group = group == null ? "" : group;
    }

    public WLocation(Parcel in) {
        name = in.readString();
        description = in.readString();
        group = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // The flags arrive as the "true"/"false" strings written by writeToParcel.
        isDefault = Boolean.parseBoolean(in.readString());
        isActivated = Boolean.parseBoolean(in.readString());
        isAlerting = Boolean.parseBoolean(in.readString());
    }

    public WLocation(String key, String description) {
        // key is the "lat,lon" text and description is the stored joined value. isDefault and
        // isActivated are not read and stay false.
        parseCoordinates(key);
        parseFields(description);
    }

    private void parseCoordinates(String s) {
        // Splits at the first comma, for example "40.5,-73.25" gives 40.5 and -73.25. A key with
        // no comma makes substring throw.
        int sep = s.indexOf(",");
        this.latitude = Double.parseDouble(s.substring(0, sep));
        this.longitude = Double.parseDouble(s.substring(sep + 1));
    }

    private void parseFields(String fields) {
        // The limit -1 keeps trailing empty parts. For example,
        // "Home<seperator><seperator>Work<seperator>true" gives four parts: name "Home", an empty
        // description, group "Work" and alerting true. A three-part value has no group. Fewer than
        // two parts throws, and any other count leaves group null and alerting false.
        String[] splittedFields = fields.split("<seperator>", -1);
        this.name = splittedFields[0];
        this.description = splittedFields[1];
        if (splittedFields.length == 3) {
            this.group = "";
            this.isAlerting = Boolean.parseBoolean(splittedFields[2]);
        } else if (splittedFields.length == 4) {
            this.group = splittedFields[2];
            this.isAlerting = Boolean.parseBoolean(splittedFields[3]);
        }
    }

    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return this.name;
    }

    public String getCoordinatesKey() {
        // Built from Double.toString of each value, for example "40.5,-73.25". equals, hashCode
        // and the preference keys all depend on this exact text.
        return this.latitude + "," + this.longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WLocation && ((WLocation) o).getCoordinatesKey().equals(this.getCoordinatesKey());
    }

    @Override
    public int hashCode() {
        return getCoordinatesKey().hashCode();
    }

    public String describe() {
        return "Latitude: " + latitude + "\nLongitude: " + longitude;
    }

    public String getCoordinatesText() {
        // Rounded to three decimal places for display only; the stored values keep their
        // precision.
        return "Lat " + GeoMath.roundTo(latitude, 3) + ", Lon " + GeoMath.roundTo(longitude, 3);
    }

    public Location getLocation() {
        // The Location is named "Saved" followed by the display name.
        return GeoLocator.createNamedLocation(latitude, longitude, "Saved" + getDisplayName());
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getDetailText() {
        return GeoLocator.describeLocation(getLocation()) + "\n\nDescription:\n" + description;
    }

    public String getDisplayName() {
        // Falls back from name to description, then to "Unnamed" when both are empty.
        if (name.length() > 0)
            return name;
        if (description.length() > 0)
            return description;
        return "Unnamed";
    }

    public boolean isActivated() {
        return isActivated;
    }

    public boolean isAlerting() {
        return this.isAlerting;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setActivated(boolean active) {
        this.isActivated = active;
    }

    public void setAlerting(boolean b) {
        this.isAlerting = b;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        return "WLocation{" +
                "name='" + name + '\'' +
                ", desc='" + description + '\'' +
                ", group='" + group + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", isDefault=" + isDefault +
                ", isActivated=" + isActivated +
                ", isAlerting=" + isAlerting +
                '}';
    }

    public void setDescription(String description) {
        // A null argument keeps the current description.
        this.description = (description == null ? this.description : description);
    }

    public void setName(String name) {
        // A null name, or one equal to the current description, keeps the current name.
        this.name = (name == null || name.equals(description) ? this.name : name);
    }

    public void writeTo(Writer writer) {
        // Writes latitude, longitude, name and description, one per line. Group and flags are not
        // written. An IOException from the writer is printed and not rethrown.
        try {
            writer.write(getLatitude() + "\n");
            writer.write(getLongitude() + "\n");
            writer.write(name + "\n");
            writer.write(description + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The booleans are written as strings so the Parcel constructor can read them with
        // Boolean.parseBoolean. Keep this order in step with that constructor.
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(group);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(String.valueOf(isDefault));
        dest.writeString(String.valueOf(isActivated));
        dest.writeString(String.valueOf(isAlerting));
    }

    public static final Creator<WLocation> CREATOR = new Creator<WLocation>() {
        @Override
        public WLocation createFromParcel(Parcel in) {
            return new WLocation(in);
        }

        @Override
        public WLocation[] newArray(int size) {
            return new WLocation[size];
        }
    };

    /**
     * Load WLocation from SharedPreferences
     *
     * @return found WLocation or null
     */
    public static WLocation load(SharedPreferences preferences, int pos, WLocation location) {
        // Only the coordinates of the given location are used to build the key, and pos must match
        // the value passed to save. The returned object takes its coordinates from the key text
        // and its remaining fields from the stored value.
        String coord = location.getCoordinatesKey();
        String value = preferences.getString(pos + "," + coord, null);
        return value == null ? null : new WLocation(coord, value);
    }

    /**
     * Save WLocation into editor
     */
    public void save(SharedPreferences.Editor editor, int pos) {
        // Writes the four-part form (name, description, group, alerting) that parseFields reads
        // back. isDefault and isActivated are not stored. A name or description containing the
        // separator text would split differently on load.
        editor.putString(pos + "," + this.getCoordinatesKey(),
                name + "<seperator>" + description + "<seperator>" + group + "<seperator>" + isAlerting);
    }
}
