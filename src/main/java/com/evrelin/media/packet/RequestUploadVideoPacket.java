/*
 * Requests an on-demand video upload from a user, giving the requester's account and ID, the
 * recipient, a force flag and the channel name, and converts to and from JSON with Packet's toJSON
 * and toJavaBean helpers. Build it empty and use the setters before toJson, or pass received JSON
 * to the String constructor.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

/*
 * 点播视频请求Packet
 */
public class RequestUploadVideoPacket extends Packet
{

	private String  mRequestUser = "";      //视频点播请求方用户Account
	private  int mRequestUserID = 0;       //视频点播请求方用户ID
	private String mToUser = "";        //接收用户account
	private boolean mIsForce = false;         //是否强制
	private String mChannelName = "";   //视频点播频道名称
	
	public RequestUploadVideoPacket()
	{
		
	}
	
	public RequestUploadVideoPacket(String FromJson)
	{
		// Field initializers, including mIsForce = false, run before this call, so they serve as
		// defaults that FromJson may overwrite.
		FromJson(FromJson);
	}
	
	public String getRequestUser(){return this.mRequestUser;}
	public void setRequestUser(String RequestUser){this.mRequestUser = RequestUser;}
	
	public int getRequestUserID(){return this.mRequestUserID;}
	public void setRequestUserID(int RequestUserID){this.mRequestUserID = RequestUserID;}
	
	public String getToUser(){return this.mToUser;}
	public void setToUser(String ToUser){this.mToUser = ToUser;}
	
	public boolean getIsForce(){return this.mIsForce;}
	public void setIsForce(boolean IsForce){this.mIsForce = IsForce;}
	
	public String getChannelName(){return this.mChannelName;}
	public void setChannelName(String ChannelName){this.mChannelName = ChannelName;}

	@Override
	public void FromJson(String jsonMsg) {
		try
		{
			toJavaBean(this, jsonMsg);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public String toJson() {
        return toJSON(this).toString();
	}
}
