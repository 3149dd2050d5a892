/*
 * Patrol check-in record tying one visit to a plan, one of its time slots and one of its points,
 * with the person, the coordinates, any attached media and an upload flag. It starts empty or is
 * filled from JSON through JSONConvert, and toJson writes it back. The media list starts empty
 * rather than null.
 */
package com.evrelin.main.entity;

import com.evrelin.util.JSONConvert;

import java.util.ArrayList;
import java.util.List;

/**
 * 作用：巡更记录
 */
public class PatrolLog extends JSONConvert {
    public PatrolLog(){
    }
    public PatrolLog(String json){
        this.FromJson(json);
    }

    //设置获取巡更记录ID
    private int ID;
    /**
     * ID and ServerID are separate fields, each read and written only through its own methods.
     */
    public int GetID() {
        return ID;
    }
    public void SetID(int iD) {
        ID = iD;
    }

    private int ServerID;
    public int getServerID() {
        return ServerID;
    }

    public void setServerID(int serverID) {
        ServerID = serverID;
    }

    /**
     * Has no default and stays null until it is set or parsed.
     */
    private String LogTime;
    public String getLogTime() {
        return LogTime;
    }

    public void setLogTime(String logTime) {
        LogTime = logTime;
    }

    //巡更计划ID
    private int PlanID;
    public int getPlanID() {
        return PlanID;
    }
    public void setPlanID(int planID) {
        PlanID = planID;
    }

    //巡更计划时间ID
    private int TimeID;
    public int getTimeID() {
        return TimeID;
    }
    public void setTimeID(int timeID) {
        TimeID = timeID;
    }

    //巡更计划点ID
    private int PointID;
    public int getPointID() {
        return PointID;
    }
    public void setPointID(int pointID) {
        PointID = pointID;
    }

    /**
     * Starts at 0 until a value is set or parsed.
     */
    private int CheckState=0;
    public int getCheckState() {
        return CheckState;
    }

    public void setCheckState(int checkState) {
        CheckState = checkState;
    }

    //巡更人员ID
    private int PersonID;
    public int getPersonID() {
        return PersonID;
    }
    public void setPersonID(int personID) {
        PersonID = personID;
    }

    //巡更经度
    private String Lng = "";
    public String getLng() {
        return Lng;
    }
    public void setLng(String lng) {
        Lng = lng;
    }

    //巡更纬度
    private String Lat = "";
    public String getLat() {
        return Lat;
    }
    public void setLat(String lat) {
        Lat = lat;
    }

    //上传结果
    private boolean UploadResult = false;
    public boolean GetUploadResult() {
        return UploadResult;
    }
    public void SetUploadResult(boolean uploadResult) {
        UploadResult = uploadResult;
    }

    //巡更多媒体文件列表
    private List<PatrolLogMedia> Medias = new ArrayList<PatrolLogMedia>();
    public List<PatrolLogMedia> GetMedias() {
        return Medias;
    }
    public void SetMedias(List<PatrolLogMedia> medias) {
        Medias = medias;
    }

    @Override
    public void FromJson(String json) {
        try{
            // A parse failure is printed and ignored, leaving the caller no sign that it failed.
            this.toJavaBean(this, json);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return this.toJSON(this).toString();
    }
}
