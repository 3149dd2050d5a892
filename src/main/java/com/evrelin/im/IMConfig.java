/*
 * Reads IM settings. The input type comes from local config storage through ConfigHelper, using
 * the context given to setAppContext. The server address, port, voice length limit and a download
 * URL come from the session's config, with fixed defaults.
 */
package com.evrelin.im;

import android.content.Context;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.util.ConfigHelper;

public class IMConfig extends ConfigHelper
{
	private static Context appContext;

	public static void setAppContext(Context _appContext)
	{
		appContext = _appContext;
	}

	public static int getInputType()
	{
		// The stored text defaults to "0" and is parsed with Integer.parseInt, which throws
		// NumberFormatException if the saved value is not a whole number.
		String value = GetConfigData(appContext, "IMInputype", "0");
		return Integer.parseInt(value);
	}

	public static void setInputType(int type)
	{
		SaveConfigData(appContext, new String[] { "IMInputype" }, new String[] { String.valueOf(type) });
	}

	public static String getServerIP()
	{
		return SessionState.getInstance().getConfigString("IMServerIP", AppConfig.getPttServerIp());
	}

	public static int getServerPort()
	{
		return SessionState.getInstance().getConfigInt("IMServerPort", 8012);
	}

	/**
	 * 获取IM最大语音录制时长
	 * 
	 * @return
	 */
	public static int getVoiceMaxTimes()
	{
		return SessionState.getInstance().getConfigInt("IM_VoiceMaxTimes", 30);
	}

	/**
	 * 获取WPS的下载地址
	 * 
	 * @return
	 */
	public static String getWPSDownloadURL()
	{
		return SessionState.getInstance().getConfigString("IMWPSDownloadURL", "http://kad.www.wps.cn/wps/download/android/kingsoftoffice_2052/moffice_2052_wpscn.apk");
	}

}
