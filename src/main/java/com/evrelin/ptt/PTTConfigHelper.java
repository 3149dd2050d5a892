/*
 * Reads PTT audio and speech settings from the cached system settings by key, falling back to a
 * default when a setting is absent. The two Speex getters also replace values outside their
 * accepted set with a fixed fallback.
 */
package com.evrelin.ptt;

import com.evrelin.core.CachedData;

public class PTTConfigHelper {
	//流接收超时时间
	public static final String Config_Key_ReceiveAmrTimeout="ReceiveAmrTimeout";
	//语音话权超时时间
	public static final String Config_Key_PttSpeekTimeout="PttSpeekTimeout";
	//speex编码压缩级别
	public static final String Config_Key_SpeexCompression="SpeexCompression";
	//speex编码质量
	public static final String Config_Key_SpeexQuality="SpeexQuality";
	
	private static int mReceiveAmrTimeOut=10;//接收语音流超时等待时长
	private static int mPttSpeekTimeOut=60;//按住说话时长
	
	/*返回接收语音流超时等待时长*/
	public static int getReceiveAmrTimeOut(){
		// The fallback is the 10 held in mReceiveAmrTimeOut.
		return CachedData.getInstance().getSysSettingIntValue(Config_Key_ReceiveAmrTimeout, mReceiveAmrTimeOut);
	}
	
	/*返回按住说话时长*/
	public static int getPttSpeekTimeOut(){
		// The fallback here is the literal 300, not the 60 held in mPttSpeekTimeOut.
		return CachedData.getInstance().getSysSettingIntValue(Config_Key_PttSpeekTimeout, 300);
	}
	
	/*返回speex编码压缩级别*/
	public static int getSpeexCompression(){
		int mSpeexCompression=CachedData.getInstance().getSysSettingIntValue(Config_Key_SpeexCompression, 1);
		// Only compression levels 1, 2, 4, 6 and 8 are accepted; for example, 3 becomes 1.
		if (mSpeexCompression!=1 && mSpeexCompression!=2 && mSpeexCompression!=4 && mSpeexCompression!=6 && mSpeexCompression!=8){
			mSpeexCompression=1;
		}
		return mSpeexCompression;
	}
	
	/*返回speex编码质量*/
	public static int getSpeexQuality(){
		int mSpeexQuality=CachedData.getInstance().getSysSettingIntValue(Config_Key_SpeexQuality, 10);
		// Quality outside 0 to 10, e.g. 12 or -1, becomes 10.
		if (mSpeexQuality<0 || mSpeexQuality>10){
			mSpeexQuality=10;
		}
		return mSpeexQuality;
	}

}
