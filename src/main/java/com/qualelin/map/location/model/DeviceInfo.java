package com.qualelin.map.location.model;

/**
 * The device part of the post body: its GPS and network fixes, identifiers and auth parts.
 */
public class DeviceInfo {

	/**
	 * Nothing is checked or defaulted here. toXml turns a null into an empty element and escapes
	 * &, <, > and quotes.
	 */
	private String gpsFlag;
	private String gpsLongitude;
	private String gpsLatitude;
	private String gpsAccuracy;
	private String netLongitude;
	private String netLatitude;
	/**
	 * Each part is sent as its own element, auth1 to auth3.
	 */
	private String authPart1;
	private String authPart2;
	private String authPart3;
	/**
	 * This goes in the device's <version> element. The post body's own version goes in the request
	 * attribute.
	 */
	private String version;
	private String imei;
	private String imsi;
	private String mac;
	/**
	 * The only primitive field, so it is always written and is 0 when never set.
	 */
	private int cellFlag;
	private String appName;
	private String appVersion;
	private String deviceModel;
	private String osVersion;

	public String getGpsFlag() {
		return gpsFlag;
	}

	public void setGpsFlag(String gpsFlag) {
		this.gpsFlag = gpsFlag;
	}

	public String getGpsLongitude() {
		return gpsLongitude;
	}

	public void setGpsLongitude(String gpsLongitude) {
		this.gpsLongitude = gpsLongitude;
	}

	public String getGpsLatitude() {
		return gpsLatitude;
	}

	public void setGpsLatitude(String gpsLatitude) {
		this.gpsLatitude = gpsLatitude;
	}

	public String getGpsAccuracy() {
		return gpsAccuracy;
	}

	public void setGpsAccuracy(String gpsAccuracy) {
		this.gpsAccuracy = gpsAccuracy;
	}

	public String getNetLongitude() {
		return netLongitude;
	}

	public void setNetLongitude(String netLongitude) {
		this.netLongitude = netLongitude;
	}

	public String getNetLatitude() {
		return netLatitude;
	}

	public void setNetLatitude(String netLatitude) {
		this.netLatitude = netLatitude;
	}

	public String getAuthPart1() {
		return authPart1;
	}

	public void setAuthPart1(String authPart1) {
		this.authPart1 = authPart1;
	}

	public String getAuthPart2() {
		return authPart2;
	}

	public void setAuthPart2(String authPart2) {
		this.authPart2 = authPart2;
	}

	public String getAuthPart3() {
		return authPart3;
	}

	public void setAuthPart3(String authPart3) {
		this.authPart3 = authPart3;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getCellFlag() {
		return cellFlag;
	}

	public void setCellFlag(int cellFlag) {
		this.cellFlag = cellFlag;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
}
