package com.evrelin.core.entity;

import com.evrelin.util.JSONConvert;
import java.util.ArrayList;
import java.util.List;

/**
 * A department of the company directory with its persons (JSON key "Persons").
 */
public class DepartInfo extends JSONConvert {
    private int mID;
    private String mName = "";
    private int mParentID;
    private int mSortIndex;
    private String mSyncTime = "";

    public DepartInfo() {
    }

    public DepartInfo(String json) {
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

    public int getParentID() {
        return mParentID;
    }

    public void setParentID(int value) {
        mParentID = value;
    }

    public int getSortIndex() {
        return mSortIndex;
    }

    public void setSortIndex(int value) {
        mSortIndex = value;
    }

    public String getSyncTime() {
        return mSyncTime;
    }

    public void setSyncTime(String value) {
        mSyncTime = value;
    }

    private String namePY = "";
    private List<PersonInfo> persons = new ArrayList<>();

    public String GetNamePY() {
        return namePY;
    }

    public void SetNamePY(String value) {
        namePY = value;
    }

    public List<PersonInfo> GetPersons() {
        return persons;
    }

    public void SetPersons(List<PersonInfo> value) {
        persons = value;
    }
}
