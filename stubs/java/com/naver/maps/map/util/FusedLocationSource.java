/*
 * Stand-in for the Naver map SDK (a renderer, not served): only the members the app calls. It
 * draws nothing and keeps what it is given.
 */
package com.naver.maps.map.util;

import android.app.Activity;

public class FusedLocationSource {
    private final Activity activity;
    private final int permissionRequestCode;

    public FusedLocationSource(Activity activity, int permissionRequestCode) {
        this.activity = activity;
        this.permissionRequestCode = permissionRequestCode;
    }
}
