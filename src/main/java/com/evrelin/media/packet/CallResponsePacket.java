/*
 * Carries the called party's answer to a call request, with the same caller, called party, type
 * and channel fields plus an AnswerType, and converts it to and from JSON via Packet's toJSON and
 * toJavaBean helpers. Fill it through the setters before toJson, or pass received JSON text to the
 * String constructor.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

import java.io.Serializable;

/*
 * 呼叫应答Packet
 */
public class CallResponsePacket extends Packet implements Serializable{
	private String CallerId; //呼叫者ID
	private String CallerName = ""; //呼叫者姓名
	private String CalledId; //被呼叫者ID
	private String CalledName = ""; //被呼叫者姓名
	private int CallType;    //呼叫类型 1:语音对讲 2:视频点播 3:视频
	private String ChannelKey;//频道Key
	private String ChannelName; //频道名称
	/**
	 * No answer codes are defined in this class, and the value stays 0 until it is set or parsed.
	 */
	private int AnswerType;  //应答方式
	
	public CallResponsePacket()
	{
		
	}
	
	public CallResponsePacket(String jsonStr)
	{
		FromJson(jsonStr);
	}
	
	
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
	public int getAnswerType() {
		return AnswerType;
	}
	public void setAnswerType(int answerType) {
		AnswerType = answerType;
	}

	@Override
	public String toJson() {
		return toJSON(this).toString();
	}

	@Override
	public void FromJson(String jsonMsg) {
		try
		{
			// Any parse exception is printed and swallowed, so a malformed message still yields an
			// object instead of an error.
			toJavaBean(this, jsonMsg);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}

	
	
}
