package com.qualelin.map.api.location;

import android.content.Context;
import android.location.Location;
import android.os.Message;

import com.qualelin.map.location.LocationApi;
import com.qualelin.map.location.LocationResult;
import com.qualelin.map.location.LocationService;
import com.qualelin.map.location.util.LocationUtils;

/**
 * Joins the dispatcher to the LBS engine: its thread asks the engine for a position every interval
 * and hands each one to the dispatcher's handler.
 */
public class LbsLocationProvider implements Runnable {

	/** A GPS fix younger than this makes the engine's answer unnecessary. */
	private static final long GPS_FRESH_TIME = 20 * 1000;
	/** The shortest pause between two asks, so an interval of 0 does not flood the handler. */
	private static final long MIN_INTERVAL = 1000;

	/**
	 * Guarded by the class lock. getInstance sets it under that lock and stop() clears it under
	 * the same lock.
	 */
	private static LbsLocationProvider instance = null;
	private LocationApi engine;
	private LocationDispatcher.LocationMessageHandler callbackHandler;
	/**
	 * volatile because setInterval is called from other threads. A new interval takes effect after
	 * the current sleep ends.
	 */
	private volatile long interval = 10 * 1000;
	private volatile boolean stopped = false;
	/**
	 * Set by run() so that stop() can interrupt the sleep. It is null before the thread starts and
	 * after it ends.
	 */
	private volatile Thread worker;

	private LbsLocationProvider(Context context, LocationDispatcher.LocationMessageHandler handler) {
		callbackHandler = handler;
		engine = LocationService.getInstance();
		// LocationApi.start needs a looper, and it runs on the thread of the first getInstance
		// call. That thread must therefore have a looper.
		engine.start(context);
	}

	/**
	 * Singleton, like GpsLocationProvider: the context and handler of the first call are kept
	 * until stop() clears the instance.
	 */
	public static synchronized LbsLocationProvider getInstance(Context context,
			LocationDispatcher.LocationMessageHandler handler) {
		if (instance == null) {
			instance = new LbsLocationProvider(context, handler);
		}
		return instance;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setGpsEnable(boolean enable) {
		engine.setUseGps(enable);
	}

	/**
	 * Ends the thread, destroys the engine and clears the singleton.
	 */
	public void stop() {
		// The flag is set before the interrupt so that the woken loop sees it and exits.
		stopped = true;
		Thread thread = worker;
		if (thread != null) {
			thread.interrupt();
		}
		synchronized (LbsLocationProvider.class) {
			if (instance == this) {
				instance = null;
			}
		}
		engine.destroy();
	}

	@Override
	public void run() {
		worker = Thread.currentThread();
		while (!stopped) {
			// The engine is asked only while the dispatcher has LBS active and holds no fresh GPS
			// fix. Otherwise the loop just sleeps.
			if (LocationDispatcher.lbsActive && !isGpsFresh()) {
				try {
					LocationResult result = engine.getLocation();
					// An answer that arrives after stop() is dropped rather than sent to the
					// handler.
					if (result != null && !stopped) {
						Message msg = new Message();
						msg.obj = toMapLocation(result);
						msg.what = 100;
						callbackHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					// A failed ask is logged and the loop goes on, so one exception does not end
					// the thread.
					LocationUtils.logError(e);
				}
			}
			try {
				// Interval 0 or 500 gives a 1000 ms sleep, and interval 10000 gives 10000 ms.
				Thread.sleep(Math.max(interval, MIN_INTERVAL));
			} catch (InterruptedException e) {
				// stop() wakes the thread so that it ends at once
			}
		}
		worker = null;
	}

	/**
	 * With the GPS fallback on, a fix the GPS provider delivered within GPS_FRESH_TIME is newer
	 * than anything the engine can tell.
	 */
	private boolean isGpsFresh() {
		// Example: a fix taken 15 s ago is fresh and the engine is skipped. A fix taken 25 s ago
		// lets the engine be asked.
		return LocationDispatcher.useGpsForLbs && LocationDispatcher.isRunning
				&& System.currentTimeMillis() - LocationDispatcher.lastFixTime < GPS_FRESH_TIME;
	}

	private static MapLocation toMapLocation(LocationResult result) {
		// Named as the network provider so that listeners receive the engine's answer as a network
		// fix.
		Location location = new Location(LocationManagerProxy.LocNetwork);
		location.setLatitude(result.getLatitude());
		location.setLongitude(result.getLongitude());
		location.setAccuracy(result.getAccuracy());
		location.setSpeed(result.getSpeed());
		location.setBearing(result.getBearing());
		location.setTime(result.getTime());
		return new MapLocation(location);
	}
}
