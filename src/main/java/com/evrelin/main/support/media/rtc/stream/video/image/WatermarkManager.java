/*
 * Stamps a watermark onto a raw frame through StreamWaterMark. It chooses the HD variant from the
 * frame size and swaps width and height for the portrait orientations.
 */
package com.evrelin.main.support.media.rtc.stream.video.image;

import com.evrelin.main.support.media.rtc.video.config.Config;
import com.evrelin.main.support.media.rtc.video.watermark.StreamWaterMark;

public class WatermarkManager {
    /**
     * 添加水印,高清和非高清的水印透明度可能不同，参入进来
     */
    public static void addWatermark(byte[] data, int width, int height, int orientation,byte alpha) {
        // A frame counts as HD when either side is 1920 or 1280, so 1280x720 is HD and 640x480 is
        // not.
        boolean isHD = false;
        if (width == 1920 || width == 1280
                || height == 1920 || height == 1280) {
            isHD = true;
        }
        switch (orientation) {
            case Config.ORIENTATION_LANDSCAPE_LEFT:
                StreamWaterMark.paintWatermark(data, width, height, true, isHD,alpha);
                break;
            // Portrait cases pass height and width swapped. For example, a 1280x720 frame with
            // ORIENTATION_PORTRAIT_UP is painted as 720 wide and 1280 high.
            case Config.ORIENTATION_PORTRAIT_UP:
                StreamWaterMark.paintWatermark(data, height, width, true, isHD,alpha);
                break;
            case Config.ORIENTATION_LANDSCAPE_RIGHT:
                StreamWaterMark.paintWatermark(data, width, height, true, isHD,alpha);
                break;
            case Config.ORIENTATION_PORTRAIT_DOWN:
                StreamWaterMark.paintWatermark(data, height, width, true, isHD,alpha);
                break;
            default:
                StreamWaterMark.paintWatermark(data, width, height, true, isHD,alpha);
                break;
        }
    }
}
