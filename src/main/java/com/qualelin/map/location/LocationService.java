/*
 * Gathers cell-tower, wifi, GPS and system network readings and turns them into location answers
 * for callers. start() registers a wifi broadcast receiver and a phone-state listener whose
 * callbacks fill the shared cell lists, scan results and signal fields, while setUseGps adds GPS
 * and satellite listeners that update gpsLocation. getLocation() builds a cache key from the
 * serving cell, fix state and wifi presence, then returns a cached result, converts the GPS fix,
 * or sends an encoded XML request built from every current reading by fetchLocationXml and
 * buildPostXml. start() must run before the other calls, because it sets the context and managers
 * they read, and destroy() undoes all of it and drops the singleton.
 */
package com.qualelin.map.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.qualelin.map.api.location.config.ClientConfig;
import com.qualelin.map.location.cell.CdmaCellInfo;
import com.qualelin.map.location.cell.GsmCellInfo;
import com.qualelin.map.location.model.CellEntry;
import com.qualelin.map.location.model.DeviceInfo;
import com.qualelin.map.location.model.LocationPostBody;
import com.qualelin.map.location.model.RadioInfo;
import com.qualelin.map.location.model.WifiEntry;
import com.qualelin.map.location.client.LocationClient;
import com.qualelin.map.location.client.LocationClientImpl;
import com.qualelin.map.location.util.IdEncoder;
import com.qualelin.map.location.util.LocationUtils;
import com.qualelin.map.location.util.NetworkUtils;
import com.qualelin.map.location.log.LogEntry;
import com.qualelin.map.location.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class LocationService implements LocationApi {
	private LocationClient client;
	private static LocationService instance = null;
	private Context context = null;
	/**
	 * Set to 1 after a GSM cell update and 2 after a CDMA one, and to 9 at start and in airplane
	 * mode; it selects which cell list the key, parameter and XML builders read.
	 */
	private int cellType = 9;
	private ConnectivityManager connectivityManager = null;
	private WifiManager wifiManager = null;
	private TelephonyManager telephonyManager = null;
	private LocationManager locationManager = null;
	private LocationListener gpsListener = null;
	private LocationListener netListener = null;
	private GpsStatus.Listener gpsStatusListener = null;
	/**
	 * Sum of satellite signal-to-noise ratios from the last accepted status event, cleared
	 * whenever GPS is reset or the status listener is removed; it is copied into log entries.
	 */
	private float gpsSnrSum;
	private Location gpsLocation;
	private Location networkLocation;
	/**
	 * Time of the last GPS fix, with 0 meaning no fix yet; isGpsStale measures its age.
	 */
	private long gpsUpdateTime;
	/**
	 * Index 0 is the serving GSM cell and the rest are neighbours; the list is rebuilt on each
	 * accepted GSM cell change.
	 */
	private List<GsmCellInfo> cellInfos = new ArrayList<>();
	/**
	 * Holds the serving CDMA cell only, as onCdmaCell clears it before adding one entry.
	 */
	private List<CdmaCellInfo> cdmaCellInfos = new ArrayList<>();
	/**
	 * Replaced wholesale by the wifi receiver and kept sorted strongest first.
	 */
	private List<ScanResult> scanResults = new ArrayList<>();
	private WifiInfo wifiInfo;
	private IdEncoder encoder = new IdEncoder();
	private PhoneStateListener phoneListener = null;
	/**
	 * Latest serving-cell signal, applied to new and current serving cells; -113 is the value
	 * restored when service is lost and on destroy.
	 */
	private int signalStrength = -113;
	private WifiStateReceiver wifiReceiver = new WifiStateReceiver();
	/**
	 * Last encoded request; an identical new request returns lastResult without contacting the
	 * server.
	 */
	private String lastPostXml;
	private LocationResult lastResult;
	/**
	 * Time getLocation last returned a result; it drives the 100 ms throttle and, while 0, keeps
	 * isLocationExpired false.
	 */
	private long lastLocateTime;
	/**
	 * Written only through setLastForceTime; isLocationExpired measures its five-minute window
	 * from here.
	 */
	private long lastForceTime;
	private long lastLogTime;
	/**
	 * Blocks a nested setUseGps call while a switch is running.
	 */
	private boolean switching;
	/**
	 * Raised by cell changes and GPS fixes and consumed by shouldWriteLog.
	 */
	private boolean cellChanged;
	private long lastCellChangeTime;
	private long lastCellUpdateTime;
	private long lastGpsEventTime;
	private long lastWifiScanTime;
	/**
	 * Decides whether buildPostXml asks the system network provider, which blocks for 2.5 s.
	 */
	private boolean needNetLocation = true;
	/**
	 * Counts getLocation calls; the first call waits for wifi and calls after the tenth also query
	 * the system network provider.
	 */
	private int locateCount;
	/**
	 * Read once from the connection info and then reused; null means it is not yet known.
	 */
	private String macAddress;
	private GpsStatus gpsStatus;

	private LocationService() {
	}

	/**
	 * Lazily created singleton; synchronized so concurrent first calls share one instance, and
	 * destroy() nulls it so the next call makes a fresh service.
	 */
	public static synchronized LocationApi getInstance() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	@Override
	public void start(Context context) {
		// The application context is kept because the receiver and listeners outlive the caller's
		// context.
		this.context = context.getApplicationContext();
		LocationUtils.log("version ", getVersion());
		// Empty Location objects let later code read zero coordinates before any fix arrives.
		this.gpsLocation = new Location(LocationManager.GPS_PROVIDER);
		this.networkLocation = new Location(LocationManager.NETWORK_PROVIDER);
		registerWifiReceiver();
		registerPhoneListener();
		// Must follow registerPhoneListener, which sets the connectivityManager handed to the
		// client.
		client = new LocationClientImpl(this, context, connectivityManager);
	}

	@Override
	public void setUseGps(boolean useGps) {
		// Acts only on a real change of the flag; the location manager is fetched lazily because
		// start() does not get it.
		if ((useGps != LocationConfig.useGps) && (!this.switching)) {
			this.switching = true;
			if (this.locationManager == null) {
				this.locationManager = ((LocationManager) LocationUtils.getSystemService(this.context, Context.LOCATION_SERVICE));
			}
			LocationConfig.useGps = useGps;
			if (LocationConfig.useGps) {
				// Position updates are registered before the satellite status listener; turning
				// GPS off removes both and clears the fix.
				startGpsUpdates();
				startGps();
				LocationUtils.log("use gps");
			} else {
				stopGpsUpdates();
				stopGpsStatus();
				LocationUtils.log("not use gps");
			}
			this.switching = false;
		}
	}

	@Override
	public void setLogEnabled(boolean enabled) {
		// Relies on the context set by start().
		if (enabled)
			LogManager.startUploadService(this.context.getApplicationContext());
		else
			LogManager.stopUploadService(this.context.getApplicationContext());
	}

	@Override
	public void setUseCache(boolean useCache) {
		LocationConfig.useCache = useCache;
		if (LocationConfig.useCache)
			LocationUtils.log("set use cache");
		else
			LocationUtils.log("set not use cache");
	}

	@Override
	public synchronized LocationResult getLocation() throws Exception {
		this.locateCount += 1;

		// give the first wifi scan time to deliver results
		if ((this.locateCount == 1) && (this.wifiManager.isWifiEnabled())) {
			LocationUtils.log("first loc, wait wifi ", 2000L, "ms");
			try {
				// This sleep holds the object's monitor, so other synchronized calls wait the full
				// 2 s too.
				Thread.sleep(2000L);
			} catch (Exception e) {
				LocationUtils.logError(e);
			}
		}

		// Within 100 ms of the last return the previous result is reused, and the timestamp is
		// refreshed, so calls every 50 ms keep getting the same answer.
		if ((isRequestTooFrequent(this.lastLocateTime)) && (this.lastResult != null)) {
			this.lastLocateTime = LocationUtils.currentTime();
			return this.lastResult;
		}

		String postKey = buildPostKey();
		LocationUtils.log("postXml key:", postKey);
		LocationResult result;
		// An empty key arises when the current cell list is empty, or when the type is 9 and no
		// wifi is scanned or connected; null is returned and nothing is cached.
		if (postKey.equals("")) {
			LocationUtils.log("no postXml key, pass");
			return null;
		}
		String postXml = "";
		// Besides wifi this holds GSM neighbour cells, and the cache compares it along with the
		// key.
		StringBuilder wifiParams = buildWifiParams();

		result = LocationCache.getInstance().get(postKey, wifiParams);
		if (result == null) {
			// A key such as "460#0#1234#5678#gps#cell" marks a current GPS fix; the answer comes
			// from that fix, and fetchLocationXml runs only for its cell refresh, wifi scan and
			// logging side effects.
			if (postKey.indexOf("#gps") != -1) {
				LocationUtils.log("get loc from gps");
				this.needNetLocation = false;

				postXml = fetchLocationXml();
				// gpsToResult returns null for a fix that fails validation, and that null is then
				// cached and returned.
				this.lastResult = gpsToResult(this.gpsLocation);
			} else {
				// The system network provider is consulted only once more than ten calls have been
				// made.
				this.needNetLocation = (this.locateCount > 10);
				postXml = fetchLocationXml();
				if ((postXml.equals(this.lastPostXml)) && (this.lastResult != null)) {
					LocationUtils.log("block same postXml");
					this.lastLocateTime = LocationUtils.currentTime();
					return this.lastResult;
				}
				this.lastPostXml = postXml;
				LocationUtils.log("get loc from locationService");

				result = requestLocation(postXml);
				// The server answer replaces the stored one only when isBetterLocation accepts it;
				// otherwise the earlier result is cached and returned again.
				if (LocationUtils.isBetterLocation(result, this.lastResult))
					this.lastResult = result;
			}
		} else if (isLocationExpired()) {
			LocationUtils.log("force loc");
			LocationUtils.log("get loc from locationService");
			this.needNetLocation = true;
			postXml = fetchLocationXml();
			if ((postXml.equals(this.lastPostXml)) && (this.lastResult != null)) {
				LocationUtils.log("block same postXml");
				this.lastLocateTime = LocationUtils.currentTime();
				return this.lastResult;
			}
			this.lastPostXml = postXml;
			this.lastResult = requestLocation(postXml);
		} else {
			// On an ordinary cache hit the request is built only when logging of cache hits is
			// enabled, and its result is discarded.
			if (LocationConfig.logOnCacheHit) {
				this.needNetLocation = false;
				fetchLocationXml();
			}
			this.lastResult = result;
		}
		// The entry is stored on every path that reaches here, including hits and null results.
		LocationCache.getInstance().put(postKey, this.lastResult, wifiParams);

		wifiParams.delete(0, wifiParams.length());
		wifiParams = null;

		this.lastLocateTime = LocationUtils.currentTime();
		return this.lastResult;
	}

	@Override
	public void setAuthInfo(String authInfo) {
		// The string must split on "##" into exactly three parts: "a##b##c" is accepted, while
		// "a##b" and "a##b##" give error 2 because split drops the trailing empty part.
		if ((authInfo != null) && (authInfo.indexOf("##") != -1)) {
			String[] authInfoArr = authInfo.split("##");
			if (authInfoArr.length != 3) {
				LocationUtils.log("illegal auth, error 2");
				return;
			}
			LocationConfig.authPart1 = authInfoArr[0];
			LocationConfig.authPart2 = authInfoArr[1];
			LocationConfig.authPart3 = authInfoArr[2];
		} else {
			LocationUtils.log("illegal auth, error 1");
		}
	}

	@Override
	public void destroy() {
		LocationUtils.log("destroy locationService");
		// Unregistering fails if the receiver was never registered; the field is cleared either
		// way.
		try {
			this.context.unregisterReceiver(this.wifiReceiver);
		} catch (Exception e) {
			LocationUtils.log("unregister broadcast rece fail");
		} finally {
			this.wifiReceiver = null;
		}

		stopGpsUpdates();
		// Clearing the flag lets a later setUseGps(true) count as a change and re-register GPS.
		LocationConfig.useGps = false;
		stopNetUpdates();
		stopGpsStatus();
		try {
			// LISTEN_NONE stops all phone-state callbacks for this listener.
			this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e1) {
			LocationUtils.logError(e1);
		}
		LocationCache.getInstance().clear();

		this.switching = false;
		this.lastLocateTime = 0L;
		this.cellInfos.clear();
		this.cdmaCellInfos.clear();
		this.signalStrength = -113;
		clearWifi();

		this.lastPostXml = null;
		this.lastResult = null;

		resetGps();
		this.gpsStatus = null;

		// After this the instance is detached; a new one from getInstance needs start() again.
		this.context = null;
		this.telephonyManager = null;
		this.locationManager = null;
		this.gpsListener = null;
		this.gpsStatusListener = null;
		instance = null;
		System.gc();
	}

	@Override
	public String getVersion() {
		return "1.0.0.20160414";
	}

	private void registerWifiReceiver() {
		this.wifiManager = ((WifiManager) LocationUtils.getSystemService(this.context,
				Context.WIFI_SERVICE));
		// The scan starts before the receiver is registered; its results arrive through the
		// scan-results broadcast.
		forceWifiScan();

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		this.context.registerReceiver(this.wifiReceiver, filter);
	}

	private void registerPhoneListener() {
		this.connectivityManager = ((ConnectivityManager) LocationUtils.getSystemService(
				this.context, Context.CONNECTIVITY_SERVICE));

		// Recording this time makes canForceCellUpdate's one-minute spacing count from start().
		CellLocation.requestLocationUpdate();
		this.lastCellUpdateTime = LocationUtils.currentTime();

		this.telephonyManager = ((TelephonyManager) LocationUtils.getSystemService(this.context,
				Context.TELEPHONY_SERVICE));
		this.phoneListener = new PhoneStateListener() {

			@Override
			public void onCellLocationChanged(CellLocation location) {
				LocationUtils.log("cell loc changed");
				// The flag is raised even when the change is then ignored, so the next request can
				// still write a log.
				LocationService.this.cellChanged = true;

				if (isChangeTooFast()) {
					LocationUtils.log("cell loc change too fast, ignore");
					return;
				}

				LocationService.this.onCellChanged(location);

				LocationService.this.lastCellChangeTime = LocationUtils.currentTime();
			}

			private boolean isChangeTooFast() {
				if (LocationService.this.lastCellChangeTime == 0L) {
					return false;
				}
				long elapsedTime = LocationUtils.currentTime()
						- LocationService.this.lastCellChangeTime;
				LocationUtils.log("cell loc change time#",
						elapsedTime, "ms");
				// Changes under 8 s after the last accepted one are dropped, e.g. one at 5 s is
				// ignored and one at 9 s is processed.
				return elapsedTime < 8000L;
			}

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				LocationUtils.log("cell sig stren changed");
				LocationService.this.onSignalChanged(signalStrength);
			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				// Without service the stored cells are stale, so they are dropped and the signal
				// is reset.
				switch (serviceState.getState()) {
				case ServiceState.STATE_OUT_OF_SERVICE:
					LocationService.this.cellInfos.clear();
					LocationService.this.cdmaCellInfos.clear();
					LocationService.this.signalStrength = -113;
				}
			}
		};
		// Cell location and signal strength are the events subscribed here.
		this.telephonyManager.listen(this.phoneListener,
				PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	private void startGps() {
		if (!LocationUtils.hasGpsProvider(this.locationManager)) {
			return;
		}
		// Removing any earlier listener first keeps at most one satellite status listener
		// registered.
		stopGpsStatus();
		this.gpsStatusListener = new GpsStatus.Listener() {

			@Override
			public void onGpsStatusChanged(int event) {
				LocationService.this.onGpsStatus(event);
			}
		};
		try {
			// Android 12 and later refuse GpsStatus listeners; GPS fixes still arrive without one.
			this.locationManager.addGpsStatusListener(this.gpsStatusListener);
		} catch (Exception e) {
			LocationUtils.logError(e);
		}
	}

	/**
	 * Synchronized with buildPostXml so the cell lists are not rebuilt while a request is being
	 * assembled; types other than 1 and 2 are only logged and leave the lists as they were.
	 */
	private synchronized void onCellChanged(CellLocation location) {
		int type = LocationUtils.getCellType(location, this.context);
		switch (type) {
		case 1:
			LocationUtils.log("cell loc type is gsm");
			if ((location == null) || (this.telephonyManager == null))
				return;
			onGsmCell(location);
			break;
		case 2:
			LocationUtils.log("cell loc type is cdma");
			if (location == null)
				return;
			onCdmaCell(location);
			break;
		default:
			LocationUtils.log("cell loc type is ", type);
		}
	}

	private boolean isRequestTooFrequent(long lastUpdateTime) {
		if (LocationUtils.currentTime() - lastUpdateTime < 100L) {
			LocationUtils.log("block frequent postXml");
			return true;
		}
		return false;
	}

	/**
	 * A log is written only when a cell or GPS change occurred and at least 5 s have passed since
	 * the last log; the flag is cleared in both cases, so a change inside that window produces no
	 * log.
	 */
	private boolean shouldWriteLog() {
		boolean updateLog = false;
		long elapsedTime = LocationUtils.currentTime() - this.lastLogTime;

		if (this.cellChanged) {
			LocationUtils.log("cell or gps loc changed, write log");
			updateLog = true;
		}

		if (elapsedTime < 5000L) {
			LocationUtils.log("block frequent write log");
			updateLog = false;
		}

		this.cellChanged = false;

		return updateLog;
	}

	private String buildPostKey() {
		// Airplane mode wipes the cell lists and sets type 9, so the key can only come from wifi.
		if (LocationUtils.isAirplaneModeOn(this.context)) {
			LocationUtils.log("air plane mode on");
			this.cellType = 9;
			this.cellInfos.clear();
			this.cdmaCellInfos.clear();
		}

		String postKey = "";
		String extra = "";
		String loc = LocationUtils.hasFix(this.gpsLocation) ? "gps" : "network";

		// The connection info is refreshed here, and the parameter and XML builders reuse this
		// snapshot.
		if (this.wifiManager.isWifiEnabled())
			this.wifiInfo = this.wifiManager.getConnectionInfo();
		else {
			clearWifi();
		}
		String existWifi = "";
		switch (this.cellType) {
		case 1:
			if (this.cellInfos.size() <= 0) {
				break;
			}
			GsmCellInfo gsmInfo = this.cellInfos.get(0);
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(gsmInfo.getMcc()).append("#");
			keyBuilder.append(gsmInfo.getMnc()).append("#");
			keyBuilder.append(gsmInfo.getLac()).append("#");
			keyBuilder.append(gsmInfo.getCid()).append("#");
			keyBuilder.append(loc).append("#");
			// The suffix is "cellwifi" when any scan result exists or a network is connected, so
			// losing wifi changes the key and misses the cache.
			keyBuilder.append(((this.scanResults.size() > 0) || (isWifiConnected(this.wifiInfo))) ? "cellwifi"
					: "cell");

			postKey = keyBuilder.toString();
			break;
		case 2:
			if (this.cdmaCellInfos.size() <= 0) {
				break;
			}
			CdmaCellInfo cdmaInfo = this.cdmaCellInfos
					.get(0);
			StringBuilder cdmaKeyBuilder = new StringBuilder();
			cdmaKeyBuilder.append(cdmaInfo.getMcc()).append("#");
			cdmaKeyBuilder.append(cdmaInfo.getMnc()).append("#");
			// CDMA keys use system, network and base station ids in place of LAC and cell id.
			cdmaKeyBuilder.append(cdmaInfo.getSystemId()).append("#");
			cdmaKeyBuilder.append(cdmaInfo.getNetworkId()).append("#");
			cdmaKeyBuilder.append(cdmaInfo.getBaseStationId()).append("#");
			cdmaKeyBuilder.append(loc).append("#");
			cdmaKeyBuilder.append(((this.scanResults.size() > 0) || (isWifiConnected(this.wifiInfo))) ? "cellwifi"
					: "cell");

			postKey = cdmaKeyBuilder.toString();
			break;
		case 9:
			// With no known cell the key is "#wifi" if wifi is scanned or connected and empty
			// otherwise; other type values also give an empty key.
			if ((this.scanResults.size() > 0) || (isWifiConnected(this.wifiInfo))) {
				postKey = "#wifi";
			}
			LocationUtils.log("cell type unknown");
			break;
		default:
			break;
		}

		return postKey;
	}

	private boolean isWifiConnected(WifiInfo connectedWifi) {
		// An all-zero BSSID counts as not connected.
		return (connectedWifi != null)
				&& (connectedWifi.getBSSID() != null)
				&& (!connectedWifi.getBSSID().equals("00:00:00:00:00:00"));
	}

	/**
	 * Joins neighbour cells and wifi entries with '#', then drops the leading one, e.g.
	 * "0|12|34#aa:bb:cc:dd:ee:ff,nb#11:22:33:44:55:66,access"; the connected BSSID is tagged
	 * access, and appended on its own when it is missing from the scan list.
	 */
	private StringBuilder buildWifiParams() {
		if (LocationUtils.isAirplaneModeOn(this.context)) {
			this.cellType = 9;
			this.cellInfos.clear();
			this.cdmaCellInfos.clear();
		}
		StringBuilder builder = new StringBuilder(700);
		switch (this.cellType) {
		case 1:
			// neighbouring cells only; the serving cell is part of the key
			for (int i = 0; i < this.cellInfos.size(); i++) {
				// Index 0 is skipped because the serving cell is already part of the cache key.
				if (i == 0)
					continue;
				GsmCellInfo info = this.cellInfos.get(i);
				builder.append("#").append(info.getMnc());
				builder.append("|").append(info.getLac());
				builder.append("|").append(info.getCid());
			}
		}

		// The MAC is read at most until a non-empty value is found, and an empty value is stored
		// as null.
		if (((this.macAddress == null) || (this.macAddress.length() < 1))
				&& (this.wifiInfo != null)) {
			this.macAddress = this.wifiInfo.getMacAddress();
			if ((this.macAddress == null) || (this.macAddress.length() < 1)) {
				this.macAddress = null;
			}
		}
		if (this.wifiManager.isWifiEnabled()) {
			String connBssid = "";

			if (isWifiConnected(this.wifiInfo)) {
				connBssid = this.wifiInfo.getBSSID();
			}

			boolean hasConn = false;
			for (int i = 0; i < this.scanResults.size(); i++) {
				String wifiBssid = this.scanResults.get(i).BSSID;

				String wifiStatus = "nb";
				if (connBssid.equals(wifiBssid)) {
					wifiStatus = "access";
					hasConn = true;
				}
				builder.append(String.format("#%s,%s", wifiBssid, wifiStatus));
			}

			if ((!hasConn) && (connBssid.length() > 0)) {
				builder.append("#").append(connBssid);
				builder.append(",access");
			}
		} else {
			clearWifi();
		}

		if (builder.length() > 0) {
			builder.deleteCharAt(0);
		}
		return builder;
	}

	/**
	 * Gathers identifiers, the GPS fix, a system network fix, cells and wifi into a request body
	 * that the client serializes; when a log entry is passed it is filled with the same readings.
	 */
	private synchronized String buildPostXml(LogEntry logEntry) {
		String cellFlag = "0";
		String gpsFlag = "0";
		String lon = "0";
		String lat = "0";
		String accuracy = "0";
		String speed = "0";
		String bearing = "0";

		// Identifiers come from the client configuration first, and telephony values fill any that
		// are empty.
		LocationConfig.imei = ClientConfig.getImei();
		LocationConfig.imsi = ClientConfig.getImsi();
		LocationConfig.phoneNumber = ClientConfig.getPhoneNumber();
		String networkType = "";
		String wifiState = "";

		if (this.cellType == 2) {
			cellFlag = "1";
		}

		// A fix with gpsUpdateTime 0 is not stale, but its empty Location has longitude 0, so the
		// GPS fields stay "0".
		if (!isGpsStale()) {
			if (logEntry != null)
				logEntry.fillFromLocation(this.gpsLocation, this.gpsSnrSum);
			// Only a positive longitude sets the GPS flag; coordinates are written with six
			// decimals and accuracy with one.
			if (this.gpsLocation.getLongitude() > 0.0D) {
				gpsFlag = "1";
				lon = LogEntry.formatNumber(this.gpsLocation.getLongitude(),
						"#.000000");
				lat = LogEntry.formatNumber(this.gpsLocation.getLatitude(),
						"#.000000");
				accuracy = LogEntry.formatNumber(this.gpsLocation.getAccuracy(),
						"#.0");
			}
		} else {
			LocationUtils.log("gps loc expired, reset it");
			resetGps();
		}

		if (this.needNetLocation) {
			// This blocks about 2.5 s; if no fix arrives the fresh empty Location yields "0.0" for
			// both network coordinates.
			requestNetLocation();
		}
		String nLon = String.valueOf(this.networkLocation
				.getLongitude());
		String nLat = String
				.valueOf(this.networkLocation.getLatitude());

		if (this.telephonyManager != null) {
			if ((LocationConfig.imei == null) || (LocationConfig.imei.equals(""))) {
				LocationConfig.imei = this.telephonyManager.getDeviceId();
				if (LocationConfig.imei == null) {
					LocationConfig.imei = "";
				}
			}
			if ((LocationConfig.imsi == null) || (LocationConfig.imsi.equals(""))) {
				LocationConfig.imsi = this.telephonyManager
						.getSubscriberId();
				if (LocationConfig.imsi == null) {
					LocationConfig.imsi = "";
				}
			}

			if ((LocationConfig.phoneNumber == null) || (LocationConfig.phoneNumber.equals(""))) {
				LocationConfig.phoneNumber = this.telephonyManager.getLine1Number();
				if (LocationConfig.phoneNumber == null) {
					LocationConfig.phoneNumber = "";
				}
			}
		}

		int activeNetworkType = NetworkUtils.getNetworkType(this.connectivityManager
				.getActiveNetworkInfo());
		// With no active network the network type and wifi state stay empty and the connection
		// info is dropped.
		if (activeNetworkType != -1) {
			networkType = NetworkUtils.getTelephonyNetworkType(this.telephonyManager);
			if (this.wifiManager.isWifiEnabled()) {
				// Wifi state is "2" when connected, "1" when enabled but not connected.
				wifiState = isWifiConnected(this.wifiInfo) ? "2" : "1";
			} else {
				clearWifi();
			}
		} else {
			this.wifiInfo = null;
		}

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setGpsFlag(gpsFlag);
		deviceInfo.setGpsLongitude(lon);
		deviceInfo.setGpsLatitude(lat);
		deviceInfo.setGpsAccuracy(accuracy);
		deviceInfo.setNetLongitude(nLon);
		deviceInfo.setNetLatitude(nLat);
		deviceInfo.setAuthPart1(LocationConfig.authPart1);
		deviceInfo.setAuthPart2(LocationConfig.authPart2);
		deviceInfo.setAuthPart3(LocationConfig.authPart3);
		deviceInfo.setVersion("1.0.0.20160414");
		deviceInfo.setImei(LocationConfig.imei);
		deviceInfo.setImsi(LocationConfig.imsi);
		deviceInfo.setMac(this.macAddress);
		// cellFlag is "1" only for CDMA.
		deviceInfo.setCellFlag(Integer.parseInt(cellFlag));
		deviceInfo.setAppName(ClientConfig.getAppName());
		deviceInfo.setAppVersion(ClientConfig.getAppVersion());
		deviceInfo.setDeviceModel(ClientConfig.getDeviceModel());
		deviceInfo.setOsVersion(ClientConfig.getOsVersion());

		RadioInfo radioInfo = new RadioInfo();
		radioInfo.setPhoneNumber(LocationConfig.phoneNumber);
		radioInfo.setNetworkType(networkType);
		radioInfo.setWifiState(wifiState);

		CellEntry curCellEntry = new CellEntry();
		List<CellEntry> neighborCellEntries = new ArrayList<>();

		if (logEntry != null) {
			// Identifiers are passed through IdEncoder before they enter the log entry.
			logEntry.imei = this.encoder.encode(LocationConfig.imei);
			logEntry.imsi = this.encoder.encode(LocationConfig.imsi);
			logEntry.mac = this.encoder.encode(this.macAddress);
		}

		if ((this.cellInfos.size() > 0) || (this.cdmaCellInfos.size() > 0)) {
			switch (this.cellType) {
			case 1:
				if (logEntry != null)
					logEntry.addCells(this.cellInfos);
				GsmCellInfo curCellInfo = this.cellInfos
						.get(0);
				// GSM country and network codes fall back to -1 when they don't parse as shorts.
				curCellEntry.setMcc(LocationUtils.parseShort(curCellInfo.getMcc(),
						(short) -1));
				curCellEntry.setMnc(LocationUtils.parseShort(curCellInfo.getMnc(),
						(short) -1));
				curCellEntry.setLac(curCellInfo.getLac());
				curCellEntry.setCid(curCellInfo.getCid());
				curCellEntry.setSignal((short) curCellInfo.getSignal());

				for (int i = 0; i < this.cellInfos.size(); i++) {
					if (i == 0)
						continue;
					GsmCellInfo gsmCellInfo = this.cellInfos
							.get(i);
					CellEntry gsmCellEntry = new CellEntry();
					gsmCellEntry.setLac(gsmCellInfo.getLac());
					gsmCellEntry.setCid(gsmCellInfo.getCid());
					gsmCellEntry.setSignal((short) gsmCellInfo.getSignal());
					neighborCellEntries.add(gsmCellEntry);
				}
				break;
			// CDMA fields are mapped onto the generic cell entry: system id as MNC, network id as
			// LAC, base station id as cell id, plus the base station coordinates.
			case 2:
				if (logEntry != null) {
					logEntry.addCdmaCells(this.cdmaCellInfos);
				}

				CdmaCellInfo cdmaCurCellInfo = this.cdmaCellInfos
						.get(0);
				curCellEntry.setMcc(Short.parseShort(cdmaCurCellInfo.getMcc()));
				curCellEntry.setMnc((short) cdmaCurCellInfo.getSystemId());
				curCellEntry.setLac(cdmaCurCellInfo.getNetworkId());
				curCellEntry.setCid(cdmaCurCellInfo.getBaseStationId());
				curCellEntry.setSignal((short) cdmaCurCellInfo.getSignal());
				curCellEntry.setLongitude(cdmaCurCellInfo.getLongitude());
				curCellEntry.setLatitude(cdmaCurCellInfo.getLatitude());
			}

		}

		WifiEntry curWifiEntry = new WifiEntry();
		List<WifiEntry> wifiEntries = new ArrayList<>();
		// The connected network goes in its own entry and every sorted scan result in the list, so
		// the connected one can appear twice.
		if (this.wifiManager.isWifiEnabled()) {
			if (logEntry != null) {
				logEntry.addWifis(this.scanResults);
			}
			if (isWifiConnected(this.wifiInfo)) {
				curWifiEntry.setBssid(this.wifiInfo.getBSSID());
				curWifiEntry.setRssi((short) this.wifiInfo.getRssi());
				curWifiEntry.setSsid(this.wifiInfo.getSSID());
			}
			for (int i = 0; i < this.scanResults.size(); i++) {
				ScanResult scanResult = this.scanResults.get(i);
				WifiEntry wifiEntry = new WifiEntry();
				wifiEntry.setBssid(scanResult.BSSID);
				wifiEntry.setRssi((short) scanResult.level);
				wifiEntry.setSsid(scanResult.SSID);
				wifiEntries.add(wifiEntry);
			}
		} else {
			clearWifi();
		}

		radioInfo.setCell(curCellEntry);
		radioInfo.setNeighborCells(neighborCellEntries);
		radioInfo.setWifi(curWifiEntry);
		radioInfo.setWifis(wifiEntries);

		LocationPostBody body = new LocationPostBody();
		body.setRadioInfo(radioInfo);
		body.setDeviceInfo(deviceInfo);
		body.setVersion("1.0");
		return this.client.toXml(body);
	}

	@SuppressLint({ "UseSparseArrays" })
	private void sortWifiBySignal(List<ScanResult> scanResults) {
		if ((scanResults == null) || (scanResults.size() < 1)) {
			return;
		}
		LocationUtils.log("set wifi order");

		// keyed by signal level, so networks with equal level keep only the last one
		HashMap<Integer, ScanResult> scanMap = new HashMap<>();

		for (int i = 0; i < scanResults.size(); i++) {
			ScanResult result = scanResults.get(i);
			if (isStrongWifiSignal(result.level)) {
				if (result.SSID != null)
					result.SSID = result.SSID.replace("*", ".");
				else {
					result.SSID = "null";
				}
				scanMap.put(result.level, result);

				// The loop stops after storing the first strong network found at index 30 or
				// later.
				if (i > 29)
					break;
			}
		}
		TreeMap<Integer, ScanResult> map = new TreeMap<>(
				Collections.reverseOrder());
		map.putAll(scanMap);
		scanResults.clear();
		for (Integer key : map.keySet()) {
			scanResults.add(map.get(key));
		}
		scanMap.clear();
		scanMap = null;

		map.clear();
		map = null;
	}

	private boolean isStrongWifiSignal(int level) {
		// Divides the level into 20 buckets; only networks in the lowest bucket count as weak.
		return WifiManager.calculateSignalLevel(level, 20) >= 1;
	}

	/**
	 * Refreshes the cell location at most once a minute and wifi at most every 20 s, builds the
	 * XML with a log entry when shouldWriteLog allows, and returns the client's encoded form,
	 * which getLocation also compares for repeated requests.
	 */
	private synchronized String fetchLocationXml() {
		if (canForceCellUpdate()) {
			CellLocation.requestLocationUpdate();
			this.lastCellUpdateTime = LocationUtils.currentTime();
			LocationUtils.log("force update cell loc");
		}
		if (canScanWifi()) {
			forceWifiScan();
		}
		String postXml;
		if (shouldWriteLog()) {
			LocationUtils.log("write log");
			LogEntry logEntry = new LogEntry();
			postXml = buildPostXml(logEntry);
			LogManager.getInstance().writeLog(logEntry, this.context);
			logEntry.clear();
			logEntry = null;
			this.lastLogTime = LocationUtils.currentTime();
		} else {
			LocationUtils.log("not write log");
			postXml = buildPostXml(null);
		}
		LocationUtils.log("pre locationService postXml length:",
				postXml.length());

		return this.client.encodePostXml(postXml);
	}

	private boolean canForceCellUpdate() {
		// A forced cell update is allowed only outside airplane mode and only a minute after the
		// last request, the first of which start() makes.
		boolean rs = true;
		if (LocationUtils.isAirplaneModeOn(this.context)) {
			rs = false;
		} else if (this.lastCellUpdateTime == 0L) {
			rs = false;
		} else if (LocationUtils.currentTime()
				- this.lastCellUpdateTime < 60000L) {
			rs = false;
		}
		return rs;
	}

	private boolean canScanWifi() {
		// A scan is allowed only with wifi on, a previous scan recorded and at least 20 s elapsed;
		// if wifi was off at start, the screen-on broadcast is the only other path that starts a
		// first scan.
		boolean rs = true;

		if (!this.wifiManager.isWifiEnabled()) {
			rs = false;
		} else if (this.lastWifiScanTime == 0L) {
			rs = false;
		} else if (LocationUtils.currentTime() - this.lastWifiScanTime < 20000L) {
			rs = false;
		}

		return rs;
	}

	/**
	 * Coordinates are rounded to six decimals and accuracy, speed and bearing to one by formatting
	 * and parsing back; the time is the current time, not the fix time.
	 */
	private LocationResult gpsToResult(Location location) {
		LocationResult locationResult = new LocationResult();
		locationResult.setProvider(LocationManager.GPS_PROVIDER);
		locationResult.setLongitude(Double.parseDouble(LogEntry.formatNumber(location.getLongitude(),
				"#.000000")));
		locationResult.setLatitude(Double.parseDouble(LogEntry.formatNumber(location.getLatitude(),
				"#.000000")));
		locationResult.setAccuracy(Float.parseFloat(LogEntry.formatNumber(location.getAccuracy(),
				"#.0")));
		locationResult.setSpeed(Float.parseFloat(LogEntry.formatNumber(location.getSpeed(),
				"#.0")));
		locationResult.setBearing(Float.parseFloat(LogEntry.formatNumber(location.getBearing(),
				"#.0")));
		locationResult.setTime(LocationUtils.currentTime());
		if (!isValidLocation(locationResult)) {
			LocationUtils.log("gps loc not correct");
			return null;
		}

		return locationResult;
	}

	private LocationResult requestLocation(String postXml) throws Exception {
		LocationResult result = this.client.locate(postXml);
		if (isValidLocation(result)) {
			return result;
		}
		return null;
	}

	/**
	 * Rejects null results, status codes "5" and "6", latitudes below 1 such as the 0.0 of an
	 * empty fix, and GPS results less accurate than 500 m while wifi is on with scan results.
	 */
	public boolean isValidLocation(LocationResult result) {
		boolean isValid = true;

		if (result == null) {
			isValid = false;
		} else if (result.getStatusCode().equals("5")) {
			isValid = false;
		} else if (result.getStatusCode().equals("6")) {
			isValid = false;
		} else if (result.getLatitude() < 1.0D) {
			isValid = false;
		} else if ((result.getProvider().equals(LocationManager.GPS_PROVIDER))
				&& (result.getAccuracy() > 500.0F) && (this.wifiManager.isWifiEnabled())
				&& (this.scanResults.size() > 0)) {
			LocationUtils.log("gps accu is too low");
			isValid = false;
		}
		return isValid;
	}

	/**
	 * No fix yet counts as not stale; a fix is stale when the manager is missing, the GPS provider
	 * is off, or the fix is older than 20 s.
	 */
	private boolean isGpsStale() {
		boolean isStale = false;
		long duration = LocationUtils.currentTime() - this.gpsUpdateTime;

		if (this.gpsUpdateTime == 0L) {
			isStale = false;
		} else if (this.locationManager == null) {
			isStale = true;
		} else if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			isStale = true;
		} else if (duration > 20000L) {
			isStale = true;
		}
		return isStale;
	}

	/**
	 * False until a first result is returned; after that true once more than 300000 ms, five
	 * minutes, have passed since lastForceTime.
	 */
	private boolean isLocationExpired() {
		if (this.lastLocateTime == 0L) {
			return false;
		}
		return LocationUtils.currentTime() - this.lastForceTime > 300000L;
	}

	private void onSignalChanged(SignalStrength signalStrength) {
		// The GSM reading is converted to dBm and applied to the serving cell of the current type,
		// CDMA included.
		this.signalStrength = LocationUtils
				.asuToDbm(signalStrength.getGsmSignalStrength());
		switch (this.cellType) {
		case 1:
			if (this.cellInfos.size() <= 0)
				break;
			this.cellInfos.get(0).setSignal(this.signalStrength);
			break;
		case 2:
			if (this.cdmaCellInfos.size() <= 0)
				break;
			this.cdmaCellInfos.get(0)
					.setSignal(this.signalStrength);
		}
	}

	/**
	 * Replaces any previous listener, sends the "force_xtra_injection" extra command and asks for
	 * fixes every 400 ms at any distance, delivered on the main looper.
	 */
	private void startGpsUpdates() {
		if (!LocationUtils.hasGpsProvider(this.locationManager)) {
			LocationUtils.log("no gps provider");
			return;
		}
		stopGpsUpdates();
		this.gpsListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				LocationUtils.log("gps loc changed");
				// A GPS fix raises the same change flag as a cell change, so it can trigger a log.
				LocationService.this.cellChanged = true;
				LocationService.this.gpsLocation = location;
				LocationService.this.gpsUpdateTime = LocationUtils.currentTime();
			}

			@Override
			public void onProviderDisabled(String provider) {
				LocationUtils.log("gps provider disabled");
				LocationService.this.resetGps();
			}

			@Override
			public void onProviderEnabled(String provider) {
				LocationUtils.log("gps provider enabled");
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					LocationUtils.log("gps out of serv");
					LocationService.this.resetGps();
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					LocationUtils.log("gps tmp unavailable");
					LocationService.this.resetGps();
					break;
				case LocationProvider.AVAILABLE:
					LocationUtils.log("gps available");
				}
			}
		};
		this.locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection",
				null);
		this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400L, 0.0F, this.gpsListener,
				Looper.getMainLooper());
	}

	private void stopGpsUpdates() {
		// The stored fix is cleared before the listener is removed, and the listener field is
		// nulled even if removal fails.
		resetGps();
		try {
			if (this.gpsListener != null)
				this.locationManager.removeUpdates(this.gpsListener);
		} catch (Exception e) {
			LocationUtils.logError(e);
		} finally {
			this.gpsListener = null;
		}
	}

	private void stopNetUpdates() {
		// Starting from an empty Location means no old network fix is reused.
		this.networkLocation = new Location(LocationManager.NETWORK_PROVIDER);
		try {
			if (this.netListener != null)
				this.locationManager.removeUpdates(this.netListener);
		} catch (Exception e) {
			LocationUtils.logError(e);
		} finally {
			this.netListener = null;
		}
	}

	private void stopGpsStatus() {
		this.gpsSnrSum = 0.0F;
		try {
			if (this.gpsStatusListener != null)
				this.locationManager
						.removeGpsStatusListener(this.gpsStatusListener);
		} catch (Exception e) {
			LocationUtils.logError(e);
		} finally {
			this.gpsStatusListener = null;
		}
	}

	private void onGpsStatus(int event) {
		// Only the stopped and satellite-status events are handled; other events are ignored.
		if (this.locationManager == null) {
			return;
		}
		if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return;
		}
		// maxSatellites bounds the loop; both it and index go into the satellite-status log.
		int maxSatellites = 1;
		int index = 0;

		switch (event) {
		// Satellite-status events closer than 3 s apart are ignored.
		case GpsStatus.GPS_EVENT_STOPPED:
			LocationUtils.log("gps event stopped");
			resetGps();
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			if (isGpsEventFrequent()) {
				LocationUtils.log("gps event fren, block");
				return;
			}
			this.lastGpsEventTime = LocationUtils.currentTime();
			LocationUtils.log("gps event satellite status");
			this.gpsSnrSum = 0.0F;
			this.gpsStatus = this.locationManager.getGpsStatus(null);
			maxSatellites = this.gpsStatus.getMaxSatellites();
			// sum of the satellites' signal-to-noise ratios
			for (GpsSatellite gpsSatellite : this.gpsStatus.getSatellites()) {
				// The check runs before adding, so up to maxSatellites + 1 ratios are summed, e.g.
				// 13 when the maximum is 12.
				if (index > maxSatellites) {
					break;
				}
				this.gpsSnrSum += gpsSatellite.getSnr();
				index++;
			}
			LocationUtils.log(index, "/",
					maxSatellites, " satellites");
			LocationUtils.log("gps signal ", this.gpsSnrSum);
			break;
		}
	}

	private boolean isGpsEventFrequent() {
		if (this.lastGpsEventTime == 0L) {
			return false;
		}
		return LocationUtils.currentTime() - this.lastGpsEventTime < 3000L;
	}

	private GsmCellInfo createGsmCell(CellLocation location) {
		GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
		// Operator codes come as an array with the country code at 0 and the network code at 1.
		String[] netInfo = LocationUtils.getOperatorCodes(this.telephonyManager);
		GsmCellInfo gsmCellInfo = new GsmCellInfo();
		gsmCellInfo.setMcc(netInfo[0]);
		gsmCellInfo.setMnc(netInfo[1]);
		gsmCellInfo.setLac(gsmCellLocation.getLac());
		gsmCellInfo.setCid(gsmCellLocation.getCid());
		gsmCellInfo.setSignal(this.signalStrength);
		return gsmCellInfo;
	}

	private GsmCellInfo createNeighborCell(NeighboringCellInfo neighborInfo) {
		String[] netInfo = LocationUtils.getOperatorCodes(this.telephonyManager);
		GsmCellInfo gsmCellInfo = new GsmCellInfo();
		gsmCellInfo.setMcc(netInfo[0]);
		gsmCellInfo.setMnc(netInfo[1]);
		gsmCellInfo.setLac(neighborInfo.getLac());
		gsmCellInfo.setCid(neighborInfo.getCid());
		// Neighbour signals arrive in ASU and are converted to dBm like the serving cell's.
		gsmCellInfo.setSignal(LocationUtils.asuToDbm(neighborInfo.getRssi()));
		return gsmCellInfo;
	}

	/**
	 * A LAC of 0 leaves the lists untouched; otherwise the list is rebuilt with the serving cell
	 * first and only neighbours with a cell id up to 65534 after it.
	 */
	private void onGsmCell(CellLocation location) {
		GsmCellLocation gsmCellLocation = (GsmCellLocation) location;

		if (gsmCellLocation.getLac() == 0) {
			return;
		}
		List<NeighboringCellInfo> neighborCell = null;

		neighborCell = this.telephonyManager.getNeighboringCellInfo();
		this.cellType = 1;
		this.cellInfos.clear();
		this.cellInfos.add(createGsmCell(location));
		if (neighborCell == null)
			return;
		for (NeighboringCellInfo neighborInfo : neighborCell)
			if (neighborInfo.getCid() <= 65534)
				this.cellInfos.add(createNeighborCell(neighborInfo));
	}

	private void onCdmaCell(CellLocation location) {
		// Base station coordinates are copied as the platform reports them, without conversion.
		CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) location;
		this.cellType = 2;
		this.cdmaCellInfos.clear();
		String[] netInfo = LocationUtils.getOperatorCodes(this.telephonyManager);
		CdmaCellInfo cdmaCellInfo = new CdmaCellInfo();
		cdmaCellInfo.setMcc(netInfo[0]);
		cdmaCellInfo.setMnc(netInfo[1]);
		cdmaCellInfo.setSystemId(cdmaCellLocation.getSystemId());
		cdmaCellInfo.setNetworkId(cdmaCellLocation.getNetworkId());
		cdmaCellInfo.setBaseStationId(cdmaCellLocation.getBaseStationId());
		cdmaCellInfo.setSignal(this.signalStrength);
		cdmaCellInfo.setLatitude(cdmaCellLocation.getBaseStationLatitude());
		cdmaCellInfo.setLongitude(cdmaCellLocation.getBaseStationLongitude());

		this.cdmaCellInfos.add(cdmaCellInfo);
	}

	private void clearWifi() {
		// Scans and connection info are dropped together so key and request builders see no wifi.
		this.scanResults.clear();
		this.wifiInfo = null;
	}

	private void resetGps() {
		// Zeroing the update time makes isGpsStale treat the service as having no fix.
		this.gpsLocation.reset();
		this.gpsSnrSum = 0.0F;
		this.gpsUpdateTime = 0L;
	}

	private void forceWifiScan() {
		// Recording the scan time is what lets canScanWifi allow later scans.
		if (this.wifiManager.isWifiEnabled()) {
			this.wifiManager.startScan();
			this.lastWifiScanTime = LocationUtils.currentTime();
			LocationUtils.log("force scan wifis");
		}
	}

	/**
	 * Registers for network fixes, waits 2.5 s on the caller's thread, then unregisters; fixes are
	 * delivered on the main looper, so the wait only yields a fix when the caller is on another
	 * thread.
	 */
	private void requestNetLocation() {
		this.networkLocation = new Location(LocationManager.NETWORK_PROVIDER);

		if (this.locationManager == null)
			this.locationManager = ((LocationManager) LocationUtils.getSystemService(
					this.context, Context.LOCATION_SERVICE));
		if (!LocationUtils.hasNetworkProvider(this.locationManager)) {
			LocationUtils.log("no net provider found");
			return;
		}
		if (!this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			LocationUtils.log("net provider disabled");
			return;
		}
		// This only logs; the request still goes ahead without wifi.
		if ((!this.wifiManager.isWifiEnabled()) || (this.scanResults.size() == 0)) {
			LocationUtils.log("sys net loc only in wifis mode");
		}
		LocationUtils.log("get sys net loc");

		// The listener is created once and reused across requests.
		if (this.netListener == null) {
			this.netListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					LocationUtils.log("net loc changed");
					LocationService.this.networkLocation = location;
				}

				@Override
				public void onProviderDisabled(String provider) {
					LocationUtils.log("net provider disabled");
					LocationService.this.networkLocation.reset();
				}

				@Override
				public void onProviderEnabled(String provider) {
					LocationUtils.log("net provider enabled");
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					switch (status) {
					case LocationProvider.OUT_OF_SERVICE:
						LocationUtils.log("net out of serv");
						LocationService.this.networkLocation.reset();
						break;
					case LocationProvider.TEMPORARILY_UNAVAILABLE:
						LocationUtils.log("net tmp unavailable");
						LocationService.this.networkLocation.reset();
						break;
					case LocationProvider.AVAILABLE:
						LocationUtils.log("net available");
					}
				}
			};
		}
		this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 10.0F,
				this.netListener, Looper.getMainLooper());
		// wait for the system network provider to deliver a fix
		try {
			Thread.sleep(2500L);
		} catch (InterruptedException e) {
			LocationUtils.logError(e);
		}

		if (this.locationManager == null)
			return;
		this.locationManager.removeUpdates(this.netListener);
	}

	/**
	 * Registered in registerWifiReceiver and unregistered in destroy; it runs on the main thread
	 * and writes the same wifi fields getLocation reads.
	 */
	private class WifiStateReceiver extends BroadcastReceiver {

		/**
		 * Scan results are replaced, not merged, and sorted strongest first. The disabling,
		 * disabled and unknown wifi states discard scans and connection info.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				LocationService.this.scanResults = LocationService.this.wifiManager
						.getScanResults();
				// A null scan list is replaced by an empty one so later size() calls work.
				if (LocationService.this.scanResults == null) {
					LocationService.this.scanResults = new ArrayList<>();
				}
				LocationService.this.sortWifiBySignal(LocationService.this.scanResults);
				LocationUtils.log("found ",
						LocationService.this.scanResults.size(),
						" wifis");
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				switch (LocationService.this.wifiManager.getWifiState()) {
				case WifiManager.WIFI_STATE_DISABLING:
					LocationService.this.clearWifi();
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					LocationService.this.clearWifi();
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					LocationService.this.clearWifi();
					break;
				default:
					break;
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Turning the screen on refreshes the cell location and starts a wifi scan.
				CellLocation.requestLocationUpdate();
				LocationService.this.forceWifiScan();
				LocationUtils.log("screen on");
			}
		}
	}

	/**
	 * The only writer of lastForceTime, which isLocationExpired uses to decide when a cached
	 * result is forced to refresh.
	 */
	public void setLastForceTime(long lastForceTime) {
		this.lastForceTime = lastForceTime;
	}
}
