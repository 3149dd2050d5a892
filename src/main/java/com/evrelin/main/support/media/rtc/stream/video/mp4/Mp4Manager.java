/*
 * Feeds encoded audio and video into an Mp4StorageManager muxer. The muxer starts only after both
 * the audio and the video flag are set. Callers save each MediaFormat, add the tracks, start, then
 * write samples, and stop resets every flag. forceStart marks audio as ignored, so its track and
 * samples are skipped. Video samples get wall-clock timestamps that never go backwards.
 */
package com.evrelin.main.support.media.rtc.stream.video.mp4;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.evrelin.main.support.media.rtc.video.storagemanager.Mp4StorageManager;

import java.nio.ByteBuffer;

/**
 * MediaMuxer实现类(音视频混合保存)
 */
public class Mp4Manager {
    private MediaFormat mAudioMediaFormat;
    private MediaFormat mVideoMediaFormat;
    private Mp4StorageManager mp4StorageManager;
    private int mAudioTrackIndex;
    private int mVideoTrackIndex;
    private boolean isAudioStart = false;
    private boolean isVideoStart = false;
    /**
     * Last presentation time written for video, in microseconds. getPTSUs uses it to keep
     * timestamps from decreasing.
     */
    private long prevOutputPTSUs = 0;
    private boolean ignoreAudio=false;//无法获取音频时，强制启动的时候，忽略音频保存

    public Mp4Manager() {
        isAudioStart = false;
        isVideoStart = false;
        mp4StorageManager = new Mp4StorageManager();
    }

    /**
     * 仅仅启动音频编码器
     */
    public void startAudio() {
        isAudioStart = true;
        start();
    }

    /**
     * 仅仅启动视频编码器
     */
    public void startVideo() {
        isVideoStart = true;
        start();
    }

    /**
     * 手动启动音频和视频编码器
     */
    public void startManually() {
        isAudioStart = true;
        isVideoStart = true;
        start();
    }
    /**
     * If audio already started, only start() runs and ignoreAudio stays false. Otherwise audio is
     * marked started but ignored, which lets video-only recording begin.
     */
    public void forceStart(){//此种情况只针对无法获取音频的情况
        if (!isAudioStart){//防止重复执行
            isAudioStart = true;
            ignoreAudio=true;//告诉底层不保存音频
        }
        start();
    }
    /**
     * Both flags are required, so a single startAudio or startVideo call does nothing until the
     * other side arrives.
     */
    private void start() {
        if (isAudioStart && isVideoStart) {
            mp4StorageManager.start();
        }
    }

    /**
     * 看看是否启动
     */
    public boolean isStarted() {
        return mp4StorageManager.isStarted();
    }

    /**
     * 音频编码器是否启动
     */
    public boolean isAudioStart() {
        return isAudioStart;
    }

    /**
     * 视频编码器是否启动
     */
    public boolean isVideoStart() {
        return isVideoStart;
    }

    public void saveAudioMediaFormat(MediaFormat format) {
        mAudioMediaFormat = format;
    }

    public void saveVideoMediaFormat(MediaFormat format) {
        mVideoMediaFormat = format;
    }

    /**
     * Must follow saveAudioMediaFormat. When ignoreAudio is set, mAudioTrackIndex keeps its old
     * value and is never used.
     */
    public void addAudioTrack() {
        if (!ignoreAudio)
        mAudioTrackIndex = mp4StorageManager.addAudioTrack(mAudioMediaFormat);
    }

    public void addVideoTrack() {
        mVideoTrackIndex = mp4StorageManager.addVideoTrack(mVideoMediaFormat);
    }

    public void writeAudioData(final ByteBuffer byteBuffer, final MediaCodec.BufferInfo bufferInfo) {
        if (!ignoreAudio)
        if (mp4StorageManager.isStarted()) {
            mp4StorageManager.writeData(mAudioTrackIndex, byteBuffer, bufferInfo);
        }
    }

    /**
     * The encoder's timestamp is replaced with the current monotonic clock before writing. Samples
     * arriving before the muxer starts are dropped.
     */
    public void writeVideoData(final ByteBuffer byteBuffer, final MediaCodec.BufferInfo bufferInfo) {
        if (mp4StorageManager.isStarted()) {
            bufferInfo.presentationTimeUs = getPTSUs();
            mp4StorageManager.writeData(mVideoTrackIndex, byteBuffer, bufferInfo);
            prevOutputPTSUs = bufferInfo.presentationTimeUs;
        }
    }

    /**
     * Converts System.nanoTime to microseconds and never returns less than the previous value. For
     * example, with prev 5,000,000 and now 4,999,990, the result is (5,000,000 − 4,999,990) +
     * 4,999,990 = 5,000,000.
     */
    private long getPTSUs() {
        long result = System.nanoTime() / 1000L;
        if (result < prevOutputPTSUs)
            result = (prevOutputPTSUs - result)
                    + result;
        return result;
    }

    public Mp4StorageManager getMp4StorageManager() {
        return mp4StorageManager;
    }

    public void checkStorage(){
        mp4StorageManager.checkRestStorage();
    }
    /**
     * Clears all start flags and ignoreAudio before tearing down the muxer, so the next recording
     * must start both sides again.
     */
    public void stop() {
        isAudioStart = false;
        isVideoStart = false;
        ignoreAudio=false;//将录制方式，还原
        mp4StorageManager.destoryMuxer();
    }

    private void shutdownExecutors() {
    }

    private boolean stopAsync() {
        return false;
    }

    @Deprecated
    public void writeAudioDataAsync(final ByteBuffer byteBuffer, final MediaCodec.BufferInfo bufferInfo) {
    }

    @Deprecated
    public void writeVideoDataAsync(final ByteBuffer byteBuffer, final MediaCodec.BufferInfo bufferInfo) {
    }
}
