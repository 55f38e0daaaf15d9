/*
 * Stand-in for the Naver map SDK (a renderer, not served): only the members the app calls. It
 * draws nothing and keeps what it is given.
 */
package com.naver.maps.map;

public enum LocationTrackingMode {
    None
}
