/*
 * Callbacks from a MediaCodec encoder: the output format needed before a track is added, each
 * encoded buffer with its BufferInfo and index, and the end of each frame.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface OnEncodeListener {
    /** 输出视频格式信息，在Add Track时需要输入 */
    void onOutputFormatChanged(MediaFormat format);
    /** 数据有效时，调用，可用数据回调推流 */
    void onEncodeDataAvailable(byte[] outData, ByteBuffer outputBuffer, MediaCodec.BufferInfo info, int sampleType, int outputBufferIndex);
    /** 一帧数据处理结束 */
    void onOneFrameComplete();
}
