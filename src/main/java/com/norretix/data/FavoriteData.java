package com.norretix.data;

/**
 * One row of the favorites table, in its column order: idx, then the six text columns.
 */
public class FavoriteData {
    private int index; //데이터 키값
    private String fav_name; //즐겨찾기 이름
    private String addr1; //주소
    private String date; //저장일
    private String addr2; //상세주소
    private String latitude; //위도
    private String longitude; //경도

    //생성자
    public FavoriteData(int index, String fav_name, String addr1, String date, String addr2, String latitude, String longitude) {
        this.index = index;
        this.fav_name = fav_name;
        this.addr1 = addr1;
        this.date = date;
        this.addr2 = addr2;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getIndex() {
        return index;
    }

    public String getFav_name() {
        return fav_name;
    }

    public String getAddr1() {
        return addr1;
    }

    public String getDate() {
        return date;
    }

    public String getAddr2() {
        return addr2;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
