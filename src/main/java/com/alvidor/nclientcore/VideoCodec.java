/*
 * Wraps Android MediaCodec for native code, with a Decoder that turns compressed video into raw
 * frames and an Encoder that turns raw YUV frames into a compressed stream. Each side must be
 * started with doStart before exe_decoder or exe_encoder is called, and released with doStop. The
 * decoder feeds one packet per call, drains every ready frame and passes each to a native callback
 * along with the native handle it was built with. The encoder feeds one frame per call and
 * concatenates every ready output buffer into the caller's array. Key frames get the first output
 * buffer, the stored codec configuration, copied in front of them.
 */
package com.alvidor.nclientcore;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoCodec {
    private static final String TAG = "VIDEO_CODEC";

    /**
     * Decoder bound to one native object; its output buffers go to native code rather than to a
     * Surface.
     */
    public static class Decoder {

        /**
         * Opaque handle given at construction and passed back unchanged on every ai_on_decoder
         * call.
         */
        private final long native_obj;

        public Decoder(long obj) {
            native_obj = obj;
            Log.i(TAG, "Decoder::Decoder");
        }

        protected void finalize() {
            Log.i(TAG, "Decoder::~Decoder");
        }

        // decode

        private MediaCodec mediaCodecDecoder;
        /**
         * Buffer arrays come from the codec at start, and are indexed by the indices that
         * dequeueInputBuffer and dequeueOutputBuffer return.
         */
        private ByteBuffer[] mDecodeInputBuffers;
        private ByteBuffer[] mDecodeOutputBuffers;
        /**
         * Set only when the codec reports INFO_OUTPUT_FORMAT_CHANGED; they stay zero until then.
         */
        private int width_;
        private int height_;
        /**
         * Planar is assumed only until the first output format arrives and replaces it.
         */
        private int color_format_ = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        private int y_stride_;
        private int slice_height_;

        private static final int OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m = 2141391876;

        /**
         * Returns false if the codec cannot be created or configured; an empty mime falls back to
         * AVC.
         */
        @SuppressLint("NewApi") public boolean doStart(String mime) {
            if (mime.isEmpty())
                mime = MediaFormat.MIMETYPE_VIDEO_AVC;
            MediaFormat mediaFormat;
            try {
                mediaCodecDecoder = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // createDecoderByType failures are only printed above, so the null check decides the
            // result.
            if (mediaCodecDecoder == null) {
                return false;
            }

            // Codecs whose name contains this tag get a 1920x1080 format; all others get 0x0 and
            // learn the real size from the stream.
            if (mediaCodecDecoder.getName().toUpperCase().indexOf("MTK") > -1) {
                mediaFormat = MediaFormat.createVideoFormat(mime, 1920, 1080);
            } else {
                mediaFormat = MediaFormat.createVideoFormat(mime, 0, 0);
            }

            Log.e(TAG, "Decoder::doStart:" + mediaFormat.getInteger(MediaFormat.KEY_WIDTH) + "x" + mediaFormat.getInteger(
                    MediaFormat.KEY_HEIGHT) + "," + mediaFormat + "," + mediaCodecDecoder
                    .getCodecInfo()
                    .getName() + "," + mediaCodecDecoder.getName());
            try {
                // No Surface is given, so decoded frames arrive in ByteBuffers that exe_decoder
                // reads.
                mediaCodecDecoder.configure(mediaFormat, null, null, 0);
                mediaCodecDecoder.start();
            } catch (Exception e) {
                e.printStackTrace();
                mediaCodecDecoder.release();
                return false;
            }
            mDecodeInputBuffers = mediaCodecDecoder.getInputBuffers();
            mDecodeOutputBuffers = mediaCodecDecoder.getOutputBuffers();
            return true;
        }

        /**
         * Stops and releases the codec; any exception is printed rather than thrown, so calling it
         * after a failed start only logs.
         */
        @SuppressLint("NewApi") public void doStop() {
            try {
                mediaCodecDecoder.stop();
                mediaCodecDecoder.release();
                Log.i(TAG, "Decoder::doStop");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the packed semi-planar 32m format is converted; for any other format yuv is left
         * untouched.
         */
        private void get_yuv(ByteBuffer mLastOutputBuffer, byte[] yuv) {
            if (color_format_ == OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m) {
                semi420_to_i420(mLastOutputBuffer, width_, height_, yuv);
            }
        }

        /**
         * Copies the Y plane, then splits interleaved UV pairs into separate U and V planes, so
         * yuv must hold width*height*3/2 bytes. For 640x480, frameSize is 307200, U is written
         * from 307200, V from 384000, and 76800 pairs are read from bytes 307200 to 460799.
         */
        private void semi420_to_i420(ByteBuffer mLastOutputBuffer, int width_, int height_, byte[] yuv) {
            int frameSize = width_ * height_;
            int i;
            for (i = 0; i < frameSize; i++) {
                yuv[i] = mLastOutputBuffer.get(i);
            }

            // De-interleave the UV plane into separate U and V planes
            int uIndex = frameSize;
            int vIndex = frameSize + frameSize / 4;
            for (i = frameSize; i < frameSize / 2 + frameSize; i += 2) {
                yuv[uIndex++] = mLastOutputBuffer.get(i);
                yuv[vIndex++] = mLastOutputBuffer.get(i + 1);
            }
        }

        public int width() {
            return width_;
        }

        public int height() {
            return height_;
        }

        public int color_format() {
            return color_format_;
        }

        public int y_stride() {
            return y_stride_;
        }

        public int slice_height() {
            return slice_height_;
        }

        /**
         * Queues len bytes from bytes as one input packet, then drains output until the codec has
         * nothing ready. Returns the size of the last frame handed to ai_on_decoder during this
         * call, or 0 if none was ready.
         */
        @SuppressLint("NewApi") public int exe_decoder(byte[] bytes, int len) {
            MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
            int numBytes = bytes.length;
            int wrote = 0;
            // A timeout of -1 waits until an input buffer is free, so this call can block.
            int inputBufIndex = mediaCodecDecoder.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer = mDecodeInputBuffers[inputBufIndex];
                inputBuffer.clear();
                inputBuffer.put(bytes, 0, len);
                mediaCodecDecoder.queueInputBuffer(inputBufIndex, 0, len, 0, 0);
            }

            // Only the first dequeue waits up to 1 ms; setting the timeout to 0 afterwards makes
            // later loops return at once, so the loop stops when no more output is ready.
            int timeOutTimeUs = 1000;
            while (true) {
                int outputBufIndex = mediaCodecDecoder.dequeueOutputBuffer(mInfo, timeOutTimeUs);
                timeOutTimeUs = 0;
                if (outputBufIndex >= 0) {
                    ByteBuffer outputFrame = mDecodeOutputBuffers[outputBufIndex];
                    // The native callback gets the codec-owned buffer, so it must be done with it
                    // before the buffer is released on the next line.
                    ai_on_decoder(outputFrame, mInfo.size, native_obj);

                    mediaCodecDecoder.releaseOutputBuffer(outputBufIndex, false);
                    wrote = mInfo.size;
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = mediaCodecDecoder.getOutputFormat();
                    width_ = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                    height_ = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    // A 1088-row height is cut to 1080 rows, which drops the padding rows some
                    // decoders add to 1080p output.
                    if (height_ == 1080 + 8)
                        height_ = 1080;
                    color_format_ = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    y_stride_ = outputFormat.getInteger(MediaFormat.KEY_STRIDE);
                    slice_height_ = outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);

                    // Set to the size of a 4:2:0 frame, for example 1920*1080*3/2 = 3110400 bytes.
                    mInfo.size = (width_ * height_) * 3 / 2;
                    Log.i(TAG,
                            "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:" + width_ + "x" + height_ + ":" + color_format_);
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Output buffer arrays may be replaced by the codec, and the old indices are
                    // no longer valid.
                    mDecodeOutputBuffers = mediaCodecDecoder.getOutputBuffers();
                    Log.i(TAG, "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                } else {
                    break;
                }
            }

            return wrote;
        }

        private native void ai_on_decoder(ByteBuffer frame, int len, long nativeobj);
    }

    /**
     * Encoder whose output is a byte stream written into caller arrays, with codec configuration
     * put in front of each key frame.
     */
    public static class Encoder {
        public static final int OMX_COLOR_FMT_YUV420P = 0;
        public static final int OMX_COLOR_FMT_YUV420SP = 1;
        public static final int OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m = 2141391876;
        public static final int OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka = 2141391875;
        public static int IFRAME_FLAG = 0;
        public static int MOBILE_PLAT_OMX_COLOR_FMT = 0;
        public FileOutputStream file_;
        public FileOutputStream file_yuv_;
        int mWidth;
        int mHeight;
        int mFramerate;
        String type_;
        private final int IFRAME_INTERVAL = 1;
        /**
         * A value of -1 makes dequeueInputBuffer and the first dequeueOutputBuffer in exe_encoder
         * wait without limit.
         */
        private final int TIMEOUT_USEC = -1;
        private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_HEVC;
        private MediaCodec mediaCodecEncoder;
        public ByteBuffer[] inputBuffers;
        public ByteBuffer[] outputBuffers;
        /**
         * Presentation time in microseconds, advanced by one frame period for each queued input.
         */
        private long timer = 0;
        public boolean is_key_frame = false;

        /**
         * Holds the first output buffer the codec ever produces, which is taken to be its codec
         * configuration.
         */
        byte[] sps_pps = null;

        /**
         * Returns the first encoder in MediaCodecList order that lists mimeType, compared
         * case-insensitively, or null if none does.
         */
        @SuppressLint("NewApi") private static MediaCodecInfo selectCodec(String mimeType) {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) {
                    continue;
                }
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    Log.d(TAG, "types:" + types[j]);
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
            return null;
        }

        /**
         * Takes the first color format in the codec's list that is planar or one of the
         * semi-planar variants. All semi-planar variants are reported as the standard semi-planar
         * constant, and -1 is returned if no entry matches.
         */
        @SuppressLint("NewApi") private static int SelectSupportColorFormat(MediaCodecInfo codecInfo, String mime) {
            Log.i(TAG, "printSupportColorFormat()++");
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
            int colorFormat = 0;
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                int supportedFormat = capabilities.colorFormats[i];
                Log.i(TAG, "support OMX color format: " + supportedFormat + " - " + codecInfo.getName() + " / " + MIME_TYPE);
                if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == supportedFormat) {
                    colorFormat = supportedFormat;
                    break;
                } else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == supportedFormat ||
                        OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m == supportedFormat ||
                        OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka == supportedFormat) {
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                    break;
                }
            }
            Log.i(TAG, "printSupportColorFormat()--");
            if (0 == colorFormat)
                return -1;
            return colorFormat;
        }

        @SuppressLint("NewApi")
        public int doStart(String type, int width, int height, int framerate, int bitrate, int gop) {
            Log.i(TAG,
                    "encode mime:" + type + ", width: " + width + ", height: " + height + ", framerate: " + framerate + ", bitrate: " + bitrate + ".");
            // type_ keeps the argument as passed, before the empty-string default below, and
            // exe_encoder uses it to pick its key-frame test.
            type_ = type;
            mWidth = width;
            mHeight = height;
            mFramerate = framerate;
            if (type.isEmpty())
                type = MIME_TYPE;
            MediaFormat format = MediaFormat.createVideoFormat(
                    type, width, height);
            // bitrate is given in kbit/s; a value of 2000 gives 2000000 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 1000 * bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            // gop is a frame count and the key is in seconds; gop 60 at 30 fps gives a 2-second
            // interval. Integer division makes a gop below framerate give 0, and a framerate of 0
            // throws.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, gop / framerate);

            MediaCodecInfo encoderInfo = selectCodec(type);
            if (encoderInfo == null) {
                Log.e(TAG, "not Support format:" + type_);
                return -1;
            }

            int matchedFormat = SelectSupportColorFormat(encoderInfo, type);
            if (-1==matchedFormat)
            {
                Log.i(TAG, "SelectSupportColorFormat error");
                return -1;
            }
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, matchedFormat);
            try {
                mediaCodecEncoder = MediaCodec.createEncoderByType(type);// create encoderByType
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            try {
                mediaCodecEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                e.printStackTrace();
                // The codec was never started here, so stop may throw as well.
                mediaCodecEncoder.stop();
                mediaCodecEncoder.release();
                mediaCodecEncoder = null;
                return -1;
            }
            mediaCodecEncoder.start();
            inputBuffers = mediaCodecEncoder.getInputBuffers();
            outputBuffers = mediaCodecEncoder.getOutputBuffers();

            Log.i(TAG, "SelectSupportColorFormat:" + matchedFormat);
            // 1 for planar input, 2 for semi-planar input
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar != matchedFormat ? 2 : 1;
        }


        @SuppressLint("NewApi")
        public void doStop() {
            try {
                mediaCodecEncoder.stop();
                mediaCodecEncoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @SuppressLint("NewApi")
        public int exe_encoder(byte[] in_yuv, byte[] obuffer) {
            int NV12len = in_yuv.length;
            int olen = 0;
            if (null == mediaCodecEncoder)
                return -1;
            try {
                int inputBufIndex = mediaCodecEncoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                    inputBuffer.clear();
                    inputBuffer.put(in_yuv);
                    //encode
                    mediaCodecEncoder.queueInputBuffer(inputBufIndex, 0, in_yuv.length, timer, 0);
                    // Integer division gives 33333 us per frame at 30 fps.
                    timer += 1000000 / mFramerate;
                    if (timer >= Long.MAX_VALUE)
                        timer = 0;
                }

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The first wait for output blocks, later ones return at once
                int outputBufferIndex = mediaCodecEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                while (true) {
                    if (outputBufferIndex >= 0) {
                        byte[] outData = new byte[bufferInfo.size];
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                        outputBuffer.position(0);
                        outputBuffer.get(outData);

                        // The very first output buffer is only stored here; it is still copied to
                        // obuffer below, so the call that produces it also returns it.
                        if (sps_pps == null) {
                            sps_pps = new byte[bufferInfo.size];
                            System.arraycopy(outData, 0, sps_pps, 0, outData.length);
                        } else if (olen == 0) {
                            boolean is_key = false;
                            if (type_.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                                // Index 4 is the first NAL header byte after a four-byte start
                                // code. The HEVC type is in bits 1 to 6, where 32 to 34 are
                                // parameter sets and 19 is an IDR slice.
                                int nal_type = ((outData[4] & 0x7E) >> 1);
                                is_key = 32 == nal_type
                                        || 33 == nal_type
                                        || 34 == nal_type
                                        || 19 == nal_type;
                            } else if (type_.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                                // The AVC type is in the low five bits, and 5 is an IDR slice.
                                int nal_type = outData[4] & 0x1f;
                                is_key = (0x05 == nal_type);
                            }
                            // Prepend the stored codec config to key frames
                            if (is_key)
                            {
                                System.arraycopy(sps_pps, 0, obuffer, olen, sps_pps.length);
                                olen += sps_pps.length;
                            }
                        }
                        System.arraycopy(outData, 0, obuffer, olen, outData.length);
                        // olen grows by each buffer's size so that later buffers follow earlier
                        // ones in obuffer.
                        olen += bufferInfo.size;
                        mediaCodecEncoder.releaseOutputBuffer(outputBufferIndex, false);
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Subsequent data will conform to new format.
                        MediaFormat format = mediaCodecEncoder.getOutputFormat();
                    } else {
                        // The array is refreshed before leaving so that the next call indexes the
                        // current buffers.
                        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            outputBuffers = mediaCodecEncoder.getOutputBuffers();
                        }
                        break;
                    }
                    outputBufferIndex = mediaCodecEncoder.dequeueOutputBuffer(bufferInfo, 0);
                }
            } catch (Throwable t) {
                // Errors are logged, and the bytes already written are still returned.
                Log.e(TAG, "exe_encoder error:" + t.toString());
                t.printStackTrace();
            }
            return olen;
        }

        /**
         * YV12 stores V before U and I420 stores U before V, so the Y plane is copied as is and
         * the two quarter-size chroma planes swap places. For 4x4, the V bytes at 16 to 19 move to
         * 20 to 23, and the U bytes at 20 to 23 move to 16 to 19.
         */
        private void swapYV12toI420(byte[] yv12bytes, byte[] i420bytes, int width, int height) {
            System.arraycopy(yv12bytes, 0, i420bytes, 0,
                    width * height);
            System.arraycopy(yv12bytes, width * height + (width * height / 4), i420bytes,
                    width * height, (width * height / 4));
            System.arraycopy(yv12bytes, width * height, i420bytes,
                    width * height + (width * height / 4), (width * height / 4));
        }

        /**
         * Copies the Y plane, then swaps each VU pair to UV. Stepping j by 2 up to nSize/2 covers
         * every pair, for example 24 chroma bytes as 12 pairs for a 4x4 frame with nSize 16.
         */
        private void swapNV21toNV12(byte[] nv21bytes, byte[] nv12bytes, int width, int height) {
            int nSize = width * height;

            for (int j = 0; j < nSize; j++) {
                nv12bytes[j] = nv21bytes[j];
            }
            for (int j = 0; j < nSize / 2; j += 2) {
                nv12bytes[j + nSize + 1] = nv21bytes[j + nSize];
                nv12bytes[j + nSize] = nv21bytes[j + nSize + 1];
            }
        }
    }
}
