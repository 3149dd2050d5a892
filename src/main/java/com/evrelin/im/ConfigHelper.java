/*
 * Extends the shared ConfigHelper with IM settings. The input type is read and written through the
 * inherited GetConfigData and SaveConfigData using a static Context. Server address, port, voice
 * limit and the WPS download URL come from CachedData system settings, with a fallback passed in
 * each call.
 */
package com.evrelin.im;

import android.content.Context;

import com.evrelin.core.CachedData;

public class ConfigHelper extends  com.evrelin.util.ConfigHelper {
    public static final String Config_Key_IMServerIP = "IMServerIP";

    public static final String Config_Key_IMServerPort = "IMServerPort";

    public static final String Config_Key_IMWPSDownloadURL = "IMWPSDownloadURL";

    public static final String Config_Key_IMVoiceMaxTimes = "IM_VoiceMaxTimes";

    public static final String Config_Key_IMInputype = "IMInputype";

    private static Context mcontext;

    /**
     * Must be called before GetIMInputType or SaveIMInputType, because both pass this context to
     * the base class.
     */
    public static void setContext(Context context){
        mcontext = context;
    }

    public static int GetIMInputType(){
        String v = GetConfigData(mcontext,Config_Key_IMInputype,"0"); //默认为0
        // The stored string defaults to "0"; a non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(v);
    }

    public static void SaveIMInputType(int InputType){
        SaveConfigData(mcontext,new String[]{Config_Key_IMInputype}, new String[]{String.valueOf(InputType)});
    }

    public static String getIMServerIP(){
        return CachedData.getInstance().getSysSettingStringValue(Config_Key_IMServerIP, com.evrelin.core.AppConfig.getPttServerIp());
    }

    public static int getIMServerPort(){
        return CachedData.getInstance().getSysSettingIntValue(Config_Key_IMServerPort,8012);
    }

    public static int getIMMaxVoiceTimes(){
        return CachedData.getInstance().getSysSettingIntValue(Config_Key_IMVoiceMaxTimes,30);
    }

    public static String getWPSDownloadURL(){
        return CachedData.getInstance().getSysSettingStringValue(Config_Key_IMWPSDownloadURL,"http://kad.www.wps.cn/wps/download/android/kingsoftoffice_2052/moffice_2052_wpscn.apk");
    }
}
