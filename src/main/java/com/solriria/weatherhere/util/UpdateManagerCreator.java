package com.solriria.weatherhere.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of NoaaUpdateManager: rebuilds it from the parcel written by its
 * writeToParcel.
 */
class UpdateManagerCreator implements Parcelable.Creator<NoaaUpdateManager> {

    @Override
    public NoaaUpdateManager createFromParcel(Parcel in) {
        return new NoaaUpdateManager(in);
    }

    @Override
    public NoaaUpdateManager[] newArray(int size) {
        return new NoaaUpdateManager[size];
    }
}
