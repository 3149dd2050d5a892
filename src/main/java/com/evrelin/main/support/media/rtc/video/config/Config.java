/*
 * Holds the video module's static settings: preference key names, storage directories, the default
 * capture size and frame rate, and the current screen orientation. The directories are built when
 * the class loads and again each time refreshPath is called. They come from a base save path and
 * the media service's video folder. Orientation is kept as four flags that updateMyDisplayStatus
 * changes together. The class also builds file names for recordings and screenshots, and converts
 * between resolution strings and one-byte codes 1 to 8.
 */
package com.evrelin.main.support.media.rtc.video.config;

import com.evrelin.core.CachedData;
import com.evrelin.main.support.media.rtc.video.util.TimeManager;
import com.evrelin.media.MediaService;
import com.evrelin.util.Util;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Config {
    public static final String PREF_NAME = "easy_pref";
    public static final String PREF_SERVER_IP = "serverIp";
    public static final String PREF_SERVER_PORT = "serverPort";
    public static final String PREF_STREAM_ID = "streamId";
    public static final String PREF_K_RESOLUTION = "k_resolution";
    public static final String PREF_AUTO_ORIENTATION_SWITCH = "auto-orientation-switch";

    /**
     * The pattern gives year, month and day, then an underscore, then 24-hour time down to
     * seconds, with English locale rules.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

    /**
     * This field and the PATH_ strings below are null until refreshPath runs, which happens in the
     * static initializer.
     */
    private static File FILE_DIR;
    public static String PATH_DEFAULT_MEDIA_DIR;
    public static String PATH_VIDEO_RECORD_DIR;
    public static String PATH_PICTURE_DIR;
    public static String PATH_VIDEO_SCREENSHOT_DIR;
    public static String PATH_DEFAULT_DIR;

    public static String PATH_FILE_DOWNLOAD_DIR;

    public static String PATH_DEFAULT_Bluetooth;

    public static String PATH_PICTURE_DOWNLOAD_DIR;

    public static final int TYPE_CYCLE_SWITCH_CAMERA = 0x0101;
    public static final int CYCLE_SWITCH_CAMERA_FOR_C350 = 0x0201;
    public static final int EXTERNAL_CAMERA_ID = 2;

    public static final int VIDEO_INIT_WIDTH = 640;
    public static final int VIDEO_INIT_HEIGHT = 480;
    /**
     * These start at 640x480 and can be changed at runtime, unlike the INIT constants.
     */
    public static int VIDEO_WIDTH = VIDEO_INIT_WIDTH;
    public static int VIDEO_HEIGHT = VIDEO_INIT_HEIGHT;

    public static final int DEFAULT_FRAMERATE = 24;
    public static final int ORIENTATION_PORTRAIT_UP = 0x0788;
    public static final int ORIENTATION_PORTRAIT_DOWN = 0x0790;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 0x0789;
    public static final int ORIENTATION_LANDSCAPE_LEFT = 0x0787;

    /**
     * After updateMyDisplayStatus runs with a known code, exactly one of these flags is true. At
     * start the flags say portrait up.
     */
    public static boolean isPortrait_up = true;
    public static boolean isPortrait_down = false;
    public static boolean isLandscape_right = false;
    public static boolean isLandscape_left = false;

    /**
     * An orientation value that matches none of the four codes leaves all flags unchanged.
     * Synchronization keeps two callers from mixing their flag updates.
     */
    public static synchronized void updateMyDisplayStatus(int orientation) {
        switch (orientation) {
            case ORIENTATION_PORTRAIT_UP:
                isPortrait_up = true;
                isPortrait_down = false;
                isLandscape_left = false;
                isLandscape_right = false;
                break;
            case ORIENTATION_PORTRAIT_DOWN:
                isPortrait_up = false;
                isPortrait_down = true;
                isLandscape_left = false;
                isLandscape_right = false;
                break;
            case ORIENTATION_LANDSCAPE_LEFT:
                isPortrait_up = false;
                isPortrait_down = false;
                isLandscape_left = true;
                isLandscape_right = false;
                break;
            case ORIENTATION_LANDSCAPE_RIGHT:
                isPortrait_up = false;
                isPortrait_down = false;
                isLandscape_left = false;
                isLandscape_right = true;
                break;
        }
    }

    static {
        // Runs on first use of the class, so Util and MediaService must already be able to answer
        // at that point.
        refreshPath();
    }

    /**
     * Call this again when the base save path changes. Paths read earlier keep their old values.
     */
    public static void refreshPath() {
        FILE_DIR = new File(Util.getMyFileSaveBasePath());
        // Concatenating the File uses its path string, giving the base path followed by the
        // subfolder.
        PATH_DEFAULT_MEDIA_DIR = FILE_DIR + "/DCIM";
        PATH_DEFAULT_Bluetooth = FILE_DIR + "/Bluetooth";

        // Unlike the other directories, this one is taken from MediaService and is not built under
        // the base path.
        PATH_VIDEO_RECORD_DIR = MediaService.getInstance().getVideoFilePath();
        PATH_PICTURE_DIR = FILE_DIR + "/zhdd/Pictures";
        PATH_VIDEO_SCREENSHOT_DIR = FILE_DIR + "/zhdd/Pictures/VideoShot";
        PATH_PICTURE_DOWNLOAD_DIR = FILE_DIR + "/zhdd/Pictures/Download";
        PATH_FILE_DOWNLOAD_DIR = FILE_DIR + "/zhdd/File";
        PATH_DEFAULT_DIR = FILE_DIR + "/zhdd";
    }


    /**
     * Needs a logged-in user. For user 42 this gives "user_42_" followed by TimeManager's current
     * time string and ".mp4".
     */
    public static String getFileNameForVideo() {
        int userID = CachedData.getInstance().getLoginUserInfo().getUserID();
        return String.format(Locale.US, "user_%d_%s.mp4", userID, TimeManager.getDateNowTime());
    }

    public static String getFileNameForVideoShot(String sendUserName, String mUserName) {
        // The last part is always "ini", so the same pair of names always gives the same file
        // name, for example "capture_a_b_ini.jpg".
        return String.format(Locale.US, "capture_%s_%s_%s.jpg", sendUserName, mUserName, "ini");
    }

    /**
     * Maps eight "WxH" strings to codes 1 to 8 in ascending size. A null argument throws, because
     * switching on a String calls its hashCode.
     */
    public static byte getResolutionCode(String resolution) {
        byte code;
        switch (resolution) {
            case "320x240":
                code = 1;
                break;
            case "480x320":
                code = 2;
                break;
            case "640x480":
                code = 3;
                break;
            case "720x480":
                code = 4;
                break;
            case "800x480":
                code = 5;
                break;
            case "800x600":
                code = 6;
                break;
            case "1280x720":
                code = 7;
                break;
            case "1920x1080":
                code = 8;
                break;

            default:
                // Any unknown size falls back to code 1, so
                // getResolutionStr(getResolutionCode("1024x768")) returns "320x240", not the
                // input.
                code = 1;
                break;
        }
        return code;
    }

    /**
     * Inverse of getResolutionCode for codes 1 to 8. Any other byte gives "unknown".
     */
    public static String getResolutionStr(byte code) {
        String resolution;
        switch (code) {
            case 1:
                resolution = "320x240";
                break;
            case 2:
                resolution = "480x320";
                break;
            case 3:
                resolution = "640x480";
                break;
            case 4:
                resolution = "720x480";
                break;
            case 5:
                resolution = "800x480";
                break;
            case 6:
                resolution = "800x600";
                break;
            case 7:
                resolution = "1280x720";
                break;
            case 8:
                resolution = "1920x1080";
                break;

            default:
                resolution = "unknown";
                break;
        }
        return resolution;
    }
}
