/*
 * Asks the receiving user to switch camera during on-demand video, carrying only the requester and
 * recipient accounts, and is serialised with Packet's toJSON and toJavaBean helpers.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

/*
 * 视频点播切换摄像头请求Packet
 */
public class RequestSwitchCameraPacket extends Packet {
	private String mRequestUser = "";   //视频点播请求方用户Account
	private String mToUser = "";        //接收用户account
	
	public RequestSwitchCameraPacket()
	{
		
	}
	
	public RequestSwitchCameraPacket(String FromJson)
	{
		FromJson(FromJson);
	}
	
	public String getRequestUser(){return this.mRequestUser;}
	public void setRequestUser(String RequestUser){this.mRequestUser = RequestUser;}
	
	public String getToUser(){return this.mToUser;}
	public void setToUser(String ToUser){this.mToUser = ToUser;}

	@Override
	public void FromJson(String jsonMsg) {
		try
		{
			// Exceptions are printed and swallowed, so callers get no error signal for malformed
			// JSON.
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
