package com.norretix.data;

/**
 * One row of target_tbl, the places called before: idx, date, time, title, addr1, addr2,
 * latitude, longitude.
 */
public class HistoryData {
    private int index; //데이터 키값
    private String date; //이용일
    private String time; //이용시간
    private String title; //장소명
    private String addr1; //주소
    private String addr2; //상세주소
    private String latitude; //위도
    private String longitude; //경도

    //생성자
    public HistoryData(int index, String date, String time, String title, String addr1, String addr2, String latitude, String longitude) {
        this.index = index;
        this.date = date;
        this.time = time;
        this.title = title;
        this.addr1 = addr1;
        this.addr2 = addr2;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getIndex() {
        return index;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getAddr1() {
        return addr1;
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
