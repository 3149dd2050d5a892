/*
 * Manages one recording: the constructor creates a muxer wrapper and keeps its output file,
 * encoders add tracks and write samples through it, and startRecording blocks until the wrapper
 * starts, which needs the video track marked ready. stopRecording stops the muxer and passes the
 * file to MediaScanHelper. checkFreeSpace tries to keep more than 2 GiB usable in the record
 * directory by deleting files on a background thread.
 */
package com.evrelin.main.support.media.rtc.storage;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.evrelin.main.support.AppContextHolder;
import com.evrelin.main.support.device2.FileModifiedComparator;
import com.evrelin.main.support.media.rtc.config.RecordConfig;
import com.evrelin.main.support.media.rtc.muxer.MediaMuxerWrapper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RecordManager {

    // 可用空间阈值
    private static  final long maxFreeSpaceBytes = 2L * 1024L * 1024L * 1024L;

    /**
     * Static, so start attempts are serialized across all RecordManager instances.
     */
    private static final Object lock = new Object();

    private MediaMuxerWrapper muxerWrapper;
    private File captureFile;
    private long startTimeMillis;      // 开始录制时刻
    private long accumulatedTime;    // 累积录制时间

    public RecordManager() {
        createMuxer();
    }

    private void createMuxer() {
        this.muxerWrapper = new MediaMuxerWrapper(".mp4");
        // Copies the wrapper's static file reference now, so wrappers created later do not change
        // which file this manager scans on stop.
        this.captureFile = muxerWrapper.getCaptureFile();
    }

    public int addVideoTrack(MediaFormat format) {
        int trackIndex = muxerWrapper.addTrack(format);
        // Marks video ready whatever index addTrack returned, including -1 or 0.
        muxerWrapper.setVideoReady(true);
        return trackIndex;
    }

    public int addAudioTrack(MediaFormat format) {
        int trackIndex = muxerWrapper.addTrack(format);
        muxerWrapper.setAudioReady(true);
        return trackIndex;
    }

    public void writeSample(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        muxerWrapper.writeSample(trackIndex, byteBuf, bufferInfo);
    }


    public boolean isRecording() {
        return muxerWrapper.isStarted();
    }

    public void startRecording() {
        if (!muxerWrapper.isStarted()) {
            // Retries without sleeping until the wrapper starts, so the caller stays busy until
            // some thread calls addVideoTrack; the inner isStarted check ends the loop if another
            // thread started it first.
            while (true) {
                synchronized (lock) {
                    if (muxerWrapper.isStarted()) {
                        break;
                    } else {
                        if (muxerWrapper.start()) {
                            startTimeMillis = System.currentTimeMillis();
                            break;
                        }
                    }
                }
            }
        }
    }


    public void stopRecording() {
        if (muxerWrapper != null) {
            if (muxerWrapper.isStarted()) {
                // Only acts once started, so a second call does nothing; createMuxer runs only in
                // the constructor, so this manager cannot record again afterwards.
                muxerWrapper.stop();
                // 录制时间清0
                startTimeMillis = 0;
                accumulatedTime = 0;

                // File recorded when this manager's wrapper was created.
                File file = captureFile;

                MediaScanHelper.scanFile(AppContextHolder.getInstance().getAppContext(), file);

            }
        }
    }

    public void stop() {
        stopRecording();
    }


    // 判断当前空间
    public boolean checkFreeSpace() {
        final String MEDIA_PATH = RecordConfig.captureDir;
        final File dir = new File(MEDIA_PATH);
        if (dir.getUsableSpace() > maxFreeSpaceBytes) {
            return true;
        } else {
            // Cleanup runs on a new thread and false comes back at once, even if the deletion
            // later frees enough space.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] files = dir.listFiles();
                    List<File> list = new ArrayList<File>();
                    if (files != null && files.length > 0) {
                        list = Arrays.asList(files);
                    } else {
                        return;
                    }
                    // FileModifiedComparator sets the order; files are always deleted from the end
                    // of the sorted list.
                    Collections.sort(list, new FileModifiedComparator());
                    int size = list.size();
                    int fileIndex = 1;
                    // 保留5个以上文件，直接删最后一个
                    if (size > 10) {
                        // Checks space before each deletion and removes at most five files, e.g.
                        // 12 files lose indexes 11, 10, 9, 8 and 7 unless space recovers first.
                        do {
                            if (dir.getUsableSpace() > maxFreeSpaceBytes) {
                                return;
                            }
                            File file = list.get(size - fileIndex);
                            removeOldFile(file);
                            fileIndex++;// 删除一个结束，再判断一次
                            if (fileIndex > 5) {
                                return;
                            }
                        } while (true);
                    } else if (size > 5) {
                        File file = list.get(size - 1);
                        removeOldFile(file);
                    }
                }
            }).start();
            return false;
        }
    }

    private void removeOldFile(File file) {
        String fileName = file.getName();
        checkFileName(fileName);
        // The delete result is not checked; the scan helper is told about the file either way.
        file.delete();
        MediaScanHelper.scanDeletedFile(AppContextHolder.getInstance().getAppContext(), file);
    }


    private void checkFileName(String fileName) {

    }
}
