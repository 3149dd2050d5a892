/*
 * Describes one fence: its ID, name, day index within the cycle, a GoBackType code, start and end
 * place names, and the list of reminder time periods. The fields are public, but they are also
 * wrapped by accessors that turn null into empty values. JSONConvert lets the object be read from
 * and written to JSON in the same way as the weather class.
 */
package com.evrelin.main.entity;

import com.evrelin.util.JSONConvert;

import java.util.ArrayList;
import java.util.List;

//围栏信息
public class WeiLanInfo extends JSONConvert {

    public int ID;// 围栏ID
    public String Name = "";// 围栏名称
    public int CurrentDay;// 周期天序号
    public int GoBackType;

    public String StartKName = "";// 起点位置
    public String EndKName = "";// 终点位置

    public List<WeiLanWorkTime> WorkTime;// 提醒时间段

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public int getGoBackType() {
        return GoBackType;
    }

    public void setGoBackType(int GoBackType) {
        this.GoBackType = GoBackType;
    }


    public int getCurrentDay() {
        return CurrentDay;
    }

    public void setCurrentDay(int CurrentDay) {
        this.CurrentDay = CurrentDay;
    }

    /**
     * Returns an empty string instead of null, because the public field can be set to null
     * directly or through setStartKName; getEndKName does the same.
     */
    public String getStartKName() {
        return StartKName == null ? "" : StartKName;
    }

    public void setStartKName(String StartKName) {
        this.StartKName = StartKName;
    }

    public String getEndKName() {
        return EndKName == null ? "" : EndKName;
    }

    public void setEndKName(String EndKName) {
        this.EndKName = EndKName;
    }

    /**
     * When no list is held, this creates an empty one and stores it, so the returned list is the
     * live field. Items added to it stay with this object, and a null passed to SetWorkTime is
     * replaced here on the next read.
     */
    public List<WeiLanWorkTime> GetWorkTime() {
        if (WorkTime == null)
            WorkTime = new ArrayList<WeiLanWorkTime>();
        return WorkTime;

    }

    public void SetWorkTime(List<WeiLanWorkTime> value) {
        WorkTime = value;
    }

    @Override
    public void FromJson(String json) {
        try {
            this.toJavaBean(this, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return this.toJSON(this).toString();
    }

    public WeiLanInfo() {

    }

    public WeiLanInfo(String json) {
        FromJson(json);
    }

}
