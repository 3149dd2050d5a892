package com.evrelin.main.support.media.rtc.stream.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.evrelin.main.support.media.rtc.stream.H264Stream;
import com.evrelin.main.support.media.rtc.stream.contract.IAudioStream;
import com.evrelin.main.support.media.rtc.stream.video.mp4.Mp4Manager;
import com.evrelin.main.support.media.rtc.stream.video.sender.SenderThread;
import com.evrelin.util.LogHelper;

import java.nio.ByteBuffer;

/**
 * Audio half of H264Stream: records 16 kHz mono PCM from the microphone on its own thread, encodes
 * it to AAC and hands each frame to the SenderThread (with the ADTS header the pusher takes, as
 * announced in setMediaInfo) and to the Mp4Manager.
 */
public class AudioStream implements IAudioStream {
    private static final String TAG = "AudioStream";
    private static final int SAMPLE_RATE = 16000;
    private static final int BIT_RATE = 32000;

    private final byte streamMode;
    private volatile SenderThread sender;
    private volatile Mp4Manager mp4Manager;
    private volatile boolean suspendPush = false;
    private volatile boolean running = false;
    private volatile MediaFormat outputFormat;
    private Thread recordThread;

    public AudioStream(byte streamMode) {
        this.streamMode = streamMode;
    }

    @Override
    public void startRecord() {
        if (running)
            return;
        running = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        recordThread.start();
    }

    private void record() {
        AudioRecord recorder = null;
        MediaCodec codec = null;
        try {
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2048);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            recorder.startRecording();
            byte[] pcm = new byte[2048];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long startNanos = System.nanoTime();
            while (running) {
                int read = recorder.read(pcm, 0, pcm.length);
                if (read < 0)
                    break;
                int index = codec.dequeueInputBuffer(10000);
                if (read > 0 && index >= 0) {
                    ByteBuffer input = codec.getInputBuffer(index);
                    input.clear();
                    int size = Math.min(read, input.remaining());
                    input.put(pcm, 0, size);
                    codec.queueInputBuffer(index, 0, size, (System.nanoTime() - startNanos) / 1000, 0);
                }
                drain(codec, info);
            }
        } catch (Exception e) {
            LogHelper.write(TAG, "record error: " + e);
        } finally {
            try {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (Exception e) {
                        LogHelper.write(TAG, "recorder stop error: " + e);
                    }
                    recorder.release();
                }
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
            } catch (Exception e) {
                LogHelper.write(TAG, "release error: " + e);
            }
        }
    }

    private void drain(MediaCodec codec, MediaCodec.BufferInfo info) {
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = codec.getOutputFormat();
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && data != null) {
                    SenderThread s = sender;
                    if (s != null && !suspendPush) {
                        byte[] frame = new byte[info.size + 7];
                        addAdtsHeader(frame);
                        data.position(info.offset);
                        data.get(frame, 7, info.size);
                        data.position(info.offset);
                        s.sendAudioAsync(frame, System.currentTimeMillis(), H264Stream.PUSH_FRAME_TYPE_AUDIO);
                    }
                    Mp4Manager mp4 = mp4Manager;
                    if (mp4 != null && outputFormat != null) {
                        if (!mp4.isAudioStart()) {
                            mp4.saveAudioMediaFormat(outputFormat);
                            mp4.addAudioTrack();
                            mp4.startAudio();
                        }
                        mp4.writeAudioData(data, info);
                    }
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * ADTS header for AAC LC, 16 kHz (index 8), one channel; packet holds header and frame.
     */
    private static void addAdtsHeader(byte[] packet) {
        int length = packet.length;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        packet[2] = (byte) ((1 << 6) + (8 << 2));
        packet[3] = (byte) ((1 << 6) + (length >> 11));
        packet[4] = (byte) ((length & 0x7FF) >> 3);
        packet[5] = (byte) (((length & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    @Override
    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    @Override
    public void setSender(SenderThread sender) {
        this.sender = sender;
    }

    @Override
    public void tryToAddTrackManually() {
        Mp4Manager mp4 = mp4Manager;
        if (mp4 != null && outputFormat != null) {
            mp4.saveAudioMediaFormat(outputFormat);
            mp4.addAudioTrack();
        }
    }

    @Override
    public void setSuspendPush(boolean suspendPush) {
        this.suspendPush = suspendPush;
    }

    @Override
    public void setMp4Manager(Mp4Manager mp4Manager) {
        this.mp4Manager = mp4Manager;
    }

    /**
     * The microphone serves one of them: 0 gives it to UDP talk and suspends the push, 1 to RTSP.
     */
    @Override
    public void udpRtspPushState(int type) {
        LogHelper.write(TAG, "udpRtspPushState " + type + ", streamMode " + streamMode);
        suspendPush = type == 0;
    }

    @Override
    public void destroy() {
        stop();
    }

    @Override
    public void stop() {
        running = false;
        if (recordThread != null) {
            try {
                recordThread.join(1000);
            } catch (InterruptedException e) {
                LogHelper.write(TAG, "stop interrupted");
            }
            recordThread = null;
        }
    }
}
