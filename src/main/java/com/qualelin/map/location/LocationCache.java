package com.qualelin.map.location;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Results by post key. A hit needs the same key and the same neighbour and wifi list.
 */
public class LocationCache {

	private static final int MAX_ENTRIES = 50;
	private static LocationCache instance = null;

	/**
	 * Access order (true) makes get move an entry to the end. The 51st put therefore evicts the
	 * entry unused the longest.
	 */
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
			return size() > MAX_ENTRIES;
		}
	};

	private static class Entry {
		final LocationResult result;
		/**
		 * Stored as a String because a StringBuilder compares by identity, not by content.
		 */
		final String params;

		Entry(LocationResult result, String params) {
			this.result = result;
			this.params = params;
		}
	}

	private LocationCache() {
	}

	public static synchronized LocationCache getInstance() {
		if (instance == null) {
			instance = new LocationCache();
		}
		return instance;
	}

	/**
	 * Returns null on a miss, and always while LocationConfig.useCache is off.
	 */
	public synchronized LocationResult get(String key, StringBuilder params) {
		if (!LocationConfig.useCache) {
			return null;
		}
		Entry entry = entries.get(key);
		// The same key with a different neighbour or wifi list is a miss, and the stale entry
		// stays until a put replaces it.
		if (entry == null || !entry.params.equals(params.toString())) {
			return null;
		}
		return entry.result;
	}

	public synchronized void put(String key, LocationResult result, StringBuilder params) {
		// A null answer is not cached, so a failed lookup is sent again next time.
		if (!LocationConfig.useCache || result == null) {
			return;
		}
		entries.put(key, new Entry(result, params.toString()));
	}

	public synchronized void clear() {
		entries.clear();
	}
}
