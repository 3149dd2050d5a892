/*
 * Holds one console account record and converts it to and from JSON through the inherited
 * JSONConvert helpers. Both JSON constructors go through FromJson, which hands the input to
 * toJavaBean. Exceptions from parsing are caught and printed there, so they never escape the
 * constructor.
 */
package com.evrelin.main.support.net.bean;

import com.evrelin.util.JSONConvert;

import org.json.JSONObject;

public class ConsoleProfile extends JSONConvert {

    /**
     * Defaults are 0 for the id and empty strings for the rest. Online is held as a String, not a
     * boolean.
     */
    private int mID = 0;
    private String UserName = "";
    private String ParentDepartID = "";
    private String DepartName = "";
    private String Online = "";
    private String DepartID = "";

    public ConsoleProfile() {
    }

    public ConsoleProfile(String json) {
        this.FromJson(json);
    }

    public ConsoleProfile(JSONObject json) {
        this.FromJson(json);
    }

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        this.mID = id;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        this.UserName = userName;
    }

    public String getParentDepartID() {
        return ParentDepartID;
    }

    public void setParentDepartID(String parentDepartID) {
        this.ParentDepartID = parentDepartID;
    }

    public String getDepartName() {
        return DepartName;
    }

    public void setDepartName(String departName) {
        this.DepartName = departName;
    }

    public String getOnline() {
        return Online;
    }

    public void setOnline(String online) {
        this.Online = online;
    }

    public String getDepartID() {
        return DepartID;
    }

    public void setDepartID(String departID) {
        this.DepartID = departID;
    }

    @Override
    public void FromJson(String json) {
        try {
            toJavaBean(this, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void FromJson(JSONObject json) {
        try {
            toJavaBean(this, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the user name appears in the text form, for example "( console op1)".
     */
    @Override
    public String toString() {
        return "( console " + UserName + ")";
    }

    /**
     * Serializes through the inherited toJSON applied to this object.
     */
    @Override
    public String toJson() {
        return this.toJSON(this).toString();
    }
}
