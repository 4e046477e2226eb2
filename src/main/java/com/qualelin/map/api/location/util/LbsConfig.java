package com.qualelin.map.api.location.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.qualelin.map.keyservice.KeyService;

/**
 * The app's LBS key, read from the meta-data of its manifest, and the check of that key against
 * the key service.
 */
public class LbsConfig {

	/** Name of the meta-data entry in the app's manifest that holds its key. */
	public static final String KEY_META_DATA = "com.qualelin.map.apikey";

	/**
	 * It keeps the package of the first caller's application for the life of the process.
	 */
	private static LbsConfig instance = null;
	private final String packageName;

	private LbsConfig(Context context) {
		this.packageName = context.getPackageName();
	}

	public static synchronized LbsConfig getInstance(Context context) {
		if (instance == null) {
			// The application context is held instead of the caller's, so an Activity passed here
			// is not kept alive by the singleton.
			instance = new LbsConfig(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the key from the app's manifest meta-data, or null when the app declares none.
	 */
	public String getKey(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares none, and getString gives null when the
			// entry is absent or is not a string.
			return info.metaData == null ? null : info.metaData.getString(KEY_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Asks the key service whether the key is valid for this app. A missing key is never valid.
	 */
	public boolean isKeyValid(String key) {
		if (key == null || key.length() == 0) {
			return false;
		}
		// The check uses the package taken in getInstance, not the one in the context passed to
		// getKey.
		return KeyService.verify(packageName, key);
	}
}
