/*
 * Stand-in for the maker's key service, which is not here. A real key service checks an app's key
 * for its package; this stand-in refuses every key, so the licence check stays in force.
 */
package com.qualelin.map.keyservice;

public final class KeyService {

	private KeyService() {
	}

	/**
	 * Always false: no key is valid here.
	 */
	public static boolean verify(String packageName, String key) {
		return false;
	}
}
