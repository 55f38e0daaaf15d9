/*
 * Stand-in for the Naver map SDK (a renderer, not served): only the members the app calls. It
 * draws nothing and keeps what it is given.
 */
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.NaverMap;

public class Marker {
    private LatLng position;
    private String captionText = "";
    private OverlayImage icon;
    private int width, height;
    private NaverMap map;

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setCaptionText(String captionText) {
        this.captionText = captionText;
    }

    public void setIcon(OverlayImage icon) {
        this.icon = icon;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMap(NaverMap map) {
        this.map = map;
    }
}
