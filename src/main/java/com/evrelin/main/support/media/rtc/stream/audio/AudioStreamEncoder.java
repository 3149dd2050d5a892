package com.evrelin.main.support.media.rtc.stream.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.media.rtc.c.AudioFilter;
import com.evrelin.main.support.media.rtc.c.AudioRecorder;
import com.evrelin.main.support.media.rtc.c.AudioStub;
import com.evrelin.main.support.media.rtc.stream.control.VideoStream;
import com.evrelin.main.support.media.rtc.stream.video.muxing.MuxerTrackSync;
import com.evrelin.main.support.media.rtc.stream.video.sink.PushExecutor;
import com.evrelin.util.LogHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

public class AudioStreamEncoder implements VideoStream {

    private HandlerThread handlerThread;
    private static final int MSG_ON_AUDIO_DATA_AVAILABLE = 100;
    private static final int MSG_SET_AUDIO_DATA_CALLBACK = 1;
    private static final int UC_MODE = 1;
    private static final int WEBRTC_MODE = 2;
    private static final int QTT_MODE = 3;
    private AudioRecord audioRecord;

    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private MediaCodec codec;
    private int sampleRate = 16000;
    private int channelCount = 1;
    private int bitrate = 16000;
    private int maxInputSize = 1600;
    /**
     * The index into this table is the ADTS sampling frequency index. The -1 entries fill indices
     * 13-15 so that no rate matches them.
     */
    public static final int[] sampleRates = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, -1, -1, -1 };
    private int sampleRateIndex = 0;
    private Thread recordThread = null;
    private Thread encodeThread = null;
    private volatile boolean stopped = false;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer[] outputBuffers = null;
    private ByteBuffer packetBuffer = null;
    private int outputIndex = -1;
    private MediaFormat outputFormat;
    private boolean formatSent = false;
    private boolean encodeEnabled = true;
    private boolean sendEnabled = true;
    private boolean switchedToQtt = false;
    private MuxerTrackSync videoSink;
    private PushExecutor packetSink;
    private int frameCount = 0;
    private long startTime = 0;
    private long firstPts = 0;
    private long ptsLimit = 0;
    private long lastPts = 0;
    private boolean packetPending = false;

    private AudioFilter tracker;
    private Handler handler;
    private int mode = QTT_MODE;
    private AudioRecorder micManager;
    boolean audioReady = true;
    boolean videoReady = true;
    private long lastSendTime = 0;
    private long bytesSent = 0;
    private long bytesQueued = 0;
    private long lastStopTime = 0;
    private int retryCount = 0;
    private boolean sinkReady = false;

    public AudioStreamEncoder(int mode) {
        AudioStub.init();

        // This search runs before sampleRate is assigned below. Both values are 16000, so the
        // index becomes 8. If only one of them changes, the ADTS header disagrees with the codec
        // rate.
        for (int i = 0; i < sampleRates.length; i++) {
            if (sampleRates[i] == sampleRate) {
                sampleRateIndex = i;
                break;
            }
        }

        //manage mode
        this.mode = QTT_MODE;
        sampleRate = 16_000;
        bitrate = 16_000;

        initHandler();

    }

    private void initHandler() {
        //create tracker
        tracker = new AudioFilter();

        //init mic manager
        if(this.mode == QTT_MODE) {
            micManager = AudioRecorder.getInstance();
        }

        //handler thread
        handlerThread = new HandlerThread("audio_stream", android.os.Process.THREAD_PRIORITY_AUDIO);
        handlerThread.start();
        LogHelper.write("AudioStream","handler thread "+handlerThread.getId()+" start");
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_AUDIO_DATA_CALLBACK:
                        if(!stopped)
                        {
                            micManager.addSink(handlerThread.getId(),handler);
                        }
                        break;

                    case MSG_ON_AUDIO_DATA_AVAILABLE:
                        if (startTime == 0) {
                            startTime = SystemClock.elapsedRealtime();
                        }
                        byte[] rawData = (byte[])msg.obj;
                        if(!stopped&&codec!=null)
                        {
                            if(DeviceChecks.isUnsupported()){
                                // Divides every byte in place as a signed value, which changes the
                                // caller's array.
                                for(int i=0;i<rawData.length;i++){
                                    rawData[i] /=7;
                                }
                            }
                            try {
                                ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
                                // Waits without a timeout, so the handler thread blocks until the
                                // codec frees an input buffer.
                                int inputBufferIndex = codec.dequeueInputBuffer(-1);
                                if (inputBufferIndex >= 0) {
                                    codecInputBuffers[inputBufferIndex].clear();
                                    codecInputBuffers[inputBufferIndex].put(rawData);
                                    // Milliseconds since the first chunk, converted to
                                    // microseconds. 250 ms gives 250,000 µs.
                                    long presentationTimeUs = (SystemClock.elapsedRealtime() - startTime) * 1000;
                                    codec.queueInputBuffer(inputBufferIndex, 0, rawData.length, presentationTimeUs, 0);
                                    // addSink is called again after every queued chunk.
                                    handler.sendEmptyMessage(MSG_SET_AUDIO_DATA_CALLBACK);
                                }
                            } catch (Exception e) {
                                LogHelper.write("audio_stream", "MSG_ON_AUDIO_DATA_AVAILABLE: " + e);
                            }
                        }
                        break;

                    // Removes this thread's sink and switches to WEBRTC_MODE, so later initCodec
                    // and stop calls open and release no audio source. This case falls through
                    // into default.
                    case 101:
                        if(micManager!=null){
                            micManager.removeSink(handlerThread.getId());
                        }
                        mode = WEBRTC_MODE;
                        LogHelper.write("AudioStream","change to QTT MIC Manager");
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });

    }

    @Override
    public void setStateListener(PushExecutor sink) {
        this.packetSink = sink;

        // The counters are reset only when a real sink is attached. Clearing the sink keeps them.
        if (this.packetSink != null) {
            packetPending = false;
            frameCount = 0;
        }
    }

    @Override
    public void setVideoSink(MuxerTrackSync sink) {
        // The sink stays not ready until pause() adds the tracks.
        this.sinkReady = false;
        this.videoSink = sink;
    }



    private void initCodec(){
        try {
            stopped = false;
            if (mode != WEBRTC_MODE){
                if(mode==UC_MODE){
                    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // Uses 16 times the minimum buffer to absorb scheduling delays of the record
                    // thread.
                    minBufferSize *= 16;
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                }else if(mode == QTT_MODE){
                    this.micManager.requestInit();
                }
            }

            codec = MediaCodec.createEncoderByType("audio/mp4a-latm");

            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);  // AAC-LC
            // 1600 bytes is 800 mono 16-bit samples, which is 50 ms at 16 kHz.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);

            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            LogHelper.write("audio_stream", "Audio Stream init exception: " + e);
        }
    }

    private void startEncodeThread(){
        try{
            outputBuffers = codec.getOutputBuffers();
        }catch (Exception e)   {
            LogHelper.write("audio_stream", "startEncode");
        }
        packetBuffer = null; // allocate on demand when we encounter codec data

        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                while (!Thread.interrupted()&&!stopped) {
                    try {
                        if (packetBuffer == null) {
                            packetBuffer = ByteBuffer.allocate(10240);

                            while (!Thread.currentThread().isInterrupted()&&!stopped) {
                                // Blocks with no timeout. Once stop() has set stopped, an
                                // exception from the released codec is logged as "codec stopped"
                                // and the loop condition ends the thread.
                                outputIndex = codec.dequeueOutputBuffer(bufferInfo, -1);
                                if (encodeEnabled && videoSink != null) {
                                    // Buffer-array changes are applied only to this local copy.
                                    // The shared outputBuffers is refreshed further down.
                                    ByteBuffer[] encoderOutputBuffers = outputBuffers.clone();
                                    int bufferIndex = outputIndex;
                                    if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                        encoderOutputBuffers = codec.getOutputBuffers();
                                    } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        outputFormat = codec.getOutputFormat();
                                    } else if (bufferIndex >= 0) {
                                        ByteBuffer encoderOutputBuffer = encoderOutputBuffers[bufferIndex];
                                        MediaCodec.BufferInfo outBuff = new MediaCodec.BufferInfo();
                                        outBuff.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);

                                        if (encoderOutputBuffer == null) {
                                            LogHelper.write("videopush", "error! encoderOutputBuffer " + bufferIndex + " was null");
                                        }

                                        /* The codec config data was pulled out and fed to the muxer when we got the INFO_OUTPUT_FORMAT_CHANGED status.
                                         * Ignore it.
                                         */
                                        if ((outBuff.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                            outBuff.size = 0;
                                        }

                                        if (outBuff.size != 0) {
                                            // The format is sent and the track added only once, on
                                            // the first non-empty sample, because outputFormat
                                            // comes from the earlier format-change status.
                                            if (!formatSent) {
                                                formatSent = true;
                                                videoSink.setVideoFormat(outputFormat);
                                                if (!videoSink.isVideoReady()) {
                                                    videoSink.addVideoTrack();
                                                    videoSink.markVideoReady();
                                                }
                                            }
                                            outBuff.presentationTimeUs = computeTimestamp();
                                            // The muxer reads this output buffer before the ADTS
                                            // copy below consumes and clears it, so this order
                                            // must be kept.
                                            videoSink.writeVideo(encoderOutputBuffer, outBuff);
                                            // Track the last pushed PTS for monotonic PTS reference
                                            lastOutputPtsUs = outBuff.presentationTimeUs;
                                        }
                                    }
                                }
                                if (outputIndex < 0) {
                                    if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                        outputBuffers = codec.getOutputBuffers();
                                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        // Subsequent data will conform to new format.
                                        Log.v("audio_stream", "output format changed...");
                                    }
                                    continue;
                                }

                                // This compares for equality, so only a buffer whose sole flag is
                                // CODEC_CONFIG skips the ADTS path.
                                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                                    // skip the codec config data
                                    continue;
                                }

                                // Copy the encoded frame after a 7-byte ADTS header
                                packetBuffer.clear();
                                // The first 7 bytes are reserved for the ADTS header. The encoded
                                // frame must fit in the remaining 10240 - 7 = 10233 bytes.
                                packetBuffer.position(7);
                                outputBuffers[outputIndex].get(packetBuffer.array(), 7, bufferInfo.size);
                                outputBuffers[outputIndex].clear();
                                packetBuffer.position(packetBuffer.position() + bufferInfo.size);
                                // Sets the ADTS private bit only when firstPts is set, the
                                // previous PTS was past it, and this PTS is below ptsLimit.
                                boolean safariLatestCursor = firstPts != 0 && lastPts > firstPts && bufferInfo.presentationTimeUs < ptsLimit;
                                lastPts = bufferInfo.presentationTimeUs;
                                writeAdtsHeader(packetBuffer.array(), bufferInfo.size + 7, safariLatestCursor);
                                // After the flip, the limit is bufferInfo.size + 7, the same as
                                // sz1 below.
                                packetBuffer.flip();
                                break;  // OK, we have encoded sample, send it to multiplexer
                            }
                            // Write data to output stream
                            int sz1 = bufferInfo.size + 7;
                            byte[] chunk1 = new byte[sz1];
                            packetBuffer.get(chunk1);
                            if (sendEnabled && packetSink != null) {
                                // The frame is stamped with wall-clock milliseconds, not with the
                                // codec PTS.
                                packetSink.pushFrame(chunk1, System.currentTimeMillis(), 0);
                            }

                            // get() leaves the position at sz1, so the output buffer is returned
                            // to the codec and a fresh packetBuffer is allocated on the next pass.
                            if (packetBuffer.position() >= sz1) {
                                codec.releaseOutputBuffer(outputIndex, false);
                                packetBuffer = null;
                            }
                        }
                    } catch (Exception e) {
                        if(!stopped){

                            LogHelper.write("audio_stream", e.toString());
                            continue;
                        }
                        LogHelper.write("audio_stream","codec stopped");
                    }
                }
            }
        }, "AACEncoder");
        encodeThread.start();
    }

    private long lastOutputPtsUs = 0;

    /** Compute a monotonic PTS for audio based on system time. */
    private long computeTimestamp() {
        long localPtsUs = System.nanoTime() / 1000;
        if (localPtsUs < lastOutputPtsUs) {
            localPtsUs += lastOutputPtsUs - localPtsUs;
        }
        return localPtsUs;
    }

    @Override
    public void start() {

        //start encoding
        try {
            initCodec();

            if(mode== UC_MODE){
                audioRecord.startRecording();
                codec.start();
                final ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
                recordThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                        try {
                            while (!Thread.interrupted()&&!stopped) {
                                // Waits at most 50 ms so the loop can notice stopped or an
                                // interrupt.
                                int inputBufferIndex = codec.dequeueInputBuffer(50_000);
                                if (inputBufferIndex >= 0) {
                                    codecInputBuffers[inputBufferIndex].clear();
                                    int size = audioRecord.read(codecInputBuffers[inputBufferIndex], maxInputSize);
                                    // On a read error an empty buffer is queued so the input index
                                    // still goes back to the codec. PTS is always 0 on this path.
                                    if (size == AudioRecord.ERROR_INVALID_OPERATION || size == AudioRecord.ERROR_BAD_VALUE) {
                                        codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                                    } else {
                                        codec.queueInputBuffer(inputBufferIndex, 0, size, 0, 0);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            StringWriter stacktracewriter = new StringWriter();
                            e.printStackTrace(new PrintWriter(stacktracewriter));
                            LogHelper.write("audio_stream","record" + stacktracewriter.toString());
                        }
                    }
                }, "AACRecorder");
                recordThread.start();
            }else if(mode== QTT_MODE){
                codec.start();
                // The first addSink is delayed by 20 ms after codec.start().
                handler.sendEmptyMessageDelayed(MSG_SET_AUDIO_DATA_CALLBACK,20);
            }

            startEncodeThread();
        } catch (Exception e) {
            Log.e("audio_stream", "Record___Error!!!!!");
        }
    }

    /**
     * Builds the 7-byte ADTS header in place at the start of packet. 0xFFF1 is the sync word with
     * MPEG-4, layer 0 and no CRC. Profile is written as profile - 1, so 2 (AAC-LC) becomes 1.
     * packetLen counts the header, for example 200 bytes of AAC gives 207.
     */
    private void writeAdtsHeader(byte[] packet, int packetLen, boolean hasIframe) {
        int profile = 2;
        int freqIdx = sampleRateIndex;
        int chanCfg = 1;

        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        // For 16 kHz, freqIdx is 8, so this byte is (1<<6)+(8<<2) = 0x60. hasIframe sets the ADTS
        // private bit (0x2) and nothing else.
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2)+ (hasIframe? 0x2:0x0));
        // The 13-bit frame length is split across three bytes: bits 12-11 go here, bits 10-3 go
        // into byte 4, and bits 2-0 go into the top of byte 5. For 207 that is 0x00, 0x19, then
        // 0xE0 | 0x1F = 0xFF.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // 0x1F here plus the top six bits of 0xFC give buffer fullness 0x7FF. The low two bits of
        // byte 6 stay 0, meaning one raw data block per frame.
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    @Override
    public void stop() {

        // stop() acts only once. A second call does nothing until initCodec clears stopped.
        if(!stopped)
        {
            // Set first so the handler and both threads stop feeding the codec before it is
            // stopped.
            stopped = true;
            try{
                //release the audio source
                if(mode== UC_MODE){
                    if(audioRecord!=null){
                        try {
                            audioRecord.stop();
                        } catch (Exception e) {
                            LogHelper.write("audio_stream", "recorder stop error: " + e);
                        }
                        audioRecord.release();
                        audioRecord = null;
                    }
                    if (echoCanceler != null) {
                        echoCanceler.setEnabled(false);
                        echoCanceler.release();
                        echoCanceler = null;
                    }
                    if (noiseSuppressor != null) {
                        noiseSuppressor.setEnabled(false);
                        noiseSuppressor.release();
                        noiseSuppressor = null;
                    }
                }else if(mode == QTT_MODE){
                    long threadId = handlerThread.getId();
                    // quit() drops pending messages, so audio chunks still queued are discarded.
                    handlerThread.quit();
                    micManager.removeSink(threadId);
                }

                //kill codec
                if (codec != null) {
                    // Stopping and releasing the codec ends the encode thread's blocking dequeue,
                    // which the interrupts below cannot do.
                    codec.stop();
                    codec.release();
                    codec = null;
                }

                sinkReady = false; // Mark sink as no longer ready

                if (recordThread != null) {
                    recordThread.interrupt();
                }
                if (encodeThread != null) {
                    encodeThread.interrupt();
                }

                startTime = 0; // clear the start time
            }catch (Exception e)   {
                Log.e("audio_stream", "Stop___Error!!!!!");
            }
        }

    }

    @Override
    public void release() {
        stop();
        if(mode == WEBRTC_MODE&&!switchedToQtt){
            switchedToQtt = true;
        }

    }

    @Override
    public void pause() {
        // Does nothing until the codec has reported its output format. Each call adds another
        // track.
        if(videoSink!=null&&outputFormat!=null) {
            videoSink.setVideoFormat(outputFormat);
            videoSink.addVideoTrack();
            sinkReady = true; // Mark sink as ready now that tracks are added
        }
    }
}
