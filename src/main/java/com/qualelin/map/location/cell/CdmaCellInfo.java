package com.qualelin.map.location.cell;

/**
 * A CDMA base station. Signal in dBm; latitude and longitude as the base station reports them.
 */
public class CdmaCellInfo {

	/**
	 * Kept as text, so a leading zero such as "01" survives here. CellEntry's short would turn it
	 * into 1.
	 */
	private String mcc;
	private String mnc;
	private int systemId;
	private int networkId;
	private int baseStationId;
	/**
	 * In dBm, as the class comment says.
	 */
	private int signal;
	/**
	 * Latitude and longitude are kept as the int the base station reports. No scaling happens in
	 * this class.
	 */
	private int latitude;
	private int longitude;

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public int getSystemId() {
		return systemId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public int getNetworkId() {
		return networkId;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public int getBaseStationId() {
		return baseStationId;
	}

	public void setBaseStationId(int baseStationId) {
		this.baseStationId = baseStationId;
	}

	public int getSignal() {
		return signal;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}
}
