/*
 * Adapts one MapLocationListener to requests made through LocationManagerProxy. The relay
 * registers itself as the listener and forwards each callback to the bound observer while one is
 * set. requestLbsUpdates registers only for the lbs provider, and requestUpdates registers for gps
 * and network among the enabled providers. stop unregisters through the proxy and drops the
 * observer, after which callbacks are ignored.
 */
package com.qualelin.map.api.location;

import android.location.Location;
import android.os.Bundle;

import java.util.List;

/**
 * 处理定位事件转换器
 *
 *
 */

public class LocationListenerRelay implements MapLocationListener {
	
	private MapLocationListener	listener	= null;
	private LocationManagerProxy proxy;
	
	/**
	 * 构造函数
	 *
	 *
	 */
	public LocationListenerRelay(LocationManagerProxy proxy){
		this.proxy = proxy;
	}
	
	/**
	 * Returns true only for lbs; any other name binds the observer but registers nothing.
	 */
	public boolean requestLbsUpdates(MapLocationListener observer, long period, float minDistance, String lbs){
		boolean ret = false;
		this.listener = observer;
		if(LocationManagerProxy.LocNetwork.equals(lbs)){
			ret = true;
			proxy.requestLocationUpdates(lbs, period,minDistance, this);
		}
		return ret;
	}
	
	/**
	 * 绑定监听并启动GPS和网络定位请求
	 *
	 *
	 */
	public boolean requestUpdates(MapLocationListener observer, long period, float minDistance){
		boolean ret = false;
		this.listener = observer;
		// The enabled list may include lbs, which this filter skips, so only gps and network are
		// requested.
		List<String> providers = proxy.getProviders(true);
		for(String provider : providers){
			if(LocationManagerProxy.GPS_PROVIDER.equals(provider) || LocationManagerProxy.NETWORK_PROVIDER.equals(provider)){
				ret = true;
				proxy.requestLocationUpdates(provider, period,minDistance, this);
			}
		}
		return ret;
	}
	
	public void stop(){
	    if(proxy != null)
		proxy.removeUpdates(this);
	    listener = null;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if(listener != null){
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if(listener != null){
			listener.onStatusChanged(provider, status, extras);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if(listener != null){
			listener.onProviderEnabled(provider);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if(listener != null){
			listener.onProviderDisabled(provider);
		}
	}

	@Override
	public void onLocationChanged(MapLocation location) {
		if(listener != null){
			listener.onLocationChanged(location);
		}
	}
}
