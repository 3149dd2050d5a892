/*
 * Models a call-cancel message as a bean that converts to and from JSON through the toJSON and
 * toJavaBean helpers inherited from Packet. Senders fill it through the setters and call toJson,
 * and receivers pass the JSON text to the String constructor.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

import java.io.Serializable;

/*
 * 呼叫取消Packet
 */
public class CallCancelPacket extends Packet implements Serializable
{
	private String CallerId; //呼叫者ID
	private String CalledId; //被呼叫者ID
	private int CallType;    //呼叫类型 1:语音对讲 2:视频点播 3:视频
	private String ChannelName; //频道名称
	public String ChannelKey;
	
	public CallCancelPacket()
	{
		
	}
	
	public CallCancelPacket(String jsonMsg)
	{
		FromJson(jsonMsg);
	}
	
	public String getCallerId() {
		return CallerId;
	}
	public void setCallerId(String callerId) {
		CallerId = callerId;
	}
	public String getCalledId() {
		return CalledId;
	}
	public void setCalledId(String calledId) {
		CalledId = calledId;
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
			// Any exception from parsing is printed and swallowed, so callers get no signal of bad
			// input and the object may still hold its default field values.
			toJavaBean(this, jsonMsg);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}

	
	
}
