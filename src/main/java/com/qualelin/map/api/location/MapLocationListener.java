package com.qualelin.map.api.location;

import android.location.LocationListener;

/**
 * 监听有关GPS位置状态改变的相关信息。<br>
 */
public interface MapLocationListener extends LocationListener {


    /**
     *
     * 当变换当前地址的信息。<br>
     *
     * @param location 当前位置的信息。
     */
    void onLocationChanged(MapLocation location);

}
