package com.qualelin.map.api.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 定位结果，在{@link Location}的基础上可以放入Parcel或Bundle中传递。
 */
public class MapLocation extends Location implements Parcelable {

	/**
	 * Hides Location.CREATOR, so a MapLocation read back from a Parcel or Bundle is a MapLocation.
	 */
	public static final Parcelable.Creator<MapLocation> CREATOR = new MapLocationCreator();

	public MapLocation(Location location) {
		// Location's copy constructor takes over all fields of the given location.
		super(location);
	}

	/**
	 * Reads the fields that Location.writeToParcel wrote.
	 */
	public MapLocation(Parcel parcel) {
		// The parcel is read by Location's own creator and then copied, so the layout stays that
		// of Location.
		super(Location.CREATOR.createFromParcel(parcel));
	}
}
