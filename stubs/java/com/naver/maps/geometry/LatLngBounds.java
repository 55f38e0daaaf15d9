/*
 * Stand-in for the Naver map SDK (a renderer, not served): only the members the app calls. It
 * draws nothing and keeps what it is given.
 */
package com.naver.maps.geometry;

public class LatLngBounds {
    public final LatLng southWest;
    public final LatLng northEast;

    /** Like a map's bounds, the first corner must lie south-west of the second. */
    public LatLngBounds(LatLng southWest, LatLng northEast) {
        if (southWest.latitude > northEast.latitude || southWest.longitude > northEast.longitude) {
            throw new IllegalArgumentException("southWest is not south-west of northEast");
        }
        this.southWest = southWest;
        this.northEast = northEast;
    }
}
