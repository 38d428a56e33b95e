/*
 * Parcelable snapshot of the map screen: layers, map type, zoom, scroll, tab, selected alert,
 * traffic flag, alert names and centre. writeToParcel appends these after ViewState's own data,
 * and the private Parcel constructor, reached through CREATOR, reads them back in exactly that
 * order.
 */
package com.solriria.weatherhere.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.solriria.weatherhere.ViewState;

public class MapsViewState extends ViewState
        implements Parcelable {

    String[] selectedLayers;
    int mapType;

    int zoom;

    int scrollX;
    int scrollY;

    int selectedTab;
    String selectedAlertId;
    boolean showTraffic;
    String[] alertNames;
    LatLng center;

    public static final Parcelable.Creator<MapsViewState> CREATOR
            = new Parcelable.Creator<MapsViewState>() {
        public MapsViewState createFromParcel(Parcel in) {
            return new MapsViewState(in);
        }

        public MapsViewState[] newArray(int size) {
            return new MapsViewState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(selectedLayers);
        dest.writeInt(mapType);
        dest.writeInt(zoom);
        dest.writeInt(scrollX);
        dest.writeInt(scrollY);
        dest.writeInt(selectedTab);
        dest.writeString(selectedAlertId);
        // The flag travels as the string "true" or "false"; Boolean.valueOf reads any other string
        // as false.
        dest.writeString(Boolean.toString(showTraffic));
        dest.writeStringArray(alertNames);
        dest.writeParcelable(center, flags);
    }

    MapsViewState() {

    }

    private MapsViewState(Parcel in) {
        super(in);
        selectedLayers = in.createStringArray();
        mapType = in.readInt();
        zoom = in.readInt();
        scrollX = in.readInt();
        scrollY = in.readInt();
        selectedTab = in.readInt();
        selectedAlertId = in.readString();
        showTraffic = Boolean.valueOf(in.readString());
        alertNames = in.createStringArray();
        // The LatLng is read with this class's loader, matching writeParcelable above; a null
        // centre round-trips as null.
        center = in.readParcelable(getClass().getClassLoader());
    }
}
