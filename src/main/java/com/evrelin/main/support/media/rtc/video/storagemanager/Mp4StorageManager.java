/*
 * Wraps a MediaMuxerWrapper that writes ".mp4" output. Callers add video and audio tracks, start
 * the muxer, write encoded samples by track index, and stop it; the finished file is then passed
 * to MediaFileManager's MTP index. checkRecordingTimeOut reports whether the current file has run
 * 10 minutes. checkRestStorage reports whether the record directory still has over 2 GiB usable,
 * and starts a background cleanup when it does not. start stamps the start time and stopMediaMuxer
 * clears it.
 */
package com.evrelin.main.support.media.rtc.video.storagemanager;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.StatFs;

import com.evrelin.main.support.AppContextHolder;
import com.evrelin.main.support.device2.FileModifiedComparator;
import com.evrelin.main.support.media.rtc.video.config.Config;
import com.evrelin.main.support.media.rtc.video.mp4.MediaMuxerWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Mp4StorageManager {
    private MediaMuxerWrapper mediaMuxerWrapper;
    /**
     * 600000 ms is 10 minutes per file.
     */
    private static final long SINGLE_FILE_MAX_DURATION = 600000L;
    /**
     * 1 * 1024³ still fits in an int before the multiplication by 2L widens it, giving
     * 2,147,483,648 bytes.
     */
    private static final long MIN_REST_STORAGE = 1 * 1024 * 1024 * 1024 * 2L;//2G
    private long currentMp4StartTime;
    private long currentTime;
    /**
     * Static lock shared by all instances, so only one instance at a time runs startMediaMuxer.
     */
    private static final Object object = new Object();
    
    public Mp4StorageManager() {
        initMediaMuxer();
    }
    
    private void initMediaMuxer() {
        try {
            // On IOException the trace is printed and mediaMuxerWrapper stays null; only
            // stopMediaMuxer checks for that.
            mediaMuxerWrapper = new MediaMuxerWrapper(".mp4");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
    
    /**
     * The returned index is what writeData expects for this track's samples.
     */
    public int addVideoTrack(MediaFormat outputFormat) {
        int videoTrackIndex = mediaMuxerWrapper.addTrack(outputFormat);
        mediaMuxerWrapper.setVideoAdd(true);
        return videoTrackIndex;
    }
    
    public int addAudioTrack(MediaFormat audioFormat) {
        int audioTrackIndex = mediaMuxerWrapper.addTrack(audioFormat);
        mediaMuxerWrapper.setAudioAdd(true);
        return audioTrackIndex;
    }
    
    public void writeData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo info) {
        mediaMuxerWrapper.writeSampleData(trackIndex, byteBuffer, info);
    }
    
    public boolean isStarted() {
        return mediaMuxerWrapper.isStarted();
    }
    
    @SuppressWarnings("static-access")
    public void start() {
        if (!mediaMuxerWrapper.isStarted()) {
            // Retries startMediaMuxer until the wrapper reports started, blocking the caller
            // meanwhile; the start time is stamped only on the successful attempt.
            while (!mediaMuxerWrapper.isStarted()) synchronized (object) {
                if (startMediaMuxer()) {
                    currentMp4StartTime = System.currentTimeMillis();
                    return;
                }
            }
        }
    }
    
    private boolean startMediaMuxer() {
        return mediaMuxerWrapper.start();
    }
    
    public void stopMediaMuxer() {
        if (null == mediaMuxerWrapper) {
            return;
        }
        if (mediaMuxerWrapper.isStarted()) {
            mediaMuxerWrapper.stop();
            // With the start time zeroed, checkRecordingTimeOut returns true until start runs
            // again, since the difference becomes the full epoch time.
            currentMp4StartTime = 0;
            currentTime = 0;
            File file = new File(mediaMuxerWrapper.getOutputPath());
            MediaFileManager.addToMTPIndex(AppContextHolder.getInstance().getAppContext(), file);
        }
    }
    
    public void destoryMuxer() {
        stopMediaMuxer();
    }
    
    /**
     * Waits on the wrapper's monitor for up to timeMillis and returns early if another thread
     * notifies on it; an interrupt is printed and swallowed.
     */
    public void waitMsTime(long timeMillis) {
        try {
            synchronized (mediaMuxerWrapper) {
                mediaMuxerWrapper.wait(timeMillis);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public MediaMuxerWrapper getMediaMuxerWrapper() {
        return mediaMuxerWrapper;
    }
    
    private long getAvailableExternalStorageSize() {
        // get sd card info, external storage
        File sdcardDir = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(sdcardDir.getPath());
        // 获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSize();
        // 空闲的数据块的数量
        long freeBlocks = sf.getAvailableBlocks();
        // 返回SD卡空闲大小
        return (freeBlocks * blockSize) / 1000 / 1000; // 单位MB
    }

    public boolean checkRecordingTimeOut() {
        currentTime = System.currentTimeMillis();
        // Example: started at 1,000 ms, it returns false at 600,999 and true from 601,000 on.
        return (currentTime - currentMp4StartTime) >= SINGLE_FILE_MAX_DURATION ? true : false;
    }
    
    @SuppressWarnings("deprecation")
	public boolean checkRestStorage() {
        final String path = Config.PATH_VIDEO_RECORD_DIR;
        final File folder = new File(path);
        // The answer reflects space before any cleanup; only a later call sees the freed space.
        long usableSpace = folder.getUsableSpace();
        boolean enough;
        if (usableSpace <= MIN_REST_STORAGE) {
            // free space in the background by deleting files from the end of the sorted list
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] fileList = folder.listFiles();
                    List<File> files = new ArrayList<File>();
                    // listFiles returns null for a missing or unreadable folder; the list then
                    // stays empty and nothing is deleted.
                    if (null != fileList && fileList.length > 0) {
                        files = Arrays.asList(fileList);
                    }
                    Collections.sort(files, new FileModifiedComparator());
                    int size = files.size();
                    // More than 10 files: deletes from the end, at most 5 files (indices size-1
                    // down to size-5), checking space before each and stopping once usable space
                    // exceeds 2 GiB. With 6 to 10 files only the last is deleted; with 5 or fewer,
                    // none.
                    if (size > 10) {
                        int counts = 1;
                        while (true) {
                            if (folder.getUsableSpace() > MIN_REST_STORAGE) {
                                break;
                            }
                            File file = files.get(size - counts);
                            deleteFile(file);
                            if (++counts > 5) {
                                break;
                            }
                        }
                    } else if (size > 5) {
                        File file = files.get(size - 1);
                        deleteFile(file);
                    }
                }
            }).start();
            enough = false;
        } else {
            enough = true;
        }
        return enough;
    }
    
    /**
     * Deletes the file and drops its entry from the MTP index.
     */
    private void deleteFile(File file) {
        delDiskCache(file.getName());
        file.delete();
        MediaFileManager.removeVideoMTPIndex(AppContextHolder.getInstance().getAppContext(), file);
    }
    
    private void delDiskCache(String fileName) {
    }

}
