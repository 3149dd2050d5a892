/*
 * Wraps an Android H.264 MediaCodec encoder that takes raw YUV frames through inputFrame and
 * passes each encoded buffer to an EncodeOutputListener. start posts a message to a dedicated
 * HandlerThread with urgent-display priority. On that thread startCodec picks the bitrate, encode
 * size and color format, configures the codec, then stays in drainOutput until running goes false.
 * Callers feed frames on their own thread while the codec thread drains output, so both threads
 * read the codec and running fields. Orientation or resolution changes stop the codec and post a
 * fresh start, and getCodecColorFormat tells the caller which YUV layout to supply.
 */
package com.evrelin.main.support.media.rtc.stream.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.evrelin.main.support.media.rtc.stream.control.CodecControl;
import com.evrelin.main.support.media.rtc.stream.control.EncodeOutputListener;
import com.evrelin.main.support.media.rtc.video.config.Config;
import com.evrelin.util.LogHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MediaCodecEncoder implements CodecControl {

    /**
     * One of the Config orientation constants; startCodec uses it to decide whether the capture
     * width and height are swapped.
     */
    private int rotation;
    private int encoderKind;
    private int cameraId;
    private int width;
    private int height;
    private int iFrameInterval;
    private int bitrateMode;
    private float scale;

    /**
     * Last format the codec reported through INFO_OUTPUT_FORMAT_CHANGED; null until the first
     * report, and returned as is by getOutputFormat.
     */
    private MediaFormat outputFormat;
    /**
     * The size actually given to the codec, which is the capture size possibly swapped by
     * rotation; it is also passed with every encoded frame.
     */
    private int encodeWidth;
    private int encodeHeight;
    private byte streamType;
    private MediaCodec codec;
    private EncodeOutputListener callback;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * True only between a successful codec start and stopEncoding; it ends the drain loop and
     * gates inputFrame.
     */
    private boolean running;
    /**
     * Empty until startCodec creates a codec; getCodecColorFormat maps this name to a YUV layout.
     */
    private String codecName = "";

    /**
     * Holds the last output buffer whose NAL type was 7 or 8, which is prefixed onto each
     * keyframe; while it is still the empty array, a keyframe is copied alone.
     */
    private byte[] sps = new byte[0];
    /**
     * Holds the latest keyframe (with its parameter-set prefix) and every frame after it; cleared
     * at each keyframe.
     */
    private ArrayList<byte[]> frames = new ArrayList<byte[]>();

    private HandlerThread codecThread;
    private Handler codecHandler;
    private int frameRate;
    private int bitrate;

    private OnCodecRestartListener restartListener;
    /**
     * The last keyframe with the parameter-set prefix, as built in drainOutput.
     */
    private byte[] codecConfig;

    /**
     * A value of 0 means no window is open; with windowFrameCount it measures output fps over
     * windows of at least one second into measuredFps.
     */
    private long windowStartMs = 0;
    private long windowFrameCount = 0;
    private float measuredFps;


    public MediaCodecEncoder(int rotation, int cameraId, int w, int h,
                             byte streamType, EncodeOutputListener callback, int codecKind, float scale) {
        this.rotation = rotation;
        this.cameraId = cameraId;
        this.width = w;
        this.height = h;
        this.scale = scale;
        this.streamType = streamType;
        this.callback = callback;
        // drainOutput blocks this thread for the whole encoding session, so codec work never runs
        // on the caller's thread.
        codecThread = new HandlerThread("video-codec", Process.THREAD_PRIORITY_URGENT_DISPLAY);

        encoderKind = codecKind;
        // The thread is started before getLooper, which returns null for a thread that is not
        // alive.
        codecThread.start();
        codecHandler = new Handler(codecThread.getLooper(), messageCallback);
        running = false;

    }


    /**
     * Exceptions from stop or release are only logged. This is called from the stopping caller's
     * thread through stopEncoding, or on the codec thread through message 2.
     */
    private void releaseCodec() {
        try {
            if (null != codec) {
                codec.stop();
                codec.release();
                codec = null;
            }
        } catch (Exception e) {
            LogHelper.write("MediaCodec", "stop exception " + e);
        }

    }


    /**
     * Only posts message 1, so startCodec and its blocking drain loop run on the codec thread
     * rather than the caller's.
     */
    @Override
    public void start() {
        if (null != codecHandler)
            codecHandler.sendEmptyMessage(1);
    }

    /**
     * Runs on the codec thread: it picks the rate settings and encode size, creates and configures
     * the encoder, and then blocks in drainOutput.
     */
    private void startCodec() {

        // Listed sizes in either orientation use fixed bitrates; any other size falls back to
        // width*height*frameRate/13.
        frameRate = 25;
        if ((width == 1920 && height == 1080) || (width == 1080 && height == 1920)) {
            bitrate = 1500000;
        } else if ((width == 1280 && height == 720) || (width == 720 && height == 1280)) {
            bitrate = 1000000;
        } else if ((width == 640 && height == 480) || (width == 480 && height == 640)) {
            bitrate = 512000;
        } else if ((width == 320 && height == 240) || (width == 240 && height == 320)) {
            bitrate = 256000;
        } else {
            // For example, 960x540 at 25 fps gives 518400*25/13 = 996923 bit/s with integer
            // division.
            bitrate = width * height * frameRate / 13;
        }

        iFrameInterval = 1;
        // Below API 21 bitrateMode stays 0 and is never put into the format.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;

        // Modes 1927 and 1929 keep the capture size; all other modes swap width and height
        switch (rotation) {
            case Config.ORIENTATION_LANDSCAPE_LEFT:
            case Config.ORIENTATION_LANDSCAPE_RIGHT:
                encodeWidth = width;
                encodeHeight = height;
                break;
            case Config.ORIENTATION_PORTRAIT_UP:
                encodeWidth = height;
                encodeHeight = width;
                break;
            case Config.ORIENTATION_PORTRAIT_DOWN:
            default:
                encodeWidth = height;
                encodeHeight = width;
                break;
        }
        try {
            // If creation fails, codec stays null and running stays false, and the method returns
            // without draining.
            codec = MediaCodec.createEncoderByType("video/avc");
            LogHelper.write("MediaCodec", "createEncoderByType");
        } catch (Exception e) {
            e.printStackTrace();
            codec = null;
            return;
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", encodeWidth, encodeHeight);
        // On API 21 and later the flexible YUV420 format replaces planar; encoderKind 2 overrides
        // both with semi-planar, matching the NV21 that getCodecColorFormat reports for that kind.
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;


        if (encoderKind == 2)
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

        codecName = codec.getName();
        LogHelper.write("MediaCodec", "codec name: " + codecName + " colorFormat: " + colorFormat);

        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                colorFormat);
        // An interval of 1 asks the encoder for a keyframe about every second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);

        // A failed configure or start is logged and the codec is released. running stays false
        // and the drain loop is not entered.
        try {
            this.codec.configure(mediaFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            LogHelper.write("MediaCodec", "video codec configure error: " + e);
            codec.release();
            codec = null;
            return;
        }
        // running is set only after codec.start succeeds; measuredFps holds the target rate until
        // the first measuring window closes.
        running = true;
        measuredFps = frameRate;
        LogHelper.write("MediaCodec", "startMediaCodec " + width + " x " + height + " framerate: " + frameRate + " bitrate: " + bitrate + " gop: " + iFrameInterval + " bitrateMode: "
                + (bitrateMode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ ? "CQ" :
                bitrateMode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR ? "VBR" : "CBR") + " adaptiveBPS: ");

        // Does not return until running is false, so messages posted meanwhile wait in the queue
        // behind it.
        drainOutput();
    }

    /**
     * Pulls encoded buffers, turns each into a byte array with keyframes prefixed by the stored
     * parameter set, forwards them to the callback and returns each buffer to the codec.
     */
    private void drainOutput() {

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer buffer;
        int index;

        // The arrays are only indexed below API 21; if fetching them fails, the error is logged
        // and the loop is still entered.
        try {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        } catch (Exception e) {
            LogHelper.write("MediaCodec", "" + e);
        }

        do {
            try {
                // A timeout of -1 waits with no time limit for an output buffer or status code.
                index = codec.dequeueOutputBuffer(bufferInfo, -1);
                switch (index) {
                    // The new format is stored, the restart listener's onCodecError and the
                    // callback's onFormatChanged are called, and control then falls through to
                    // continue.
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        outputFormat = codec.getOutputFormat();
                        if (restartListener != null) restartListener.onCodecError();
                        if (null != callback)
                            callback.onFormatChanged(outputFormat);
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        // Inside the do-while, continue jumps to the while(running) check.
                        continue;
                    // -1 is MediaCodec.INFO_TRY_AGAIN_LATER; the loop leaves only if encoding has
                    // been stopped.
                    case -1:
                        if (!running)
                            return;
                        continue;
                    default:
                        if (!(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                            buffer = outputBuffers[index];
                        } else {
                            buffer = codec.getOutputBuffer(index);
                        }
                        if (null != buffer) {
                            // Narrows the buffer to the valid bytes; after get, position equals
                            // limit, so a listener reading buffer must reposition it from
                            // bufferInfo.offset.
                            buffer.position(bufferInfo.offset);
                            buffer.limit(bufferInfo.offset + bufferInfo.size);
                            byte[] raw = new byte[bufferInfo.size];
                            buffer.get(raw);
                            // Reads the low four bits of the byte after a four-byte start code; in
                            // H.264, 7 and 8 are parameter sets and 5 is an IDR frame. A buffer
                            // shorter than five bytes throws, and the catch below logs it.
                            int nal = raw[4] & 0xF;

                            byte[] config;
                            // Parameter sets are remembered in sps and forwarded unchanged.
                            if (nal == 7 || nal == 8) {
                                sps = raw;
                                config = raw;
                            } else {
                                if (nal == 5) {
                                    int ppsLength = raw.length;
                                    if (ppsLength < raw.length) {
                                        config = new byte[sps.length + raw.length - 5];
                                        System.arraycopy(sps, 0, config, 0, sps.length);
                                        System.arraycopy(raw, 0, config, sps.length, ppsLength);
                                        System.arraycopy(raw, 5 + ppsLength, config, sps.length + ppsLength, raw.length - 5 - ppsLength);

                                        codecConfig = config;

                                    } else {
                                        // config is sps followed by the whole keyframe; for
                                        // example, a 30-byte sps and a 4000-byte frame give 4030
                                        // bytes.
                                        config = new byte[sps.length + raw.length];
                                        System.arraycopy(sps, 0, config, 0, sps.length);
                                        System.arraycopy(raw, 0, config, sps.length, raw.length);

                                        codecConfig = config;
                                    }
                                    // Each keyframe restarts the list, so it always begins with a
                                    // decodable frame.
                                    frames.clear();
                                    frames.add(config);
                                } else {
                                    // Other NAL types are stored and forwarded as they are.
                                    frames.add(raw);
                                    config = raw;
                                }
                            }
                            if (null != callback)
                                callback.onEncodedFrame(config, buffer, bufferInfo, encodeWidth, encodeHeight);

                            // Example: if the window opened at 10000 ms and 26 frames were counted
                            // by 11040 ms, measuredFps = 26/1040*1000 = 25.0, and the next frame
                            // opens a new window.
                            if (windowStartMs == 0) {
                                windowStartMs = SystemClock.elapsedRealtime();
                            } else if (SystemClock.elapsedRealtime() - windowStartMs >= 1000) {
                                measuredFps = (float) windowFrameCount / (SystemClock.elapsedRealtime() - windowStartMs) * 1000f;
                                windowFrameCount = 0;
                                windowStartMs = 0;
                            }
                            windowFrameCount++;

                            // The buffer goes back to the codec only after the callback has used
                            // it, and only while codec is still set, since stopEncoding on another
                            // thread may have cleared it.
                            if (null != codec)
                                codec.releaseOutputBuffer(index, false);

                            if (!running)
                                return;
                        }
                        continue;
                }
            } catch (Exception e) {
                if (running) {
                    LogHelper.write("MediaCodec", "codec stopped");
                } else
                    LogHelper.write("MediaCodec", "" + e);
            } finally {
                // This runs after every pass, including passes ended by continue or return, so
                // onStart is called many times rather than once.
                if (null != callback)
                    callback.onStart();
            }

        } while (running);
    }

    /**
     * Feeds one raw frame. It waits at most 50 µs for a free input buffer and drops the frame if
     * none is free.
     */
    @Override
    public void inputFrame(byte[] frame) {
        if (null == codec || !running)
            return;

        try {
            int inputBufferIndex = codec.dequeueInputBuffer(50);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = null;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    inputBuffer = codec.getInputBuffer(inputBufferIndex);
                else inputBuffer = inputBuffers[inputBufferIndex];
                if (null != inputBuffer) {
                    inputBuffer.clear();
                    // Copies min(capacity, frame length) bytes; a 1280x720 YUV420 frame is 1382400
                    // bytes and is cut off only if the buffer is smaller.
                    inputBuffer.put(frame, 0, inputBuffer.capacity() < frame.length ? inputBuffer.capacity() : frame.length);
                    if (null != codec)
                        codec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), System.nanoTime() / 1000, 1);
                }
            }

        } catch (Exception e) {
            LogHelper.write("MediaCodec", "encode exception " + e);
        }
    }

    /**
     * running is cleared before release so that the drain loop and inputFrame stop using the
     * codec.
     */
    private void stopEncoding() {
        running = false;
        releaseCodec();
    }

    @Override
    public void stop() {
        stopEncoding();
        if (null != codecThread) {
            codecThread.interrupt();
            // After quitSafely the looper stops taking messages, so a later start posts nothing
            // that runs.
            codecThread.quitSafely();
        }
    }

    @Override
    public void requestIFrame() {

        if (null != codec) {
            try {
                Bundle b = new Bundle();
                // The request-sync parameter asks the encoder to make its next output frame a
                // keyframe.
                b.putInt("request-sync", 0);
                codec.setParameters(b);
                LogHelper.write("MediaCodec", "requestIFrame");
            } catch (Exception e) {
                LogHelper.write("MediaCodec", "requestIFrame " + e);
            }
        }

    }

    /**
     * encoderKind 2 always reports NV21. Otherwise the color format depends on the codec name. Names
     * not listed, including the empty name before start, are logged and reported as I420.
     */
    @Override
    public int getCodecColorFormat() {
        if (encoderKind == 2)
            return ColorFormat.NV21;

        int kind = -1;
        switch (codecName) {
            case "OMX.google.h264.encoder":
                kind = CodecKind.GOOGLE;
                break;
            case "OMX.MTK.VIDEO.ENCODER.AVC":
                kind = CodecKind.MTK;
                break;
            case "OMX.hisi.video.encoder.avc":
                kind = CodecKind.HISI;
                break;
            case "OMX.IMG.TOPAZ.VIDEO.Encoder":
                kind = CodecKind.IMG;
                break;
            case "OMX.rk.video_encoder.avc":
                kind = CodecKind.ROCKCHIP;
                break;
            case "OMX.qcom.video.encoder.avc":
                kind = CodecKind.QCOM;
                break;
        }


        switch (kind) {

            case CodecKind.GOOGLE:
            case CodecKind.MTK:
            case CodecKind.IMG:
            case CodecKind.ROCKCHIP:
                return ColorFormat.I420;
            case CodecKind.QCOM:
            case CodecKind.HISI:
                return ColorFormat.NV12;
            default:
                LogHelper.write("MediaCodec", "unadapted video encoder: " + codecName);
                return ColorFormat.I420;
        }
    }

    @Override
    public void setOnCodecRestartListener(OnCodecRestartListener restartListener) {
        this.restartListener = restartListener;
    }

    /**
     * Message 1 starts the codec and message 2 releases it; returning false also passes the
     * message to the Handler's own handleMessage.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startCodec();
                    break;
                case 2:
                    releaseCodec();
                    break;
            }
            return false;
        }
    };

    /**
     * Stops on the caller's thread, notifies the listener, then posts a start; the new startCodec
     * runs only after the previous drain loop has returned.
     */
    private void restart() {
        stopEncoding();
        if (null != restartListener)
            restartListener.onCodecRestart();
        start();
    }

    @Override
    public void setOrientation(int orientation) {
        this.rotation = orientation;
        // The encode size is cleared here; startCodec recomputes it from the new rotation.
        encodeHeight = encodeWidth = 0;
        restart();
    }

    @Override
    public void setResolution(int w, int h) {
        width = w;
        height = h;
        // Computes the encode size at once so it is current before the restart completes;
        // startCodec later derives the same values.
        switch (rotation) {
            case Config.ORIENTATION_LANDSCAPE_LEFT:
            case Config.ORIENTATION_LANDSCAPE_RIGHT:
                encodeWidth = width;
                encodeHeight = height;
                break;
            case Config.ORIENTATION_PORTRAIT_UP:
                encodeWidth = height;
                encodeHeight = width;
                break;
            case Config.ORIENTATION_PORTRAIT_DOWN:
            default:
                encodeWidth = height;
                encodeHeight = width;
                break;
        }
        restart();
    }

    @Override
    public boolean isRunning() {
        return running;
    }


    /**
     * Internal ids used only to group codec names in getCodecColorFormat.
     */
    private class CodecKind {
        private static final int GOOGLE = 0;
        private static final int MTK = 1;
        private static final int IMG = 2;
        private static final int ROCKCHIP = 3;
        private static final int QCOM = 4;
        private static final int HISI = 5;
    }

    /**
     * The layout codes that getCodecColorFormat returns to callers.
     */
    private class ColorFormat {
        private static final int I420 = 1;
        private static final int NV12 = 2;
        private static final int NV21 = 3;
    }

    @Override
    public MediaFormat getOutputFormat() {
        return outputFormat;
    }
}
