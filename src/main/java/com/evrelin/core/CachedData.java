/*
 * Holds process-wide state gathered after login in one lazily created instance: PTT groups and org
 * tree, PTT key and web button configs, upload picture types, server system settings and device
 * flags. Callers reach it through getInstance and read or change the returned lists directly. The
 * case type and level lists are static, so they live outside the instance and survive reset. The
 * logged-in user is not stored here but read from SessionState.
 */
package com.evrelin.core;

import android.text.TextUtils;

import com.evrelin.core.entity.DictValue;
import com.evrelin.core.entity.GroupOrg;
import com.evrelin.core.entity.MainBtnWeb;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PTTKey;
import com.evrelin.core.entity.UploadPicType;
import com.evrelin.core.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CachedData {
	private volatile boolean mIsLogined = false;
	private static volatile CachedData mCachedData;
	private static Object syncobj=new Object();
	private List<UploadPicType> muploadpictypes=new ArrayList<UploadPicType>();
	private List<PTTGroup> mpttgroups=new ArrayList<PTTGroup>();
	private List<GroupOrg> mpttgrouporgs=new ArrayList<GroupOrg>();
	private List<GroupOrg> mpttgrouporgtree=new ArrayList<GroupOrg>();
	private List<PTTKey> mPTTKeyByServerList= new ArrayList<PTTKey>();//获取的配置PTT按键列表
	private List<MainBtnWeb> mMaiBtnWebs=new ArrayList<MainBtnWeb>();//web Main按钮
	private Map msyssetingmap;//服务器系统设置
    private boolean mUsbCameraConnected = false;
    private boolean mVideoRecordRunning = false;

	private static List<DictValue> mCaseTypes = null;
	private static List<DictValue> mCaseLevels = null;

	private CachedData()
	{
	}
	public static CachedData getInstance()
	{
		// Double-checked locking: the volatile field lets this unlocked check skip the lock once
		// the instance exists, and the second check inside stops two threads from each building
		// one.
		if(mCachedData==null)
		{
			synchronized (syncobj)
			{
				if(mCachedData==null)
				{
					mCachedData= new CachedData();
				}
			}
		}
		return mCachedData;
	}
	/**
	 * Later getInstance calls get the fresh instance, while references fetched earlier still point
	 * at the old object and its data.
	 */
	public void reset(){mCachedData = new CachedData();}

    public void setIsLogined(boolean isLogined){
        if (mIsLogined != isLogined)
		{
			mIsLogined = isLogined;
		}
    }
	public boolean getIsLogined(){return mIsLogined;};

	// The logged-in user is the one the login stored in SessionState.
	public UserInfo getLoginUserInfo(){return SessionState.getInstance().getUserInfo();}
	public List<PTTGroup> getPttGroups(){return mpttgroups;}
    /**
     * Linear scan returning the first group whose ID matches, or null when none does or the list
     * is empty.
     */
    public PTTGroup getPttGroup(int groupId)
	{

		for (int i=0;i<this.mpttgroups.size();i++) {
			if (this.mpttgroups.get(i).getID()==groupId)

			{
				return this.mpttgroups.get(i);
			}
		}
		return null;
	}
	public List<GroupOrg> getPttGroupOrgs(){return mpttgrouporgs;}
	public List<GroupOrg> getPttGroupOrgTree(){return mpttgrouporgtree;}

	public Map getSysSetting(){return msyssetingmap;}
	public void setSysSetting(Map map){msyssetingmap=map;}
	/**
	 * Returns the default when no map has been set, the key is empty or the key is absent; a
	 * present key returns its value's string form.
	 */
	public String getSysSettingStringValue(String key,String defaultvalue){
		if(msyssetingmap!=null)
		{
			if(!TextUtils.isEmpty(key))
			{
				if(msyssetingmap.containsKey(key))
					return msyssetingmap.get(key).toString();
			}

		}
		return defaultvalue;
	}
	public int getSysSettingIntValue(String key,int defaultvalue){
		if(msyssetingmap!=null)
		{
			if(!TextUtils.isEmpty(key))
			{
				if(msyssetingmap.containsKey(key))
					return Integer.parseInt(msyssetingmap.get(key).toString());
			}

		}
		return defaultvalue;
	}
	public void setSysSettingValue(String key,String value){
		// Does nothing until setSysSetting has supplied a map, so values can't be added before the
		// server settings arrive.
		if(msyssetingmap!=null)
		{
			if(!TextUtils.isEmpty(key))
			{
				msyssetingmap.put(key,value);
			}

		}
	}
	public List<PTTKey> getPTTKeySetting(){return mPTTKeyByServerList;};//PTT按键配置
	public List<MainBtnWeb> getMaiBtnWebs(){return mMaiBtnWebs;};

	public List<UploadPicType> getUploadPicTypes(){return muploadpictypes;};
	public void setUploadPicTypes(List<UploadPicType> types){muploadpictypes=types;}

	public static List<DictValue> getCaseTypes(){return mCaseTypes;}
	public static void setCaseTypes(List<DictValue> types){mCaseTypes = types;}

	public static List<DictValue> getCaseLevels(){return mCaseLevels;}
	public static void setCaseLevels(List<DictValue> levels){mCaseLevels = levels;}

	public boolean getUsbCameraConnected(){return mUsbCameraConnected;}
    public void setUsbCameraConnected(boolean connected){mUsbCameraConnected = connected;}

	public void setVideoRecordRunning(boolean isRunning){mVideoRecordRunning = isRunning;}
	public boolean getVideoRecordRunning(){return mVideoRecordRunning;}
}
