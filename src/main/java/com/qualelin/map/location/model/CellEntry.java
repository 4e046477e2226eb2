package com.qualelin.map.location.model;

/**
 * A cell as sent to the location server: the serving cell or a neighbour.
 */
public class CellEntry {

	/**
	 * A short holds any three-digit code but drops leading zeros. An MNC of "01" is sent as
	 * mnc="1".
	 */
	private short mcc;
	private short mnc;
	private int lac;
	private int cid;
	private short signal;
	/**
	 * Both are doubles, and toXml writes lon before lat.
	 */
	private double longitude;
	private double latitude;

	public short getMcc() {
		return mcc;
	}

	public void setMcc(short mcc) {
		this.mcc = mcc;
	}

	public short getMnc() {
		return mnc;
	}

	public void setMnc(short mnc) {
		this.mnc = mnc;
	}

	public int getLac() {
		return lac;
	}

	public void setLac(int lac) {
		this.lac = lac;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public short getSignal() {
		return signal;
	}

	public void setSignal(short signal) {
		this.signal = signal;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
}
