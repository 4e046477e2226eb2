/*
 * Public entry point for location services, layered over the platform LocationManager, that adds
 * the pseudo-provider lbs. Listener requests for gps, and for lbs when the LBS key check passes,
 * go through the shared LocationDispatcher. Without a valid key, lbs falls back to network, and
 * other providers go straight to the platform. PendingIntent updates and proximity alerts on lbs
 * are emulated: LocationListenerRelay instances feed PendingIntentForwarder and
 * ProximityAlertListener, which send the stored intents themselves. One singleton holds this
 * state; destroy stops the relays and the dispatcher and empties the lists.
 */
package com.qualelin.map.api.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.qualelin.map.api.location.util.LbsConfig;
import com.qualelin.map.api.location.util.LocationUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 此类给用户提供相应的定位接口，其中包含以移动基站、GPS、网络等相关的定位接口以及定位坐标系统转化等接口。 <br>
 * <br>
 * 移动基站定位的provider(定位类型)参数对应的是{@link #LocNetwork}. <br>
 * <p>
 * GPS定位是用GPS对用户进行定位，提供了禁用GPS辅助定位的方法，GPS定位的provider(定位类型)参数对应的是{@link #GPS_PROVIDER}.
 * <p>
 * LocationManagerProxy可以通过{@link #getInstance(android.content.Context)}或{@link #getInstance(android.app.Activity)} 获得实例。<br>
 */
public class LocationManagerProxy {
    /**
     * 基站定位
     */
    public static final String LocNetwork = "lbs";
    /**
     * GPS定位， 使用GPS定位
     */
    public static final String GPS_PROVIDER = "gps";
    /**
     * 网络定位
     */
    public static final String NETWORK_PROVIDER = "network";
    /**
     * Callback状态, 位置改变
     */
    public static final String KEY_LOCATION_CHANGED = "location";
    /**
     * Callback状态，定位提供者启用状态改变
     */
    public static final String KEY_PROVIDER_ENABLED = "providerEnabled";
    /**
     * 接近状态
     */
    public static final String KEY_PROXIMITY_ENTERING = "entering";
    /**
     * 状态更改
     */
    public static final String KEY_STATUS_CHANGED = "status";

    private LocationManager locationManager = null;
    private static LocationManagerProxy instance = null;
    private LocationDispatcher dispatcher = null;
    private Context context;
    private LocationListenerRelay lbsRelay;
    private PendingIntentForwarder updateRelay;
    /**
     * Intents registered for lbs updates; PendingIntentForwarder sends each fix to every one of
     * them.
     */
    private ArrayList<PendingIntent> updateIntents = new ArrayList<PendingIntent>();
    /**
     * Wrappers by provider name, filled lazily by getProvider and emptied by destroy.
     */
    private Hashtable<String, ProviderWrapper> providerCache = new Hashtable<String, ProviderWrapper>();
    /**
     * Only set by getLastKnownLocation and requestLocationUpdates(listener), so the LBS branch
     * of addProximityAlert applies only after one of those has chosen LocNetwork.
     */
    private String provider;
    /**
     * Centre, radius and expiry of the single LBS proximity region. Every LBS addProximityAlert
     * call overwrites them, so all intents in proximityIntents share the latest region.
     */
    private double alertLatitude;
    private double alertLongitude;
    /**
     * Cleared when the last LBS alert is removed, or on destroy. ProximityAlertListener ignores
     * fixes while it is false.
     */
    private boolean proximityActive = false;
    /**
     * Absolute expiry time from LocationUtils.now(); 0 means the region never expires.
     */
    private long proximityExpiry = 0;
    private double proximityRadius = 0;
    private LocationListenerRelay proximityRelay;
    private ProximityAlertListener proximityListener;
    /**
     * Intents of LBS proximity alerts. Membership here decides which path removeProximityAlert
     * takes.
     */
    private List<PendingIntent> proximityIntents = new ArrayList<PendingIntent>();
    private LbsConfig lbsConfig;
    private String lbsKey;

    /**
     *
     * 创建一个位置提供者。
     *
     *
     * <br>
     *
     * @param context 应用的上下文
     */
    private LocationManagerProxy(Context context) {
        initialize(context);
    }

    /**
     *
     * 创建一个位置提供者，使用activity的应用上下文
     *
     *
     * <br>
     *
     * @param activity 注册的activity
     */
    private LocationManagerProxy(Activity activity) {
        initialize(activity.getApplicationContext());
    }

    /**
     * The dispatcher is always given the application context, and the Activity constructor passes
     * the application context here as well.
     */
    private void initialize(Context context) {
        this.context = context;
        this.lbsConfig = LbsConfig.getInstance(context);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.dispatcher = LocationDispatcher.getInstance(context.getApplicationContext(), locationManager);
        this.lbsKey = lbsConfig.getKey(context);
    }

    /**
     * 返回当前LBS版本号
     *
     *
     *
     * <br>
     * 版本号返回当前版本
     */
    public static String getVersion() {
        return "1.0.0.20160414";
    }

    /**
     * 获得位置提供者实例
     *
     *
     * <br>
     *
     * @param activity 需要注册位置改变事件的上下文
     */
    public synchronized static LocationManagerProxy getInstance(Activity activity) {
        // Synchronized so that concurrent first calls build one proxy. Later calls return it and
        // ignore their argument.
        if (instance == null) {
            instance = new LocationManagerProxy(activity);
        }
        return instance;
    }

    /**
     * 获得位置提供者实例
     *
     *
     * <br>
     *
     * @param context 需要注册位置改变事件的上下文
     */

    public synchronized static LocationManagerProxy getInstance(Context context) {
        // Shares the singleton with the Activity overload; whichever runs first supplies the
        // context.
        if (instance == null) {
            instance = new LocationManagerProxy(context);
        }
        return instance;
    }

    /**
     * 设置一个接近性提醒，当到达或离开特定的经纬度，延伸到指定的距离需要的半径
     *
     *
     * <br>
     *
     * @param latitude     提醒位置的纬度坐标
     * @param longitude    提醒位置的经度坐标
     * @param radius       有效半径
     * @param expiration   到期时间设定 如果设置为-1，提醒永远不会过期
     * @param proximityPI  触发提醒时发送的意图
     */
    public void addProximityAlert(double latitude, double longitude,
                                  float radius, long expiration, PendingIntent proximityPI) {
        // The LBS path needs an earlier getLastKnownLocation or listener request that chose lbs,
        // plus a passing key check. Every other case becomes a platform proximity alert.
        if (LocNetwork.equals(provider) && lbsConfig.isKeyValid(lbsKey)) {
            // 处理LBS
            if (proximityRelay == null) {
                proximityRelay = new LocationListenerRelay(this);
            }
            if(proximityListener == null){
                proximityListener= new ProximityAlertListener();
            }
            // Fixes are requested every 10 * 1000 = 10000 ms, with the radius as the minimum
            // distance. Calling again re-registers the same relay and listener.
            proximityRelay.requestLbsUpdates(proximityListener, 10 * 1000, radius, provider);
            proximityActive = true;
            alertLatitude = latitude;
            alertLongitude = longitude;
            proximityRadius = radius;
            // -1 gives the expiry 0 ("never expires"). For example, an expiration of 60000 gives
            // an expiry of now + 60 s.
            if (expiration != -1) {
                proximityExpiry = LocationUtils.now() + expiration;
            } else {
                proximityExpiry = 0;
            }
            // The intent is added even if it is already present, so a duplicate gets one send per
            // copy.
            proximityIntents.add(proximityPI);
        } else {// 处理GPS，Network等等
            if (locationManager != null) {
                locationManager.addProximityAlert(latitude, longitude,
                        radius, expiration, proximityPI);
            }
        }

    }

    /**
     * 删除指定位置范围的警报
     *
     *
     * <br>
     *
     * @param proximityPI 到达报警意图
     */
    public void removeProximityAlert(PendingIntent proximityPI) {
        // An intent added on the LBS path is removed there. The relay stops and the shared region
        // resets once no LBS intent is left.
        if (proximityIntents.contains(proximityPI) && lbsConfig.isKeyValid(lbsKey)) {
            proximityIntents.remove(proximityPI);
            if (proximityIntents.isEmpty()) {
                if (proximityRelay != null) {
                    proximityRelay.stop();
                }
                proximityRelay = null;
                proximityActive = false;
                proximityExpiry = 0;
                proximityRadius = 0;
                alertLatitude = 0;
                alertLongitude = 0;
            }
        } else {
            // Intents not in the LBS list, or any intent when the key check fails, are removed
            // from the platform.
            if (locationManager != null) {
                locationManager.removeProximityAlert(proximityPI);
            }
        }
    }

    /**
     * 返回指定的定位方式上一次已知的位置
     *
     *
     * <br>
     *
     * @param provider， 定位类型，可选值为GPS_PROVIDER,NETWORK_PROVIDER， LocNetwork
     *
     *                  <br>
     * @return 上一次已知的位置
     */
    public MapLocation getLastKnownLocation(String provider) {
        // With a passing key check, lbs records the provider choice that addProximityAlert depends
        // on and returns the dispatcher's last fix.
        if (LocNetwork.equals(provider) && lbsConfig.isKeyValid(lbsKey)) {
            this.provider = provider;
            return dispatcher.getLastLocation();
        } else {
            // Other providers, and lbs without a valid key, read the platform's last fix and wrap
            // it in MapLocation; no fix gives null.
            Location location = locationManager.getLastKnownLocation(provider);
            if (locationManager != null && location != null) {
                return new MapLocation(location);
            } else {
                return null;
            }
        }
    }

    /**
     * 设置是否使用GPS进行辅助定位
     *
     *
     * <br>
     */
    public void setGpsEnable(boolean isEnable){
        // The dispatcher stores this in its static useGpsForLbs flag, read by later lbs requests,
        // and passes it on to LbsLocationProvider.
        dispatcher.setGpsFallback(isEnable);
    }

    /**
     * 设置当给定的位置提供者可用时的最小时间间隔和最小距离进行通知登记
     *
     *
     * <br>
     *
     * @param provider， 用于接收更新地点的提供者， LocNetwork
     * @param minTime,   更新间隔
     * @param minDistance，更新的最小允许距离
     * @param listener，定位变化的监听事件
     */
    public void requestLocationUpdates(String provider, long minTime,
                                       float minDistance, MapLocationListener listener) {
        // instance is null after destroy, so a proxy reference kept past destroy registers nothing
        // here.
        if (listener == null || provider == null
                || provider.length() == 0 || instance == null) {
            return;
        }
        // Without a valid key, lbs is downgraded to network before being recorded, so
        // addProximityAlert then takes the platform path.
        if(!lbsConfig.isKeyValid(lbsKey) && LocNetwork.equals(provider)){
            provider = LocationManagerProxy.NETWORK_PROVIDER;
        }
        this.provider = provider;
        // Key-checked lbs and gps requests both go through the dispatcher, so their listeners
        // receive MapLocation callbacks. Everything else registers the listener as a platform
        // LocationListener.
        if (LocNetwork.equals(provider) && lbsConfig.isKeyValid(lbsKey)) {
            dispatcher.requestUpdates(minTime, minDistance,
                    listener, LocNetwork);
        } else if (GPS_PROVIDER.equals(provider)) {
            dispatcher.requestUpdates(minTime, minDistance,
                    listener, GPS_PROVIDER);
        } else {
            locationManager.requestLocationUpdates(provider, minTime,
                    minDistance, listener);
        }
    }

    /**
     * 删除定位监听
     *
     *
     * <br>
     * @param listener 定位状态监听 接口{@link android.location.LocationListener }
     *
     */
    public void removeUpdates(MapLocationListener listener) {
        if (listener == null) {
            return;
        } else {
            // The listener may have been registered with either the dispatcher or the platform, so
            // it is removed from both.
            if (dispatcher != null) {
                dispatcher.removeUpdates(listener);
            }
            locationManager.removeUpdates(listener);
        }
    }

    /**
     * 设置当给定的位置提供者可用时的最小时间间隔和最小距离进行通知登记。
     *
     *
     * <br>
     *
     * @param provider； 用于接收更新地点的提供者
     * @param minTime，更新间隔
     * @param minDistance，更新的最小允许距离
     * @param pi，当有固定更新的描述。
     */
    public void requestLocationUpdates(String provider, long minTime,
                                       float minDistance, PendingIntent pi) {
        if (pi == null || provider == null
                || provider.length() == 0 || instance == null) {
            return;
        }
        if (LocNetwork.equals(provider) && lbsConfig.isKeyValid(lbsKey)) {
            // Each call re-registers the shared relay and adds pi to updateIntents. The relay
            // requests the enabled gps and network providers, not lbs itself, and every fix then
            // goes to all stored intents.
            if (lbsRelay == null) {
                lbsRelay = new LocationListenerRelay(this);
            }
            if(updateRelay == null){
                updateRelay = new PendingIntentForwarder();
            }
            lbsRelay.requestUpdates(updateRelay, minTime, minDistance);
            updateIntents.add(pi);
        } else {
            locationManager.requestLocationUpdates(provider, minTime,
                    minDistance, pi);
        }
    }

    /**
     * 删除指定 PendingIntent 的位置更新
     *
     *
     * <br>
     * @param pi pendingIntent ,上下文需要已经注册
     *
     */
    public void removeUpdates(PendingIntent pi) {
        // The shared relay stops once no LBS intent is left.
        if (lbsRelay != null) {
            // Removing an intent that was never added leaves the list unchanged.
            updateIntents.remove(pi);
            if (updateIntents.isEmpty()) {
                lbsRelay.stop();
                lbsRelay = null;
            }
        }
        // The platform removal runs in every case, covering intents registered on the platform
        // path.
        locationManager.removeUpdates(pi);
    }

    /**
     * 返回所有定位者名称列表 返回的命名提供者，appears (或将出现)在{@link LocationManager }对象中
     *
     *
     * <br>
     * @return 字符串列表，其中包含可用的提供商名字
     *
     */
    public List<String> getAllProviders() {
        List<String> providers = locationManager.getAllProviders();
        if (providers != null) {
            // The contains check keeps lbs from being listed twice.
            if (!providers.contains(LocNetwork)) {
                providers.add(LocNetwork);
            }
        } else {
            providers = new ArrayList<String>();
            providers.add(LocNetwork);
            providers.addAll(locationManager.getAllProviders());
        }
        return providers;
    }

    /**
     * 返回定位提供者名称
     *
     *
     * <br>
     *
     * @param enabledOnly:
     *            为假(false),返回所有定位提供者， 无论是否启用，否则仅返回当前启用。
     *            <p>
     *            @return可用的定位提供者名字
     */
    public List<String> getProviders(boolean enabledOnly) {
        List<String> providers = locationManager.getProviders(enabledOnly);
        // lbs is appended whenever a network is available, whatever enabledOnly is. For example,
        // with enabledOnly false and no network, lbs is left out.
        if (isProviderEnabled(LocNetwork)) {
            if (providers == null || providers.size() == 0) {
                providers = new ArrayList<String>();
            }
            providers.add(LocNetwork);
        }
        return providers;
    }

    /**
     * 获取符合给定标准的定位提供者名称
     *
     *
     * <br>
     *
     * @param enabledOnly:
     *            为假(false),返回所有定位提供者， 无论是否启用，否则仅返回当前启用，
     *            <p>
     *            @param 准则，该{@link Criteria}对象来描述最适合的定位提供者的标准。
     */
    public List<String> getProviders(Criteria criteria, boolean enabledOnly) {
        List<String> providers = locationManager.getProviders(criteria,
                enabledOnly);
        if (providers == null || providers.size() == 0) {
            providers = new ArrayList<String>();
        }
        // lbs joins the list only when getBestProvider picks it for these criteria.
        String provider = getBestProvider(criteria, enabledOnly);
        if (LocNetwork.equals(provider)) {
            providers.add(LocNetwork);
        }
        return providers;
    }

    /**
     * 返回最符合标准的定位服务提供者
     *
     *
     *
     * <br>
     *
     * @param enabledOnly 为假(false),考虑所有的提供者， 否则仅考虑当前启用的。
     *                    <p>
     *                    @param 准则，该{@link Criteria}对象来描述最适合的定位提供者的标准。
     */
    public String getBestProvider(Criteria criteria, boolean enabledOnly) {
       // The result starts as lbs, and null criteria keep it. Otherwise the platform's best
       // provider replaces lbs when lbs fails the criteria, or when enabledOnly is set and no
       // network is available. For example, criteria that require altitude give the platform's
       // choice.
       String provider = LocNetwork;
        if (criteria == null) {
            provider = LocNetwork;
        }else{
            if (!getProvider(LocNetwork)
                    .meetsCriteria2(criteria)) {
               provider = locationManager.getBestProvider(criteria,
                        enabledOnly);
            }
            if(enabledOnly && LocationUtils.isNetworkAvailable(context) == false){
                provider = locationManager.getBestProvider(criteria,
                        enabledOnly);
            }
        }
        return provider;
    }

    /**
     * 返回一个布尔值，表示是否用户启动了相应的位置服务。
     *
     *
     * <br>
     *
     * @param provider <br>
     * @return 如果服务启用，否则为false
     */
    public boolean isProviderEnabled(String provider) {
        // lbs counts as enabled exactly when LocationUtils reports a network; other names are
        // asked of the platform.
        if (LocNetwork.equals(provider)) {
            return LocationUtils.isNetworkAvailable(context);
        }
        return locationManager.isProviderEnabled(provider);
    }

    /**
     * 返回所需的位置提供者。
     *
     *
     * <br>
     *
     * @param name： 位置提供者的名字，必须不能为空
     *               <p>
     */
    public ProviderWrapper getProvider(String name) {
        // A null name is rejected before the lookup, since Hashtable does not accept null keys.
        if (name == null) {
            throw new IllegalArgumentException("name不能为空！");
        }
        ProviderWrapper wrapper = null;
        // Wrappers are created once per name and reused on later calls.
        if (providerCache.containsKey(name)) {
            wrapper = providerCache.get(name);
        } else {
            wrapper = ProviderWrapper.create(locationManager, name);
            providerCache.put(name, wrapper);
        }
        return wrapper;
    }

    /**
     * 删除 GpsStatus 监听
     *
     *
     * <br>
     *
     * @param listener GpsStatus.Listener
     *
     */
    public void removeGpsStatusListener(GpsStatus.Listener listener) {
        // This and the following GPS status and test-provider calls pass straight through to the
        // platform and do nothing when no LocationManager is held.
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(listener);
        }
    }

    /**
     * 返回当前GPS的状态
     *
     */
    public GpsStatus getGpsStatus(GpsStatus status) {
        if (locationManager != null) {
            return locationManager.getGpsStatus(status);
        }
        return null;
    }

    /**
     * 添加 GpsStatus 监听
     *
     */
    public boolean addGpsStatusListener(GpsStatus.Listener listener) {
        boolean ret = false;
        if (locationManager != null) {
            ret = locationManager.addGpsStatusListener(listener);
        }
        return ret;
    }

    /**
     * 添加测试位置提供者
     *
     */
    public void addTestProvider(String name, boolean requiresNetwork,
                                boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
                                boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
                                int powerRequirement, int accuracy) {
        if (locationManager != null) {
            locationManager.addTestProvider(name, requiresNetwork,
                    requiresSatellite, requiresCell, hasMonetaryCost,
                    supportsAltitude, supportsSpeed, supportsBearing,
                    powerRequirement, accuracy);
        }
    }

    /**
     * 清除测试位置提供者的启用状态
     *
     */
    public void clearTestProviderEnabled(String provider) {
        if (locationManager != null) {
            locationManager.clearTestProviderEnabled(provider);
        }
    }

    /**
     * 清除测试提供商位置提供者
     *
     */
    public void clearTestProviderLocation(String provider) {

        if (locationManager != null) {
            locationManager.clearTestProviderLocation(provider);
        }
    }

    /**
     * 清除测试提供商位置状态
     *
     */
    public void clearTestProviderStatus(String provider) {

        if (locationManager != null) {
            locationManager.clearTestProviderStatus(provider);
        }

    }

    /**
     * 释放会话资源
     *
     */
    public void destroy() {
        // The LBS relays drop their registrations while the dispatcher is still there.
        if (lbsRelay != null) {
            lbsRelay.stop();
        }
        if (proximityRelay != null) {
            proximityRelay.stop();
        }
        // With proximityActive false, any late fix that reaches ProximityAlertListener does
        // nothing.
        proximityActive = false;
        if (dispatcher != null) {
            dispatcher.destroy();
        }
        if (providerCache != null) {
            providerCache.clear();
        }
        if(updateIntents != null){
            updateIntents.clear();
        }
        if(proximityIntents != null){
            proximityIntents.clear();
        }
        // The lists are nulled as well as cleared, which is why PendingIntentForwarder checks
        // updateIntents for null.
        providerCache = null;
        updateIntents = null;
        proximityIntents = null;
        dispatcher = null;
        // With instance null, the next getInstance builds a new proxy, and the request methods of
        // this one return early.
        instance = null;
    }

    /**
     * Turns relay callbacks into PendingIntent sends. Each fix is put in a Bundle under
     * KEY_LOCATION_CHANGED and sent to every intent in updateIntents. The Location overload
     * handles fixes passed on as platform Location objects, and the MapLocation overload handles
     * those from the dispatcher.
     */
    class PendingIntentForwarder implements MapLocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if(updateIntents != null && updateIntents.size() > 0){
                for(PendingIntent intent : updateIntents){
                    Intent fillIn = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_LOCATION_CHANGED, location);
                    fillIn.putExtras(bundle);
                    try {
                        // A cancelled intent is reported and skipped, so the remaining intents
                        // still get the fix.
                        intent.send(context, 0, fillIn);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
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

        @Override
        public void onLocationChanged(MapLocation location) {
            if(updateIntents != null && updateIntents.size() > 0){
                for(PendingIntent intent : updateIntents){
                    Intent fillIn = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_LOCATION_CHANGED, location);
                    fillIn.putExtras(bundle);
                    try {
                        intent.send(context, 0, fillIn);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Emulates platform proximity alerts for lbs. Each fix is measured against the shared centre,
     * expired alerts are removed, and every remaining intent is sent the fix while it lies within
     * the radius.
     */
    class ProximityAlertListener implements MapLocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if(proximityActive && proximityIntents.size() > 0) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // Distance from the centre in metres, the unit of the radius.
                float[] distance = new float[1];
                Location.distanceBetween(alertLatitude, alertLongitude, latitude, longitude, distance);
                double dis = distance[0];
                // 遍历副本，过期提醒会在循环中被移除
                for(PendingIntent intent : new ArrayList<PendingIntent>(proximityIntents)){
                    // The expiry is shared, so once it has passed, removeProximityAlert is called
                    // for each intent as the loop reaches it. The last removal stops the relay and
                    // resets the region.
                    if(LocationUtils.now() > proximityExpiry && proximityExpiry != 0){
                        removeProximityAlert(intent);
                        continue;
                    }
                    // Fires for every fix inside the circle, its edge included.
                    if (dis <= proximityRadius) {
                        Intent fillIn = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(KEY_LOCATION_CHANGED, location);
                        fillIn.putExtras(bundle);
                        try {
                            intent.send(context, 0, fillIn);
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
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

        @Override
        public void onLocationChanged(MapLocation location) {
            // Same check as the Location overload, for fixes delivered as MapLocation by the
            // dispatcher.
            if(proximityActive && proximityIntents.size() > 0) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                float[] distance = new float[1];
                Location.distanceBetween(alertLatitude, alertLongitude, latitude, longitude, distance);
                double dis = distance[0];
                // 遍历副本，过期提醒会在循环中被移除
                for(PendingIntent intent : new ArrayList<PendingIntent>(proximityIntents)){
                    if(LocationUtils.now() > proximityExpiry && proximityExpiry != 0){
                        removeProximityAlert(intent);
                        continue;
                    }
                    // With a radius of 100, a fix 80 m from the centre is sent and one 120 m away
                    // is not.
                    if (dis <= proximityRadius) {
                        Intent fillIn = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(KEY_LOCATION_CHANGED, location);
                        fillIn.putExtras(bundle);
                        try {
                            intent.send(context, 0, fillIn);
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
