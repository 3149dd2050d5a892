/*
 * Records encoded audio and video into one MPEG-4 file through an Android MediaMuxer, and
 * separately lists writable storage mount points. The constructor picks the output file and
 * creates the muxer. Callers then add tracks, mark the video track with setVideoAdd(true), call
 * start, write samples and finally call stop, which also releases the muxer. start, stop and
 * addTrack share the instance lock, and start calls notifyAll to wake threads waiting on this
 * object.
 */
package com.evrelin.main.support.media.rtc.video.mp4;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.text.TextUtils;

import com.evrelin.main.support.media.rtc.video.config.Config;
import com.evrelin.util.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 多路复用封装
 */
public class MediaMuxerWrapper {
    private static final boolean DEBUG = false;
    private static final String TAG = "MediaMuxerWrapper";
    /**
     * Static, so it holds the file chosen by the most recently constructed wrapper, shared by all
     * instances and returned by getFile.
     */
    private static File currentFile;

    private String mOutputPath;
    private MediaMuxer mMediaMuxer;
    private volatile boolean mIsStarted;
    private volatile boolean isAudioAdd;
    private volatile boolean isVideoAdd;

    /**
     * A null or empty extension becomes ".mp4". Any exception during setup is logged rather than
     * thrown, which leaves the muxer null so that writing and stopping then do nothing.
     */
    public MediaMuxerWrapper(String extension) throws IOException {
        if (TextUtils.isEmpty(extension)) {
            extension = ".mp4";
        }

        try {

            // 获取保存路径
            currentFile = getCaptureFile(extension);
            if (currentFile != null) {
                mOutputPath = currentFile.toString();
                if (mOutputPath != null) {
                    mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    mIsStarted = false;
                    isAudioAdd = false;
                    isVideoAdd = false;
                }
            }
        } catch (Exception e) {
            LogHelper.write("MediaMuxerWrapper", "create muxer " + e);
        }
    }

    public static File getFile(){
        return currentFile;
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    /**
     * 请求开始
     * 视频轨道add后才开始，不然mMediaMuxer.start()会抛异常
     */
    public synchronized boolean start() {
        // Starts only once, and only after setVideoAdd(true); the audio flag is not checked. It
        // returns the current started state, so a caller can poll until it turns true.
        if (isVideoAdd && !mIsStarted) {
            if (mMediaMuxer != null) {
                mMediaMuxer.start();
            }
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    /**
     * 终止
     */
    public synchronized void stop() {

        try {
            // The try/finally releases the native muxer even if stop throws. That exception then
            // reaches the outer catch and is logged, and the flag resets below are skipped.
            if (mMediaMuxer != null) {
                try {
                    mMediaMuxer.stop();
                } finally {
                    mMediaMuxer.release();
                }
            }
            mIsStarted = false;
            isAudioAdd = false;
            isVideoAdd = false;
        } catch (Exception e) {
            LogHelper.write("MediaMuxerWrapper", "stop " + e);
        }
    }

    /**
     * 添加轨道
     * 已开始时返回-1
     */
    public synchronized int addTrack(MediaFormat format) {
        // Returns the muxer's track index, which callers pass to writeSampleData. It returns -1
        // once started and 0 when there is no muxer or no format.
        if (!mIsStarted) {
            if (mMediaMuxer == null || format == null) {
                return 0;
            }
            return mMediaMuxer.addTrack(format);
        }
        return -1;
    }

    /**
     * 写入数据
     */
    public synchronized void writeSampleData(final int index, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        // Writes to the track index returned by addTrack. Failures, such as writing before start,
        // are logged and never reach the caller.
        try {
            if (mMediaMuxer != null) {
                mMediaMuxer.writeSampleData(index, byteBuf, bufferInfo);
            }
        } catch (Exception e) {
            LogHelper.write("MediaMuxerWrapper", "writeSampleData " + e);
        }
    }

    public void setAudioAdd(boolean audio) {
        isAudioAdd = audio;
    }

    /**
     * start reads this flag, so it must be set to true before start for muxing to begin.
     */
    public void setVideoAdd(boolean video) {
        isVideoAdd = video;
    }

    /**
     * 生成自定义文件夹类录制文件
     *
     * @param extension 扩展名
     * @return 录制文件，目录不可写时为null
     */
    private File getCaptureFile(String extension) {

        // A mkdirs failure is not checked here; it shows up as canWrite returning false, and the
        // method then returns null.
        try {
            final File oldDir = new File(Config.PATH_VIDEO_RECORD_DIR);
            if (!oldDir.exists()) {
                oldDir.mkdirs();
            }
            // 文件名
            String fileName = Config.getFileNameForVideo();
            // 文件夹是否可写
            if (oldDir.canWrite()) {
                // 生成文件
                return new File(oldDir, fileName);
            }
        } catch (Exception e) {
            LogHelper.write("MediaMuxerWrapper", "getCaptureFile " + e);
        }

        return null;
    }


    /**
     * 获取可写的存储路径（含外置SD卡）
     *
     * @return 可写的存储路径列表
     */
    public static List<String> getExtSDCardPathList() {

        // The primary external storage is listed first. The mount scan below skips a path equal to
        // it, so it never appears twice.
        List<String> lResult = new ArrayList<>();

        String status = Environment.getExternalStorageState();
        File sec = Environment.getExternalStorageDirectory();


        if (status.equals(Environment.MEDIA_MOUNTED)
                && sec.exists() && sec.isDirectory() && sec.canWrite()) {

            lResult.add(sec.getAbsolutePath());
        }


        try {
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec("mount");// 执行指令mount
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);


            String line;
            BufferedReader br = new BufferedReader(isr);
            try {
            while ((line = br.readLine()) != null) {


                // Both filters are plain substring matches on the whole mount line: it must
                // mention fat, fuse or storage, and it must not mention secure, asec, firmware,
                // shell, obb, legacy or data.
                if (!(line.contains("fat")||line.contains("fuse")
                        ||line.contains("storage"))) {
                    continue;// 不是fat、fuse和storage，开始下一次循环
                }
                if (   line.contains("secure")||
                        line.contains("asec")||
                        line.contains("firmware")||
                        line.contains("shell")||
                        line.contains("obb")||
                        line.contains("legacy")||
                        line.contains("data")) {
                    continue;
                }

                // The mount point is taken as the second space-separated column. For
                // "/dev/block/vold/179:1 /mnt/extsd vfat rw", columns[1] is "/mnt/extsd". It is
                // kept only if it contains a slash, contains no data or Data, and is an existing
                // writable directory.
                String columns[] = line.split(" ");
                if (columns != null && 1 < columns.length) {

                    // 排除 /mnt/sdcard/data/ 这类子目录
                    String subDir = columns[1];
                    if (!subDir.contains("/") ||
                            subDir.contains("data") ||
                            subDir.contains("Data")){
                        continue;
                    }
                    final File parent = new File(subDir);
                    if (parent.exists() && parent.isDirectory() && parent.canWrite()
                            && !subDir.equals(sec.getAbsolutePath())) {

                        lResult.add(subDir);
                    }
                }
            }
            } finally {
                // The nesting destroys the process even if close throws. IOExceptions are printed,
                // and the paths found so far are still returned.
                try {
                    br.close();
                } finally {
                    proc.destroy();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lResult;
    }

}
