/*
 * Single entry point for frame watermarks; it forwards every argument unchanged to
 * StreamTimestamp.paintTimestamp, so only the timestamp is drawn.
 */
package com.evrelin.main.support.media.rtc.video.watermark;

public class StreamWaterMark {
    public static final boolean DYNAMIC_CALCULATE_BACKGROUND = false;

    public static void paintWatermark(byte[] srcData, int srcWidth, int srcHeight, boolean isBoldFont, boolean isOfVerticalScreen, byte cameraOri) {
        StreamTimestamp.paintTimestamp(srcData, srcWidth, srcHeight, isBoldFont, isOfVerticalScreen, cameraOri);
    }
}
