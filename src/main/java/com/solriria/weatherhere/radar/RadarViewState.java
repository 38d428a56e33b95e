/*
 * Holds the radar view's pan offsets, zoom scale and animation flag. They are written to a Parcel
 * after the ViewState fields and read back in the same order.
 */
package com.solriria.weatherhere.radar;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.ViewState;

/**
 * Represents the current state of the radarview
 */
public class RadarViewState extends ViewState implements Parcelable {
	public float offsetX;
	public float offsetY;
	public float scale;
	public boolean animating;
	
	public RadarViewState() {
		
	}
	
	public RadarViewState(Parcel in) {
		super(in);
		offsetX = in.readFloat();
		offsetY = in.readFloat();
		scale = in.readFloat();
		// The flag travels as a string. Boolean.valueOf gives false for null or any text other
		// than "true".
		animating = Boolean.valueOf(in.readString());
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeFloat(offsetX);
		out.writeFloat(offsetY);
		out.writeFloat(scale);
		out.writeString(Boolean.toString(animating));
	}

	public static final Parcelable.Creator CREATOR = new RadarViewStateCreator();
}
