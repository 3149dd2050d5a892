/*
 * Computes a frame's pixel area for the listed resolutions in either orientation, and width *
 * height for any other size.
 */
package com.evrelin.main.support.media.rtc.display;

/**
 * 支持常用三种宽高的分辨率数据格式：
 * <p> 640 X 480
 * <p> 480 X 640
 * <p> 1280 X 720
 * <p> 720 X 1280
 * <p> 320 X 240
 * <p> 240 X 320
 */
public class FrameSize {

    public static int getFrameArea(int width, int height){

        int frameArea;

        // Each named branch also equals width * height, e.g. 480 x 640 gives 307200, the same as
        // the general case.
        if((width == 640 && height == 480) || (width == 480 && height == 640)){
            frameArea = 640*480;
        } else if((width == 1280 && height == 720) || (width == 720 && height == 1280)){
            frameArea = 1280*720;
        } else if((width == 320 && height == 240) || (width == 240 && height == 320)){
            frameArea=320*240;
        } else {
            frameArea = width * height;
        }

        return frameArea;
    }
}
