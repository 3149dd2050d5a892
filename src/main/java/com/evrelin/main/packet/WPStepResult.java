/*
 * Holds one captured result of a step: its capture kind, content, coordinates as strings, upload
 * flags, capture time and an optional thumbnail. Equality and hashing use only the numeric ID.
 */
package com.evrelin.main.packet;

import android.graphics.Bitmap;

public class WPStepResult
{

	private int mID = 0;
	private int mstepID = 0;
	/**
	 * Capture kind code; the comment below lists codes 1 to 5, and getWorkWayDes turns them into
	 * labels.
	 */
	private int mWorkWay = 0;
//	1：图片；2：录像；3：录音；4：文字；5：nfc
	private String mContent = "";
	private String Lat = "";
	private String Lng = "";
	/**
	 * Upload state is kept in two flags: one for finished and one for in progress.
	 */
	private boolean mIsUpload = false;
	private boolean mIsUploading = false;
	private String mTakeTime = "";

	public int getID()
	{
		return mID;
	}

	public void setID(int pKey)
	{
		mID = pKey;
	}

	public int getStepID()
	{
		return mstepID;
	}

	public void setStepID(int pValue)
	{
		this.mstepID = pValue;
	}


	public int getWorkWay()
	{//	1：图片；2：录像；3：录音；4：文字；5：NFC
		return mWorkWay;
	}

	public void setWorkWay(int pStandardFrequency)
	{
		this.mWorkWay = pStandardFrequency;
	}

	/**
	 * Any code outside 1 to 5, including the default 0, gives an empty label.
	 */
	public String getWorkWayDes()
	{
		switch (mWorkWay)
		{
			case 1:
				return "图片";
			case 2:
				return "录像";
			case 3:
				return "录音";
			case 4:
				return "文字";
			case 5:
				return "NFC";
			default:
				return "";
		}
	}

	public String getContent()
	{
		return mContent;
	}

	public void setContent(String pValue)
	{
		this.mContent = pValue;
	}

	public String getLat()
	{
		return Lat;
	}

	public void setLat(String lat)
	{
		Lat = lat;
	}

	public String getLng()
	{
		return Lng;
	}

	public void setLng(String lng)
	{
		Lng = lng;
	}

	public boolean getIsUpload()
	{
		return mIsUpload;
	}

	public void setIsUpload(boolean pValue)
	{
		mIsUpload = pValue;
	}

	public boolean getIsUploading()
	{
		return mIsUploading;
	}

	public void setIsUploading(boolean pValue)
	{
		mIsUploading = pValue;
	}

	public String getTakeTime()
	{
		return this.mTakeTime;
	}

	public void setTakeTime(String pValue)
	{
		mTakeTime = pValue;
	}

	//	缩略图
	private Bitmap mThumbnail;

	public Bitmap getThumbnail()
	{
		return mThumbnail;
	}

	public void setThumbnail(Bitmap pBitmap)
	{
		mThumbnail = pBitmap;
	}

	/**
	 * Two results count as equal when their IDs match, whatever their content. Because mID starts
	 * at 0, results whose ID was never set all equal one another.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof WPStepResult))
		{
			return false;
		}
		WPStepResult that = (WPStepResult) obj;
		if (this.mID == that.getID())
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the ID, so equal objects share a hash code.
	 */
	@Override
	public int hashCode()
	{
		return mID;
	}
}
