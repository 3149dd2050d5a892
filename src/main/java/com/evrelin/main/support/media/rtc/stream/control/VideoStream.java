/*
 * Declares a start, stop, pause and release lifecycle for a video stream that feeds a
 * MuxerTrackSync sink and reports state to a PushExecutor.
 */
package com.evrelin.main.support.media.rtc.stream.control;

import com.evrelin.main.support.media.rtc.stream.video.muxing.MuxerTrackSync;
import com.evrelin.main.support.media.rtc.stream.video.sink.PushExecutor;

public interface VideoStream {
    void start();
    void setVideoSink(MuxerTrackSync muxerTrackSync);
    void setStateListener(PushExecutor executor);
    void stop();
    void release();
    void pause();
}
