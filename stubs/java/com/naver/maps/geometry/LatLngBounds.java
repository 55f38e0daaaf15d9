/*
 * Stand-in for the Naver map SDK (a renderer, not served): only the members the app calls. It
 * draws nothing and keeps what it is given.
 */
package com.naver.maps.geometry;

public class LatLngBounds {
    public final LatLng southWest;
    public final LatLng northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }
}
