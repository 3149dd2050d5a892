/*
 * Forwards every argument unchanged and in order to DateStamp.render.
 */
package com.evrelin.main.support.media.rtc.watermark;

public class Watermark {
    public static void render(byte[] buf, int width, int height, boolean alphaFlags, boolean doubled, byte date) {
        DateStamp.render(buf, width, height, alphaFlags, doubled, date);
    }
}
