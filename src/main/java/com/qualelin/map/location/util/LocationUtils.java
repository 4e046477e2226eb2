package com.qualelin.map.location.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.qualelin.map.location.LocationResult;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the engine.
 */
public class LocationUtils {

	private static final String TAG = "LocationService";
	/** Two results further apart than this are compared by time alone. */
	private static final long SIGNIFICANT_TIME = 2 * 60 * 1000;
	/** A newer result may be this much (m) less accurate and still be better. */
	private static final float SIGNIFICANT_ACCURACY = 200;

	/**
	 * Logs the parts joined into one line.
	 */
	public static void log(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		Log.d(TAG, sb.toString());
	}

	public static void logError(Throwable e) {
		// String.valueOf turns a null message into the text "null".
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static Object getSystemService(Context context, String name) {
		return context.getSystemService(name);
	}

	/**
	 * A null new result is never better, and anything is better than no old result. A much newer
	 * result wins, a much older one loses; otherwise the more accurate one wins, and a newer one
	 * from the same provider may be a little less accurate.
	 */
	public static boolean isBetterLocation(LocationResult result, LocationResult old) {
		if (result == null) {
			return false;
		}
		if (old == null) {
			return true;
		}
		// Example: a result 3 minutes newer gives 180000, above the 120000 limit, so it wins
		// whatever its accuracy.
		long timeDelta = result.getTime() - old.getTime();
		if (timeDelta > SIGNIFICANT_TIME) {
			return true;
		}
		if (timeDelta < -SIGNIFICANT_TIME) {
			return false;
		}
		// A smaller accuracy value is better: 30 m new against 50 m old gives -20 and wins. An
		// equal accuracy wins too.
		float accuracyDelta = result.getAccuracy() - old.getAccuracy();
		if (accuracyDelta <= 0) {
			return true;
		}
		// Example: 10 s newer and 150 m worse from the same provider is better. 250 m worse, or
		// another provider, is not. A null provider on result throws here.
		return timeDelta > 0 && accuracyDelta <= SIGNIFICANT_ACCURACY
				&& result.getProvider().equals(old.getProvider());
	}

	/**
	 * True when the location holds a position; a reset location holds none.
	 */
	public static boolean hasFix(Location location) {
		// A position at exactly 0,0 counts as no fix.
		return location != null && (location.getLatitude() != 0.0 || location.getLongitude() != 0.0);
	}

	public static boolean isAirplaneModeOn(Context context) {
		// Default 0, so a missing setting reads as off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static short parseShort(String value, short defaultValue) {
		try {
			// Null, empty text or a value outside -32768..32767 gives the default.
			return Short.parseShort(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int parseIntOrDefault(String value, int defaultValue) {
		try {
			// Null and text outside the int range give the default as well.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * GSM signal in ASU (0 to 31, 99 for unknown) to dBm; unknown gives the weakest, -113.
	 */
	public static int asuToDbm(int asu) {
		// Negative values count as unknown too. Values above 31 other than 99 still go through the
		// formula: 40 gives -33.
		if (asu < 0 || asu == 99) {
			return -113;
		}
		// Example: ASU 15 gives -113 + 30 = -83 dBm, and 31 gives -51.
		return -113 + 2 * asu;
	}

	/**
	 * [mcc, mnc] of the registered network operator; both empty when it is unknown.
	 */
	public static String[] getOperatorCodes(TelephonyManager telephonyManager) {
		String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
		// Needs the 3 mcc digits and at least 2 mnc digits.
		if (operator == null || operator.length() < 5) {
			return new String[] { "", "" };
		}
		// The mnc is everything after the first 3 characters: "46000" gives ["460", "00"].
		return new String[] { operator.substring(0, 3), operator.substring(3) };
	}

	/**
	 * 1 for a GSM cell, 2 for a CDMA cell, 9 for anything else and in airplane mode.
	 */
	public static int getCellType(CellLocation location, Context context) {
		// Airplane mode is checked first, so even a GsmCellLocation gives 9 then.
		if (isAirplaneModeOn(context)) {
			return 9;
		}
		// A null location matches neither type and gives 9.
		if (location instanceof GsmCellLocation) {
			return 1;
		}
		if (location instanceof CdmaCellLocation) {
			return 2;
		}
		return 9;
	}

	public static boolean hasGpsProvider(LocationManager locationManager) {
		// Lists providers whether they are enabled or not.
		return locationManager != null
				&& locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	public static boolean hasNetworkProvider(LocationManager locationManager) {
		return locationManager != null
				&& locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * True when the coordinates parse and lie in China's bounding box.
	 */
	public static boolean isInChina(String lon, String lat) {
		try {
			double x = Double.parseDouble(lon);
			double y = Double.parseDouble(lat);
			// Longitude first, inclusive bounds in degrees: "116.4", "39.9" lies inside.
			return x >= 73.66 && x <= 135.05 && y >= 3.86 && y <= 53.55;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Sets both the connect and the read timeout.
	 */
	public static void setConnectionTimeout(HttpParams params, int timeout) {
		// The connect timeout limits opening the connection. The socket timeout limits each wait
		// for data. Both are in ms.
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
	}

	/**
	 * Reads to the end before decoding, so a UTF-8 character split across two reads stays whole.
	 * The stream is closed after the last read.
	 */
	public static String streamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
