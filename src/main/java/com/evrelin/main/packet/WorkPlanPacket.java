/*
 * Work plan record: identifiers, railway location fields, job description, staff, date and time as
 * text, start and over flags, and a list of WorkPlanStep items. The String constructor and
 * FromJson(String) go through toJavaBean alone, while the JSONObject constructor and
 * FromJson(JSONObject) also rebuild the step list from the Steps array. Each rebuilt step is given
 * this plan's WPID, linking the steps to their parent.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkPlanPacket extends Packet {

	/**
	 * The int mID is separate from the String mWPID below, and only mWPID is copied onto each
	 * step.
	 */
	private int mID = 0;
	private String mWPID = "";
	
	//铁路
	private String mRail = "";
	//方向
	private String mDirect = "";
	//级别
	private String mLevel = "";
	//工种
	private String mJobClass = "";
	//地点
	private String mJobLoc = "";
	//站别
	private String mStation = "";
	//路段
	private String mArea = "";
	private String mK = "";
	//工作内容
	private String mJobDes = "";
	//工作人员
	private String mStaff = "";
	//工作日期
	private String mWorkDate = "";
	//工作时间
	private String mWorkTime = "";
	//工作登记类型
	private String mType = "";
	//是否已结束
	private boolean mIsOver = false;
	//是否已开始
	private boolean mIsStart = false;

	//工作项步骤
	private List<WorkPlanStep> mSteps = new ArrayList<WorkPlanStep>();

    public WorkPlanPacket() {
        super();
    }

    public WorkPlanPacket(String json) {
        super();
        FromJson(json);
    }

    public WorkPlanPacket(JSONObject json) {
        super();
        FromJson(json);
    }

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        this.mID = id;
    }

    public String getWPID() {
        return mWPID;
    }

    public void setWPID(String WPID) {
        this.mWPID = WPID;
    }
    
    public String getRail() {
    	return mRail;
    }
    
    public void setRail(String data) {
    	mRail=data;
    }
    
    public String getDirect() {
    	return mDirect;
    }
    
    public void setDirect(String data) {
    	mDirect=data;
    }
    
    public String getLevel() {
    	return mLevel;
    }
    
    public void setLevel(String data) {
    	mLevel=data;
    }
    
    public String getJobClass() {
    	return mJobClass;
    }
    
    public void setJobClass(String data) {
    	mJobClass=data;
    }
    
    public String getLoc() {
    	return mJobLoc;
    }
    
    public void setLoc(String data) {
    	mJobLoc=data;
    }
    
    public String getStation() {
    	return mStation;
    }
    
    public void setStation(String data) {
    	mStation=data;
    }
    
    public String getArea() {
    	return mArea;
    }
    
    public void setArea(String data) {
    	mArea=data;
    }
    
    public String getK() {
    	return mK;
    }
    
    public void setK(String data) {
    	mK=data;
    }
    
    public String getJobDes() {
    	return mJobDes;
    }
    
    public void setJobDes(String data) {
    	mJobDes=data;
    }
    
    public String getStaff() {
    	return mStaff;
    }
    
    public void setStaff(String data) {
    	mStaff=data;
    }
    
    public String getWorkDate() {
    	return mWorkDate;
    }
    
    public void setWorkDate(String data) {
    	mWorkDate=data;
    }
    
    public String getWorkTime() {
    	return mWorkTime;
    }
    
    public void setWorkTime(String data) {
    	mWorkTime=data;
    }
    
    public String getType() {
    	return mType;
    }
    
    public void setType(String data) {
    	mType=data;
    }
    
    public boolean getIsOver() {
    	return mIsOver;
    }
    
    public void setIsOver(boolean data) {
    	mIsOver=data;
    }

	public boolean getIsStart() {
		return mIsStart;
	}

	public void setIsStart(boolean data) {
		mIsStart = data;
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in this packet.
	 */
	public List<WorkPlanStep> GetSteps() {
		return mSteps;
	}

	/**
	 * Stores the given list itself, so a later FromJson(JSONObject) clears and refills the
	 * caller's own list.
	 */
	public void SetSteps(List<WorkPlanStep> data) {
		mSteps = data;
	}

    /**
     * Does not read the Steps array itself, so steps change only if toJavaBean changes them.
     */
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
			// Runs first so that getWPID() below returns the parsed value whenever toJavaBean
			// supplies one.
			toJavaBean(this, json);

			// Clearing before reading Steps means the list never mixes old and new steps; if Steps
			// is absent, getJSONArray throws and the catch leaves the list empty.
			GetSteps().clear();
			JSONArray array = json.getJSONArray("Steps");
			if (array != null && array.length() > 0)
			{
				for (int i = 0; i < array.length(); i++) {
					// Steps are appended in array order; if building entry i throws, entries 0 to
					// i-1 stay and the rest are dropped, so three entries with a failing second
					// one leave one step.
					WorkPlanStep step = new WorkPlanStep(array.getJSONObject(i));
					// Overwrites any WPID the step carried with the plan's, so every rebuilt step
					// shares the parent id.
					step.setWPID(getWPID());
					GetSteps().add(step);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public String toJson() {
        return toJSON(this).toString();
    }
}
