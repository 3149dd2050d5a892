package com.evrelin.core.entity;

import com.evrelin.util.JSONConvert;

/**
 * A position: latitude and longitude as text, fix time and address.
 */
public class GPSInfo extends JSONConvert {
    private String mLat = "";
    private String mLng = "";
    private String mGpsTime = "";
    private String mAddress = "";

    public GPSInfo() {
    }

    public String getLat() {
        return mLat;
    }

    public void setLat(String value) {
        mLat = value;
    }

    public String getLng() {
        return mLng;
    }

    public void setLng(String value) {
        mLng = value;
    }

    public String getGpsTime() {
        return mGpsTime;
    }

    public void setGpsTime(String value) {
        mGpsTime = value;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String value) {
        mAddress = value;
    }

}
