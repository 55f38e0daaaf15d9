/*
 * Holds one recent-search entry: the key idx, the place title and address, and its latitude and
 * longitude kept as strings. All five values are set by the only constructor, and each can be
 * replaced later through its setter.
 */
package com.norretix.data;

public class RecentSearchData {
    private int idx; //데이터 키값

    private String rs_title; //최근 검색지 제목
    private String rs_addr; //최근 검색지 주소

    private String latitude; //최근 검색지 위도
    private String longitude; //최근 검색지 경도

    //getter, setter
    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getRs_title() {
        return rs_title;
    }

    public void setRs_title(String rs_title) {
        this.rs_title = rs_title;
    }

    public String getRs_addr() {
        return rs_addr;
    }

    public void setRs_addr(String rs_addr) {
        this.rs_addr = rs_addr;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    //생성자
    public RecentSearchData(int idx, String rs_title, String rs_addr, String latitude, String longitude){
        this.idx = idx;
        this.rs_title = rs_title;
        this.rs_addr = rs_addr;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
