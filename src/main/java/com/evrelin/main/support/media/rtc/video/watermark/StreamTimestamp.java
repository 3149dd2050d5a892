/*
 * Renders the current date and time as a row of 16-byte glyph bitmaps and paints it into a raw
 * frame through AsciiWaterMark or AsciiBoldWaterMark. getCurrentTimeBytes formats one Date per
 * field, asks each field getter for its glyph bytes and joins them with the LINE, SPACE and COLON
 * separator tables into a 304-byte array. Each getter caches its formatted text and glyph bytes in
 * static fields and rebuilds only when that text changes, so within one second no glyphs are
 * rebuilt. A change of bold mode clears every cached text so that all fields rebuild in the new
 * weight.
 */
package com.evrelin.main.support.media.rtc.video.watermark;

import com.evrelin.main.support.media.rtc.video.watermark.ascii.AsciiLib;
import com.evrelin.main.support.media.rtc.video.watermark.ascii.AsciiWaterMark;
import com.evrelin.main.support.media.rtc.video.watermark.asciibold.AsciiBoldWaterMark;
import com.evrelin.main.support.media.rtc.video.watermark.asciibold.AsciiLibBold;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StreamTimestamp {
    /**
     * These tables are replaced with bold glyphs when bold is requested, and restored from the
     * regular copies below for non-bold calls.
     */
    private static byte[] COLON = {0, 0, 0, 0, 0, 0, 3, 12, 3, 12, 0, 0, 0, 0, 0, 0};
    private static byte[] LINE = {0, 0, 0, -128, 0, -128, 0, -128, 0, -128, 0, -128, 0, -128, 0, -128};
    private static byte[] SPACE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * These final copies are never reassigned, so non-bold calls can restore the separators after
     * bold tables replaced them.
     */
    private static final byte[] COLON_REGULAR = {0, 0, 0, 0, 0, 0, 3, 12, 3, 12, 0, 0, 0, 0, 0, 0};
    private static final byte[] LINE_REGULAR = {0, 0, 0, -128, 0, -128, 0, -128, 0, -128, 0, -128, 0, -128, 0, -128};
    private static final byte[] SPACE_REGULAR = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Holds the bold mode the field caches were built in. It starts false, so the first bold call
     * clears them.
     */
    private static boolean sIsBoldCached;

    /**
     * Glyph caches at 16 bytes per digit: the year holds 64 bytes and the other date fields 32.
     * sResolutionBytes holds the joined resolution row.
     */
    private static byte[] sYearBytes;
    private static byte[] sMonthBytes;
    private static byte[] sDayBytes;
    private static byte[] sHourBytes;
    private static byte[] sMinuteBytes;
    private static byte[] sSecondsBytes;
    private static byte[] sResolutionBytes;

    /**
     * Locale.US keeps the output to ASCII digits, and the fields follow the JVM default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT_YEAR = new SimpleDateFormat("yyyy", Locale.US);
    private static final SimpleDateFormat DATE_FORMAT_MONTH = new SimpleDateFormat("MM", Locale.US);
    private static final SimpleDateFormat DATE_FORMAT_DAY = new SimpleDateFormat("dd", Locale.US);
    private static final SimpleDateFormat DATE_FORMAT_HOUR = new SimpleDateFormat("HH", Locale.US);
    private static final SimpleDateFormat DATE_FORMAT_MINUTE = new SimpleDateFormat("mm", Locale.US);
    private static final SimpleDateFormat DATE_FORMAT_SECONDS = new SimpleDateFormat("ss", Locale.US);

    /**
     * Each value is -1 until the first call formats that field.
     */
    private static int sYear = -1;
    private static int sMonth = -1;
    private static int sDay = -1;
    private static int sHour = -1;
    private static int sMinute = -1;
    private static int sSeconds = -1;

    /**
     * Holds the last formatted text per field, which is the cache key for its glyphs. An empty
     * string never matches a formatted value, so the first call and any call after a bold switch
     * always rebuild.
     */
    private static String strYear = "";
    private static String strMonth = "";
    private static String strDay = "";
    private static String strHour = "";
    private static String strMinute = "";
    private static String strSeconds = "";

    /**
     * Dimensions behind sResolutionBytes, -1 until the row is first built.
     */
    private static int sWidth = -1;
    private static int sHeight = -1;

    /**
     * Origin is (24,24), or (8,8) when either side is 320, so a 320x240 frame and a 1280x320 frame
     * both get the small margin. The glyph row is built with the same isBoldFont as the painter
     * chosen below, so glyph bytes and painter always agree on weight.
     */
    public static void paintTimestamp(byte[] srcData, int srcWidth, int srcHeight, boolean isBoldFont, boolean isOfVerticalScreen,byte cameraOri) {
        int x = 24;
        int y = 24;
        if (srcWidth == 320 || srcHeight == 320) {
            x = 8;
            y = 8;
        }

        byte[] bytes = getCurrentTimeBytes(isBoldFont);
        if(isBoldFont){
            AsciiBoldWaterMark.paintFontMarkOnStream(srcData, bytes, x, y, srcWidth, srcHeight,isOfVerticalScreen);
        }else{
            AsciiWaterMark.paintFontMarkOnStream(srcData, bytes, x, y, srcWidth, srcHeight, isOfVerticalScreen);
        }
    }

    /**
     * Builds a row of SPACE, the width digits, the bytes from AsciiLibBold.getAlphaXBytes and the
     * height digits; the alphaX bytes come from the bold library in both modes. The cached row is
     * reused when one exists and either the width or the height equals the last call's. Otherwise
     * both dimensions are recorded and the row is rebuilt. For 640x480 the row is 16 + 48 +
     * alphaX.length + 48 bytes.
     */
    private static byte[] getResolutionBytes(int srcWidth, int srcHeight, boolean isBoldFont) {
        if (((srcWidth == sWidth) || (srcHeight == sHeight)) && (sResolutionBytes != null)) {
            return sResolutionBytes;
        }
        sWidth = srcWidth;
        sHeight = srcHeight;

        // SPACE is whichever separator table the last getCurrentTimeBytes call installed, bold or
        // regular.
        byte[] spaceBytes = SPACE;
        byte[] widthBytes = findBytesForInteger(srcWidth, isBoldFont);

        byte[] alphaX = AsciiLibBold.getAlphaXBytes();
        byte[] heightBytes = findBytesForInteger(srcHeight, isBoldFont);
        int length = spaceBytes.length + widthBytes.length + alphaX.length + heightBytes.length;

        sResolutionBytes = new byte[length];
        int i = 0;
        // fill start
        System.arraycopy(spaceBytes, 0, sResolutionBytes, i, spaceBytes.length);
        i += spaceBytes.length;
        // fill widthBytes
        System.arraycopy(widthBytes, 0, sResolutionBytes, i, widthBytes.length);
        i += widthBytes.length;
        // fill alphaX
        System.arraycopy(alphaX, 0, sResolutionBytes, i, alphaX.length);
        i += alphaX.length;
        // fill heightBytes
        System.arraycopy(heightBytes, 0, sResolutionBytes, i, heightBytes.length);

        return sResolutionBytes;
    }

    /**
     * Converts an integer to its decimal digit glyphs, 16 bytes each at offset k*16 (k<<4), so
     * 1280 gives four glyphs in 64 bytes. A negative number reaches Integer.valueOf with a minus
     * sign and throws NumberFormatException.
     */
    private static byte[] findBytesForInteger(int i, boolean isBoldFont) {
        String str = String.valueOf(i);
        byte[] bytes;
        int length = str.length();
        if (length > 0) {
            bytes = new byte[length << 4];
            for (int k = 0; k < length; k++) {
                int digital = Integer.valueOf(str.substring(k, k + 1));
                byte[] timestampBytes = isBoldFont ? AsciiLibBold.getNumberFontBytes(digital) : AsciiLib.getNumberFontBytes(digital);
                System.arraycopy(timestampBytes, 0, bytes, k << 4, 16);
            }
        } else {
            bytes = SPACE;
        }
        return bytes;
    }

    private static byte[] getCurrentTimeBytes(boolean isBoldFont) {
        byte[] yearBytes;
        byte[] monthBytes;
        byte[] dayBytes;
        byte[] hourBytes;
        byte[] minutesBytes;
        byte[] secondsBytes;


        // One Date is shared by all six getters, so the fields cannot straddle a second or
        // midnight boundary between calls.
        Date date = new Date();
        // Clearing the cached text must happen before the getters run; otherwise digits built in
        // the old weight would be reused until each field next changes.
        if (isBoldFont != sIsBoldCached) {
            sIsBoldCached = isBoldFont;
            strYear = "";
            strMonth = "";
            strDay = "";
            strHour = "";
            strMinute = "";
            strSeconds = "";
        }
        yearBytes = getYearBytes(date, isBoldFont);
        monthBytes = getMonthBytes(date, isBoldFont);
        dayBytes = getDayBytes(date, isBoldFont);
        hourBytes = getHourBytes(date, isBoldFont);
        minutesBytes = getMinutesBytes(date, isBoldFont);
        secondsBytes = getSecondsBytes(date, isBoldFont);
        // Separator tables are swapped after the field getters and before the copies, so the row
        // and any later getResolutionBytes call use the current weight.
        if (isBoldFont) {
            LINE = AsciiLibBold.getLineBytes();
            SPACE = AsciiLibBold.getSpaceBytes();
            COLON = AsciiLibBold.getColonBytes();
        } else {
            LINE = LINE_REGULAR;
            SPACE = SPACE_REGULAR;
            COLON = COLON_REGULAR;
        }

        // The 19 glyphs at 16 bytes each sum to 304 bytes. The fill below assumes each separator
        // table is 16 bytes and each field array has its full size.
        int LENGTH =
                16 * 4 // yearBytes
                        + 16 // LINE
                        + 16 * 2 // monthBytes
                        + 16 // LINE
                        + 16 * 2 // dayBytes
                        + 16 // SPACE
                        + 16 * 2 // hourBytes
                        + 16 // COLON
                        + 16 * 2 // minutesBytes
                        + 16 // COLON
                        + 16 * 2; // secondsBytes

        // A fresh array is made on each call, so cached field arrays can be overwritten later
        // without touching a row already handed to the painter.
        byte[] ret = new byte[LENGTH];
        int i = 0;
        // fill yearBytes
        System.arraycopy(yearBytes, 0, ret, i, yearBytes.length);
        i += yearBytes.length;
        // fill LINE
        System.arraycopy(LINE, 0, ret, i, LINE.length);
        i += LINE.length;
        // fill monthBytes
        System.arraycopy(monthBytes, 0, ret, i, monthBytes.length);
        i += monthBytes.length;
        // fill LINE
        System.arraycopy(LINE, 0, ret, i, LINE.length);
        i += LINE.length;
        // fill dayBytes
        System.arraycopy(dayBytes, 0, ret, i, dayBytes.length);
        i += dayBytes.length;
        // fill SPACE
        System.arraycopy(SPACE, 0, ret, i, SPACE.length);
        i += SPACE.length;
        // fill hourBytes
        System.arraycopy(hourBytes, 0, ret, i, hourBytes.length);
        i += hourBytes.length;
        // fill COLON
        System.arraycopy(COLON, 0, ret, i, COLON.length);
        i += COLON.length;
        // fill minutesBytes
        System.arraycopy(minutesBytes, 0, ret, i, minutesBytes.length);
        i += minutesBytes.length;
        // fill COLON
        System.arraycopy(COLON, 0, ret, i, COLON.length);
        i += COLON.length;
        // fill secondsBytes
        System.arraycopy(secondsBytes, 0, ret, i, secondsBytes.length);
        return ret;
    }

    /**
     * Year glyphs are written at byte offsets 0, 16, 32 and 48. The cache key is the formatted
     * text, which the caller clears when isBoldFont changes.
     */
    private static byte[] getYearBytes(Date date, boolean isBoldFont) {
        String str = DATE_FORMAT_YEAR.format(date);
        boolean isChanged = false;
        if (!str.equals(strYear)) {
            strYear = str;
            isChanged = true;
        }

        if (isChanged) {
            sYear = Integer.valueOf(str);
            // A new zeroed array is made on each change. If the formatted year is not four digits,
            // the copies are skipped and the array stays all zero.
            sYearBytes = new byte[16 * 4];

            int length = str.length();
            if (length == 4) {
                String strOne = str.substring(0, 1);
                String strTwo = str.substring(1, 2);
                String strThree = str.substring(2, 3);
                String strFour = str.substring(3, 4);

                int iOne = Integer.valueOf(strOne);
                int iTwo = Integer.valueOf(strTwo);
                int iThree = Integer.valueOf(strThree);
                int iFour = Integer.valueOf(strFour);

                byte[] yearOne = isBoldFont ? AsciiLibBold.getNumberFontBytes(iOne) : AsciiLib.getNumberFontBytes(iOne);
                byte[] yearTwo = isBoldFont ? AsciiLibBold.getNumberFontBytes(iTwo) : AsciiLib.getNumberFontBytes(iTwo);
                byte[] yearThree = isBoldFont ? AsciiLibBold.getNumberFontBytes(iThree) : AsciiLib.getNumberFontBytes(iThree);
                byte[] yearFour = isBoldFont ? AsciiLibBold.getNumberFontBytes(iFour) : AsciiLib.getNumberFontBytes(iFour);
                System.arraycopy(yearOne, 0, sYearBytes, 0, yearOne.length);
                System.arraycopy(yearTwo, 0, sYearBytes, 16, yearTwo.length);
                System.arraycopy(yearThree, 0, sYearBytes, 16 * 2, yearThree.length);
                System.arraycopy(yearFour, 0, sYearBytes, 16 * 3, yearFour.length);
            }
        }
        return sYearBytes;
    }

    /**
     * Same scheme as the year, with two digits at offsets 0 and 16: "07" yields glyphs 0 and 7. A
     * fresh array is made on each change.
     */
    private static byte[] getMonthBytes(Date date, boolean isBoldFont) {
        String str = DATE_FORMAT_MONTH.format(date);
        boolean isChanged = false;
        if (!str.equals(strMonth)) {
            strMonth = str;
            isChanged = true;
        }

        if (isChanged) {
            sMonth = Integer.valueOf(str);
            sMonthBytes = new byte[16 * 2];

            int length = str.length();
            if (length == 2) {
                String strOne = str.substring(0, 1);
                String strTwo = str.substring(1, 2);
                int iOne = Integer.valueOf(strOne);
                int iTwo = Integer.valueOf(strTwo);

                byte[] monthOne = isBoldFont ? AsciiLibBold.getNumberFontBytes(iOne) : AsciiLib.getNumberFontBytes(iOne);
                byte[] monthTwo = isBoldFont ? AsciiLibBold.getNumberFontBytes(iTwo) : AsciiLib.getNumberFontBytes(iTwo);
                System.arraycopy(monthOne, 0, sMonthBytes, 0, monthOne.length);
                System.arraycopy(monthTwo, 0, sMonthBytes, 16, monthTwo.length);
            }
        }

        return sMonthBytes;
    }

    /**
     * The two-digit day follows the same pattern as the month: "31" gives glyphs 3 and 1 at
     * offsets 0 and 16.
     */
    private static byte[] getDayBytes(Date date, boolean isBoldFont) {
        String str = DATE_FORMAT_DAY.format(date);
        boolean isChanged = false;
        if (!str.equals(strDay)) {
            strDay = str;
            isChanged = true;
        }

        if (isChanged) {
            sDay = Integer.valueOf(str);
            sDayBytes = new byte[16 * 2];

            int length = str.length();
            if (length == 2) {
                String strOne = str.substring(0, 1);
                String strTwo = str.substring(1, 2);

                int iOne = Integer.valueOf(strOne);
                int iTwo = Integer.valueOf(strTwo);

                byte[] dayOne = isBoldFont ? AsciiLibBold.getNumberFontBytes(iOne) : AsciiLib.getNumberFontBytes(iOne);
                byte[] dayTwo = isBoldFont ? AsciiLibBold.getNumberFontBytes(iTwo) : AsciiLib.getNumberFontBytes(iTwo);
                System.arraycopy(dayOne, 0, sDayBytes, 0, dayOne.length);
                System.arraycopy(dayTwo, 0, sDayBytes, 16, dayTwo.length);
            }
        }

        return sDayBytes;
    }

    /**
     * Unlike the date fields, the 32-byte buffer is allocated once and overwritten in place on
     * each change, so an array returned earlier also shows the new hour. getCurrentTimeBytes
     * copies it into its row at once. HH yields 00 to 23.
     */
    private static byte[] getHourBytes(Date date, boolean isBoldFont) {
        String str = DATE_FORMAT_HOUR.format(date);
        boolean isChanged = false;
        if (!str.equals(strHour)) {
            strHour = str;
            isChanged = true;
        }

        if (isChanged) {
            sHour = Integer.valueOf(str);
            if (sHourBytes == null) {
                sHourBytes = new byte[16 * 2];
            }

            int length = str.length();
            if (length == 2) {
                String strOne = str.substring(0, 1);
                String strTwo = str.substring(1, 2);

                int iOne = Integer.valueOf(strOne);
                int iTwo = Integer.valueOf(strTwo);

                byte[] hourOne = isBoldFont ? AsciiLibBold.getNumberFontBytes(iOne) : AsciiLib.getNumberFontBytes(iOne);
                byte[] hourTwo = isBoldFont ? AsciiLibBold.getNumberFontBytes(iTwo) : AsciiLib.getNumberFontBytes(iTwo);

                System.arraycopy(hourOne, 0, sHourBytes, 0, hourOne.length);
                System.arraycopy(hourTwo, 0, sHourBytes, 16, hourTwo.length);
            }
        }
        return sHourBytes;
    }

    /**
     * Same in-place buffer scheme as the hour. A minute change rewrites both digit glyphs even if
     * only the second digit differs.
     */
    private static byte[] getMinutesBytes(Date date, boolean isBoldFont) {
        String str = DATE_FORMAT_MINUTE.format(date);
        boolean isChanged = false;

        if (!str.equals(strMinute)) {
            strMinute = str;
            isChanged = true;
        }

        if (isChanged) {
            sMinute = Integer.valueOf(str);
            if (sMinuteBytes == null) {
                sMinuteBytes = new byte[16 * 2];
            }

            int length = str.length();
            if (length == 2) {
                String strOne = str.substring(0, 1);
                String strTwo = str.substring(1, 2);
                int iOne = Integer.valueOf(strOne);
                int iTwo = Integer.valueOf(strTwo);

                byte[] minuteOne = isBoldFont ? AsciiLibBold.getNumberFontBytes(iOne) : AsciiLib.getNumberFontBytes(iOne);
                byte[] minuteTwo = isBoldFont ? AsciiLibBold.getNumberFontBytes(iTwo) : AsciiLib.getNumberFontBytes(iTwo);

                System.arraycopy(minuteOne, 0, sMinuteBytes, 0, minuteOne.length);
                System.arraycopy(minuteTwo, 0, sMinuteBytes, 16, minuteTwo.length);

            }
        }
        return sMinuteBytes;
    }

    /**
     * Same in-place scheme. This field changes every second, so it is the buffer most often
     * rebuilt, while the other fields usually come from cache.
     */
    private static byte[] getSecondsBytes(Date date, boolean isBoldFont) {
        String str = DATE_FORMAT_SECONDS.format(date);
        boolean isChanged = false;

        if (!str.equals(strSeconds)) {
            strSeconds = str;
            isChanged = true;
        }

        if (isChanged) {
            sSeconds = Integer.valueOf(str);
            if (sSecondsBytes == null) {
                sSecondsBytes = new byte[16 * 2];
            }

            int length = str.length();
            if (length == 2) {
                String strOne = str.substring(0, 1);
                String strTwo = str.substring(1, 2);

                int iOne = Integer.valueOf(strOne);
                int iTwo = Integer.valueOf(strTwo);

                byte[] secondOne = isBoldFont ? AsciiLibBold.getNumberFontBytes(iOne) : AsciiLib.getNumberFontBytes(iOne);
                byte[] secondTwo = isBoldFont ? AsciiLibBold.getNumberFontBytes(iTwo) : AsciiLib.getNumberFontBytes(iTwo);
                System.arraycopy(secondOne, 0, sSecondsBytes, 0, secondOne.length);
                System.arraycopy(secondTwo, 0, sSecondsBytes, 16, secondTwo.length);
            }
        }
        return sSecondsBytes;
    }
}
