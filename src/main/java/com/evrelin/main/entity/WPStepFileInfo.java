/*
 * Bean describing one file entry: user name, file name, creation time, coordinates, remark, type
 * and StepID. Every string starts empty and both ints start at zero. Setters store whatever they
 * are given without checks, so null can still be set.
 */
package com.evrelin.main.entity;

public class WPStepFileInfo {

	private String UserName = "";
	private String FileName = "";
	private String CreateTime = "";
	private String Lat = "";
	private String Lng = "";
	private String Remark = "";
	private int Type = 0;
	private int StepID = 0;

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}

	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}

	public String getLat() {
		return Lat;
	}

	public void setLat(String lat) {
		Lat = lat;
	}

	public String getLng() {
		return Lng;
	}

	public void setLng(String lng) {
		Lng = lng;
	}

	public String getRemark() {
		return Remark;
	}

	public void setRemark(String remark) {
		Remark = remark;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	public int getStepID() {
		return StepID;
	}

	public void setStepID(int stepID) {
		StepID = stepID;
	}

}
