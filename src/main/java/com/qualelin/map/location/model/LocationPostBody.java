package com.qualelin.map.location.model;

/**
 * The body of a location request.
 */
public class LocationPostBody {

	/**
	 * Both infos must be set before toXml, which reads them without a null check.
	 */
	private RadioInfo radioInfo;
	private DeviceInfo deviceInfo;
	/**
	 * Escaped into the request's version attribute, where null becomes version="".
	 */
	private String version;

	public RadioInfo getRadioInfo() {
		return radioInfo;
	}

	public void setRadioInfo(RadioInfo radioInfo) {
		this.radioInfo = radioInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
