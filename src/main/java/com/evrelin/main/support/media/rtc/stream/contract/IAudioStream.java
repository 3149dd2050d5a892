/*
 * Declares the audio half of a stream: opening the microphone, reporting its sample rate, passing
 * output to a SenderThread and an Mp4Manager, pausing the push, and switching UDP or RTSP use of
 * the microphone. It also declares stop and destroy.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

import com.evrelin.main.support.media.rtc.stream.video.mp4.Mp4Manager;
import com.evrelin.main.support.media.rtc.stream.video.sender.SenderThread;

public interface IAudioStream {
    // 录音时，创建MIC
    void startRecord();
    /**
     * 播音时，获取MIC的采样率
     * @return sample rate
     */
    int getSampleRate();

    /**
     * AudioEncodeThread设置SenderThread
     */
    void setSender(SenderThread sender);

    /**
     * 人工触发添加Track
     */
    void tryToAddTrackManually();

    /**
     * 是否在一段时间内停止将本地音视频推送到RTSP服务端
     */
    void setSuspendPush(boolean suspendPush);

    /**
     * 设置Mp4Manager
     */
    void setMp4Manager(Mp4Manager mp4Manager);

    /**
     * 同时切换UDP、RTSP的状态，以保证手机的麦克风均是一个处于工作状态
     * @param type 0:UDP  1: RTSP
     */
    void udpRtspPushState(int type);

    void destroy();

    /**
     * 停止推流或录制
     */
    void stop();
}
