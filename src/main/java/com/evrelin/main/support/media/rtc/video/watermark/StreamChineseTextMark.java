/*
 * Paints Chinese text into raw frame buffers in place. Glyph bytes come from
 * Hzk16ModLibary.findChineseStringBytes, and Hzk16WaterMark.paintFontMarkOnStream writes them at a
 * pixel position. The logged-in user's name is cached with its glyph bytes in static fields, so
 * the lookup runs only when the name changes.
 */
package com.evrelin.main.support.media.rtc.video.watermark;

import com.evrelin.core.CachedData;
import com.evrelin.core.entity.UserInfo;
import com.evrelin.main.support.media.rtc.video.watermark.hzk16.Hzk16ModLibary;
import com.evrelin.main.support.media.rtc.video.watermark.hzk16.Hzk16WaterMark;

public class StreamChineseTextMark {
    private static String paintChinese = "";
    private static byte[] paintChineseBytes;
    private static byte[] userNameBytes;
    private static String userName = "";
    private static String textVideoConference = "";
    private static byte[] textVideoConferenceBytes;

    public static void paintVideoConferenceMark(byte[] srcData, int srcWidth, int srcHeight, boolean isOfVerticalScreen) {
    }

    /**
     * Text origin is (8,28), or (4,24) when either side is 320. Vertical screens add 16 to y, so a
     * 320x240 vertical frame gets (4,40).
     */
    public static void paintUserName(byte[] srcData, int srcWidth, int srcHeight, boolean isOfVerticalScreen) {
        int x = 8;
        int y = 28;
        if (srcWidth == 320 || srcHeight == 320) {
            x = 4;
            y = 24;
        }
        if (isOfVerticalScreen) {
            y += 16;
        }
        UserInfo userInfo = CachedData.getInstance().getLoginUserInfo();
        // Without a logged-in user nothing is painted.
        if (userInfo != null) {
            String name = userInfo.getPersonName();
            if(!name.equals(userName) || userNameBytes == null) {
                userNameBytes = Hzk16ModLibary.findChineseStringBytes(name);
                userName = name;
            }
            Hzk16WaterMark.paintFontMarkOnStream(srcData, userNameBytes, x, y, srcWidth, srcHeight, isOfVerticalScreen);
        }
    }

    public static void paintChinese(String text,byte[] srcData, int srcWidth, int srcHeight, boolean isOfVerticalScreen) {
        int x = 8;
        // The text sits 48 px above the bottom edge, e.g. y=432 for a height of 480.
        int y=srcHeight - 16 - 32;
        // text is ignored; a fixed string is painted
        byte[] bytes = Hzk16ModLibary.findChineseStringBytes("锦江区天府广场成都博物馆123Aa");
        Hzk16WaterMark.paintFontMarkOnStream(srcData,bytes,x,y,srcWidth,srcHeight,isOfVerticalScreen);
    }
}
