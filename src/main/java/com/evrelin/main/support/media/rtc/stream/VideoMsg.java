/*
 * Holds shared constants for video streams, makes random session numbers, reports the top
 * activity's class name, parses rtsp URLs and sets the global video resolution. unpackStreamURL
 * fills the five public string fields, using setPortAndId to split the text after the host into a
 * port and an id. The fields are never cleared before parsing, so a part missing from a new URL
 * keeps the value from an earlier call. setResolution writes static fields in Config that every
 * reader of Config shares.
 */
package com.evrelin.main.support.media.rtc.stream;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.evrelin.main.support.media.rtc.video.config.Config;

import java.security.SecureRandom;
import java.util.List;

public class VideoMsg {
    protected static final String TAG = "Video";
    protected static final byte MSG_VERSION = 1;
    public static final byte  QUALITY_BEST   = 3;
    public static final byte  QUALITY_CLEAR  = 2;
    public static final byte  QUALITY_SMOOTH = 1;
    public static final byte  QUALITY_LOCAL_DEFAULT = 0;
    public static final byte  PROTOCOL_TCP     = 0;



    public static final byte TYPE_UNKNOWN      = -1;
    public static final byte TYPE_RT_STREAM    = 0 ;//Real time stream
    public static final byte TYPE_VIDEO_CONFERENCE  = 1;//Video Conference
    public static final byte TYPE_EMERGENCY_STREAM  = 3;//Emergency stream

    public static final String PUSH_URL = "video-push-url";

    private static final SecureRandom SESSION_RANDOM = new SecureRandom();

    /**
     * nextInt's bound is exclusive, so the session number falls in 0 to 1999999.
     */
    protected int genRandomSession() { return SESSION_RANDOM.nextInt(2000000); }

    /**
     * Reads the top activity of the most recently running task and returns null when no task is
     * reported; on newer Android releases getRunningTasks only reports the caller's own tasks.
     */
    public String getTopActivityClassName(Context context) {

        String className = null;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
                .getRunningTasks(1);

        if (runningTaskInfo != null && !runningTaskInfo.isEmpty()) {
            ComponentName topActivity = runningTaskInfo.get(0).topActivity;
            String packageName = topActivity.getPackageName();
            className = topActivity.getClassName();
        }
        return className;
    }

    /**
     * Filled by unpackStreamURL; the empty defaults remain until a URL supplies that part.
     */
    public String userName = "";
    public String password = "";
    public String strIp = "";
    public String strPort = "";
    public String strId = "";

    /**
     * Splits an rtsp URL of the form rtsp://user:password@ip:port/id into
     * userName, password, strIp, strPort and strId.
     */
    public  void unpackStreamURL(String str){

        if(str.startsWith("rtsp")){
            if(str.contains("@")){
                String[] mid = str.split("@");
                if(mid!=null){
                    if(mid.length==2){
                            if (mid[1].length()>=14 || mid[0].indexOf("/", mid[0].indexOf("//") + 2) < 0){
                                String[] subUser = mid[0].split(".//");
                                if(subUser.length==2){
                                    // Credentials are set only when exactly one colon is present,
                                    // so a password containing ":" leaves both fields unchanged.
                                    String[] subPass= subUser[1].split(":");
                                    if(subPass.length==2){
                                        userName = subPass[0];
                                        password = subPass[1];
                                    }
                                }
                                String[] ip = mid[1].split(":");
                                if(ip.length==2){
                                    strIp = ip[0];
                                    setPortAndId(ip[1]);
                                }
                            }else{
                                String[] str1 = str.split(".//");
                                if(str1.length==2)
                                    {
                                        String[] ip = str1[1].split(":");
                                        strIp = ip[0];
                                        int iIndex = ip[1].indexOf("/");
                                        strPort = ip[1].substring(0,iIndex);
                                        strId = ip[1].substring(iIndex+1,ip[1].length());
                                    }
                            }
                    }else{
                        int iIndex = str.indexOf("@");
                        String str1 = str.substring(0,iIndex);
                        String str2 = str.substring(iIndex+1,str.length());

                        String[] subUser = str1.split(".//");
                        if(subUser.length==2){
                            String[] subPass= subUser[1].split(":");
                            if(subPass.length==2){
                                userName = subPass[0];
                                password = subPass[1];
                            }
                        }
                        String[] ip = str2.split(":");
                        if(ip.length==2){
                            strIp = ip[0];
                            setPortAndId(ip[1]);
                        }

                    }
                }else{
                    System.out.println("invalid string. @ split result is null");
                }
            }else{
                String[] reStr = str.split(".//");
                if(reStr.length==2){
                    String[] subName = reStr[1].split(":");
                    if(subName.length>=2){
                        strIp = subName[0];
                        setPortAndId(subName[1]);
                    }else{
                        setPortAndId(subName[0]);
                        strIp = strPort;
                        strPort = "";
                    }
                }
            }

        }else{
            System.out.println("invalid string. string not start with rtsp");
        }
    }

    private void setPortAndId(String s) {
        // Splits at the first "/", so later slashes stay in strId; with no slash the whole text is
        // the port and the id is empty.
        int iIndex = s.indexOf("/");
        if (iIndex < 0) {
            strPort = s;
            strId = "";
        } else {
            strPort = s.substring(0, iIndex);
            strId = s.substring(iIndex + 1);
        }
    }
    /**
     * Codes 9 to 11 give portrait sizes, with height above width. Every other code, including 0
     * and negatives, falls back to 640x480, the same size as code 3.
     */
    public static void setResolution(byte uiType){
        switch (uiType){
            case 1:
                Config.VIDEO_WIDTH = 320;
                Config.VIDEO_HEIGHT =  240;
                break;
            case 2:
                Config.VIDEO_WIDTH = 480;
                Config.VIDEO_HEIGHT =  320;
                break;
            case 3:
                Config.VIDEO_WIDTH = 640;
                Config.VIDEO_HEIGHT =  480;
                break;
            case 4:
                Config.VIDEO_WIDTH = 720;
                Config.VIDEO_HEIGHT =  480;
                break;
            case 5:
                Config.VIDEO_WIDTH = 800;
                Config.VIDEO_HEIGHT =  480;
                break;
            case 6:
                Config.VIDEO_WIDTH = 800;
                Config.VIDEO_HEIGHT = 600;
                break;
            case 7:
                Config.VIDEO_WIDTH = 1280;
                Config.VIDEO_HEIGHT = 720;
                break;
            case 8:
                Config.VIDEO_WIDTH = 1920;
                Config.VIDEO_HEIGHT = 1080;
                break;
            case 9:
                Config.VIDEO_WIDTH = 480;
                Config.VIDEO_HEIGHT = 640;
                break;
            case 10:
                Config.VIDEO_WIDTH = 600;
                Config.VIDEO_HEIGHT = 800;
                break;
            case 11:
                Config.VIDEO_WIDTH = 720;
                Config.VIDEO_HEIGHT = 1280;
                break;
            default:
                Config.VIDEO_WIDTH = 640;
                Config.VIDEO_HEIGHT =  480;
                break;

        }
    }
}
