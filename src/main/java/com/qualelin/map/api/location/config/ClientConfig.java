package com.qualelin.map.api.location.config;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Build;

/**
 * Client identity sent with each location request. The library is given no phone identifiers, so
 * they are empty and the engine asks the telephony manager for them; the app and device values
 * come from the running application and the system.
 */
public class ClientConfig {

	public static String getImei() {
		return "";
	}

	public static String getImsi() {
		return "";
	}

	public static String getPhoneNumber() {
		return "";
	}

	/**
	 * The package name of the running application, or "" outside an application.
	 */
	public static String getAppName() {
		// currentApplication comes from a hidden framework class and returns null when no
		// application is running.
		Context app = ActivityThread.currentApplication();
		return app == null ? "" : app.getPackageName();
	}

	/**
	 * The version name of the running application, or "" when it has none.
	 */
	public static String getAppVersion() {
		// A null app or an unknown package throws into the catch below, so the result is "".
		Context app = ActivityThread.currentApplication();
		try {
			String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
}
