package com.qualelin.map.api.location;

/**
 * A listener registered with the dispatcher, with the terms it asked for.
 */
class ListenerEntry {

	/**
	 * All terms are final, so an entry's terms never change after registration.
	 */
	final long period;
	final float minDistance;
	final MapLocationListener listener;
	final String providerName;

	ListenerEntry(long period, float minDistance, MapLocationListener listener, String providerName) {
		this.period = period;
		this.minDistance = minDistance;
		this.listener = listener;
		this.providerName = providerName;
	}
}
