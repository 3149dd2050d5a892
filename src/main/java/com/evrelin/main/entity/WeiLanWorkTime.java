/*
 * Holds one reminder period of a fence: the fence ID and day index it belongs to, start and end
 * times kept as strings, and the time of the last reminder, with JSON reading and writing through
 * JSONConvert.
 */
package com.evrelin.main.entity;

import com.evrelin.util.JSONConvert;

//围栏提醒时间段
public class WeiLanWorkTime extends JSONConvert {

    private int mWeiLanID;// 围栏ID
    private int mDayIndex;// 周期天序号
    private String mStartTime = "";// 路段开始时间
    private String mEndTime = "";// 路段结束时间
    /**
     * Stays 0 until SetLastAlarmTime stores a value; unlike the string start and end times, it is
     * kept as a long.
     */
    private long mLastAlarmTime = 0; // 上一次的提醒时间

    public int getWeiLanID() {
        return mWeiLanID;
    }

    public void setWeiLanID(int mWeiLanID) {
        this.mWeiLanID = mWeiLanID;
    }

    public int getDayIndex() {
        return mDayIndex;
    }

    public void setDayIndex(int mDayIndex) {
        this.mDayIndex = mDayIndex;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String mStartTime) {
        this.mStartTime = mStartTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String mEndTime) {
        this.mEndTime = mEndTime;
    }

    //上一次提醒时间
    public long GetLastAlarmTime() {
        return mLastAlarmTime;
    }

    public void SetLastAlarmTime(long value) {
        mLastAlarmTime = value;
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

    public WeiLanWorkTime() {

    }

    /**
     * Parse errors are caught and printed inside FromJson, so this constructor does not throw for
     * bad input.
     */
    public WeiLanWorkTime(String json) {
        FromJson(json);
    }
}
