/*
 * Parcelable.Creator for MapLocation: reading builds one through its Parcel constructor, and
 * arrays are allocated at the requested size.
 */
package com.qualelin.map.api.location;

import android.os.Parcel;
import android.os.Parcelable;

class MapLocationCreator implements Parcelable.Creator<MapLocation> {

	public MapLocation createLocation(Parcel parcel) {
		return new MapLocation(parcel);
	}

	public MapLocation[] newLocationArray(int size) {
		return new MapLocation[size];
	}

	@Override
	public MapLocation[] newArray(int size) {
		return newLocationArray(size);
	}

	@Override
	public MapLocation createFromParcel(Parcel parcel) {
		return createLocation(parcel);
	}
}
