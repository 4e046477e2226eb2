package com.qualelin.map.api.location.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualelin.map.api.location.MapLocation;

/**
 * Helpers of the facade: the persisted last location, the clock and the network state.
 */
public class LocationUtils {

	private static final String PREFS = "com.qualelin.map.lastlocation";

	/**
	 * Persists the location, so getLastLocation survives a restart.
	 */
	public static void saveLastLocation(Context context, MapLocation location) {
		// Latitude and longitude are stored as strings because preferences have no double type,
		// and a float would lose precision. apply() writes in the background.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("provider", location.getProvider())
				.putString("latitude", String.valueOf(location.getLatitude()))
				.putString("longitude", String.valueOf(location.getLongitude()))
				.putFloat("accuracy", location.getAccuracy())
				.putLong("time", location.getTime())
				.apply();
	}

	/**
	 * Returns the persisted location, or null when none was saved.
	 */
	public static MapLocation loadLastLocation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// "provider" is written in the same edit as the other fields, so its presence marks a
		// saved location.
		if (!prefs.contains("provider")) {
			return null;
		}
		Location location = new Location(prefs.getString("provider", null));
		// The "0" defaults apply only if a provider was saved without coordinates.
		location.setLatitude(Double.parseDouble(prefs.getString("latitude", "0")));
		location.setLongitude(Double.parseDouble(prefs.getString("longitude", "0")));
		location.setAccuracy(prefs.getFloat("accuracy", 0));
		location.setTime(prefs.getLong("time", 0));
		return new MapLocation(location);
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both count as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
