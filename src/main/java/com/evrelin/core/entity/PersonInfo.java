package com.evrelin.core.entity;

import com.evrelin.util.JSONConvert;

/**
 * A person: account (the phone number), name, department, group and online status (2 online in the group, 1 in another group). Sorted by sort letter, then name.
 */
public class PersonInfo extends JSONConvert implements Comparable<PersonInfo> {
    private int mID;
    private String mName = "";
    private String mUserAccount = "";
    private int mDepartID;
    private int mGroupID;
    private int mSortIndex;
    private int mStatus;
    private int mUType;
    private String mUTime = "";
    private String mDuty = "";
    private String mSex = "";
    private String mImageUrl = "";
    private String mSyncTime = "";
    private String mPinYin = "";
    private String mSortLetter = "";

    public PersonInfo() {
    }

    public PersonInfo(String json) {
        FromJson(json);
    }

    public int getID() {
        return mID;
    }

    public void setID(int value) {
        mID = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    public String getUserAccount() {
        return mUserAccount;
    }

    public void setUserAccount(String value) {
        mUserAccount = value;
    }

    public int getDepartID() {
        return mDepartID;
    }

    public void setDepartID(int value) {
        mDepartID = value;
    }

    public int getGroupID() {
        return mGroupID;
    }

    public void setGroupID(int value) {
        mGroupID = value;
    }

    public int getSortIndex() {
        return mSortIndex;
    }

    public void setSortIndex(int value) {
        mSortIndex = value;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int value) {
        mStatus = value;
    }

    public int getUType() {
        return mUType;
    }

    public void setUType(int value) {
        mUType = value;
    }

    public String getUTime() {
        return mUTime;
    }

    public void setUTime(String value) {
        mUTime = value;
    }

    public String getDuty() {
        return mDuty;
    }

    public void setDuty(String value) {
        mDuty = value;
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(String value) {
        mSex = value;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String value) {
        mImageUrl = value;
    }

    public String getSyncTime() {
        return mSyncTime;
    }

    public void setSyncTime(String value) {
        mSyncTime = value;
    }

    public String getPinYin() {
        return mPinYin;
    }

    public void setPinYin(String value) {
        mPinYin = value;
    }

    public String getSortLetter() {
        return mSortLetter;
    }

    public void setSortLetter(String value) {
        mSortLetter = value;
    }

    @Override
    public int compareTo(PersonInfo other) {
        int c = mSortLetter.compareTo(other.mSortLetter);
        return c != 0 ? c : mName.compareTo(other.mName);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersonInfo && ((PersonInfo) o).mID == mID;
    }

    @Override
    public int hashCode() {
        return mID;
    }
}
