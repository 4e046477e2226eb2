package com.qualelin.map.example;

import static com.qualelin.map.DeviceFixture.app;
import static com.qualelin.map.DeviceFixture.deliver;
import static com.qualelin.map.DeviceFixture.fix;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.qualelin.map.DeviceFixture;
import com.qualelin.map.DeviceFixture.RecordingListener;
import com.qualelin.map.api.location.LocationManagerProxy;
import com.qualelin.map.location.LocationApi;
import com.qualelin.map.location.LocationConfig;
import com.qualelin.map.location.LocationResult;
import com.qualelin.map.location.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library in an app, with Robolectric as the device: start the stand-in server first
 * (java stubs/server/LocationServer.java 8089), then run mvn -B test -Dtest=LocationExample.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {

	@Test
	public void run() throws Exception {
		// the device: a GSM cell with neighbours, a connected network, the system network provider on
		DeviceFixture.setRadio();
		// The numbers passed here are the serving cell that the engine reports, so they are not
		// checked against anything in this example.
		DeviceFixture.setCell(4125, 12345);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		LocationManagerProxy proxy = LocationManagerProxy.getInstance(app());
		RecordingListener listener = new RecordingListener();
		// Both providers share one listener, so listener.fixes collects the fixes from both, in
		// the order they are delivered.
		proxy.requestLocationUpdates(LocationManagerProxy.GPS_PROVIDER, 1000, 0, listener);
		proxy.requestLocationUpdates(LocationManagerProxy.LocNetwork, 1000, 0, listener);
		deliver(fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));
		deliver(fix(LocationManager.NETWORK_PROVIDER, 39.91, 116.40));
		for (Location location : listener.fixes) {
			// The class name shows which Location type reached the listener.
			System.out.println("listener: " + location.getClass().getSimpleName() + " " + location);
		}

		// the engine, started by the proxy, locates from the cell and a wifi scan at the server
		DeviceFixture.setWifis("aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02");
		LocationApi engine = LocationService.getInstance();
		LocationResult result = engine.getLocation();
		System.out.println("engine via " + LocationConfig.serverHost + ": " + (result == null ? "no position"
				: result.getLatitude() + ", " + result.getLongitude() + " ±" + result.getAccuracy() + " m"));
		// This comes after getLocation, because the engine used above is the one the proxy
		// started.
		proxy.destroy();
	}
}
