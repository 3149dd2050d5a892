/*
 * Runnable that forwards one video buffer and its info to Mp4Manager.writeVideoData when executed.
 */
package com.evrelin.main.support.media.rtc.stream.video.mp4;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class WriteVideoDataRunnable implements Runnable {
    private Mp4Manager mp4Manager;
    private ByteBuffer byteBuffer;
    private MediaCodec.BufferInfo bufferInfo;
    public WriteVideoDataRunnable(Mp4Manager mp4Manager, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        this.mp4Manager = mp4Manager;
        this.byteBuffer = byteBuffer;
        this.bufferInfo = bufferInfo;

    }
    @Override
    public void run() {
        // Video timestamps are assigned at run time, not at construction.
        mp4Manager.writeVideoData(byteBuffer, bufferInfo);
    }
}
