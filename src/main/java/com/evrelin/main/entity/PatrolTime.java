/*
 * One daily time slot of a patrol plan, with start and end times as strings and the slot's ID,
 * convertible to and from JSON through JSONConvert. It also holds a link to its plan, a list of
 * points already checked in this slot and the time of the last alarm, each changed only through
 * its own methods.
 */
package com.evrelin.main.entity;

import com.evrelin.util.JSONConvert;

import java.util.ArrayList;
import java.util.List;

/**
 * 作用：巡更计划每天时间段实体
 */
public class PatrolTime extends JSONConvert {
    public PatrolTime(){
    }
    public PatrolTime(String json){
        this.FromJson(json);
    }
    //巡更时间段ID
    private int ID;
    public int getID() {
        return ID;
    }
    public void setID(int iD) {
        ID = iD;
    }

    //开始时间
    private  String StartTime="";
    public String getStartTime() {
        return StartTime;
    }
    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    //结束时间
    private  String EndTime="";
    public String getEndTime() {
        return EndTime;
    }
    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    /**
     * Null until SetPatrolPlan stores a plan.
     */
    private PatrolPlan mPatrolPlan;

    public PatrolPlan GetPatrolPlan() {
        return mPatrolPlan;
    }

    public void SetPatrolPlan(PatrolPlan ptp) {
        this.mPatrolPlan = ptp;
    }
    /**
     * There is no setter; callers change the returned list itself, which starts empty.
     */
    private List<PatrolPoint> CheckedPoints=new ArrayList<PatrolPoint>();
    public List<PatrolPoint> GetCheckedPoints() {
        return CheckedPoints;
    }

    //记录上一次报警时间
    private long mLastAlarmTime=0L;
    public long GetLastAlarmTime(){
        return this.mLastAlarmTime;
    }
    public void SetLastAlarmTime(long lastAlarmTime){
        mLastAlarmTime=lastAlarmTime;
    }

    @Override
    public void FromJson(String json) {
        try{
            // Parse errors are printed and swallowed.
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
