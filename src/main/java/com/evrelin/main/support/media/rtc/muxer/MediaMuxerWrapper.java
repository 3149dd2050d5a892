/*
 * Wraps an Android MediaMuxer that writes an MPEG-4 file in the record directory, tracking whether
 * the audio and video tracks are ready and whether muxing has started. Callers add tracks, then
 * call start, which succeeds only once video is marked ready, then write encoded samples and
 * finally call stop, which also releases the muxer. Errors in creation, writing and stopping are
 * logged, not thrown; a failed creation leaves the muxer null, and later calls check for that.
 */
package com.evrelin.main.support.media.rtc.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;

import com.evrelin.main.support.media.rtc.config.RecordConfig;
import com.evrelin.util.LogHelper;

import java.io.File;
import java.nio.ByteBuffer;

// API >= 18
public class MediaMuxerWrapper {
    private String filePath;
    private volatile boolean audioReady;
    private volatile boolean videoReady;
    private volatile boolean started;
    private MediaMuxer muxer;

    /**
     * Static, so each new wrapper overwrites it and getCaptureFile returns the latest file to
     * every caller.
     */
    private static File captureFile;

    public MediaMuxerWrapper(final String extension) {
        String suffix;
        if (TextUtils.isEmpty(extension) )
            suffix=".mp4";
        else suffix=extension;

        try {
            captureFile = createCaptureFile(suffix);
            if (captureFile != null) {
                filePath = captureFile.toString();
                if (filePath != null){
                   muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                   started = false;
                   audioReady = false;
                   videoReady = false;
                }
            }
        } catch (final Exception e) {
            LogHelper.write("MediaMuxerWrapper", "create muxer " + e);
        }
    }

    public static File getCaptureFile() {
        return captureFile;
    }


    public synchronized boolean isStarted() {
    	return started;
    }

    /**
     * 开始Muxer，如果没有videoTrack则不会开始
     */
    public synchronized boolean start() {
    	// Audio readiness is not checked; once started, repeated calls return true without
    	// restarting, and started becomes true even when muxer is null.
    	if (videoReady && !started) {
    		if (muxer != null) 	muxer.start();
           started = true;
           // Wakes any threads waiting on this wrapper's monitor.
           notifyAll();
    	}
    	return started;
    }

    /**
     * 停止Muxer
     */
    public synchronized void stop() {

        try {
            if (muxer != null) {
                // MediaMuxer.stop can throw, for instance when the muxer was never started;
                // catching it here means release still runs.
                try {
                    muxer.stop();
                } catch (final Exception e) {
                    LogHelper.write("MediaMuxerWrapper", "stop " + e);
                }
                muxer.release();
            }
            started = false;
            audioReady = false;
            videoReady = false;
        } catch (final Exception e) {
            LogHelper.write("MediaMuxerWrapper", "release " + e);
        }
    }

    /**
     * @return minus value indicate error
     */
    public synchronized int addTrack(final MediaFormat format) {
        // muxerを開始してからは追加できない
        if (started) return -1;
        // Returns -1 after start, 0 when the muxer or the format is null, otherwise the index
        // MediaMuxer assigns.
        final  int trackIx;
        if (muxer != null && format != null)  {
           trackIx = muxer.addTrack(format);
        } else {
            trackIx = 0;
        }
        return trackIx;
    }

    /**
     * write encoded data to muxer
     */
    public synchronized void writeSample(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        try {
            if (muxer != null)  {
                // Samples pass through without checking started; any exception from the muxer is
                // logged and that sample is dropped.
                muxer.writeSampleData( trackIndex, byteBuf,  bufferInfo);
            }
        } catch (Exception e) {

            LogHelper.write("MediaMuxerWrapper", "writeSampleData "+e);
        }


    }

    /**
     * Not synchronized; the volatile fields make the new value visible to start() on other
     * threads.
     */
    public void setAudioReady(final boolean ready) {
    	audioReady = ready;
    }

    public void setVideoReady(final boolean ready) {
    	videoReady = ready;
    }

    /**
     * Creates the directory if needed and names the file with RecordConfig.createVideoFileName;
     * returns null if the directory cannot be written or any step throws.
     */
    private File createCaptureFile(String extension) {
        File md = null;
        try {
             md = new File(RecordConfig.captureDir);
            if (!md.exists()) {
                md.mkdirs();
            }
            String timestamp = RecordConfig.createVideoFileName();
            if (md.canWrite()) {
                return new File(md, timestamp);
            }
        } catch (Exception e) {
            LogHelper.write("MediaMuxerWrapper","getCaptureFile "+ e);
        }
        return null;

    }


}
