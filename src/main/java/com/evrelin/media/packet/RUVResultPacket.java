/*
 * Carries the receipt for a video on-demand request from one user to another, holding a numeric
 * result and a channel name, and maps it to and from JSON through Packet's toJSON and toJavaBean
 * helpers.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

/*
 * 视频点播请求回执Packet
 */
public class RUVResultPacket extends Packet
{

	private String  mFromUser = "";      //回执发送方用户
	private String  mToUser = "";       //回执接收方用户
	/**
	 * Unlike the string fields it has no initializer, so it reads 0 until it is set or parsed.
	 */
	private int mResultCode;        //处理结果
	private String mChannelName = "";   //频道名称
	
	public RUVResultPacket()
	{
		
	}
	
	public RUVResultPacket(String FromJson)
	{
		FromJson(FromJson);
	}
	
	public String getFromUser(){return this.mFromUser;}
	public void setFromUser(String FromUser){this.mFromUser = FromUser;}
	
	public String getToUser(){return this.mToUser;}
	public void setToUser(String ToUser){this.mToUser = ToUser;}
	
	public int getResultCode(){return this.mResultCode;}
	public void setResultCode(int ResultCode){this.mResultCode = ResultCode;}
	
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
