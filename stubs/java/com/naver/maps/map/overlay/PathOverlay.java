/*
 * Stand-in for the Naver map SDK (a renderer, not served): only the members the app calls. It
 * draws nothing and keeps what it is given.
 */
package com.naver.maps.map.overlay;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.map.NaverMap;

import java.util.ArrayList;
import java.util.List;

public class PathOverlay {
    private int width, color, patternInterval;
    private OverlayImage patternImage;
    private List<LatLng> coords = new ArrayList<>();
    private NaverMap map;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setPatternImage(OverlayImage patternImage) {
        this.patternImage = patternImage;
    }

    public void setPatternInterval(int patternInterval) {
        this.patternInterval = patternInterval;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCoords(List<LatLng> coords) {
        this.coords = new ArrayList<>(coords);
    }

    public void setMap(NaverMap map) {
        this.map = map;
    }
}
