/*
 * Formats the current time as strings for display and for file names, creating a fresh
 * SimpleDateFormat on each call, so no formatter is shared between threads.
 */
package com.evrelin.main.support.media.rtc.display;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeFormat {

    // 获得系统时间
    public static String formatClockTime() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm-ss", Locale.US);
        return dateFormat.format(date);// HH：24小时制 hh：12小时制
    }

    /**
     * 格式化系统时间，用于文件命名
     */
    public static final String formatDateTime() {
        GregorianCalendar now = new GregorianCalendar();
        SimpleDateFormat sdf;
        /**
         * 注意！
         *
         * USは日本のロケールでの"yyyy年MM月d日"のようなフォーマットができない
         */
        sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        return sdf.format(now.getTime());
    }

}
