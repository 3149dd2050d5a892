/*
 * Patrol checkpoint with a type, name, code, address, coordinates kept as strings, a department
 * and a link to the plan being worked. Two points are equal when their IDs match, and hashCode
 * uses the same ID, so lists and hashed sets treat same-ID points as one.
 */
package com.evrelin.main.entity;

import com.evrelin.util.JSONConvert;

/**
 * 作用：巡更点实体
 */
public class PatrolPoint extends JSONConvert {
    public PatrolPoint(){
    }
    public PatrolPoint(String json){
        this.FromJson(json);
    }

    //巡更点ID
    private int ID;
    public int getID() {
        return ID;
    }
    public void setID(int iD) {
        ID = iD;
    }

    //巡更点类型
    private int Type=1;
    public int getType() {
        return Type;
    }
    public void setType(int type) {
        Type = type;
    }

    //巡更点名称
    private String Name="";
    public String getName() {
        return Name;
    }
    public void setName(String name) {
        Name = name;
    }

    //巡更点编号
    private String Code="";
    public String getCode() {
        return Code;

    }
    public void setCode(String code) {
        Code = code;
    }

    private String PNo="";
    public String getPNo() {
        return PNo;
    }
    public void setPNo(String pNo) {
        PNo = pNo;
    }

    //巡更点地址
    private String Address="";
    public String getAddress() {
        return Address;
    }
    public void setAddress(String address) {
        Address = address;
    }

    //巡更点经度
    private String Lng="0.0";
    public String getLng() {
        return Lng;
    }
    public void setLng(String lng) {
        Lng = lng;
    }

    //巡更点纬度
    private String Lat="0.0";
    public String getLat() {
        return Lat;
    }
    public void setLat(String lat) {
        Lat = lat;
    }

    //巡更点属于部门
    private int DepartID=0;
    public int getDepartID() {
        return DepartID;
    }
    public void setDepartID(int departID) {
        DepartID = departID;
    }

    //记录当前任务
    private PatrolPlan mPatrolPlan;

    public PatrolPlan GetPatrolPlan() {
        return mPatrolPlan;
    }

    public void SetPatrolPlan(PatrolPlan ptp) {
        this.mPatrolPlan = ptp;
    }

    @Override
    public void FromJson(String json) {
        try{
            // A parse failure is printed and ignored.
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
        // Only IDs are compared: a point with ID 7 equals any other point with ID 7 whatever its
        // name or coordinates, and a null or non-PatrolPoint argument gives false.
        boolean result = false;
        if (!(obj instanceof PatrolPoint))
            return false;

        PatrolPoint other = (PatrolPoint) obj;
        if (this.getID() == other.getID())
            return true;

        return result;
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal points give equal hashes.
        return getID();
    }
}
