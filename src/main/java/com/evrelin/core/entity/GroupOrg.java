package com.evrelin.core.entity;

import com.evrelin.util.JSONConvert;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the organisation tree that holds PTT groups; PID <= 0 is a root.
 */
public class GroupOrg extends JSONConvert {
    private int mID;
    private String mName = "";
    private String mCode = "";
    private int mPID;
    private int mSort;

    public GroupOrg() {
    }

    public GroupOrg(String json) {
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

    public String getCode() {
        return mCode;
    }

    public void setCode(String value) {
        mCode = value;
    }

    public int getPID() {
        return mPID;
    }

    public void setPID(int value) {
        mPID = value;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int value) {
        mSort = value;
    }

    private final List<GroupOrg> childOrgs = new ArrayList<>();
    private final List<PTTGroup> childPttGroups = new ArrayList<>();

    public List<GroupOrg> GetChildOrgs() {
        return childOrgs;
    }

    public List<PTTGroup> GetChildPttGroups() {
        return childPttGroups;
    }
}
