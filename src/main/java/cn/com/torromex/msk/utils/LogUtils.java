package cn.com.torromex.msk.utils;

import android.util.Log;

/**
 * 手机盾模块日志，标签SCCA
 */
public class LogUtils {
    private static final String TAG = "SCCA";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
