/*
 * Status record of a PID, a GID and a stat code that converts to and from JSON through the
 * JSONConvert base helpers. The string constructor fills the fields through FromJson. A malformed
 * string only prints a stack trace and leaves the fields at zero.
 */
package com.evrelin.ptt.entity;

import com.evrelin.util.JSONConvert;

public class UserStatus extends JSONConvert {
	public UserStatus(){		
	}
	public UserStatus(String json){
		FromJson(json);
	}
	private int mPID;
	public int getPID() {
		return mPID;
	}
	public void setPID(int pID) {
		mPID = pID;
	}
	
	private int mGID;
	public int getGID() {
		return mGID;
	}
	public void setGID(int gID) {
		mGID = gID;
	}
	
	private int mStat;
	public int getStat() {
		return mStat;
	}
	public void setStat(int stat) {
		mStat = stat;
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
    public String toJson() {
            return toJSON(this).toString();
    }
}
