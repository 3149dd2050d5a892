package com.evrelin.main.support.media.rtc.stream.contract;

/**
 * Receives the measured average frame rate, in whole frames per second.
 */
public interface OnFpsMeasuredListener {
    /**
     * Camera回调数据的帧率
     * @param averageFps 平均帧率
     */
    void onAverageFpsAvailable(int averageFps);
}
