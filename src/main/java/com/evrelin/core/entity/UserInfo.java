package com.evrelin.core.entity;

import com.evrelin.util.JSONConvert;
import java.util.HashSet;
import java.util.Set;

/**
 * The logged-in user. The current group starts as an empty group (ID 0), never null.
 */
public class UserInfo extends JSONConvert {
    private int mUserID;
    private String mUserAccount = "";
    private String mPassword = "";
    private String mImei = "";
    private String mPersonName = "";
    private int mDepartID;
    private String mDepartName = "";
    private int mManageDepartID;
    private PTTGroup mCurrentGroup = new PTTGroup();

    public UserInfo() {
    }

    public UserInfo(String json) {
        FromJson(json);
    }

    public int getUserID() {
        return mUserID;
    }

    public void setUserID(int value) {
        mUserID = value;
    }

    public String getUserAccount() {
        return mUserAccount;
    }

    public void setUserAccount(String value) {
        mUserAccount = value;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String value) {
        mPassword = value;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String value) {
        mImei = value;
    }

    public String getPersonName() {
        return mPersonName;
    }

    public void setPersonName(String value) {
        mPersonName = value;
    }

    public int getDepartID() {
        return mDepartID;
    }

    public void setDepartID(int value) {
        mDepartID = value;
    }

    public String getDepartName() {
        return mDepartName;
    }

    public void setDepartName(String value) {
        mDepartName = value;
    }

    public int getManageDepartID() {
        return mManageDepartID;
    }

    public void setManageDepartID(int value) {
        mManageDepartID = value;
    }

    public PTTGroup getCurrentGroup() {
        return mCurrentGroup;
    }

    public void setCurrentGroup(PTTGroup value) {
        mCurrentGroup = value;
    }

    private final Set<String> monitorGroupIDs = new HashSet<>();

    public Set<String> getMonitorGroupIDs() {
        return monitorGroupIDs;
    }
}
