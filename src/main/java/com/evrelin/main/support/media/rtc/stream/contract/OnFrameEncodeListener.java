/*
 * Marks the start and the end of encoding one frame.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

public interface OnFrameEncodeListener {
    void onFrameEncodeBegin();

    void onFrameEncodeComplete();
}
