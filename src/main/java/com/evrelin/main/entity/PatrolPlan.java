/*
 * Patrol plan holding a name, a schedule type, a week string, the points to visit and the daily
 * time slots, loaded from and written to JSON through JSONConvert. Both lists start empty, and the
 * getters return the plan's own lists, so callers that change the result change the plan; the
 * setters swap in a whole new list.
 */
package com.evrelin.main.entity;

import com.evrelin.util.JSONConvert;

import java.util.ArrayList;
import java.util.List;

/**
 * 作用：巡更计划实体
 */
public class PatrolPlan extends JSONConvert {
    public PatrolPlan(){
    }
    public PatrolPlan(String json){
        this.FromJson(json);
    }
    //巡更计划ID
    private int ID;
    public int getID() {
        return ID;
    }
    public void setID(int iD) {
        ID = iD;
    }
    //巡更计划名称
    private String Name="";
    public String getName() {
        return Name;
    }
    public void setName(String name) {
        Name = name;
    }

    //巡更计划类型
    private int ScheduleType;

    public int getScheduleType() {
        return ScheduleType;
    }

    public void setScheduleType(int scheduleType) {
        ScheduleType = scheduleType;
    }

    //巡更计划星期
    private String Week="";
    public String getWeek() {
        return Week;
    }
    public void setWeek(String week) {
        Week = week;
    }
    //巡更计划包括的巡更点
    private List<PatrolPoint> Points=new ArrayList<>();
    public List<PatrolPoint> GetPoints() {
        return Points;
    }
    public void SetPoints(List<PatrolPoint> points) {
        Points = points;
    }

    //巡更计划时间
    private List<PatrolTime> Times=new ArrayList<>();
    public List<PatrolTime> GetTimes() {
        return Times;
    }
    public void SetTimes(List<PatrolTime> times) {
        Times = times;
    }

    @Override
    public void FromJson(String json) {
        try{
            // Parse errors are printed and swallowed inside FromJson.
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
