package com.qualelin.map.location.model;

/**
 * An access point as sent to the location server.
 */
public class WifiEntry {

	private String bssid;
	/**
	 * Held as a short, so only levels from -32768 to 32767 fit.
	 */
	private short rssi;
	private String ssid;

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public short getRssi() {
		return rssi;
	}

	public void setRssi(short rssi) {
		this.rssi = rssi;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
}
