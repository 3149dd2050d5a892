/*
 * Wraps an Android MediaCodec H.264 encoder that runs on its own high-priority handler thread.
 * startCodecAsync posts a message, and start() then configures the codec and blocks that thread in
 * runCodec's output loop until the started flag is cleared. Callers push raw YUV frames through
 * encode(). Meanwhile the loop copies each encoded buffer, caches the latest SPS/PPS bytes, puts
 * them in front of key frames, keeps the frames since the last key frame, measures the output
 * frame rate and hands every frame to the OnEncodeListener. Orientation or resolution changes stop
 * the codec and queue a fresh start, which the handler thread runs only after the previous loop
 * has returned.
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

import com.evrelin.main.support.media.rtc.stream.contract.IVideoCodec;
import com.evrelin.main.support.media.rtc.stream.contract.OnEncodeListener;
import com.evrelin.main.support.media.rtc.video.config.Config;
import com.evrelin.util.LogHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MediaCodecWrapper implements IVideoCodec {
    private static final String TAG = "MediaCodec";

    /**
     * Message codes handled by mCallback. MSG_CODEC_START_ASYNC runs start(), which does not
     * return until the output loop ends, so any message queued behind it waits until then.
     */
    private static final int MSG_CODEC_START_ASYNC = 1;
    private static final int MSG_CODEC_STOP = 2;

    /**
     * Set from the created codec in start() and matched in getCodecColorFormat; it keeps its
     * initial value until a codec has been created.
     */
    private String mEncoderName = "";

    private HandlerThread mCodecThread;


    //Encoder Listener
    private OnEncodeListener listener;

    //Encoder Handler
    private Handler mCodecHandler;
    /**
     * Set true only after configure and start succeed, and cleared by stop(). runCodec checks it
     * after every dequeue attempt to decide whether to leave its loop, and encode() drops input
     * while it is false.
     */
    private boolean bCodecStarted;

    //Encoder MediaCodec
    private MediaCodec mMediaCodec;
    private MediaFormat mMediaFormatForMp4;

    /**
     * Buffer arrays fetched once in runCodec and used only below Lollipop; from Lollipop on, the
     * per-index getters are used instead.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    private int orientationMode;
    /**
     * Bitrate chosen in start() before any adaptation. updateBitrate(float) scales this value
     * rather than the current one, so repeated level changes do not compound.
     */
    private int originalBitrate;
    private int cameraID;
    private int width;
    private int height;
    private int bitrate;
    private int framerate;
    private int codecWidth;
    private int codecHeight;

    private int gop;
    private int bitrateMode;
    private float initBpsLevel;
    private int videoSource;

    private byte streamMode;
    private byte[] mKeyFrame;
    /**
     * Starts as an empty array, so a key frame that arrives before any parameter set is copied
     * with nothing in front of it, and getLatestKeyFrame never returns null.
     */
    private byte[] mPpsSps = new byte[0];

    /**
     * Start of the current one-second measurement window; zero means the next output frame opens a
     * new window.
     */
    private long lastCountEncodeFramerateTime = 0;
    private float encodedFramerate;
    private long encodeFrameCount = 0;

    /**
     * Holds the latest key frame followed by every later ordinary frame. It is cleared and
     * restarted at each key frame and guarded by its own monitor, because runCodec writes it while
     * getLatestIpFrames copies it from other threads.
     */
    private ArrayList<byte[]> mLastIpFrames = new ArrayList<>();


    /**
     * Runs on the codec thread. Returning false passes the message on to Handler.handleMessage,
     * which does nothing for a plain Handler.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_CODEC_START_ASYNC:
                    start();
                    break;
                case MSG_CODEC_STOP:
                    handlerCodecStop();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    public MediaCodecWrapper(int orientation, int cameraId, int width, int height, byte streamMode,
                             OnEncodeListener listener, int videoSource, float initBpsLevel) {
        orientationMode = orientation;
        cameraID = cameraId;
        this.width = width;
        this.height = height;
        this.initBpsLevel = initBpsLevel;
        this.streamMode = streamMode;

        this.listener = listener;

        mCodecThread = new HandlerThread("video-codec",
                Process.THREAD_PRIORITY_URGENT_DISPLAY);

        this.videoSource = videoSource;

        // The thread must be running before its looper is read for the Handler below; every codec
        // start and output-drain step then runs on this thread.
        mCodecThread.start();

        mCodecHandler = new Handler(mCodecThread.getLooper(), mCallback);
        bCodecStarted = false;
    }

    /**
     * Stop and release sit in separate tries, so a failing stop() still releases the codec.
     * Nulling the field makes encode, requestIFrame and the bitrate and flush calls skip the codec
     * afterwards.
     */
    private void handlerCodecStop() {
        try {
            if (mMediaCodec != null) {
                try {
                    mMediaCodec.stop();
                } catch (Exception ex) {
                    LogHelper.write(TAG, "stop exception " + ex);
                }
                mMediaCodec.release();
                mMediaCodec = null;
            }
        } catch (Exception ex) {
            LogHelper.write(TAG, "stop exception " + ex);
        }
    }

    @Override
    public void startCodecAsync() {
        if (mCodecHandler != null) {
            mCodecHandler.sendEmptyMessage(MSG_CODEC_START_ASYNC);
        }
    }

    private void start() {
        // The bitrate comes from fixed values for four sizes in either orientation, otherwise from
        // width*height*framerate/13; for example, 800x600 gives 480000*25/13 = 923076 bps.
        framerate = 25;
        if ((width == 1920 && height == 1080) || (width == 1080 && height == 1920)) {
            bitrate = 1500000;
        } else if ((width == 1280 && height == 720) || (width == 720 && height == 1280)) {
            bitrate = 1000000;
        } else if ((width == 640 && height == 480) || (width == 480 && height == 640)) {
            bitrate = 512000;
        } else if ((width == 320 && height == 240) || (width == 240 && height == 320)) {
            bitrate = 256000;
        } else {
            bitrate = width * height * framerate / 13;
        }
        originalBitrate = bitrate;
        // KEY_I_FRAME_INTERVAL is in seconds, so a key frame is due every second. Mode 1 is logged
        // as VBR; below Lollipop the field stays 0 and is never sent to the codec.
        gop = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bitrateMode = 1;
        }
        // Portrait modes and unknown values swap width and height, so the encoder gets the rotated
        // frame size; for example, 1280x720 in portrait becomes a 720x1280 codec.
        switch (orientationMode) {
            case Config.ORIENTATION_LANDSCAPE_LEFT:
            case Config.ORIENTATION_LANDSCAPE_RIGHT:
                codecWidth = width;
                codecHeight = height;
                break;
            case Config.ORIENTATION_PORTRAIT_UP:
                codecWidth = height;
                codecHeight = width;
                break;
            case Config.ORIENTATION_PORTRAIT_DOWN:
            default:
                codecWidth = height;
                codecHeight = width;
                break;
        }
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            LogHelper.write(TAG, "createEncoderByType");
        } catch (Exception ex) {
            // On failure the codec stays null and the flag stays false, so no loop runs and the
            // handler thread stays free for later messages.
            ex.printStackTrace();
            mMediaCodec = null;
            return;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, codecWidth, codecHeight);

        // Input layout is planar below Lollipop and flexible YUV420 from Lollipop on. It is
        // semi-planar whenever videoSource is 2, which getCodecColorFormat answers with NV21 to
        // match.
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        }
        if (videoSource == 2) {
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        mEncoderName = mMediaCodec.getName();
        LogHelper.write(TAG, "codec name: " + mEncoderName + " colorFormat: " + colorFormat);

        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
        }
        try {
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
        } catch (Exception ex) {
            LogHelper.write(TAG, "video codec configure error: " + ex);
            // A codec that fails to configure or start is released at once, and the flag stays
            // false.
            handlerCodecStop();
            return;
        }

        bCodecStarted = true;
        encodedFramerate = framerate;
        LogHelper.write(TAG, "startMediaCodec " + width + " x " + height
                + " framerate: " + framerate + " bitrate: " + bitrate + " gop: " + gop
                + " bitrateMode: " + (bitrateMode == 0 ? "CQ" : bitrateMode == 1 ? "VBR" : "CBR") + " " +
                "adaptiveBPS: ");


        // Does not return while the codec runs, so start() occupies the handler thread for the
        // whole session.
        runCodec();

    }


    /**
     * This method will be called in codec thread
     */
    private void runCodec() {
        MediaCodec.BufferInfo bufferInfo;
        ByteBuffer buffer;
        bufferInfo = new MediaCodec.BufferInfo();

        try {
            inputBuffers = mMediaCodec.getInputBuffers();
            outputBuffers = mMediaCodec.getOutputBuffers();
        } catch (Exception ex) {
            LogHelper.write(TAG, ex + "");
        }

        // Each pass waits with no timeout (-1) for one output event. Afterwards, finally reports
        // onOneFrameComplete even for info codes and exceptions, and the flag decides whether to
        // loop again, so the loop ends only when a pass completes after stop() has cleared it.
        while (true) {
            int newIndex = 0;
            try {
                newIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, -1);
                switch (newIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        // Format kept for getMediaFormat; the restart listener is told before the
                        // encode listener receives the new format.
                        mMediaFormatForMp4 = mMediaCodec.getOutputFormat();
                        if (mListener != null) {
                            mListener.onCodecRestart();
                        }
                        if (listener != null) {
                            listener.onOutputFormatChanged(mMediaFormatForMp4);
                        }
                        break;
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            buffer = mMediaCodec.getOutputBuffer(newIndex);
                        } else {
                            buffer = outputBuffers[newIndex];
                        }

                        if (buffer != null) {
                            // Position and limit confine the read to the valid region. The copy
                            // into a fresh array lets the bytes outlive releaseOutputBuffer.
                            buffer.position(bufferInfo.offset);
                            buffer.limit(bufferInfo.offset + bufferInfo.size);
                            byte[] encode = new byte[bufferInfo.size];
                            buffer.get(encode);
                            // Reads the low four bits of byte 4, the header byte after a four-byte
                            // start code. The values 7 and 8 are cached as parameter sets, 5 is
                            // treated as a key frame, and anything else as an ordinary frame.
                            int state = encode[4] & 0x0f;
                            byte[] frame = encode;
                            if (state == 7 || state == 8) {
                                // Replaces the cache wholesale. Parameter-set buffers still reach
                                // the listener unchanged but are not added to mLastIpFrames.
                                mPpsSps = encode;
                            } else if (state == 5) {// key frame: the cached sps/pps are put in front of it
                                int ppsSpssize = encode.length;
                                byte[] iFrame;
                                if (ppsSpssize < encode.length) {
                                    iFrame = new byte[mPpsSps.length + encode.length - 5];
                                    System.arraycopy(mPpsSps, 0, iFrame, 0, mPpsSps.length);
                                    System.arraycopy(encode, 0, iFrame, mPpsSps.length, ppsSpssize);
                                    System.arraycopy(encode, ppsSpssize + 5, iFrame, mPpsSps.length + ppsSpssize, encode.length - 5 - ppsSpssize);
                                } else {
                                    // The cache comes first, then the frame; for example, a
                                    // 30-byte cache and a 9000-byte key frame give a 9030-byte
                                    // frame.
                                    iFrame = new byte[mPpsSps.length + encode.length];
                                    System.arraycopy(mPpsSps, 0, iFrame, 0, mPpsSps.length);
                                    System.arraycopy(encode, 0, iFrame, mPpsSps.length, encode.length);
                                }
                                mKeyFrame = iFrame;
                                synchronized (mLastIpFrames) {
                                    mLastIpFrames.clear();
                                    mLastIpFrames.add(iFrame);
                                }
                                frame = iFrame;
                            } else {
                                synchronized (mLastIpFrames) {
                                    mLastIpFrames.add(encode);
                                }
                            }
                            // The listener gets the copied frame plus the raw buffer and
                            // bufferInfo. The buffer is released right after the call, so it is
                            // only valid during it.
                            if (listener != null) {
                                listener.onEncodeDataAvailable(frame, buffer, bufferInfo, codecWidth, codecHeight);
                            }

                            // Example: the first frame opens the window. If 25 frames have been
                            // counted when a frame finds 1000 ms elapsed, the rate is 25/1000*1000
                            // = 25.0. Count and window then reset; that frame counts toward the
                            // next window, which the following frame opens.
                            if (lastCountEncodeFramerateTime == 0) {
                                lastCountEncodeFramerateTime = SystemClock.elapsedRealtime();
                            } else {
                                if (SystemClock.elapsedRealtime() - lastCountEncodeFramerateTime >= 1000) {
                                    encodedFramerate = ((float) encodeFrameCount) / (SystemClock.elapsedRealtime() - lastCountEncodeFramerateTime) * 1000;
                                    encodeFrameCount = 0;
                                    lastCountEncodeFramerateTime = 0;
                                }
                            }

                            encodeFrameCount++;
                            if (mMediaCodec != null) {
                                mMediaCodec.releaseOutputBuffer(newIndex, false);
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
                // Any exception in a pass is only logged, and the loop goes on unless the flag has
                // been cleared.
                if (bCodecStarted) {
                    LogHelper.write(TAG, "codec stopped");
                } else {
                    LogHelper.write(TAG, ex + "");
                }
            } finally {
                if (listener != null) {
                    listener.onOneFrameComplete();
                }
            }
            if (!bCodecStarted) {
                break;
            }
        }
    }

    /**
     * @param data a YUV Frame
     */
    @Override
    public void encode(byte[] data) {
        // Frames offered before start or after stop are dropped. The call waits at most 50
        // microseconds for a free input buffer and drops the frame if none is free.
        if (mMediaCodec != null && bCodecStarted) {
            try {
                int bufferIndex = mMediaCodec.dequeueInputBuffer(50);
                if (bufferIndex >= 0) {
                    ByteBuffer yuvBuffer;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        yuvBuffer = mMediaCodec.getInputBuffer(bufferIndex);
                    } else {
                        yuvBuffer = inputBuffers[bufferIndex];
                    }
                    if (yuvBuffer != null) {
                        yuvBuffer.clear();
                        // Copies the smaller of capacity and frame length, so an oversized frame
                        // is truncated instead of overflowing the buffer; for example, a
                        // 1382400-byte 1280x720 I420 frame given a smaller buffer keeps only
                        // capacity bytes.
                        yuvBuffer.put(data, 0, yuvBuffer.capacity() < data.length ? yuvBuffer.capacity() : data.length);
                        if (mMediaCodec != null) {
                            // The size is the position reached by put, and the timestamp is
                            // nanoTime in microseconds. Every input is queued with the key-frame
                            // flag.
                            mMediaCodec.queueInputBuffer(bufferIndex, 0, yuvBuffer.position(), System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.write(TAG, "encode exception " + ex);
            }
        }
    }


    private void stop() {
        // Clearing the flag first lets runCodec leave its loop. The codec is released on the
        // caller's thread, not through MSG_CODEC_STOP.
        bCodecStarted = false;
        handlerCodecStop();
    }

    @Override
    public void destroy() {
        stop();
        if (mCodecThread != null) {
            mCodecThread.interrupt();
            // quitSafely runs messages that are already due before the looper ends and drops later
            // delayed ones.
            mCodecThread.quitSafely();
        }
    }

    @Override
    public void requestIFrame() {
        if (mMediaCodec != null) {
            try {
                Bundle args = new Bundle();
                // "request-sync" is MediaCodec's parameter for asking the encoder to produce a
                // sync frame soon; the value is not used.
                args.putInt("request-sync", 0);
                mMediaCodec.setParameters(args);
                LogHelper.write(TAG, "requestIFrame");
            } catch (Exception ex) {
                LogHelper.write(TAG, "requestIFrame " + ex);
            }
        }
    }

    @Override
    public void updateBitrate(int bps) {
        if (mMediaCodec != null) {
            try {
                Bundle args = new Bundle();
                // This overload takes kilobits per second; for example, 800 becomes 800000 bps.
                args.putInt("video-bitrate", bps * 1000);
                mMediaCodec.setParameters(args);
                LogHelper.write(TAG, "updateBitrate " + bps);
            } catch (Exception ex) {
                LogHelper.write(TAG, "updateBitrate " + ex);
            }
        }
    }

    @Override
    public void updateBitrate(float level) {
        if (mMediaCodec != null) {
            try {
                Bundle args = new Bundle();
                // Scales the original bitrate with a floor of 128000: 1000000 at level 0.5 gives
                // 500000, and at 0.1 gives 100000, which is raised to 128000.
                int bps = (int) (originalBitrate * level);

                bps = bps < 128000 ? 128000 : bps;
                args.putInt("video-bitrate", bps);
                mMediaCodec.setParameters(args);
                LogHelper.write(TAG, "updateBitrate " + bps);
            } catch (Exception ex) {
                LogHelper.write(TAG, "updateBitrate " + ex);
            }
        }
    }

    @Override
    public void flush() {
        if (mMediaCodec != null) {
            try {
                mMediaCodec.flush();
                LogHelper.write(TAG, "flush");
            } catch (Exception ex) {
                LogHelper.write(TAG, "mediacodec.flush exception");
            }
        }
    }

    /**
     * According to the encoder, select the UV information format of the entered
     * data to avoid color cast after coding
     */
    @Override
    public int getCodecColorFormat() {
        // Tells callers which YUV layout to feed. videoSource 2 gets NV21. Otherwise the encoder
        // name decides: the first four listed names give I420, the last two NV12, and any other
        // name is logged and given I420.
        if (videoSource == 2) {
            return CODEC_COLOR_FORMAT_NV21;
        }
        int colorFormatId;
        switch (mEncoderName) {
            case "OMX.google.h264.encoder":
                colorFormatId = 0;
                break;
            case "OMX.MTK.VIDEO.ENCODER.AVC":
                colorFormatId = 1;
                break;
            case "OMX.IMG.TOPAZ.VIDEO.Encoder":
                colorFormatId = 2;
                break;
            case "OMX.rk.video_encoder.avc":
                colorFormatId = 3;
                break;
            case "OMX.qcom.video.encoder.avc":
                colorFormatId = 4;
                break;
            case "OMX.hisi.video.encoder.avc":
                colorFormatId = 5;
                break;
            default:
                colorFormatId = -1;
        }
        if (colorFormatId == 0 || colorFormatId == 1 || colorFormatId == 2 || colorFormatId == 3) {
            return CODEC_COLOR_FORMAT_I420;
        } else if (colorFormatId == 4 || colorFormatId == 5) {
            return CODEC_COLOR_FORMAT_NV12;
        } else {
            LogHelper.write(TAG, "unadapted video encoder: " + mEncoderName);
            return CODEC_COLOR_FORMAT_I420;
        }
    }

    @Override
    public void updateStreamMode(byte streamMode) {
        this.streamMode = streamMode;
    }

    private OnCodecRestartListener mListener;

    @Override
    public void setOnCodecRestartListener(OnCodecRestartListener listener) {
        mListener = listener;
    }

    /**
     * Order matters: stop releases the codec and clears the flag, the listener is told, then the
     * start message is queued. The handler thread runs that message only after the old output loop
     * has returned.
     */
    private void reStart() {
        stop();
        if (mListener != null) {
            mListener.onCodecStop();
        }
        startCodecAsync();
    }

    @Override
    public void setOrientation(int orientation) {
        orientationMode = orientation;
        // Zeroed here; start() recomputes both from the new orientation when the restart runs.
        codecWidth = 0;
        codecHeight = 0;
        reStart();
    }

    @Override
    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
        // Same mapping as in start(), so the dimensions are valid before the restart; start()
        // recomputes them anyway.
        switch (orientationMode) {
            case Config.ORIENTATION_LANDSCAPE_LEFT:
            case Config.ORIENTATION_LANDSCAPE_RIGHT:
                codecWidth = width;
                codecHeight = height;
                break;
            case Config.ORIENTATION_PORTRAIT_UP:
                codecWidth = height;
                codecHeight = width;
                break;
            case Config.ORIENTATION_PORTRAIT_DOWN:
            default:
                codecWidth = height;
                codecHeight = width;
                break;
        }
        reStart();
    }

    @Override
    public boolean isCodecStarted() {
        return bCodecStarted;
    }

    @Override
    public byte[] getLatestKeyFrame() {
        // Before the first key frame, returns the cached parameter sets, which is an empty array
        // until one has been seen.
        if (mKeyFrame != null) {
            return mKeyFrame;
        } else {
            return mPpsSps;
        }

    }


    @Override
    public byte[] getPpsSpsFrame() {
        return mPpsSps;
    }

    @Override
    public ArrayList<byte[]> getLatestIpFrames() {
        // A snapshot is returned, since the codec thread keeps adding to the list and clearing it.
        if (mLastIpFrames != null) {
            synchronized (mLastIpFrames) {
                return new ArrayList<>(mLastIpFrames);
            }
        }
        return null;
    }

    @Override
    public MediaFormat getMediaFormat() {
        // Null until the first INFO_OUTPUT_FORMAT_CHANGED reaches runCodec.
        return mMediaFormatForMp4;
    }

    /**
     * Scans for a second header byte of type 5 and returns the offset of its start code, index-4.
     * For example, if its start code fills bytes 120 to 123, the header is at 124 and the method
     * returns 120. Without a second such header, it returns the array length.
     */
    private int checkRedundentIframeData(byte[] iframe) {
        //state 0..3 match the start code 00 00 00 01
        //state=4 the NAL header byte follows
        int state = 0;
        int ppascount = 0;
        for (int index = 0; index < iframe.length; index++) {
            byte b = iframe[index];
            switch (state) {
                case 0:
                    if (b == 0) {
                        state = 1;
                    }
                    break;
                case 1:
                    if (b == 0) {
                        state = 2;
                    } else {
                        state = 0;
                    }
                    break;
                case 2:
                    if (b == 0) {
                        state = 3;
                    } else {
                        state = 0;
                    }
                    break;
                case 3:
                    // Any byte other than 1 after three zeros restarts matching at state 0, so
                    // four zeros followed by 1 are not recognised as a start code.
                    if (b == 1) {
                        state = 4;
                    } else {
                        state = 0;
                    }
                    break;
                case 4:
                    state = 0;
                    int pps = b;
                    pps = pps & 0x0f;
                    if (pps == 5) {
                        ppascount++;
                    }
                    break;

            }
            // Checked after every byte; the count first exceeds one right at the second type-5
            // header byte.
            if (ppascount > 1) {
                return index - 4;
            }
        }
        return iframe.length;
    }

    @Override
    public float getFramerate() {
        // Holds the configured 25 from start() until the first one-second window completes, then
        // the last measured value.
        return encodedFramerate;
    }

}
