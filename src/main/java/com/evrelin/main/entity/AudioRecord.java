/*
 * Holds one audio recording's metadata and upload state as plain get/set pairs, with no validation
 * or logic. Strings start empty and ints start at zero, so a new instance returns no nulls until a
 * setter is given one.
 */
package com.evrelin.main.entity;

public class AudioRecord {
	private int ID=0;	
	private String Name="";
	private String Time="";	
	private int mduration=0;	
	private String mfilename="";
	private String Lat="";
	private String Lng="";
	private int UpLoadCount=0;
	private int UpLoadStatus=0;	
	/**
	 * Public as well as reachable through its getter and setter, so it can be changed without
	 * going through setUpLoadProgress.
	 */
	public int UpLoadProgress=0;
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	
	public String getTime() {
		return Time;
	}
	public void setTime(String time) {
		Time = time;
	}
	
	public int getDuration() {
		return mduration;
	}
	public void setDuration(int mduration) {
		this.mduration = mduration;
	}
	
	/**
	 * getFileURL and setFileURL read and write mfilename; no other field is touched.
	 */
	public String getFileURL() {
		return mfilename;
	}
	public void setFileURL(String mfilename) {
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
	
	public int getUpLoadCount() {
		return UpLoadCount;
	}

	public void setUpLoadCount(int upLoadCount) {
		UpLoadCount = upLoadCount;
	}

	public int getUpLoadStatus() {
		return UpLoadStatus;
	}

	public void setUpLoadStatus(int upLoadStatus) {
		UpLoadStatus = upLoadStatus;
	}

	public int getUpLoadProgress() {
		return UpLoadProgress;
	}

	public void setUpLoadProgress(int upLoadProgress) {
		UpLoadProgress = upLoadProgress;
	}

	public AudioRecord() {		
	}
}
