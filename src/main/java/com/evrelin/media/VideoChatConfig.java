package com.evrelin.media;

import com.evrelin.core.CachedData;
import com.evrelin.core.AppConfig;

/**
 * Video settings. Most getters re-read the system settings held by CachedData on every call,
 * falling back to a default when the key is missing. The upload month and count are stored on the
 * device through AppConfig.
 */
public class VideoChatConfig {
    public static final String Config_Key_Video_BitRate = "Video_BitRate";
    public static final String Config_Key_Video_PicCompressRate = "Pic_CompressRate";
    public static final String Config_Key_Video_Width = "Video_Width";
    public static final String Config_Key_Video_Height = "Video_Height";
    public static final String Config_Key_Pic_Width = "Pic_Width";
    public static final String Config_Key_Pic_Height = "Pic_Height";
    public static final String Config_Key_Video_FenBianLvType = "Video_FenBianLvType";
    public static final String Config_Key_Video_FrameRate = "Video_FrameRate";
    public static final String Config_Key_Video_FileMaxLength = "Video_FileMaxLength";
    public static final String Config_Key_Video_MaxRecordTime = "Video_MaxRecordTime";
    private static final int Video_BitRate_Default = 1024 * 512;
    private static int mVideo_BitRate = 0;
    private static int mPic_Width = 480;
    private static int mPic_Height = 720;
    private static int mPic_CompressRate = 50;
    private static int mVideo_Width;
    private static int mVideo_Height;
    private static int mVideo_FenBianLvType = 43;//当前分辨率类型
    private static int mVideo_uploadtimes = 0;//video_uploadtimes
    private static int mVideo_FileMaxLength;
    private static int mVideo_MaxUploadTimes_PerMonth;
    private static final int Video_Width_Default = 1280;
    private static final int Video_Height_Default = 720;
    private static final int Video_FileMaxLength_Default = 500;
    private static final int Video_MaxRecordTime_Default = 36000;
    private static final int Video_MaxUploadTimes_PerMonth_Default = 1000;
    private static boolean mIsVideoChating = false;
    private static String mCurrentVideoChatUserAccount = "";
    private static int mVideo_MaxRecordTime = 0;
    public static final String Config_Key_Video_Agora_App_ID = "Agora_App_ID";//声网ID
    private static int mRealTimeVideo_UploadTime = 30;//实时录像数据上传时间默认30秒
    public static final String Config_Key_Video_MaxUploadTimes = "Video_MaxUploadTimes_PerMonth";
    public static final String Config_Key_Video_UploadTimes = "video_uploadtimes";//上传次数
    public static final String Config_Key_Video_UploadMonth = "video_uploadmonth";//计算月份
    public static final String Config_Key_RecordVideoEnable = "ServerRecordVideo";//服务器录像开关
    public static final String Config_Key_VideoCallType = "VideoCallType";
    public static final String Config_Key_VideoUploadNeedAsk = "VideoUploadNeedAsk";
    public static final String Config_Key_VideoRecordAutoOffScreen = "VideoRecordAutoOffScreen";
    public static final String Config_Key_AudioEnableWhenVideoMonitor = "AudioEnableWhenVideoMonitor";
    public static final String Config_Key_VideoRecordKeyServerIP = "VideoRecordKeyServerIP";
    public static final String Config_Key_VideoRecordKeyServerPort = "VideoRecordKeyServerPort";
    public static final String Config_Key_Video_RecordFenDuanTime = "Video_RecordFenDuanTime";
    public static final String Config_Key_RealTimeVideo_UploadTime = "RealTimeVideo_UploadTime";
    public static final String Config_Key_WaitWifiForUpload = "WaitWifiForUpload";


    private static boolean mRecordVideoEnable = false;
    private static int mVideoRecordKeyServerPort=12918;
    private static String mVideoRecordKeyServerIP="203.0.113.10";

    /**
     * Only the value 1 means wait for Wi-Fi; a missing key reads as 0, which is false.
     */
    public static boolean isWifiUploadOnly(){
        return CachedData.getInstance().getSysSettingIntValue(Config_Key_WaitWifiForUpload,0) == 1;
    }
    public static int getVideoResolutionType() {
        return CachedData.getInstance().getSysSettingIntValue(Config_Key_Video_FenBianLvType, 50);
    }

    public static int getRealTimeVideo_UploadTime() {
        // When unset, this falls back to 30 * 60 = 1800.
        return CachedData.getInstance().getSysSettingIntValue(Config_Key_RealTimeVideo_UploadTime, 30 * 60);
    }

