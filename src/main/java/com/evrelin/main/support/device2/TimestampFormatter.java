package com.evrelin.main.support.device2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 时间戳生成工具类
 */
public class TimestampFormatter {

    /**
     * Local time to the second. Locale.US keeps digits ASCII, and the result contains colons. A
     * new formatter is made per call.
     */
    public final static String now() {
        GregorianCalendar calendar = new GregorianCalendar();
        Date date = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
        return formatter.format(date);
    }

}
