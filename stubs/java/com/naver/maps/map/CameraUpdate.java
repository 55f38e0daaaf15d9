/*
 * Stand-in for the Naver map SDK (a renderer, not served): only the members the app calls. It
 * draws nothing and keeps what it is given.
 */
package com.naver.maps.map;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;

public class CameraUpdate {
    /** Where the camera looks after this update: the target, or the middle of the bounds. */
    public final LatLng target;

    private CameraUpdate(LatLng target) {
        this.target = target;
    }

    public static CameraUpdate scrollTo(LatLng target) {
        return new CameraUpdate(target);
    }

    public static CameraUpdate fitBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(new LatLng((bounds.southWest.latitude + bounds.northEast.latitude) / 2,
                (bounds.southWest.longitude + bounds.northEast.longitude) / 2));
    }
}
