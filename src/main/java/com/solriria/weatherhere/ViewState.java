/*
 * Saves the main screen's location bar visibility, location name, status text, pane mode and
 * progress visibility in a Parcel, and restores them in the same order.
 */
package com.solriria.weatherhere;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main screen's state across a restart; the tab fragments' states extend it and write their own
 * fields after these.
 */
public class ViewState implements Parcelable {

    public int locationBarVisibility;
    public String locationName;
    public String statusText;
    public boolean dualPaneMode;
    /** The tab fragments' progress bar visibility. */
    public int progressVisibility;

    public ViewState() {
    }

    /**
     * Field order here must mirror writeToParcel exactly, because Parcel reads are positional; a
     * mismatch shifts every later value, including the subclass fields.
     */
    protected ViewState(Parcel in) {
        locationBarVisibility = in.readInt();
        locationName = in.readString();
        statusText = in.readString();
        dualPaneMode = in.readInt() != 0;
        progressVisibility = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(locationBarVisibility);
        dest.writeString(locationName);
        dest.writeString(statusText);
        // The boolean is stored as 1 or 0, and the constructor treats any non-zero int as true.
        dest.writeInt(dualPaneMode ? 1 : 0);
        dest.writeInt(progressVisibility);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ViewState> CREATOR = new Creator<ViewState>() {
        @Override
        public ViewState createFromParcel(Parcel in) {
            return new ViewState(in);
        }

        @Override
        public ViewState[] newArray(int size) {
            return new ViewState[size];
        }
    };
}
