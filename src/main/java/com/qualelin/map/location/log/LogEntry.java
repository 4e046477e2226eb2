package com.qualelin.map.location.log;

import android.location.Location;
import android.net.wifi.ScanResult;

import com.qualelin.map.location.cell.CdmaCellInfo;
import com.qualelin.map.location.cell.GsmCellInfo;
import com.qualelin.map.location.util.LocationUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogEntry {

	private static DecimalFormat numberFormat = null;
	private static SimpleDateFormat timeFormat = null;

	public int type = 9;
	public String imei = "888888888888888";
	public String imsi = "888888888888888";
	public String mac = "00:00:00:00:00:00";
	public String timeString = "0000-00-00-00-00-00";
	public String lon = "0";
	public String lat = "0";
	public String speed = "0";
	public String altitude = "0";
	public String accuracy = "0";
	public String bearing = "0";
	public String gpsPrecision = "0";
	public String gpsTime = "0000-00-00-00-00-00";
	public List<GsmCellInfo> gsmCells = new ArrayList<GsmCellInfo>();
	public List<CdmaCellInfo> cdmaCells = new ArrayList<CdmaCellInfo>();
	public List<ScanResult> wifiList = new ArrayList<ScanResult>();

	public static String formatNumber(Object number, String pattern) {
		if (numberFormat == null) {
			// a point as the decimal separator whatever the locale, as encodeLocation parses it
			numberFormat = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.US));
		}
		numberFormat.applyPattern(pattern);
		return numberFormat.format(number);
	}

	public static String formatTime(long timeValue, String pattern) {
		if (timeFormat == null) {
			timeFormat = new SimpleDateFormat(pattern);
		} else {
			timeFormat.applyPattern(pattern);
		}
		String result = null;
		if (timeValue > 0) {
			result = timeFormat.format(timeValue);
		} else {
			result = "0000-00-00-00-00-00";
		}
		return result;
	}

	private static byte[] intToBytes(int value) {
		// little-endian
		byte[] src = new byte[4];
		src[0] = (byte) (value & 0xFF);
		src[1] = (byte) ((value >> 8) & 0xFF);
		src[2] = (byte) ((value >> 16) & 0xFF);
		src[3] = (byte) ((value >> 24) & 0xFF);
		return src;
	}

	public static byte[] toSingleByte(int value) {
		byte[] b = new byte[1];
		value = Math.abs(value);
		b[0] = (byte) (value & 0xff);
		return b;
	}

	private static byte[] stringToShortBytes(String stringValue) {
		return shortToBytes(LocationUtils.parseIntOrDefault(stringValue, -1));
	}

	private static byte[] shortToBytes(int value) {
		byte[] src = new byte[2];
		src[0] = (byte) (value & 0xFF);
		src[1] = (byte) ((value >> 8) & 0xFF);
		return src;
	}

	public static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(b).append(" ");
		}
		return sb.toString();
	}

	private static byte[] macToBytes(String mac) {
		byte[] b = new byte[6];
		String[] data = mac.split(":");
		for (int i = 0; i < data.length; i++) {
			b[i] = (byte) Integer.parseInt(data[i], 16);
		}
		return b;
	}

	public void fillFromLocation(Location loc, float gpsPrecisionValue) {
		lon = locationField(loc, "lon");
		lat = locationField(loc, "lat");
		speed = locationField(loc, "speed");
		altitude = locationField(loc, "altitude");
		accuracy = locationField(loc, "accuracy");
		bearing = locationField(loc, "bearing");
		numberFormat.applyPattern("0");
		gpsPrecision = numberFormat.format(gpsPrecisionValue);
		gpsTime = formatTime(
				Long.parseLong(locationField(loc, "time")),
				"yyyy-MM-dd-HH-mm-ss");
	}

	public void addCells(List<GsmCellInfo> cells) {
		gsmCells.addAll(cells);
	}

	public void addCdmaCells(List<CdmaCellInfo> cells) {
		cdmaCells.addAll(cells);
	}

	public void addWifis(List<ScanResult> wifis) {
		wifiList.addAll(wifis);
	}

	public String encodeType() {
		if (gsmCells.size() > 0) {
			type = 0;
		} else if (cdmaCells.size() > 0) {
			type = 1;
		} else {
			type = 9;
		}
		return bytesToString(toSingleByte(type));
	}

	public String encodeDevice() {
		if (imei == null) {
			imei = "888888888888888";
		}
		if (imsi == null) {
			imsi = "888888888888888";
		}
		if (mac == null) {
			mac = "00:00:00:00:00:00";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(bytesToString(toSingleByte(imei.length())));
		try {
			sb.append(bytesToString(imei.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			sb.append(bytesToString("888888888888888".getBytes()));
		}
		sb.append(bytesToString(toSingleByte(imsi.length())));
		try {
			sb.append(bytesToString(imsi.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			sb.append(bytesToString("888888888888888".getBytes()));
		}
		sb.append(bytesToString(toSingleByte(mac.length())));
		try {
			sb.append(bytesToString(mac.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			sb.append(bytesToString("00:00:00:00:00:00".getBytes()));
		}
		return sb.toString();
	}

	public String encodeTime() {
		timeString = formatTime(LocationUtils.currentTime(),
				"yyyy-MM-dd-HH-mm-ss");
		String[] dataString = timeString.split("-");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dataString.length; i++) {
			int value = Integer.parseInt(dataString[i]);
			if (i == 0) {
				sb.append(bytesToString(shortToBytes(value)));
			} else {
				sb.append(bytesToString(toSingleByte(value)));
			}
		}
		sb.trimToSize();
		return sb.toString();
	}

	public String encodeLocation() {
		int latValue = (int) (Double.valueOf(lat) * 1E6);
		int lonValue = (int) (Double.valueOf(lon) * 1E6);
		StringBuilder sb = new StringBuilder();
		sb.append(bytesToString(intToBytes(latValue)));
		sb.append(bytesToString(intToBytes(lonValue)));
		sb.append(bytesToString(stringToShortBytes(speed)));
		sb.append(bytesToString(stringToShortBytes(bearing)));
		sb.append(bytesToString(stringToShortBytes(altitude)));
		sb.append(bytesToString(stringToShortBytes(accuracy)));
		sb.append(bytesToString(stringToShortBytes(gpsPrecision)));

		String[] dataString = gpsTime.split("-");
		for (int i = 0; i < dataString.length; i++) {
			int value = Integer.parseInt(dataString[i]);
			if (i == 0) {
				sb.append(bytesToString(shortToBytes(value)));
			} else {
				sb.append(bytesToString(toSingleByte(value)));
			}
		}
		sb.trimToSize();
		return sb.toString();
	}

	/**
	 * @param flag
	 *            0为主塔，1为邻塔
	 */
	private String encodeGsmCell(GsmCellInfo cell, int flag) {
		String mccString = "", mncString = "";
		if (flag == 0) {
			mccString = bytesToString(toSingleByte(LocationUtils.parseIntOrDefault(cell.getMcc(), -1)));
			mncString = bytesToString(toSingleByte(LocationUtils.parseIntOrDefault(cell.getMnc(), -1)));
		}
		StringBuilder sb = new StringBuilder();
		sb.append(mccString);
		sb.append(mncString);
		sb.append(bytesToString(intToBytes(cell.getLac())));
		sb.append(bytesToString(intToBytes(cell.getCid())));
		sb.append(bytesToString(toSingleByte(cell.getSignal())));
		return sb.toString();
	}

	public String encodeGsmCells() {
		String cellString = "";
		if (type != 0) {
			return cellString;
		}
		int size = gsmCells.size();
		StringBuilder sb = new StringBuilder();
		sb.append(encodeGsmCell(gsmCells.get(0), 0));
		sb.append(bytesToString(toSingleByte(size - 1)));
		if (size > 1) {
			for (int i = 1; i < size; i++) {
				sb.append(encodeGsmCell(gsmCells.get(i), 1));
			}
		}
		cellString = sb.toString();
		sb.delete(0, sb.length());
		sb = null;
		return cellString;
	}

	/**
	 * 2-byte NetId <br />
	 * 2-byte SystemId <br />
	 * 4-byte NetworkId <br />
	 * 4-byte BaseStationId <br />
	 * 1-byte Rssi
	 */
	public String encodeCdmaCell() {
		StringBuilder sb = new StringBuilder();
		if (type == 1) {
			CdmaCellInfo cell = cdmaCells.get(0);
			sb.append(bytesToString(shortToBytes(Integer.parseInt(cell.getMnc()))));
			sb.append(bytesToString(shortToBytes(cell.getSystemId())));
			sb.append(bytesToString(intToBytes(cell.getNetworkId())));
			sb.append(bytesToString(intToBytes(cell.getBaseStationId())));
			sb.append(bytesToString(toSingleByte(cell.getSignal())));
		}
		return sb.toString();
	}

	public String encodeWifis() {
		int size = wifiList.size();
		if (size > 5)
			size = 5;
		StringBuilder sb = new StringBuilder();
		sb.append(bytesToString(toSingleByte(size)));
		for (int i = 0; i < size; i++) {
			ScanResult scanResult = wifiList.get(i);
			sb.append(bytesToString(macToBytes(scanResult.BSSID)));
			sb.append(bytesToString(toSingleByte(scanResult.level)));
			sb.append(bytesToString(toSingleByte(scanResult.SSID.getBytes(StandardCharsets.UTF_8).length)));
			try {
				sb.append(bytesToString(scanResult.SSID.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				sb.append(bytesToString("null".getBytes()));
			}
		}
		sb.trimToSize();
		return sb.toString();
	}

	private String locationField(Location loc, String name) {
		String value = "";
		if (name.equals("lon")) {
			value = formatNumber(loc.getLongitude(), "#.000000");
		} else if (name.equals("lat")) {
			value = formatNumber(loc.getLatitude(), "#.000000");
		} else if (name.equals("speed")) {
			value = formatNumber(loc.getSpeed(), "#");
		} else if (name.equals("altitude")) {
			value = formatNumber(loc.getAltitude(), "#");
		} else if (name.equals("accuracy")) {
			value = formatNumber(loc.getAccuracy(), "#");
		} else if (name.equals("bearing")) {
			value = formatNumber(loc.getBearing(), "#");
		} else if (name.equals("time")) {
			value = formatNumber(loc.getTime(), "#");
		} else {
			LocationUtils.log("illegal gps property name");
		}
		return value;
	}

	public void clear() {
		gsmCells.clear();
		gsmCells = null;

		cdmaCells.clear();
		cdmaCells = null;

		wifiList.clear();
		wifiList = null;

		numberFormat = null;
	}
}
