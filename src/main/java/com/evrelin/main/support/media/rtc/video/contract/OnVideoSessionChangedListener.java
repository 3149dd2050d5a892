/*
 * Callback that tells listeners whether a video session is now streaming.
 */
package com.evrelin.main.support.media.rtc.video.contract;

public interface OnVideoSessionChangedListener {

    void onVideoSessionChanged(boolean isStreaming);
}
