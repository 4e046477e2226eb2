package com.qualelin.map.location;

import android.content.Context;

/**
 * The LBS engine: locates from the cells, wifis and GPS fix the device reports.
 */
public interface LocationApi {

	/**
	 * Registers the wifi receiver and phone listener and creates the client. Call it on a thread
	 * with a looper.
	 */
	void start(Context context);

	/**
	 * LbsLocationProvider.setGpsEnable forwards its flag here.
	 */
	void setUseGps(boolean useGps);

	/**
	 * Starts the upload of the collection log when true, stops it when false.
	 */
	void setLogEnabled(boolean enabled);

	void setUseCache(boolean useCache);

	/**
	 * The current position, or null when there is no radio data or no valid answer.
	 */
	LocationResult getLocation() throws Exception;

	/**
	 * Three parts joined by "##"; each is sent with every request.
	 */
	void setAuthInfo(String authInfo);

	/**
	 * LbsLocationProvider.stop calls this after it sets its stop flag and interrupts its thread.
	 */
	void destroy();

	String getVersion();
}
