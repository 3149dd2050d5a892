package com.evrelin.core.entity;

import com.evrelin.util.JSONConvert;

/**
 * Metadata sent with an uploaded file.
 */
public class UploadMediaInfo extends JSONConvert {
    private String mUserName = "";
    private String mRemark = "";
    private String mCreateTime = "";
    private String mFileName = "";
    private String mLat = "";
    private String mLng = "";
    private int mPicType;

    public UploadMediaInfo() {
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String value) {
        mUserName = value;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String value) {
        mRemark = value;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String value) {
        mCreateTime = value;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String value) {
        mFileName = value;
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

    public int getPicType() {
        return mPicType;
    }

    public void setPicType(int value) {
        mPicType = value;
    }

}
