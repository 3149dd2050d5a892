/*
 * Formats the current time in the default time zone as text that uses hyphens instead of colons.
 */
package com.evrelin.main.support.media.rtc.video.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 *所有所需时间相关的转换工具
 */
public class TimeManager {
    /**
     * 获取当前时间
     */
    public static String getCurrentHourMinute() {
        Date date = new Date();
        // For example, 14:05:09 becomes "14-05-09"; Locale.US keeps ASCII digits.
        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss", Locale.US);
        return sdf.format(date);
    }


    /**
     * 获取当前时刻（精确到秒）
     */
    public static final String getDateNowTime() {

        GregorianCalendar gd = new GregorianCalendar();
        // Date and time are joined by an underscore; a new formatter per call avoids sharing
        // SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        return sdf.format(gd.getTime());
    }
}
