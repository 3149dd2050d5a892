/*
 * Reads talk settings from the session config by key, falling back to fixed defaults and replacing
 * Speex values outside their allowed sets with the defaults.
 */
package com.evrelin.ptt;

import com.evrelin.core.SessionState;

public class PttConfig {
	private static int defaultReceiveTimeout = 10;
	private static int defaultSpeekTimeout = 60;
	/**
	 * 接收语音超时时长
	 */
	public static int getReceiveAmrTimeout(){
		return SessionState.getInstance().getConfigInt("ReceiveAmrTimeout", defaultReceiveTimeout);
	}
	/**
	 * 群组对讲的最长发送时间
	 */
	public static int getPttSpeekTimeout() {
		return SessionState.getInstance().getConfigInt("PttSpeekTimeout", 300);
	}
	/**
	 * Speex压缩级别，仅允许1、2、4、6、8
	 */
	public static int getSpeexCompression(){
		int val = SessionState.getInstance().getConfigInt("SpeexCompression", 1);
		// For example, a stored 3 or 5 yields 1.
		if(val==1||val==2||val==4||val==6||val==8)
			return val;
		return 1;//非法值时使用默认值
	}
	/**
	 * Speex品质级别，取值0-10，超出范围时返回10
	 */
	public static int getSpeexQuality() {
		int val = SessionState.getInstance().getConfigInt("SpeexQuality",10);
		// For example, a stored -1 or 12 yields 10.
		if(val>=0&&val<=10)
			return val;
		return 10; 
	}
}
