/*
 * Callback that receives a measured frame rate as an integer frames-per-second value.
 */
package com.evrelin.main.support.media.rtc.stream.control;

public interface FpsListener {

    void onFpsMeasured(int fps);
}
