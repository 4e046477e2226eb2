package com.qualelin.map.location.client;

import com.qualelin.map.location.LocationResult;
import com.qualelin.map.location.model.LocationPostBody;

/**
 * Talks to the location server.
 */
public interface LocationClient {

	/**
	 * Posts an encoded body and returns the server's answer, or null without a network.
	 */
	LocationResult locate(String postXml) throws Exception;

	/**
	 * Returns the plain text. locate expects that text after encodePostXml has been applied.
	 */
	String toXml(LocationPostBody body);

	/**
	 * Encodes the body for transport; the same body always gives the same text.
	 */
	String encodePostXml(String postXml);
}
