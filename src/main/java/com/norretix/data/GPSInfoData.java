/*
 * Carries a route's start and end points, each as an address, a title, and a latitude and
 * longitude kept as strings. The fields are public and also reachable through plain getters and
 * setters, so callers can use either way. Nothing converts or checks the values, and any field not
 * set stays null.
 */
package com.norretix.data;

public class GPSInfoData {

    /**
     * Empty constructor, so every field starts null until a setter or direct assignment fills it.
     */
    public GPSInfoData(){}

    public String startAddress;
    public String startTitle;
    /**
     * Coordinates are stored as text, with no parsing or range check.
     */
    public String startLatitude;
    public String startLongitude;

    public String endAddress;
    public String endTitle;
    public String endLatitude;
    public String endLongitude;


    public String getStartAddress() {
        return startAddress;
    }
    public String getStartTitle() {
        return startTitle;
    }
    public String getStartLatitude() {
        return startLatitude;
    }
    public String getStartLongitude() {
        return startLongitude;
    }
    public String getEndTitle(){return endTitle;}
    public String getEndAddress(){return endAddress;}
    public String getEndLatitude(){return endLatitude;}
    public String getEndLongitude(){return endLongitude;}



    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }
    public void setStartTitle(String startTitle) {
        this.startTitle = startTitle;
    }
    public void setStartLatitude(String startLatitude) {
        this.startLatitude = startLatitude;
    }
    public void setStartLongitude(String startLongitude) {
        this.startLongitude = startLongitude;
    }
    public void setEndAddress(String endAddress){this.endAddress = endAddress;}
    public void setEndTitle(String endTitle){this.endTitle = endTitle;}
    public void setEndLatitude(String endLatitude){this.endLatitude = endLatitude;}
    public void setEndLongitude(String endLongitude){this.endLongitude = endLongitude;}




}
