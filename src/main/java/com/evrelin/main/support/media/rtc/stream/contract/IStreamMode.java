/*
 * Byte codes for what a stream is doing, from -1 (nothing) to 7 (conference), plus the Intent
 * extra name under which a mode is passed. IStream, IVideoCodec and IVideoStream each take one of
 * these through updateStreamMode.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

public interface IStreamMode {
    String INTENT_PARAM_STREAM_MODE = "stream_mode";
    /**
     * 无任何业务
     */
    byte STREAM_MODE_NONE = -1;
    /**
     * 开启窗口
     */
    byte STREAM_MODE_OPEN_WINDOW = 0;
    /**
     * 云眼推流本地
     */
    byte STREAM_MODE_PUSH_LOCAL_PUSH = 1;
    /**
     * 云眼推流本地，且允许录像
     */
    byte STREAM_MODE_PUSH_LOCAL_PUSH_ALLOWED = 2;
    /**
     * 云眼转发
     */
    byte STREAM_MODE_PUSH_REMOTE_RETRIEVAL = 3;
    /**
     * 录像
     */
    byte STREAM_MODE_RECORD = 4;
    /**
     * 外部启动录像
     */
    byte STREAM_MODE_EXTERNAL_LAUNCH_RECORD = 5;
    /**
     * 视频通话
     */
    byte STREAM_MODE_VIDEO_CALL = 6;
    /**
     * 多人通话
     */
    byte STREAM_MODE_VIDEO_CONFERENCE = 7;
}
