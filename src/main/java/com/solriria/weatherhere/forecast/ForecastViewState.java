/*
 * Parcels ForecastFragment's status line, progress visibility and expanded rows, writing and
 * reading four values in one fixed order.
 */
package com.solriria.weatherhere.forecast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What ForecastFragment keeps across recreation: the status line, the progress bar and which rows
 * were expanded (expandedDay is -1 for none).
 */
public class ForecastViewState implements Parcelable {
    String statusText;
    int progressVisibility;
    boolean stationExpanded;
    /**
     * The -1 default applies only to new instances; a parcelled state restores whatever value was
     * written.
     */
    int expandedDay = -1;

    public ForecastViewState() {
    }

    /**
     * Reads must follow writeToParcel's order: statusText, progressVisibility, stationExpanded,
     * expandedDay.
     */
    private ForecastViewState(Parcel in) {
        statusText = in.readString();
        progressVisibility = in.readInt();
        // The boolean travels as a byte, 1 for true and 0 for false, and is read back as true when
        // non-zero.
        stationExpanded = in.readByte() != 0;
        expandedDay = in.readInt();
    }

    public static final Creator<ForecastViewState> CREATOR = new Creator<ForecastViewState>() {
        @Override
        public ForecastViewState createFromParcel(Parcel in) {
            return new ForecastViewState(in);
        }

        @Override
        public ForecastViewState[] newArray(int size) {
            return new ForecastViewState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(statusText);
        dest.writeInt(progressVisibility);
        dest.writeByte(stationExpanded ? (byte) 1 : (byte) 0);
        dest.writeInt(expandedDay);
    }
}
