/*
 * Receives raw GPS fixes from the platform LocationManager and hands each one to the dispatcher's
 * handler as message 100. requestGpsUpdates registers the single internal gpsListener and
 * stopUpdates removes it. When the LBS key check passes, each fix goes through CoordinateConverter
 * before being wrapped in MapLocation; otherwise the raw coordinates are kept. Every fix also
 * refreshes the dispatcher's static isRunning flag and lastFixTime.
 */
package com.qualelin.map.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;

import com.qualelin.map.api.location.util.CoordinateConverter;
import com.qualelin.map.api.location.util.LbsConfig;

public class GpsLocationProvider {
	private static GpsLocationProvider instance = null;
	private LocationManager locationManager = null;
	private LocationDispatcher.LocationMessageHandler callbackHandler;
	private Context context;
	private String lbsKey;
	private LbsConfig lbsConfig;
	
	private GpsLocationProvider(Context context, LocationManager manager, LocationDispatcher.LocationMessageHandler handler){
		locationManager = manager;
		callbackHandler = handler;
		this.context = context;
		this.lbsConfig = LbsConfig.getInstance(context);
		lbsKey = lbsConfig.getKey(context);
	}
	
	/**
	 * Only the first call constructs the instance; later calls return it and ignore their context,
	 * manager and handler.
	 */
	public static GpsLocationProvider getInstance(Context context, LocationManager manager, LocationDispatcher.LocationMessageHandler handler){
		synchronized(GpsLocationProvider.class){
			if(instance == null){
				instance = new GpsLocationProvider(context, manager, handler);
			}
		}		
		return instance;
	}
	
	/**
	 * GPS is registered only when that provider is enabled at call time. The interval and distance
	 * reach the platform, and every caller shares gpsListener. Exceptions from the platform are
	 * printed, not thrown.
	 */
	public void requestGpsUpdates(long minTime,float minDistance,LocationListener listener,String providerName){
		try{
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,minTime,minDistance,this.gpsListener);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void stopUpdates(){	
		locationManager.removeUpdates(gpsListener);
	}
	
	private LocationListener gpsListener = new LocationListener(){

		@Override
		public void onLocationChanged(Location location) {
			LocationDispatcher.isRunning = true;
			LocationDispatcher.lastFixTime = System.currentTimeMillis();
			MapLocation loc = null;
			try{
				if(lbsConfig.isKeyValid(lbsKey)){
					double[] result = new double[2];
					//对定位点进行坐标偏移
					CoordinateConverter.convert(location.getLongitude(), location.getLatitude(), result);
					// result[0] is used as the longitude and result[1] as the latitude of the
					// wrapped copy, replacing the raw coordinates.
					loc = new MapLocation(location);
					loc.setLatitude(result[1]);
					loc.setLongitude(result[0]);
				}else{
					loc = new MapLocation(location);	
				}
			}catch(Exception e){
				return;
			}finally{
				// The finally block runs even after the early return, so message 100 is sent for
				// every fix. If building the location threw, obj is null or the unconverted copy;
				// the dispatcher skips persisting a null.
				Message msg = new Message();
				msg.obj = loc;
				msg.what = 100;
				callbackHandler.sendMessage(msg);
				LocationDispatcher.isRunning = true;
				LocationDispatcher.lastFixTime = System.currentTimeMillis();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
	};
		
}
