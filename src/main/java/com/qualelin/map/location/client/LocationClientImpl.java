package com.qualelin.map.location.client;

import android.content.Context;
import android.net.ConnectivityManager;

import com.qualelin.map.location.LocationConfig;
import com.qualelin.map.location.LocationResult;
import com.qualelin.map.location.LocationService;
import com.qualelin.map.location.model.CellEntry;
import com.qualelin.map.location.model.DeviceInfo;
import com.qualelin.map.location.model.LocationPostBody;
import com.qualelin.map.location.model.RadioInfo;
import com.qualelin.map.location.model.WifiEntry;
import com.qualelin.map.location.util.LocationUtils;
import com.qualelin.map.location.util.NetworkUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Posts the location request to the server at LocationConfig.serverHost and reads its answer:
 * {@code <location><status/><lat/><lon/><accuracy/></location>}.
 */
public class LocationClientImpl implements LocationClient {

	/**
	 * This is 30,000 ms, handed to LocationUtils.setConnectionTimeout.
	 */
	private static final int TIMEOUT = 30 * 1000;
	private LocationService service;
	private ConnectivityManager connectivityManager;

	public LocationClientImpl(LocationService service, Context context,
			ConnectivityManager connectivityManager) {
		this.service = service;
		this.connectivityManager = connectivityManager;
	}

	@Override
	public LocationResult locate(String postXml) throws Exception {
		// A network type of -1 counts as no network. The result is then null and no request is
		// sent.
		if (NetworkUtils.getNetworkType(connectivityManager.getActiveNetworkInfo()) == -1) {
			LocationUtils.log("no net available, not locate");
			return null;
		}
		// Each call uses its own client, and the finally block shuts it down, including when
		// execute throws.
		HttpClient httpClient = new DefaultHttpClient();
		LocationUtils.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
		HttpPost httpPost = new HttpPost("http://" + LocationConfig.serverHost + "/location/locate");
		httpPost.setEntity(new StringEntity(postXml, "UTF-8"));
		try {
			HttpResponse httpResp = httpClient.execute(httpPost);
			// Recorded as soon as the server answers, before the status is checked, so a non-200
			// reply also counts.
			service.setLastForceTime(LocationUtils.currentTime());
			int resultCode = httpResp.getStatusLine().getStatusCode();
			String content = LocationUtils.streamToString(httpResp.getEntity().getContent());
			if (resultCode != 200) {
				LocationUtils.log("locate err:status code ", resultCode);
				return null;
			}
			LocationResult result = new LocationResult();
			result.setProvider("lbs");
			// A missing status gives "". Missing lat, lon or accuracy give 0, and a non-numeric
			// value throws NumberFormatException to the caller.
			result.setStatusCode(find(content, "status", ""));
			result.setLatitude(Double.parseDouble(find(content, "lat", "0")));
			result.setLongitude(Double.parseDouble(find(content, "lon", "0")));
			result.setAccuracy(Float.parseFloat(find(content, "accuracy", "0")));
			result.setTime(LocationUtils.currentTime());
			return result;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private static String find(String content, String tag, String defaultValue) {
		// Takes the first <tag>text</tag> with no '<' inside and trims it, so "<lat> 39.9 </lat>"
		// gives "39.9". Tags with attributes are not matched, and entities are not decoded.
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(content);
		return m.find() ? m.group(1).trim() : defaultValue;
	}

	@Override
	public String toXml(LocationPostBody body) {
		DeviceInfo d = body.getDeviceInfo();
		RadioInfo r = body.getRadioInfo();
		// The element order below is the request format. The body version goes into the attribute,
		// and the device version goes into <version>.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<request version=\"").append(escape(body.getVersion())).append("\"><device>");
		element(sb, "gpsFlag", d.getGpsFlag());
		element(sb, "gpsLon", d.getGpsLongitude());
		element(sb, "gpsLat", d.getGpsLatitude());
		element(sb, "gpsAccuracy", d.getGpsAccuracy());
		element(sb, "netLon", d.getNetLongitude());
		element(sb, "netLat", d.getNetLatitude());
		element(sb, "auth1", d.getAuthPart1());
		element(sb, "auth2", d.getAuthPart2());
		element(sb, "auth3", d.getAuthPart3());
		element(sb, "version", d.getVersion());
		element(sb, "imei", d.getImei());
		element(sb, "imsi", d.getImsi());
		element(sb, "mac", d.getMac());
		element(sb, "cellFlag", d.getCellFlag());
		element(sb, "appName", d.getAppName());
		element(sb, "appVersion", d.getAppVersion());
		element(sb, "model", d.getDeviceModel());
		element(sb, "os", d.getOsVersion());
		sb.append("</device><radio>");
		element(sb, "phoneNumber", r.getPhoneNumber());
		element(sb, "networkType", r.getNetworkType());
		element(sb, "wifiState", r.getWifiState());
		cell(sb, "cell", r.getCell());
		for (CellEntry neighbor : r.getNeighborCells()) {
			cell(sb, "neighbor", neighbor);
		}
		wifi(sb, "access", r.getWifi());
		for (WifiEntry scanned : r.getWifis()) {
			wifi(sb, "wifi", scanned);
		}
		return sb.append("</radio></request>").toString();
	}

	private static void element(StringBuilder sb, String name, Object value) {
		sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
	}

	private static void cell(StringBuilder sb, String name, CellEntry c) {
		// Only numbers are written here, so no escaping is needed. Longitude comes before
		// latitude.
		sb.append('<').append(name).append(" mcc=\"").append(c.getMcc()).append("\" mnc=\"").append(c.getMnc())
				.append("\" lac=\"").append(c.getLac()).append("\" cid=\"").append(c.getCid())
				.append("\" signal=\"").append(c.getSignal()).append("\" lon=\"").append(c.getLongitude())
				.append("\" lat=\"").append(c.getLatitude()).append("\"/>");
	}

	private static void wifi(StringBuilder sb, String name, WifiEntry w) {
		// An access point or scan entry without a BSSID is left out entirely.
		if (w.getBssid() == null) {
			return;
		}
		sb.append('<').append(name).append(" bssid=\"").append(escape(w.getBssid())).append("\" rssi=\"")
				.append(w.getRssi()).append("\" ssid=\"").append(escape(w.getSsid())).append("\"/>");
	}

	private static String escape(Object value) {
		// A null value gives an empty element, such as <imei></imei>.
		if (value == null) {
			return "";
		}
		// "&" is replaced first so the entities added after it are not escaped twice: "<" becomes
		// "&lt;", not "&amp;lt;". Single quotes are left alone because attributes use double
		// quotes.
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * Base64 of the UTF-8 text.
	 */
	@Override
	public String encodePostXml(String postXml) {
		// Standard alphabet with padding and no line breaks, so the same text always encodes the
		// same way.
		return Base64.getEncoder().encodeToString(postXml.getBytes(StandardCharsets.UTF_8));
	}
}
