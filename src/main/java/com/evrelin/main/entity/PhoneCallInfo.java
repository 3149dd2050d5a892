/*
 * Bean for one phone call entry: user and department ids, names, number, time, call type, file
 * name and coordinates, each behind an unchecked getter and setter. String fields start empty,
 * while UserID and DepartID fall back to Java's default of zero.
 */
package com.evrelin.main.entity;

public class PhoneCallInfo {

	private int UserID;
	private String PersonName = "";
	private int DepartID;
	private String UserName = "";
	private String PhoneNum = "";
	private String Time = "";
	private int CallType = 0;
	private String mfilename = "";
	private String Lat = "";
	private String Lng = "";

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public String getPersonName() {
		return PersonName;
	}

	public void setPersonName(String personName) {
		PersonName = personName;
	}

	public int getDepartID() {
		return DepartID;
	}

	public void setDepartID(int departID) {
		DepartID = departID;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getPhoneNum() {
		return PhoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		PhoneNum = phoneNum;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}

	/**
	 * getType and setType map to the CallType field.
	 */
	public int getType() {
		return CallType;
	}

	public void setType(int type) {
		CallType = type;
	}

	/**
	 * Capitalised GetFileURL and SetFileURL read and write mfilename; unlike AudioRecord, this
	 * class has no lower-case getFileURL.
	 */
	public String GetFileURL() {
		return mfilename;
	}

	public void SetFileURL(String mfilename) {
		this.mfilename = mfilename;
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

	public PhoneCallInfo() {
	}

}
