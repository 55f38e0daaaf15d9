/*
 * Stand-in for the Naver map SDK (a renderer, not served): only the members the app calls. It
 * draws nothing and keeps what it is given.
 */
package com.naver.maps.geometry;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
