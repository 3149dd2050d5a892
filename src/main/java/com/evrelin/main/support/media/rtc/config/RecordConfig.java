/*
 * Holds process-wide recording settings as static fields: storage directories resolved once when
 * the class loads, a default video size and a set of mode flags where exactly one is true after a
 * recognized setMode call. Every directory derives from Util's base path except captureDir, which
 * MediaService supplies; other classes such as the muxer read these fields directly. It also
 * builds video and photo file names from the session user and the current time.
 */
package com.evrelin.main.support.media.rtc.config;

import com.evrelin.core.SessionState;
import com.evrelin.main.support.media.rtc.display.TimeFormat;
import com.evrelin.media.MediaService;
import com.evrelin.util.Util;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 配置信息
 *
 */
public class RecordConfig {
    /**
     * The pattern gives 8 date digits, an underscore, then 6 time digits; Locale.ENGLISH keeps the
     * output the same whatever the device locale.
     */
    public static final DateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

    // 本地保存主目录（流媒体录像）
    public static String captureDir;
    // 截图（含VideoShot目录）
    public static String picturesDir;
    public static String videoShotDir;
    public static String downloadDir;
    public static String fileDir;
    public static String appDir;
    public static String dcimDir;
    // 蓝牙目录
    public static String bluetoothDir;
    // 基本目录
    private static File baseDir;
    static {
        // Runs once, on first use of the class and before the field initializers declared below
        // it, so MediaService and the base path must already be usable at that moment.
        initDirectories();
    }

    public static int videoWidth = 640;
    public static int videoHeight = 480;

    // 工作模式
    public static boolean normalMode = true;
    public static boolean liveMode = false;
    public static boolean videoMode = false;
    public static boolean pictureMode = false;


    /**
     * A recognized code sets exactly one flag true and clears the other three; any other code
     * leaves all four unchanged.
     */
    public static synchronized void setMode(int mode) {
        switch (mode) {
            case 1928:
                normalMode = true;
                liveMode = false;
                pictureMode = false;
                videoMode = false;
                break;
            case 1936:
                normalMode = false;
                liveMode = true;
                pictureMode = false;
                videoMode = false;
                break;
            case 1929:
                normalMode = false;
                liveMode = false;
                pictureMode = false;
                videoMode = true;
                break;
            case 1927:
                normalMode = false;
                liveMode = false;
                pictureMode = true;
                videoMode = false;
                break;
        }
    }



    /**
     * Public, so it can be called again to re-read the base path and ask MediaService for the
     * record directory again.
     */
    public static void initDirectories() {
        baseDir = new File(Util.getMyFileSaveBasePath());
        dcimDir = baseDir + "/DCIM";
        bluetoothDir = baseDir + "/Bluetooth";

        captureDir = MediaService.getInstance().createRecordDirectory();
        picturesDir = baseDir + "/zhdd/Pictures";

        videoShotDir = baseDir + "/zhdd/Pictures/VideoShot";
        downloadDir = baseDir + "/zhdd/Pictures/Download";
        fileDir = baseDir + "/zhdd/File";
        appDir = baseDir + "/zhdd";
    }

    /**
     * 创建视频文件名称
     *
     * @return 命名规则 user_{userId}_yyyy-MM-dd_HH-mm-ss.mp4
     */
    public static String createVideoFileName() {
        // Needs a session with user info present; e.g. user 7 gives user_7_ followed by the
        // TimeFormat.formatDateTime stamp and .mp4.
        int userId = SessionState.getInstance().getUserInfo().getUserID();
        return String.format(Locale.US, "user_%d_%s.mp4", userId, TimeFormat.formatDateTime());
    }

    /**
     * 创建照片文件名称
     *
     * @param moduleName 模块号
     * @param logType    日志类型
     * @return 命名规则 capture_{moduleName}_{logType}_ini.jpg
     */
    public static String createCaptureFileName(String moduleName, String logType) {
        // The last part is always the literal ini, e.g. module A and type B give
        // capture_A_B_ini.jpg.
        return String.format(Locale.US, "capture_%s_%s_%s.jpg", moduleName, logType, "ini");
    }

}
