/*
 * Stand-in for the Naver map SDK (a renderer, not served): only the members the app calls. It
 * draws nothing and keeps what it is given.
 */
package com.naver.maps.map;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.util.FusedLocationSource;

public class NaverMap {
    private LatLng cameraTarget;
    private FusedLocationSource locationSource;
    private LocationTrackingMode locationTrackingMode = LocationTrackingMode.None;

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public void setLocationSource(FusedLocationSource source) {
        locationSource = source;
    }

    public void setLocationTrackingMode(LocationTrackingMode mode) {
        locationTrackingMode = mode;
    }
}
