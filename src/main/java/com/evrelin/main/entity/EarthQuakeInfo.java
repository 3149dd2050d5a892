/*
 * Earthquake record, filled from JSON and written back to JSON through the JSONConvert helpers;
 * every value except the ID is kept as a string.
 */
package com.evrelin.main.entity;

import com.evrelin.util.JSONConvert;

public class EarthQuakeInfo extends JSONConvert {
    public EarthQuakeInfo(){
    }
    /**
     * Parse errors are only printed in FromJson, so a bad string yields an object that may still
     * hold its default values.
     */
    public EarthQuakeInfo(String json){
        this.FromJson(json);
    }
    //编号
    private int ID;
    public int getID() {
        return ID;
    }
    public void setID(int iD) {
        ID = iD;
    }
    //地震时间
    private String Time="";
    public String getTime() {
        return Time;
    }
    public void setTime(String time) {
        Time = time;
    }
    //地震地址
    private String Address="";
    public String getAddress() {
        return Address;
    }
    public void setAddress(String address) {
        Address = address;
    }
    //地震级别
    private String Level="";
    public String getLevel() {
        return Level;
    }
    public void setLevel(String level) {
        Level = level;
    }
    //地震位置纬度
    private String Lat="";
    public String getLat() {
        return Lat;
    }
    public void setLat(String lat) {
        Lat = lat;
    }
    //地震位置经度
    private String Lng="";
    public String getLng() {
        return Lng;
    }
    public void setLng(String lng) {
        Lng = lng;
    }
    //地震深度
    private String Depth="";
    public String getDepth() {
        return Depth;
    }
    public void setDepth(String depth) {
        Depth = depth;
    }

    @Override
    public void FromJson(String json) {
        try{
            this.toJavaBean(this, json);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return this.toJSON(this).toString();
    }
    @Override
    public boolean equals(Object obj) {
        // Only IDs are compared. Null or an object of another type is never equal.
        if (!(obj instanceof EarthQuakeInfo))
            return false;
        EarthQuakeInfo other = (EarthQuakeInfo) obj;

        // Records with the same ID are equal even if every other field differs, so hashed sets and
        // maps keep one record per ID.
        return this.getID() == other.getID();
    }

    @Override
    public int hashCode() {
        // Returning the ID gives equal records equal hashes, as hashed collections require.
        return ID;
    }
}
