/*
 * Returns the size of the luma (Y) plane, in bytes, of a frame with the given width and height.
 */
package com.evrelin.main.support.media.rtc.video.util;

/**
 * yuv分辨率大小
 */
public class YUVSize {
    public static int getYUVpixelYSize(int width, int height){
        int pixelNumY;
        // Each named pair, in either orientation, gives the same product as the fallback, so the
        // result is width * height in every case; 480x640 gives 307200.
        if ((width == 640 && height == 480) || (width == 480 && height == 640)) {
                pixelNumY = 640 * 480;
        } else if ((width == 1280 && height == 720) || (width == 720 && height == 1280)) {
            pixelNumY = 1280 * 720;
        } else if ((width == 320 && height == 240) || (width == 240 && height == 320)) {
            pixelNumY = 320 * 240;
        } else {
            pixelNumY = width * height;
        }
        return pixelNumY;
    }
}
