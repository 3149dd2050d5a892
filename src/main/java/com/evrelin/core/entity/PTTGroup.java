package com.evrelin.core.entity;

import com.evrelin.util.JSONConvert;
import java.util.List;

/**
 * A PTT talk group (type 2 is a temporary group). Equal by ID.
 */
public class PTTGroup extends JSONConvert {
    private int mID;
    private String mName = "";
    private int mType;
    private int mOrgID;
    private int mSort;
    private String mSyncTime = "";
    private String mUTime = "";
    private int mUType;
    private long mLastActiveTime;
    private String mSpeekStatus = "";

    public PTTGroup() {
    }

    public PTTGroup(String json) {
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

    public int getType() {
        return mType;
    }

    public void setType(int value) {
        mType = value;
    }

    public int getOrgID() {
        return mOrgID;
    }

    public void setOrgID(int value) {
        mOrgID = value;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int value) {
        mSort = value;
    }

    public String getSyncTime() {
        return mSyncTime;
    }

    public void setSyncTime(String value) {
        mSyncTime = value;
    }

    public String getUTime() {
        return mUTime;
    }

    public void setUTime(String value) {
        mUTime = value;
    }

    public int getUType() {
        return mUType;
    }

    public void setUType(int value) {
        mUType = value;
    }

    public long getLastActiveTime() {
        return mLastActiveTime;
    }

    public void setLastActiveTime(long value) {
        mLastActiveTime = value;
    }

    public String getSpeekStatus() {
        return mSpeekStatus;
    }

    public void setSpeekStatus(String value) {
        mSpeekStatus = value;
    }

    private boolean isActived;
    private List<PersonInfo> persons;

    public boolean GetIsActived() {
        return isActived;
    }

    public void SetIsActived(boolean value) {
        isActived = value;
    }

    public List<PersonInfo> GetPersons() {
        return persons;
    }

    public void SetPersons(List<PersonInfo> value) {
        persons = value;
    }

    /** Members online in this group (status 2). */
    public int getOnLinePersonCount() {
        int count = 0;
        if (persons != null) {
            for (PersonInfo p : persons) {
                if (p.getStatus() == 2) count++;
            }
        }
        return count;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PTTGroup && ((PTTGroup) o).mID == mID;
    }

    @Override
    public int hashCode() {
        return mID;
    }
}
