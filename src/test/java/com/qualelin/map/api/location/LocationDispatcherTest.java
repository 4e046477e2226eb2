package com.qualelin.map.api.location;

import static com.qualelin.map.DeviceFixture.app;
import static com.qualelin.map.DeviceFixture.deliver;
import static com.qualelin.map.DeviceFixture.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.LocationManager;

import com.qualelin.map.DeviceFixture;
import com.qualelin.map.WithServer;
import com.qualelin.map.DeviceFixture.RecordingListener;
import com.qualelin.map.api.location.util.CoordinateConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationDispatcherTest extends WithServer {

	private LocationDispatcher dispatcher;
	private final RecordingListener listener = new RecordingListener();

	/** The device is in the cell 460/00/4125/12345 with its neighbours before the engine starts. */
	@Before
	public void createDispatcher() {
		DeviceFixture.setRadio();
		DeviceFixture.setCell(4125, 12345);
		// These flags are static and outlive a test, so each test resets them.
		LocationDispatcher.isRunning = false;
		LocationDispatcher.useGpsForLbs = true;
		dispatcher = LocationDispatcher.getInstance(app(), (LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		// Runs after getInstance, so a receiver it registers hears the scan broadcast.
		DeviceFixture.setWifis("aa:bb:cc:dd:ee:01");
	}

	@After
	public void destroyDispatcher() {
		dispatcher.destroy();
		// The GPS provider is a process-wide singleton. Clearing it makes the next test build one
		// on its own LocationManager.
		ReflectionHelpers.setStaticField(GpsLocationProvider.class, "instance", null);
	}

	@Test
	public void lbsUpdatesDeliverTheServersPosition() throws Exception {
		dispatcher.requestUpdates(1000, 0, listener, LocationManagerProxy.LocNetwork);

		// The answer needs a server round trip, so this waits up to 15 s.
		assertTrue(DeviceFixture.await(() -> !listener.fixes.isEmpty(), 15000));
		MapLocation location = (MapLocation) listener.fixes.get(0);
		assertEquals(LocationManagerProxy.LocNetwork, location.getProvider());
		assertEquals(39.9095, location.getLatitude(), 0.002);
		assertEquals(location.getLatitude(), dispatcher.getLastLocation().getLatitude(), 0);
	}

	@Test
	public void lbsThreadLeavesTheEngineAloneWhileAGpsFixIsFresh() throws Exception {
		// A running GPS with a fix taken just now: the LBS thread must stay out of the way.
		LocationDispatcher.isRunning = true;
		LocationDispatcher.lastFixTime = System.currentTimeMillis();
		dispatcher.requestUpdates(1000, 0, listener, LocationManagerProxy.LocNetwork);
		// Four seconds without a fix shows it stayed quiet.
		assertFalse(DeviceFixture.await(() -> !listener.fixes.isEmpty(), 4000));

		// With the GPS fallback off, LBS answers get through.
		dispatcher.setGpsFallback(false);
		assertTrue(DeviceFixture.await(() -> !listener.fixes.isEmpty(), 15000));
	}

	@Test
	public void aListenerMayRemoveItselfInItsCallback() {
		RecordingListener once = new RecordingListener() {
			@Override
			public void onLocationChanged(MapLocation location) {
				super.onLocationChanged(location);
				// Removing itself inside the callback must not stop delivery to the other
				// listener.
				dispatcher.removeUpdates(this);
			}
		};
		dispatcher.requestUpdates(1000, 0, once, LocationManagerProxy.GPS_PROVIDER);
		dispatcher.requestUpdates(1000, 0, listener, LocationManagerProxy.GPS_PROVIDER);
		deliver(fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));

		// Each listener hears the fix exactly once.
		assertEquals(1, once.fixes.size());
		assertEquals(1, listener.fixes.size());
	}

	@Test
	public void newDispatcherAfterDestroyReturnsThePersistedFix() {
		dispatcher.requestUpdates(1000, 0, listener, LocationManagerProxy.GPS_PROVIDER);
		deliver(fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));
		dispatcher.destroy();

		// A new instance reads back the fix kept from before destroy.
		dispatcher = LocationDispatcher.getInstance(app(), (LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		assertEquals(39.95, dispatcher.getLastLocation().getLatitude(), 0);
	}

	@Test
	public void removingTheLastListenerStopsGpsAndLbs() {
		RecordingListener other = new RecordingListener();
		dispatcher.requestUpdates(1000, 0, listener, LocationManagerProxy.GPS_PROVIDER);
		dispatcher.requestUpdates(1000, 0, other, LocationManagerProxy.LocNetwork);
		dispatcher.removeUpdates(listener);
		// LBS stays on while a network listener remains.
		assertTrue(LocationDispatcher.lbsActive);

		dispatcher.removeUpdates(other);
		// A fix arriving after the last removal must leave both stopped.
		deliver(fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));
		assertFalse(LocationDispatcher.lbsActive);
		assertFalse(LocationDispatcher.isRunning);
	}

	@Test
	public void gpsCoordinatesAreOffsetInChinaOnly() {
		double[] result = new double[2];
		// Longitude first. Beijing is shifted by about +0.0062 in longitude and +0.0014 in
		// latitude. London, outside China, comes back unchanged.
		CoordinateConverter.convert(116.397, 39.908, result);
		assertEquals(116.40324, result[0], 1e-4);
		assertEquals(39.90940, result[1], 1e-4);

		CoordinateConverter.convert(-0.1276, 51.5072, result);
		assertEquals(-0.1276, result[0], 0);
		assertEquals(51.5072, result[1], 0);
	}
}
