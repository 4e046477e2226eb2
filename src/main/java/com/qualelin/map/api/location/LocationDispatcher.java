/*
 * Fans location fixes out to registered MapLocationListeners. Requests are kept as ListenerEntry
 * records in a static Vector. A gps request starts GpsLocationProvider updates. An lbs request may
 * also start GPS, sets the LbsLocationProvider interval and runs that provider on a worker thread.
 * Both providers post to LocationMessageHandler, which notifies a copy of the listener list; for
 * message 100 it also keeps and persists the latest fix for getLastLocation. Removing the last
 * listener stops GPS.
 */
package com.qualelin.map.api.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.qualelin.map.api.location.util.LocationUtils;

import java.util.Vector;

/**
 * 处理定位业务
 * 
 * 
 */

public class LocationDispatcher {
	private Context appContext;
	private static Vector<ListenerEntry> listeners = null;

	private LocationMessageHandler handler = null;
	private static GpsLocationProvider gpsProvider = null;
	private static LbsLocationProvider lbsProvider = null;
	private static LocationDispatcher instance = null;
	public static boolean isRunning = false;
	// 最后一次GPS获取成功的时间
	public static long lastFixTime;
	public static boolean lbsActive = true;
	public static boolean useGpsForLbs = true;
	private Thread workerThread;
	private MapLocation lastLocation;

	private LocationDispatcher(Context context, LocationManager manager){
		this.appContext = context;
		listeners = new Vector<ListenerEntry>();
		handler = new LocationMessageHandler();
		gpsProvider = GpsLocationProvider.getInstance(context, manager, handler);
		lbsProvider = LbsLocationProvider.getInstance(context, handler);
	}
	
	/**
	 * The first caller's context and manager build the dispatcher and its providers; later
	 * arguments are ignored until destroy clears the instance.
	 */
	public static LocationDispatcher getInstance(Context context, LocationManager manager){
		synchronized(LocationDispatcher.class){
			if(instance == null){
				instance = new LocationDispatcher(context, manager);
			}
		}
		return instance;
	}

	class LocationMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// 100 notifies listeners and persists the location, so getLastLocation survives
			// restarts. 101 only notifies. Both walk a copy, so a listener may remove itself.
			if (msg.what == 100) {
				for (ListenerEntry entry : new Vector<ListenerEntry>(listeners)) {
					entry.listener.onLocationChanged((MapLocation) msg.obj);
				}
                lastLocation = (MapLocation) msg.obj;
				if(lastLocation != null){
					LocationUtils.saveLastLocation(appContext, lastLocation);
				}
			} else if(msg.what == 101) {
				for (ListenerEntry entry : new Vector<ListenerEntry>(listeners)) {
					entry.listener.onLocationChanged((MapLocation) msg.obj);
				}
			}
		}
	}

	
	/**
	 * The in-memory fix wins. Before any message 100 arrives, the fix persisted by LocationUtils
	 * is loaded instead.
	 */
	public MapLocation getLastLocation(){
		if(lastLocation != null){
			return lastLocation;
		}
		return LocationUtils.loadLastLocation(appContext);
	}
	
	public void requestUpdates(long period,float minDistance,MapLocationListener listener,String providerName){
		if(listener == null || providerName == null || providerName.length() == 0){
			return;
		}
		
		// The entry is stored for any non-empty provider name, but only gps and lbs
		// (case-insensitive) start a provider.
		ListenerEntry entry = new ListenerEntry(period, minDistance,listener,providerName);
		listeners.add(entry);
		if(providerName.equalsIgnoreCase(LocationManagerProxy.GPS_PROVIDER)){
			gpsProvider.requestGpsUpdates(period,minDistance,listener,providerName);
		}else if(providerName.equalsIgnoreCase(LocationManagerProxy.LocNetwork)){
			
			if(useGpsForLbs)
			gpsProvider.requestGpsUpdates(period,minDistance,listener,providerName);
			
			lbsProvider.setInterval(period);
			lbsActive = true;
			// The worker thread is created once per dispatcher; later lbs requests only update the
			// interval.
			if (workerThread == null) {
				workerThread = new Thread(lbsProvider);
				workerThread.start();
			}
			
		}
		
	}
	
	public void removeUpdates(MapLocationListener listener){
		if(listener == null) return;
		ListenerEntry entry = null;
		
		// Removing in place and stepping i and l back keeps the index on the next element. For [A,
		// B, A], removing A drops index 0, revisits index 0 (B), then drops the last A.
		for(int i=0,l = listeners.size();i<l;i++){
			entry = listeners.get(i);
			if(listener.equals(entry.listener)){
				listeners.remove(entry);
				l--;
				i--;
			}
		}
		// Only an empty list stops GPS and clears isRunning and lbsActive.
		if(gpsProvider != null && listeners.size() == 0){
			gpsProvider.stopUpdates();
			isRunning = false;
			lbsActive = false;
		}
	}
	
	public void setGpsFallback(boolean isEnable){
		useGpsForLbs = isEnable;
		if(lbsProvider != null)
		lbsProvider.setGpsEnable(isEnable);
	}
	
	public void destroy(){
		if(lbsProvider != null) {
			lbsProvider.stop();
			lbsProvider = null;
		}
		if(gpsProvider != null){
			gpsProvider.stopUpdates();
			gpsProvider = null;
		}
		// The statics are reset, so the next getInstance builds a new dispatcher.
		listeners.clear();
		isRunning = false;
		workerThread = null;
		instance = null;
	}
	
}
