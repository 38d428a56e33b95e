/*
 * Adds the hourly view's scroll fraction and selected index to ViewState so both survive a Parcel
 * round trip.
 */
package com.solriria.weatherhere.hourly;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.ViewState;

/**
 * Parcelable state for hourly forecast view restoration.
 */
public class HourlyViewState extends ViewState implements Parcelable {

    double scrollFraction;
    int selectedIndex;

    HourlyViewState() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written after the superclass data, in the order the Parcel constructor reads
        // them back; changing one order without the other shifts every later value.
        super.writeToParcel(dest, flags);
        dest.writeDouble(scrollFraction);
        dest.writeInt(selectedIndex);
    }

    private HourlyViewState(Parcel parcel) {
        super(parcel);
        scrollFraction = parcel.readDouble();
        selectedIndex = parcel.readInt();
    }

    /**
     * Android rebuilds the state through this CREATOR when restoring it from a Parcel.
     */
    public static final Creator<HourlyViewState> CREATOR = new Creator<HourlyViewState>() {
        @Override
        public HourlyViewState createFromParcel(Parcel parcel) {
            return new HourlyViewState(parcel);
        }

        @Override
        public HourlyViewState[] newArray(int size) {
            return new HourlyViewState[size];
        }
    };
}
