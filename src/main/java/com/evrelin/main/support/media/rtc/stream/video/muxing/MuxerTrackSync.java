/*
 * Coordinates one RecordManager recording fed by an audio source and a video source: each side
 * marks itself ready, and recording starts once both are ready. Track indices come from
 * registering the stored formats, and samples are written only while recording, with audio
 * timestamps replaced by a non-decreasing clock value. Video can be marked skipped, so its track
 * is never added and its samples are dropped; reset clears the flags for another session.
 */
package com.evrelin.main.support.media.rtc.stream.video.muxing;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.evrelin.main.support.media.rtc.storage.RecordManager;

import java.nio.ByteBuffer;

public class MuxerTrackSync {

    private boolean videoReady = false;
    private boolean audioReady = false;
    private boolean videoSkipped = false;  // Set when video was marked ready without a track; video samples are then dropped

    private RecordManager muxer;

    private int videoTrack;
    private int audioTrack;

    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Timestamp of the last audio sample written; it keeps later audio timestamps from going
     * backwards.
     */
    private long lastPtsUs = 0;

    public MuxerTrackSync() {
        videoReady = false;
        audioReady = false;
        muxer = new RecordManager();
    }

    public void markVideoReady() {
        videoReady = true;
        startMuxerIfReady();
    }

    public void markAudioReady() {
        audioReady = true;
        startMuxerIfReady();
    }

    public void markAllReady() {
        videoReady = true;
        audioReady = true;
        startMuxerIfReady();
    }

    public void markVideoSkipped() {
        // Skipping applies only if video was not already ready, so a real video side is never
        // turned into a skipped one.
        if (!videoReady) {
            videoReady = true;
            videoSkipped = true;
        }
        startMuxerIfReady();
    }

    private void startMuxerIfReady() {
        // Once both flags are set, every later mark calls startRecording again.
        if (videoReady && audioReady) {
            muxer.startRecording();
        }
    }

    public boolean isMuxerStarted() {
        return muxer.isRecording();
    }

    public boolean isVideoReady() {
        return videoReady;
    }

    public boolean isAudioReady() {
        return audioReady;
    }

    public void setVideoFormat(MediaFormat format) {
        videoFormat = format;
    }

    public void setAudioFormat(MediaFormat format) {
        audioFormat = format;
    }

    public void addVideoTrack() {
        // Registers videoFormat with the muxer and keeps the returned index for writeVideo;
        // setVideoFormat must be called first.
        if (!videoSkipped)
            videoTrack = muxer.addAudioTrack(videoFormat);
    }

    public void addAudioTrack() {
        audioTrack = muxer.addVideoTrack(audioFormat);
    }

    /**
     * Video samples keep the encoder's own timestamps, unlike audio.
     */
    public void writeVideo(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (!videoSkipped) {
            if (muxer.isRecording() )
                muxer.writeSample(videoTrack, buffer, bufferInfo);
        }
    }

    public void writeAudio(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (muxer.isRecording()) {
            bufferInfo.presentationTimeUs = nextPtsUs();
            muxer.writeSample(audioTrack, buffer, bufferInfo);
            lastPtsUs = bufferInfo.presentationTimeUs;
        }
    }

    /**
     * Returns the clock in microseconds, or lastPtsUs if the clock is behind it; for example, a
     * clock of 1000 with a last value of 1200 gives 1200.
     */
    private long nextPtsUs() {
        long systemClockUs;
        long presentationTimeUs = systemClockUs = System.nanoTime() / 1000L;
        if (systemClockUs < lastPtsUs) {
            presentationTimeUs = systemClockUs;
            presentationTimeUs += lastPtsUs - systemClockUs;

        }
        return presentationTimeUs;
    }

    public void stopMuxer() {
        muxer.stop();
    }

    /**
     * Clears the flags without stopping the muxer, then calls checkFreeSpace.
     */
    public void reset() {
        videoReady = false;
        audioReady = false;
        videoSkipped = false;
        muxer.checkFreeSpace();
    }
}
