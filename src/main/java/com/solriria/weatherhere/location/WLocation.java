/*
 * Holds a saved place: coordinates, a user name and description, and favorite and hidden flags. It
 * can be built from raw values, from a Parcel, or from a "lat,lon" string plus a name/description
 * string joined by the "<seperator>" marker that saveTo writes as its value. It converts to an
 * android Location through GeoLocater. Identity is the "lat,lon" storage key alone, so the name,
 * description and flags don't affect equals or hashCode.
 */
package com.solriria.weatherhere.location;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class WLocation implements Parcelable {

    private double latitude;
    private double longitude;
    private String name;
    private String description;
    private boolean favorite = false;
    private boolean hidden = false;

    /**
     * Rounds coordinates to 6 decimals so that the storage key text is stable; for example,
     * 47.1234567 becomes 47.123457. A null name or description becomes empty.
     */
    public WLocation (double lat, double lon, String savedName, String desc) {
        latitude = GeoLocater.roundTo(lat, 6);
        longitude = GeoLocater.roundTo(lon, 6);
        if (savedName != null) {
            name = savedName;
        } else {
            name = "";
        }
        if (desc != null) {
            description = desc;
        } else {
            description = "";
        }
    }

    /**
     * Field order must match writeToParcel, and the booleans travel as strings.
     */
    public WLocation(Parcel in) {
        name = in.readString();
        description = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        favorite = Boolean.valueOf(in.readString());
        hidden = Boolean.valueOf(in.readString());
    }

    /**
     * Unlike the raw-value constructor, this one does not round the parsed coordinates.
     */
    public WLocation(String latitudeAndLongitude, String nameAndDescription) {
        parseLatLon(latitudeAndLongitude);
        parseNameAndDescription(nameAndDescription);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(String.valueOf(favorite));
        dest.writeString(String.valueOf(hidden));
    }

    public static final
    Parcelable.Creator CREATOR = new WLocationCreator();

    public void setFavorite(boolean fav) {
        favorite = fav;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setHidden(boolean isHidden) {
        hidden = isHidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    private void parseLatLon(String data) {
        // Splits at the first comma, so "47.5,-122.3" gives 47.5 and -122.3; without a comma,
        // substring receives -1 and throws.
        int commaIndex = data.indexOf(",");
        latitude = Double.parseDouble(data.substring(0, commaIndex));
        longitude = Double.parseDouble(data.substring(commaIndex + 1, data.length()));
    }

    private void parseNameAndDescription(String data) {
        // The marker is 11 characters long, hence the +11; "Home<seperator>My house" gives the
        // name "Home" and the description "My house".
        int slashIndex = data.indexOf("<seperator>");
        name = data.substring(0, slashIndex);
        description = data.substring(slashIndex + 11, data.length());
    }

    /**
     * Falls back from name to description to "Unnamed".
     */
    public String getDisplayName() {
        if(name.length() > 0) {
            return name;
        } else if(description.length() > 0){
            return description;
        } else {
            return "Unnamed";
        }
    }

    public void setName(String newName) {
        // Ignores null, and ignores a name equal to the description, leaving the old name in
        // place.
        if (newName != null && !newName.equals(description)) {
            name = newName;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String newDescription) {
        description = newDescription != null ? newDescription : description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String describeCoordinates() {
        return "Lat " + GeoLocater.roundTo(latitude, 3) + ", Lon " + GeoLocater.roundTo(longitude, 3);
    }

    public String toLongString() {
        return "Latitude: " + latitude + "\nLongitude: " + longitude;
    }

    public String toDetailedString() {
        return GeoLocater.describeLocation(toLocation()) + "\n\nDescription:\n" + description;
    }

    public Location toLocation() {
        return GeoLocater.createLocation(latitude, longitude, "Saved" + getDisplayName());
    }

    public void saveTo(SharedPreferences.Editor editor, int position) {
        // The key is prefixed with the list position, so the same coordinates at two positions
        // make two distinct keys; the value uses the marker that parseNameAndDescription splits
        // on.
        editor.putString(position + "," + toStorageKey(), name + "<seperator>" + description);
    }

    public String toStorageKey() {
        return latitude + "," + longitude;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when their coordinate keys match as text, whatever their names
        // or flags.
        return ((WLocation) o).toStorageKey().equals(toStorageKey());
    }

    @Override
    public int hashCode() {
        return toStorageKey().hashCode();
    }
}
