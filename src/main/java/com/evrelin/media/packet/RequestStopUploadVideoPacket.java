/*
 * Asks the receiving user to stop an on-demand video upload, naming the requester by account and
 * numeric ID, and converts to and from JSON via Packet's toJSON and toJavaBean helpers.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

/*
 * 点播视频终止请求Packet
 */
public class RequestStopUploadVideoPacket extends Packet
{

	private String  mRequestUser = "";      //视频点播请求方用户Account
	private  int mRequestUserID = 0;       //视频点播请求方用户ID
	private String mToUser = "";        //接收用户account
	
	public RequestStopUploadVideoPacket()
	{
		
	}
	
	public RequestStopUploadVideoPacket(String FromJson)
	{
		FromJson(FromJson);
	}
	
	public String getRequestUser(){return this.mRequestUser;}
	public void setRequestUser(String RequestUser){this.mRequestUser = RequestUser;}
	
	public int getRequestUserID(){return this.mRequestUserID;}
	public void setRequestUserID(int RequestUserID){this.mRequestUserID = RequestUserID;}
	
	public String getToUser(){return this.mToUser;}
	public void setToUser(String ToUser){this.mToUser = ToUser;}

	@Override
	public void FromJson(String jsonMsg) {
		try
		{
			// A parse failure is only printed, and the constructor still returns, with the initial
			// empty strings and zero ID wherever nothing was set.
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
