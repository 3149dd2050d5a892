/*
 * Represents a call request from a caller to a called party, carrying names, call type and channel
 * details, and serialises it to and from JSON with Packet's toJSON and toJavaBean helpers. The
 * TYPE_ constants give the numeric call types, 1 to 3, that CallType holds. Outgoing requests are
 * filled through the setters and then passed to toJson, and incoming text goes to the String
 * constructor.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

import java.io.Serializable;

/*
 * 呼叫请求Packet
 */
public class CallRequestPacket extends Packet implements Serializable
{
	public static final int TYPE_IPCALL = 1; // IP对讲呼叫
	public static final int TYPE_STREAM = 2;// 实时视频流呼叫
	public static final int TYPE_VIDEO_CHAT = 3;// 视频聊天请求
	
	public CallRequestPacket()
	{
		
	}
	
	public CallRequestPacket(String jsonMsg)
	{
		// Field initializers such as the empty CallerName run before this body, so they act as
		// defaults and do not overwrite what FromJson parses.
		FromJson(jsonMsg);
	}
	
	
	private String CallerId;      //呼叫者ID
	private String CallerName = "";    //呼叫者姓名
	private String CalledId;      //被呼叫者ID
	private String CalledName = "";    //被呼叫者姓名
	private int CallType;          //呼叫类型 1:语音对讲 2:视频点播 3:视频
	private String ChannelKey;     //频道Key
	private String ChannelName;    //频道名称
	
	public String getCallerId() {
		return CallerId;
	}
	public void setCallerId(String callerId) {
		CallerId = callerId;
	}
	public String getCallerName() {
		return CallerName;
	}
	public void setCallerName(String callerName) {
		CallerName = callerName;
	}
	public String getCalledId() {
		return CalledId;
	}
	public void setCalledId(String calledId) {
		CalledId = calledId;
	}
	public String getCalledName() {
		return CalledName;
	}
	public void setCalledName(String calledName) {
		CalledName = calledName;
	}
	public int getCallType() {
		return CallType;
	}
	public void setCallType(int callType) {
		CallType = callType;
	}
	public String getChannelName() {
		return ChannelName;
	}
	public void setChannelName(String channelName) {
		ChannelName = channelName;
	}

	@Override
	public String toJson() {
		return toJSON(this).toString();
	}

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

	
	
}
