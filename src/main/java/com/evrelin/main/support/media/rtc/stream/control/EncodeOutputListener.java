/*
 * Callbacks for encoder output: a start notice, output format changes, and each encoded frame with
 * its bytes, buffer, metadata, track index and message type.
 */
package com.evrelin.main.support.media.rtc.stream.control;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface EncodeOutputListener {
    void onStart();
    void onFormatChanged(MediaFormat format);
    void onEncodedFrame(byte[] data, ByteBuffer bb, MediaCodec.BufferInfo bi, int trackIndex, int msgType);
}
