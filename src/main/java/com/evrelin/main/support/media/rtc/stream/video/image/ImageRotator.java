/*
 * Hands a YUV frame to Watermark.render and picks the dimensions from the device orientation. A
 * frame is flagged as hd when either side is 1920 or 1280 pixels.
 */
package com.evrelin.main.support.media.rtc.stream.video.image;

import com.evrelin.main.support.media.rtc.video.config.Config;
import com.evrelin.main.support.media.rtc.watermark.Watermark;

public class ImageRotator {
    static public void applyRotation(byte[]yuvdata, int width, int height, int rotation, byte watermark) {
        boolean hd =width == 1920 || width == 1280 || height == 1920 || height == 1280;
        switch (rotation) {
            case Config.ORIENTATION_PORTRAIT_UP: // Device near 0 degrees.
            // Portrait orientations pass the height first, so a 1280x720 buffer is rendered as
            // 720x1280.
            case Config.ORIENTATION_PORTRAIT_DOWN: // Device near 180 degrees.
                //width height exchanged
                Watermark.render(yuvdata, height, width, true, hd, watermark);
                return;
            default:
                break;

        }
        Watermark.render(yuvdata, width, height, true, hd, watermark);
    }
}
