package com.qualelin.map.api.location;

import static com.qualelin.map.DeviceFixture.app;
import static com.qualelin.map.DeviceFixture.deliver;
import static com.qualelin.map.DeviceFixture.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;

import com.qualelin.map.DeviceFixture;
import com.qualelin.map.DeviceFixture.RecordingListener;
import com.qualelin.map.api.location.util.LbsConfig;
import com.qualelin.map.api.location.util.LocationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerProxyTest {

	private LocationManagerProxy proxy;
	private LocationManager system;
	private final RecordingListener listener = new RecordingListener();

	/** The app declares a key in its manifest; the key service refuses it. */
	@Before
	public void createProxy() {
		// The key goes into the application's meta-data.
		Bundle metaData = new Bundle();
		metaData.putString(LbsConfig.KEY_META_DATA, "app-key");
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
				.applicationInfo.metaData = metaData;
		system = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		proxy = LocationManagerProxy.getInstance(app());
	}

	@After
	public void destroyProxy() {
		proxy.destroy();
		// the GPS provider is a process-wide singleton; each test has a new system LocationManager
		ReflectionHelpers.setStaticField(GpsLocationProvider.class, "instance", null);
	}

	@Test
	public void gpsUpdatesReachTheListenerAsMapLocationsUntilRemoved() {
		proxy.requestLocationUpdates(LocationManagerProxy.GPS_PROVIDER, 1000, 0, listener);
		deliver(fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));

		assertEquals(1, listener.fixes.size());
		assertTrue(listener.fixes.get(0) instanceof MapLocation);
		// no valid key: the fix is not converted
		assertEquals(39.95, listener.fixes.get(0).getLatitude(), 0);
		// Each GPS fix is also saved; loadLastLocation reads it back.
		assertEquals(116.35, LocationUtils.loadLastLocation(app()).getLongitude(), 0);

		proxy.removeUpdates(listener);
		// After removal a new fix must not reach the listener.
		deliver(fix(LocationManager.GPS_PROVIDER, 39.96, 116.36));
		assertEquals(1, listener.fixes.size());
	}

	@Test
	public void lbsWithoutValidKeyComesFromTheSystemNetworkProvider() {
		// The key is still read from the manifest even though the service refuses it.
		assertEquals("app-key", LbsConfig.getInstance(app()).getKey(app()));
		// The system network provider must be enabled to deliver the fallback fixes.
		shadowOf(system).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		proxy.requestLocationUpdates(LocationManagerProxy.LocNetwork, 1000, 0, listener);
		deliver(fix(LocationManager.NETWORK_PROVIDER, 31.23, 121.47));

		assertEquals(1, listener.fixes.size());
		// The provider name is the system's, not LocNetwork.
		assertEquals(LocationManager.NETWORK_PROVIDER, listener.fixes.get(0).getProvider());
	}

	@Test
	public void pendingIntentUpdatesUntilRemoved() {
		// The system writes the location into the intent, which it refuses for an immutable one.
		PendingIntent pi = PendingIntent.getBroadcast(app(), 0, new Intent("fix"), PendingIntent.FLAG_MUTABLE);
		proxy.requestLocationUpdates(LocationManagerProxy.GPS_PROVIDER, 0, 0, pi);
		deliver(fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));

		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals(1, sent.size());
		// The fix arrives as the KEY_LOCATION_CHANGED extra.
		Location location = sent.get(0).getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		assertEquals(39.95, location.getLatitude(), 0);

		proxy.removeUpdates(pi);
		// Removal reaches the system manager, which then holds no intent.
		assertTrue(shadowOf(system).getLocationUpdatePendingIntents().isEmpty());
	}

	@Test
	public void proximityAlertsGoToTheSystem() {
		PendingIntent mutable = PendingIntent.getBroadcast(app(), 1, new Intent("near"), PendingIntent.FLAG_MUTABLE);
		// Radius 100 m. Expiration -1 means the alert never expires.
		proxy.addProximityAlert(39.9, 116.4, 100, -1, mutable);
		proxy.removeProximityAlert(mutable);

		// the system refuses an immutable intent, so the call reached it
		PendingIntent immutable = PendingIntent.getBroadcast(app(), 2, new Intent("near"), PendingIntent.FLAG_IMMUTABLE);
		assertThrows(IllegalArgumentException.class, () -> proxy.addProximityAlert(39.9, 116.4, 100, -1, immutable));
	}

	@Test
	public void lastKnownLocationIsTheSystemsAsMapLocation() {
		shadowOf(system).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));

		MapLocation last = proxy.getLastKnownLocation(LocationManagerProxy.GPS_PROVIDER);
		assertEquals(39.95, last.getLatitude(), 0);
		// With no system fix for the network provider, the result is null.
		assertNull(proxy.getLastKnownLocation(LocationManagerProxy.NETWORK_PROVIDER));
	}

	@Test
	public void lbsIsListedOnceAndEnabledWithTheNetwork() {
		// Listed exactly once among all providers.
		assertEquals(1, Collections.frequency(proxy.getAllProviders(), LocationManagerProxy.LocNetwork));
		// With no active network, LBS counts as disabled.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(proxy.isProviderEnabled(LocationManagerProxy.LocNetwork));
		assertFalse(proxy.getProviders(true).contains(LocationManagerProxy.LocNetwork));

		// setRadio makes the wifi network connected again.
		DeviceFixture.setRadio();
		assertTrue(proxy.isProviderEnabled(LocationManagerProxy.LocNetwork));
		assertTrue(proxy.getProviders(true).contains(LocationManagerProxy.LocNetwork));
		assertTrue(proxy.isProviderEnabled(LocationManagerProxy.GPS_PROVIDER));
	}

	@Test
	public void lbsIsBestForCoarseCriteriaOnly() {
		DeviceFixture.setRadio();
		Criteria coarse = new Criteria();
		coarse.setAccuracy(Criteria.ACCURACY_COARSE);
		Criteria fine = new Criteria();
		fine.setAccuracy(Criteria.ACCURACY_FINE);

		// Coarse criteria pick LBS.
		assertEquals(LocationManagerProxy.LocNetwork, proxy.getBestProvider(coarse, true));
		assertTrue(proxy.getProviders(coarse, true).contains(LocationManagerProxy.LocNetwork));
		// Fine criteria pick GPS and leave LBS out of the list.
		assertEquals(LocationManagerProxy.GPS_PROVIDER, proxy.getBestProvider(fine, true));
		assertFalse(proxy.getProviders(fine, true).contains(LocationManagerProxy.LocNetwork));

		ProviderWrapper lbs = proxy.getProvider(LocationManagerProxy.LocNetwork);
		assertTrue(lbs.meetsCriteria2(coarse));
		assertFalse(lbs.meetsCriteria2(fine));
		Criteria altitude = new Criteria();
		altitude.setAltitudeRequired(true);
		Criteria bearing = new Criteria();
		bearing.setBearingRequired(true);
		Criteria speed = new Criteria();
		speed.setSpeedRequired(true);
		// LBS gives no altitude, bearing or speed, so criteria asking for any of them fail.
		assertFalse(lbs.meetsCriteria2(altitude) || lbs.meetsCriteria2(bearing) || lbs.meetsCriteria2(speed));
		assertTrue(proxy.getProvider(LocationManagerProxy.GPS_PROVIDER).meetsCriteria2(fine));
		// A null name is refused rather than looked up.
		assertThrows(IllegalArgumentException.class, () -> proxy.getProvider(null));
	}

	@Test
	public void testProvidersAndGpsStatusPassThrough() {
		// These pass to the system and do not throw for a name never added.
		proxy.clearTestProviderEnabled("mock");
		proxy.clearTestProviderLocation("mock");
		proxy.clearTestProviderStatus("mock");
		// the system checks the arguments: accuracy 0 is not a Criteria accuracy
		assertThrows(IllegalArgumentException.class,
				() -> proxy.addTestProvider("mock", false, false, false, false, true, true, true, 1, 0));
		// the API 35 host refuses every GpsStatus call
		assertThrows(UnsupportedOperationException.class, () -> proxy.addGpsStatusListener(event -> {
		}));
		// getGpsStatus with null fails the same way.
		assertThrows(UnsupportedOperationException.class, () -> proxy.getGpsStatus(null));
	}

	@Test
	public void mapLocationSurvivesAParcelAndABundle() {
		MapLocation location = new MapLocation(fix(LocationManager.GPS_PROVIDER, 39.95, 116.35));
		Parcel parcel = Parcel.obtain();
		// The class name is written with the data, so reading needs a loader that knows
		// MapLocation.
		parcel.writeParcelable(location, 0);
		parcel.setDataPosition(0);
		Object read = parcel.readParcelable(MapLocation.class.getClassLoader());
		parcel.recycle();

		assertTrue(read instanceof MapLocation);
		assertEquals(116.35, ((MapLocation) read).getLongitude(), 0);
		// Accuracy 8 from the fixture survives the round trip.
		assertEquals(8, ((MapLocation) read).getAccuracy(), 0);

		Bundle bundle = new Bundle();
		bundle.putParcelable(LocationManagerProxy.KEY_LOCATION_CHANGED, location);
		parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The bundle needs the same loader to rebuild the extra as a MapLocation.
		Bundle copy = parcel.readBundle(MapLocation.class.getClassLoader());
		assertTrue(copy.getParcelable(LocationManagerProxy.KEY_LOCATION_CHANGED) instanceof MapLocation);
	}
}
