/*
 * Adds an hourly view's scroll position and selected index to the base ViewState, parcelling them
 * after the base fields in the same order on write and read.
 */
package com.solriria.weatherhere.forecast.hourly;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.ViewState;

public class HourlyViewState extends ViewState implements Parcelable {
    public double scrollPosition;
    public int selectedIndex;

    public HourlyViewState() {
    }

    public HourlyViewState(Parcel in) {
        super(in);
        scrollPosition = in.readDouble();
        selectedIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(scrollPosition);
        dest.writeInt(selectedIndex);
    }

    public static final Parcelable.Creator CREATOR = new HourlyViewStateCreator();
}
