/*
 * Declares how a floating video stream window is controlled. This covers moving between hidden,
 * initial, small and conference sizes, starting and stopping a push, recording and its persist
 * flag, screenshots, camera switching, the stream mode byte, and resolution restarts. Callers can
 * register a listener to hear when the window is destroyed.
 */
package com.evrelin.main.support.media.rtc.video.contract;

import android.view.View;

public interface IFloatStream {

    void setFloatWindowListener(IFloatWindowListener mListener);

    boolean isInSmallWindow();

    byte getStreamMode();

    boolean isStreaming();

    boolean isPushing();

    @Deprecated
    boolean isPushingOut();

    boolean isVideoConference();

    void setToHiddenWindowSize();

    void setToInitWindowSize();

    void setToVcWindowSize();

    void setOnTouchListener(View.OnTouchListener listener);

    void handleBackPress();

    @Deprecated
    void start();

    @Deprecated
    void stop();

    void startPush();

    void setSmallWindow();

    /**
     * Takes the same byte form of stream mode that getStreamMode returns.
     */
    void updateStreamMode(byte b);

    void stopPush();

    void restoreOriginWindow();

    /**
     * The flag passed in tells whether the capture comes from the live stream.
     */
    void takeScreen(boolean isStream);

    void setRecordingMode(boolean recordingMode);

    void setRecordingPersist(boolean keep);

    boolean isRecordingPersist();

    void startRecording();

    void stopRecording();

    void setSendUMsgForVC(boolean vcMode);

    void updateResolutionAndRestart();

    void handleNewVideoNoticeAck(int result, int selfType);

    boolean isRecording();

    int getCurCameraID();

    void destroyFloatWindow();

    /**
     * VC时，应该保留VC窗口，不做销毁
     *
     * @return true--需要保留，否则返回false
     */
    boolean keepFloatWindow();

    /**
     * The boolean result reports whether the switch to the given camera happened.
     */
    boolean switchCameraTo(int camera_usb);
}
