package com.qualelin.map.location;

import static com.qualelin.map.DeviceFixture.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.qualelin.map.DeviceFixture;
import com.qualelin.map.WithServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest extends WithServer {

	private LocationApi engine;

	@Before
	public void setRadio() {
		// Radio and network are set before each test; each test sets its own cell.
		DeviceFixture.setRadio();
	}

	/** Started after the radio state is set: the phone listener hears the cell on registering. */
	private void start() {
		engine = LocationService.getInstance();
		engine.start(app());
	}

	@After
	public void destroyEngine() {
		engine.destroy();
	}

	@Test
	public void locatesFromCellsAndWifisThroughTheServer() throws Exception {
		DeviceFixture.setCell(4125, 12345);
		start();
		// Wifis are set after start, so the engine hears the scan.
		DeviceFixture.setWifis("aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02");

		LocationResult result = engine.getLocation();

		// Provider "lbs" marks an answer that came from the server.
		assertEquals("lbs", result.getProvider());
		assertEquals(39.910, result.getLatitude(), 0.002);
		assertEquals(116.399, result.getLongitude(), 0.002);
	}

	@Test
	public void sameCellsAndWifisAnswerFromTheCacheWithoutTheServer() throws Exception {
		DeviceFixture.setCell(4125, 12345);
		start();
		DeviceFixture.setWifis("aa:bb:cc:dd:ee:01");
		LocationResult first = engine.getLocation();
		// Takes the server out of the shared field and waits for it to exit, so no request can
		// reach it.
		Process stopped = server;
		server = null;
		stopped.destroy();
		stopped.waitFor();
		try {
			Thread.sleep(150);
			// The second answer must equal the first and come from the cache.
			assertEquals(first, engine.getLocation());
		} finally {
			// Starts a new server in finally, so later tests and stopServer still have one.
			server = DeviceFixture.startServer();
		}
	}

	@Test
	public void startsAndLocatesInAGsmCellWithoutANeighbourList() throws Exception {
		// Without the replaced binder the neighbour list is null, and start must cope with that.
		DeviceFixture.restoreTelephonyService();
		assertNull(((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).getNeighboringCellInfo());
		DeviceFixture.setCell(4125, 12345);
		start();

		LocationResult result = engine.getLocation();

		// Located from the serving cell alone.
		assertEquals(39.9087, result.getLatitude(), 1e-4);
		assertEquals(116.3975, result.getLongitude(), 1e-4);
	}

	@Test
	public void cellsAndWifisTheServerDoesNotKnowGiveNull() throws Exception {
		// Operator 46001 and an unknown BSSID leave the server with no answer.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("46001");
		DeviceFixture.setCell(4125, 12345);
		start();
		DeviceFixture.setWifis("00:11:22:33:44:55");

		assertNull(engine.getLocation());
	}

	@Test
	public void noCellAndNoWifiGiveNull() throws Exception {
		// No cell is set and no scan is run.
		start();
		assertNull(engine.getLocation());
	}

	@Test
	public void freshGpsFixAnswersWithoutTheServer() throws Exception {
		DeviceFixture.setCell(4125, 12345);
		start();
		// GPS must be switched on. The fixture stamps the fix with the current time, so it counts
		// as fresh.
		engine.setUseGps(true);
		DeviceFixture.deliver(DeviceFixture.fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));

		LocationResult result = engine.getLocation();

		assertNotNull(result);
		assertEquals("gps", result.getProvider());
		assertEquals(39.95, result.getLatitude(), 1e-6);
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void freshGpsFixAnswersWhereTheDecimalSeparatorIsAComma() throws Exception {
		// The de-DE locale writes decimals with a comma, yet the longitude must come back as
		// 116.35.
		DeviceFixture.setCell(4125, 12345);
		start();
		engine.setUseGps(true);
		DeviceFixture.deliver(DeviceFixture.fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));

		assertEquals(116.35, engine.getLocation().getLongitude(), 1e-6);
	}

	@Test
	public void cacheHitNeedsTheSameKeyAndNeighboursAndHonoursUseCache() {
		start();
		LocationResult result = new LocationResult();
		// A hit needs both the same key and the same neighbour text. A different neighbour cid or
		// cell cid misses.
		LocationCache.getInstance().put("460#0#4125#12345#network#cell", result, new StringBuilder("0|4125|12346"));

		assertEquals(result, LocationCache.getInstance().get("460#0#4125#12345#network#cell", new StringBuilder("0|4125|12346")));
		assertNull(LocationCache.getInstance().get("460#0#4125#12345#network#cell", new StringBuilder("0|4125|12347")));
		assertNull(LocationCache.getInstance().get("460#0#4125#99#network#cell", new StringBuilder("0|4125|12346")));
		// With useCache off, even a matching entry misses. The finally block turns it back on
		// because the setting outlives the test.
		engine.setUseCache(false);
		try {
			assertNull(LocationCache.getInstance().get("460#0#4125#12345#network#cell", new StringBuilder("0|4125|12346")));
		} finally {
			engine.setUseCache(true);
		}
	}

	@Test
	public void authInfoNeedsThreeParts() {
		start();
		// The value splits on "##". The two-part value is ignored, so the three-part one stays.
		engine.setAuthInfo("user##app##secret");
		engine.setAuthInfo("user##app");

		assertEquals("user", LocationConfig.authPart1);
		assertEquals("secret", LocationConfig.authPart3);
	}
}
