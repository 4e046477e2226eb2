package com.qualelin.map.location;

/**
 * Settings of the engine, shared by all its parts.
 */
public class LocationConfig {

	/** Host and port of the location and collection server. */
	public static String serverHost = "localhost:8089";

	public static boolean useGps = false;
	/**
	 * Read by LocationCache on every get and put. When it is off, nothing is stored or returned,
	 * though existing entries stay until clear().
	 */
	public static boolean useCache = true;
	/** Builds the post body on a cache hit too, so that log entries are still written. */
	public static boolean logOnCacheHit = false;

	public static String authPart1 = "";
	public static String authPart2 = "";
	public static String authPart3 = "";

	public static String imei = "";
	public static String imsi = "";
	public static String phoneNumber = "";

	/** Write the collection log. */
	public static boolean SAVE_LOG = true;
	/** Upload the zipped collection logs. */
	public static boolean UPLOAD_LOG_CACHE = true;
	/** Sent with each upload: how often (ms) an empty log is zipped and how often zips are sent. */
	public static long ZIP_EMPTY_INTERVAL = 24 * 60 * 60 * 1000L;
	/**
	 * This is 3,600,000 ms, one hour. ZIP_EMPTY_INTERVAL is 86,400,000 ms, one day.
	 */
	public static long ZIP_SEND_INTERVAL = 60 * 60 * 1000L;
}
