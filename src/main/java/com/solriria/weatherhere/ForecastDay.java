/*
 * Carries one day's forecast texts and two optional bitmaps as a Parcelable, written and read
 * field by field in a fixed order.
 */
package com.solriria.weatherhere;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One day of the note forecast as NoteForecastActivity shows it. A temperature containing "--"
 * marks a day without data.
 */
public class ForecastDay implements Parcelable {

    public String day;
    public String temperature;
    public String description;
    public Bitmap thumbnail;
    public Bitmap icon;

    public ForecastDay() {
    }

    /**
     * Reads back in exactly the order writeToParcel writes: day, temperature, description,
     * thumbnail, icon. Adding or reordering a field must change both.
     */
    protected ForecastDay(Parcel in) {
        day = in.readString();
        temperature = in.readString();
        description = in.readString();
        thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        icon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(day);
        dest.writeString(temperature);
        dest.writeString(description);
        // writeParcelable also records null, so a day without a thumbnail or icon comes back with
        // null there.
        dest.writeParcelable(thumbnail, flags);
        dest.writeParcelable(icon, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ForecastDay> CREATOR = new Creator<ForecastDay>() {
        @Override
        public ForecastDay createFromParcel(Parcel in) {
            return new ForecastDay(in);
        }

        @Override
        public ForecastDay[] newArray(int size) {
            return new ForecastDay[size];
        }
    };
}
