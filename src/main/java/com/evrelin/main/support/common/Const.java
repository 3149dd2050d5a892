/*
 * Shared constants: location codes, a timeout, an IM message type, preference key names and two
 * date formats.
 */
package com.evrelin.main.support.common;

import java.text.SimpleDateFormat;

public interface Const {

    int LOCATION_MODE_HIGH_ACCURACY = 1;
    int LOCATION_TYPE_BAIDU = 1;
    int LOCATION_TYPE_AMAP = 4;
    int ALERT_TIMEOUT_TIMER = 25000;

    // IM Message type
    int IM_MESSAGE_TYPE_GPS_FILE = 100;

    String KEY_LAST_LOGON_ACCOUNT = "last-account";
    String KEY_LAST_LOGON_ID = "last-id";
    String KEY_ADAPT_CTCHAT = "adp-ctchat";
    String KEY_USE_EXT_SDCARD = "ext-sd";

    /**
     * This formats as yyyyMMdd. SimpleDateFormat is not thread-safe, so concurrent use of these
     * shared instances needs outside synchronization.
     */
    SimpleDateFormat DateFormatHHMMDD = new SimpleDateFormat(
            "yyyyMMdd");

    SimpleDateFormat DateFormatFull = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
}
