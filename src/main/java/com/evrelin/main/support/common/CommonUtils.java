/*
 * Groups static helpers: device-model checks against a model string read once from Build.MODEL,
 * timestamp formatting, screen and bitmap helpers, camera and Bluetooth headset queries, and hex
 * dumps of byte or short buffers. The model checks build on each other; for example, isSmallScreen
 * ORs five of them. formatTimestamp chooses its pattern through isSameDay, within24Hours and
 * within365Days.
 */
package com.evrelin.main.support.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Read once when the class loads. Every model check below compares against this value, and the
     * contains checks are case-sensitive while the equalsIgnoreCase ones are not.
     */
    private static final String MODEL = android.os.Build.MODEL;

    private static final String DEVICE_A3 = "A3";
    private static final String DEVICE_JP_A3 = "K801"; // 日本版A3型号跟这台设备型号一致
    private static final String DEVICE_JP_A3_2 = "Ctyon-A3";
    private static final String DEVICE_VIVO_V2002A = "V2002A";
    private static final String DEVICE_DATANG_T32 = "DATANG T32"; // 大唐T32
    private static final String DEVICE_DATANG_T32_2 = "T32"; // 大唐T32
    private static final String DEVICE_DATANG_T32_3 = "D11"; // 大唐T32
    private static final String DEVICE_S1 = "SHUGUO S1"; // 书果S1
    private static final String DEVICE_B5 = "B5";
    private static final String DEVICE_YSF = "YSF";

    private static final String B5 = "B5";
    private static final String T80 = "T80";

    public static boolean isB5() {
        return MODEL.equalsIgnoreCase(B5);
    }

    public static boolean isSmallScreen() {
        return isB5() || isRecorderA3() || isJpA3() || isDaTangT32() || isSmallScreenWithMainBtn();
    }

    public static boolean isSilentModel() {
        return isDaTangT32();
    }

    public static boolean isSmallScreenWithMainBtn() {
        return isYSF();
    }

    public static boolean isRecorderA3() {
        return MODEL.equalsIgnoreCase(DEVICE_A3);
    }

    // 日本版本的A3型号跟DEVICE_JP_A3型号一致
    public static boolean isJpA3() {
        // Case handling differs between the clauses: "a3" fails here yet passes isRecorderA3,
        // while "XA3" passes here through contains.
        return MODEL.equalsIgnoreCase(DEVICE_JP_A3) || MODEL.equalsIgnoreCase(DEVICE_JP_A3_2) || MODEL.contains(DEVICE_A3);
    }

    public static boolean isShuGuoS1() {
        // The contains clause matches S1 anywhere in the model, so the exact comparison only adds
        // spellings of DEVICE_S1 in other letter cases.
        return MODEL.equalsIgnoreCase(DEVICE_S1) || MODEL.contains("S1");
    }

    public static boolean isVivoV2002A() {
        return MODEL.equalsIgnoreCase(DEVICE_VIVO_V2002A) || MODEL.contains("V2002");
    }

    public static boolean isVIVO() {
        return Build.MANUFACTURER.equalsIgnoreCase("vivo");
    }

    public static boolean isG01A() {
        return MODEL.equals("G01A");
    }

    public static boolean isDaTangT32() {
        // The substring clauses make this broad: any model containing T32 or D11 counts, such as
        // D110, while X10 must match exactly.
        return MODEL.equalsIgnoreCase(DEVICE_DATANG_T32) || MODEL.contains(DEVICE_DATANG_T32_2)
                || MODEL.contains(DEVICE_DATANG_T32_3)
                || MODEL.equals("X10");
    }

    /**
     * 是否使用 VOICE_COMMUNICATION 通道，目前只有V2002A使用
     */
    public static boolean isUseVoiceCallChannel() {
        return isVivoV2002A();
    }

    public static boolean isMicOnlySupportOneAudioRecord() {
        return false;
    }

    public static boolean isXiaoMi5S() {
        return MODEL.equals("MI 5s");
    }

    // 是否是nokia X系列
    public static boolean isNokiaXX() {
        return MODEL.contains("TA-") || MODEL.contains("X6");
    }

    public static boolean isT80() {
        return MODEL.contains(T80);
    }

    public static boolean isHuaweiMateXX() {
        return MODEL.contains("BLA-") || MODEL.contains("MHA-");
    }

    public static boolean isHuawei() {
        return Build.BRAND.equals("HUAWEI");
    }

    public static boolean isYSF() {
        return MODEL.equals(DEVICE_YSF);
    }

    // 判断字符串是否为整数
    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        // The sign is optional and is followed by zero or more digits. So "-12" matches and "1.5"
        // does not, but "", "+" and "-" also match, and 99999999999 matches although it overflows
        // int.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Times from today show as HH:mm:ss. Times within 365 days before now, or any time after now
     * on another day, show as month, day and time. Older times show as yyyy/MM/dd HH:mm, in the
     * default time zone with Locale.PRC. within365Days already accepts every case within24Hours
     * does. A timestamp 40 minutes before midnight, formatted just after midnight, fails isSameDay
     * and gets the month-day form.
     */
    public static String formatTimestamp(long timestamp) {
        Calendar currentTime = Calendar.getInstance();

        Calendar timeForTimeIntervalMessage = Calendar.getInstance();
        timeForTimeIntervalMessage.clear();
        timeForTimeIntervalMessage.setTimeInMillis(timestamp);

        String dateFormat = "yyyy/MM/dd HH:mm";

        if (isSameDay(timeForTimeIntervalMessage, currentTime)) {
            dateFormat = "HH:mm:ss";
        } else if (within24Hours(timeForTimeIntervalMessage, currentTime) || within365Days(timeForTimeIntervalMessage, currentTime)) {
            dateFormat = "MM月dd日 HH:mm:ss";
        }

        Date temp_date = new Date(timestamp);
        return new SimpleDateFormat(dateFormat, Locale.PRC).format(temp_date);
    }

    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        // Compares calendar fields, not elapsed time, so 23:59 and 00:01 on consecutive days are
        // different days; a null argument gives false.
        return calendar1 != null &&
                calendar2 != null &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean within24Hours(Calendar checkDate, Calendar currentTime) {
        // 判断是否在24小时内
        return checkDate != null &&
                currentTime != null &&
                (currentTime.getTimeInMillis() - checkDate.getTimeInMillis() <= 24 * 3600 * 1000);
    }

    public static boolean within365Days(Calendar checkDate, Calendar currentTime) {
        // 判断是否在一年内
        return checkDate != null &&
                currentTime != null &&
                (currentTime.getTimeInMillis() - checkDate.getTimeInMillis() <= 365 * 24 * 3600 * 1000L);
    }

    public static int getStatusHeight(Context context) {
        int statusHeight = -1;
        try {
            // Finds the internal dimen resource id by reflection, then converts that dimension to
            // pixels; any failure, such as an absent field, leaves the -1 result.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    public static int dipToPixels(Context context, int dipValue) {
        if (context == null) {
            return 0;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Multiplies by the display density and truncates: 10 dip at density 2.75 gives 27.5,
        // which is returned as 27.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static Bitmap readBitmap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and keeps no alpha channel.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        // The stream is closed in finally whether decoding returns a bitmap, returns null or
        // throws; a failure to close is only printed.
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isSingleCamera() {
        return Camera.getNumberOfCameras() == 1;
    }

    public static boolean isBluetoothHeadSetPlug() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        // Only a fully connected headset profile counts; connecting or disconnecting states return
        // false, as does a device with no Bluetooth adapter.
        if (BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
            return true;
        }
        return false;
    }

    public static String dumpBuf(final byte[] btData) {
        if (btData == null)
            return "";

        // Formatter prints a negative byte as its unsigned value without padding: -1 gives 0xff
        // and 5 gives 0x5. The short overload below prints -1 as 0xffff.
        String str = String.format(Locale.US, "(%d): ", btData.length);
        for (int i = 0; i < btData.length; i++) {
            str += String.format(Locale.US, "0x%x ", btData[i]);
        }
        return str;
    }

    public static String dumpBuf(final short[] btData) {
        if (btData == null)
            return "";

        String str = String.format(Locale.US, "(%d): ", btData.length);
        for (int i = 0; i < btData.length; i++) {
            str += String.format(Locale.US, "0x%x ", btData[i]);
        }
        return str;
    }

    public static String dumpBuf(final byte[] btData, int dump_length) {
        if (btData == null)
            return "";

        String str = String.format(Locale.US, "(%d): ", btData.length);
        // The header still shows the full length, while only min(dump_length, length) bytes
        // follow, without the 0x prefix; a dump_length of zero or less gives just the header.
        for (int i = 0; i < dump_length && i < btData.length; i++) {
            str += String.format(Locale.US, "%x ", btData[i]);
        }
        return str;
    }

    public static String dumpBuf(final byte[] btData, int offset, int maxlen) {
        String str = "";
        // maxlen is an exclusive end index, not a count: with length 4, offset 1 and maxlen 3,
        // bytes 1 and 2 are dumped, each padded like 0x05. An offset at or past maxlen gives an
        // empty string, and this overload adds no length header.
        if (btData == null || btData.length < offset || btData.length < maxlen)
            return str;
        for (int i = offset; i < maxlen; i++) {
            str += String.format(Locale.US, "0x%02x ", btData[i]);
        }
        return str;
    }
}
