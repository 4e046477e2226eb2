package com.qualelin.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.ITelephony;
import com.qualelin.map.api.location.MapLocation;
import com.qualelin.map.api.location.MapLocationListener;
import com.qualelin.map.location.LocationConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server as its own process, and the radio state a device reports: the network
 * 460/00, a GSM cell with neighbours, a wifi scan and a connected network.
 */
public final class DeviceFixture {

	private DeviceFixture() {
	}

	/** Starts stubs/server/LocationServer.java on a free port and points the engine at it. */
	public static Process startServer() throws Exception {
		// Port 0 lets the server pick a free port. Error output shares the stream, so the first
		// line must be the one that ends in the port.
		Process server = new ProcessBuilder("java", "stubs/server/LocationServer.java", "0")
				.redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		LocationConfig.serverHost = "127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Operator, neighbours (lac 4125, cids 12346 and 12347) and a connected network. */
	public static void setRadio() {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// Read as mcc 460 and mnc 00.
		shadowOf(tm).setNetworkOperator("46000");
		// The first argument is the signal in ASU. The strings are 4 hex digits of lac then 4 of
		// cid: 101D is 4125, 303A is 12346, 303B is 12347.
		List<NeighboringCellInfo> neighbors = new ArrayList<>(Arrays.asList(
				new NeighboringCellInfo(10, "101D303A", TelephonyManager.NETWORK_TYPE_GPRS),
				new NeighboringCellInfo(8, "101D303B", TelephonyManager.NETWORK_TYPE_GPRS)));
		// Replaces the telephony binder so that getNeighboringCellInfo returns the list above.
		ITelephony telephony = (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
				new Class<?>[] { ITelephony.class }, (proxy, method, args) -> {
					if (method.getName().equals("getNeighboringCellInfo")) {
						return neighbors;
					} else if (method.getName().equals("asBinder")) {
						// Answers with the binder registered under the telephony name rather than
						// null.
						return ServiceManager.getService(Context.TELEPHONY_SERVICE);
					}
					Class<?> type = method.getReturnType();
					// A primitive return must not be null, or unboxing throws. boolean gets false
					// because an Integer 0 would not cast to Boolean. void gets null.
					return type == boolean.class ? false : type.isPrimitive() && type != void.class ? 0 : null;
				});
		// Stays in effect for the process until restoreTelephonyService runs.
		ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, telephony);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected wifi network, so the active network type reads as TYPE_WIFI.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Puts the host's own telephony service back: it gives no neighbour list, as Android 10 and later. */
	public static void restoreTelephonyService() {
		// Registers the default telephony binder again, through the overload that takes the
		// service map.
		ReflectionHelpers.callStaticMethod(ShadowServiceManager.class, "addBinderService",
				ClassParameter.from(Map.class, ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices")),
				ClassParameter.from(String.class, Context.TELEPHONY_SERVICE), ClassParameter.from(Class.class, ITelephony.class));
		// TelephonyManager caches its service binder; without the reset it would keep answering
		// from the replaced one.
		ReflectionHelpers.callStaticMethod(TelephonyManager.class, "resetServiceCache");
	}

	/** The device moves to the cell 460/00 lac/cid; the engine's phone listener hears of it. */
	public static void setCell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
	}

	/** A wifi scan finds the given BSSIDs, strongest first, and the system announces it. */
	public static void setWifis(String... bssids) {
		List<ScanResult> results = new ArrayList<>();
		for (int i = 0; i < bssids.length; i++) {
			ScanResult result = new ScanResult();
			result.BSSID = bssids[i];
			// Names ap0, ap1 and so on, with levels -50, -60, -70, so list order matches strength.
			result.SSID = "ap" + i;
			result.level = -50 - 10 * i;
			results.add(result);
		}
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		// The broadcast is queued on the main looper. Idling runs the receivers before this
		// returns.
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fix as the system reports it, now. */
	public static Location fix(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		// Provider, accuracy, time and elapsed time are all set, so the fix is complete.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	/** The system's location manager delivers the fix to its listeners. */
	public static void deliver(Location fix) {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records what a listener is told, the MapLocation and the plain Location callbacks alike. */
	public static class RecordingListener implements MapLocationListener {
		/**
		 * Copy-on-write, so the test can read the list while callbacks from another thread add to
		 * it.
		 */
		public final List<Location> fixes = new CopyOnWriteArrayList<>();

		@Override
		public void onLocationChanged(MapLocation location) {
			// Both callbacks record into the same list.
			fixes.add(location);
		}

		@Override
		public void onLocationChanged(Location location) {
			fixes.add(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	/** Runs the main looper until the condition holds, for at most the given time. */
	public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
		// Checks after each idle, so work posted to the main looper runs first. Polls every 50 ms.
		// A limit of 0 or less returns false without checking.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
