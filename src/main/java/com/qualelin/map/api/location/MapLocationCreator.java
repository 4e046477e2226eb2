package com.qualelin.map.api.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds MapLocation through its Parcel constructor.
 */
class MapLocationCreator implements Parcelable.Creator<MapLocation> {

	public MapLocation createLocation(Parcel paramParcel) {
		return new MapLocation(paramParcel);
	}

	/**
	 * Returns an array of the given size with every slot null.
	 */
	public MapLocation[] newLocationArray(int paramInt) {
		return new MapLocation[paramInt];
	}

	@Override
	public MapLocation[] newArray(int size) {
		return newLocationArray(size);
	}

	@Override
	public MapLocation createFromParcel(Parcel paramParcel) {
		return createLocation(paramParcel);
	}
}
