package com.qualelin.map.location.util;

import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

	/**
	 * The type of the active network (ConnectivityManager.TYPE_*), or -1 when it is missing or
	 * not connected.
	 */
	public static int getNetworkType(NetworkInfo info) {
		// A network that is only connecting also gives -1.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/**
	 * The radio technology (TelephonyManager.NETWORK_TYPE_*) as text, or "" when it can't be read.
	 */
	public static String getTelephonyNetworkType(TelephonyManager telephonyManager) {
		if (telephonyManager == null) {
			return "";
		}
		try {
			return String.valueOf(telephonyManager.getNetworkType());
		} catch (SecurityException e) {
			LocationUtils.logError(e);
			return "";
		}
	}
}
