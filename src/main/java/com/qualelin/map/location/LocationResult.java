package com.qualelin.map.location;

/**
 * A position from the location server or from the GPS fix.
 */
public class LocationResult {

	/**
	 * Never null by default. LocationClientImpl sets "lbs" on answers from the server.
	 */
	private String provider = "";
	private double latitude;
	private double longitude;
	/**
	 * In metres once copied into a Location, and a float like Location's own.
	 */
	private float accuracy;
	private float speed;
	private float bearing;
	/**
	 * Milliseconds of the client clock when the answer arrived, not a time given by the server.
	 */
	private long time;
	/** The server's status; "5" and "6" mean no position. Never null. */
	private String statusCode = "0";

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		// A null becomes "", and a missing status tag also arrives as "".
		this.statusCode = statusCode == null ? "" : statusCode;
	}
}