    /**
     * The chatting flag and current peer account exist only in static memory, so each new process
     * starts with false and "".
     */
    public static boolean isVideoChatting() {
        return mIsVideoChating;
    }

    public static void setVideoChatting(boolean isvideochating) {
        mIsVideoChating = isvideochating;
    }

    public static String getCurrentVideoChatUserAccount() {
        return mCurrentVideoChatUserAccount;
    }

    public static void setCurrentVideoChatUserAccount(String videochatwithmewithuserAcct) {
        mCurrentVideoChatUserAccount = videochatwithmewithuserAcct;
    }

    /**
     * Flags are stored as strings and only an exact "1" is true, so "true" or " 1" read as false.
     * RecordVideoEnable, VideoRecordAutoOffScreen and AudioEnableWhenVideoMonitor default to
     * false.
     */
    public static boolean isServerRecordVideo() {
        return "1".equals(CachedData.getInstance().getSysSettingStringValue(Config_Key_RecordVideoEnable, "0"));
    }

    /**
     * VideoCallType and VideoUploadNeedAsk default to true when the key is missing.
     */
    public static boolean isVideoCallType() {
        return "1".equals(CachedData.getInstance().getSysSettingStringValue(Config_Key_VideoCallType, "1"));
    }

    public static boolean isUploadNeedAsk() {
        return "1".equals(CachedData.getInstance().getSysSettingStringValue(Config_Key_VideoUploadNeedAsk, "1"));
    }

    public static boolean isAutoOffScreen() {
        return "1".equals(CachedData.getInstance().getSysSettingStringValue(Config_Key_VideoRecordAutoOffScreen, "0"));
    }
    public static boolean getAudioEnableWhenVideoMonitor() {
        return "1".equals(CachedData.getInstance().getSysSettingStringValue(Config_Key_AudioEnableWhenVideoMonitor, "0"));
    }

    public static String getRecordServerIp() {
        // The default address and port apply only when their keys are missing from the system
        // settings.
        return  CachedData.getInstance().getSysSettingStringValue(Config_Key_VideoRecordKeyServerIP, "203.0.113.20");
    }

    public static int getRecordServerPort() {
        return  CachedData.getInstance().getSysSettingIntValue(Config_Key_VideoRecordKeyServerPort, 18191);
    }

    public static int getVideo_FileMaxLength() {
        return CachedData.getInstance().getSysSettingIntValue(Config_Key_Video_FileMaxLength, Video_FileMaxLength_Default);
    }

    public static int getMaxRecordTime() {
        return CachedData.getInstance().getSysSettingIntValue(Config_Key_Video_MaxRecordTime, Video_MaxRecordTime_Default);
    }

    public static int getVideo_RecordFenDuanTime() {
        return CachedData.getInstance().getSysSettingIntValue(Config_Key_Video_RecordFenDuanTime, 600);
    }

    /**
     * "0" is returned when no month has been saved yet.
     */
    public static String getVideo_UploadMonth() {
        return AppConfig.getConfigString(Config_Key_Video_UploadMonth, "0");
    }

    public static void setVideo_UploadMonth(String month) {
        AppConfig.saveConfigValues(new String[]{Config_Key_Video_UploadMonth}, new String[]{month});
    }

    /**
     * The count is cached after the first positive read. A stored 0 is re-read on every call. A
     * non-numeric stored value makes parseInt throw NumberFormatException.
     */
    public static int getVideo_UploadTimes() {
        if (mVideo_uploadtimes <= 0) {
            mVideo_uploadtimes = Integer.parseInt(AppConfig.getConfigString(Config_Key_Video_UploadTimes, "0"));
        }
        return mVideo_uploadtimes;
    }

    /**
     * Updates the cache and the stored value together, so later reads agree.
     */
    public static void setVideo_UploadTimes(int video_uploadtimes) {
        mVideo_uploadtimes = video_uploadtimes;
        AppConfig.saveConfigValues(new String[]{Config_Key_Video_UploadTimes}, new String[]{String.valueOf(mVideo_uploadtimes)});
    }

    public static int getVideo_MaxUploadTimes() {
        // 1000 uploads per month when unset.
        return CachedData.getInstance().getSysSettingIntValue(Config_Key_Video_MaxUploadTimes, Video_MaxUploadTimes_PerMonth_Default);
    }
}
