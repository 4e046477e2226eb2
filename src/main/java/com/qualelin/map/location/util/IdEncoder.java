package com.qualelin.map.location.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the device identifiers written to the collection log, so they are not stored as plain
 * text.
 */
public class IdEncoder {

	/**
	 * Base64 of the UTF-8 bytes; null stays null.
	 */
	public String encode(String id) {
		if (id == null) {
			return null;
		}
		// Standard alphabet with padding; for example "ab" becomes "YWI=".
		return Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
	}
}
