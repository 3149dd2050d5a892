/*
 * Callback pair marking when encoding of a frame begins and ends.
 */
package com.evrelin.main.support.media.rtc.stream.control;

public interface FrameEncodeListener {
    public void onEncodeStart();
    public void onEncodeEnd();
}
