/*
 * Carries one int through a Parcel: writeToParcel writes it, and CREATOR rebuilds the object
 * through the private constructor, which reads it back in the same single-int order.
 */
package com.solriria.weatherhere.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What LocateFragment keeps across recreation: the visibility of its locate button.
 */
public class LocateViewState implements Parcelable {
    public int visibility;

    /**
     * Used to build a state to save; visibility starts at 0, which equals View.VISIBLE.
     */
    public LocateViewState() {
    }

    private LocateViewState(Parcel in) {
        // Must read exactly what writeToParcel writes, in the same order, so adding a field means
        // changing both.
        visibility = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(visibility);
    }

    public static final Creator<LocateViewState> CREATOR = new Creator<LocateViewState>() {
        @Override
        public LocateViewState createFromParcel(Parcel in) {
            return new LocateViewState(in);
        }

        @Override
        public LocateViewState[] newArray(int size) {
            return new LocateViewState[size];
        }
    };
}
