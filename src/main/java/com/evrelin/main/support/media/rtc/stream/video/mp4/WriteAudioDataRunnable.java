/*
 * Runnable that forwards one audio buffer and its info to Mp4Manager.writeAudioData when executed.
 */
package com.evrelin.main.support.media.rtc.stream.video.mp4;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class WriteAudioDataRunnable implements Runnable {
    private Mp4Manager mp4Manager;
    private ByteBuffer byteBuffer;
    private MediaCodec.BufferInfo bufferInfo;

    public WriteAudioDataRunnable(Mp4Manager mp4Manager, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        this.mp4Manager = mp4Manager;
        this.byteBuffer = byteBuffer;
        this.bufferInfo = bufferInfo;

    }

    @Override
    public void run() {
        // Runs on whichever thread executes it, with the references captured at construction.
        mp4Manager.writeAudioData(byteBuffer, bufferInfo);
    }
}
