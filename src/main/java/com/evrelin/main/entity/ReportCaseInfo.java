/*
 * Incident report with a type, level, time, address, description, reporter, coordinates, attached
 * media and a success flag. It keeps LocalID and ServerID apart: getID and setID read and write
 * ServerID, and the two methods named GetLocalID read LocalID and, in the one taking an int, store
 * it.
 */
package com.evrelin.main.entity;

import com.evrelin.util.JSONConvert;

import java.util.ArrayList;
import java.util.List;

/**
 * 作用：事件上报实体
 */
public class ReportCaseInfo extends JSONConvert {
    private int LocalID;
    public int GetLocalID() {
        return LocalID;
    }
    /**
     * This overload takes an int and stores it in LocalID.
     */
    public void GetLocalID(int localID) {
        LocalID = localID;
    }

    //上报编号
    private int ServerID;
    /**
     * Reads ServerID, not LocalID.
     */
    public int getID() {
        return ServerID;
    }
    public void setID(int iD) {
        ServerID = iD;
    }

    private int Type;
    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    private int Level;
    public int getLevel() {
        return Level;
    }

    public void setLevel(int level) {
        Level = level;
    }

    private String Time="";
    public String getTime() {
        return Time;
    }
    public void setTime(String time) {
        Time = time;
    }

    private String Address="";
    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    private String Des="";
    public String getDes() {
        return Des;
    }

    public void setDes(String des) {
        Des = des;
    }

    //巡更记录图片或录像
    private List<ReportCaseMedia> Medias = new ArrayList<ReportCaseMedia>();
    public List<ReportCaseMedia> GetMedias() {
        return Medias;
    }
    public void SetMedias(List<ReportCaseMedia> medias) {
        Medias = medias;
    }

    //上报成功
    private boolean ReportSuccess =false;
    public boolean GetReportSuccess() {
        return ReportSuccess;
    }
    public void SetReportSuccess(boolean reportSuccess) {
        ReportSuccess = reportSuccess;
    }

    private String Reporter="";
    public String getReporter() {
        return Reporter;
    }

    public void setReporter(String reporter) {
        Reporter = reporter;
    }

    private String ReporterName="";
    public String getReporterName() {
        return ReporterName;
    }

    public void setReporterName(String reporterName) {
        ReporterName = reporterName;
    }

    /**
     * Coordinates default to empty strings here, while PatrolPoint uses "0.0".
     */
    private String Lat="";
    public String getLat() {
        return Lat;
    }

    public void setLat(String lat) {
        Lat = lat;
    }

    private String Lng="";
    public String getLng() {
        return Lng;
    }

    public void setLng(String lng) {
        Lng = lng;
    }
}
