/*
 * Buffers location fixes as newline-delimited JSON in size-capped files on disk, and periodically
 * hands those files to the IM service for upload, deleting each one once it reports success.
 * Public calls post messages to a private handler thread: what 3 writes a location, what 2 uploads
 * at once, and what 1 is a self-rescheduling timer that uploads only while the TCP link is up and
 * the session is running. The file work itself runs on a cached thread pool. Writing, uploading,
 * post-upload deletion and closing the stream are serialized on the static lock.
 */
package com.evrelin.main.support.gps;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.im.IMService;
import com.evrelin.im.packet.IMMessage;
import com.evrelin.main.location.MyLocation;
import com.evrelin.main.support.AppContextHolder;
import com.evrelin.main.support.common.Const;
import com.evrelin.main.support.device2.DateFormats;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GPS文件上传管理类
 */
public class GpsFileManager {

    private static final String TAG = "GpsFileManager";
    /**
     * Created lazily by getInstance and cleared by release.
     */
    private static GpsFileManager instance;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Config value times 5000, so a configured 10 gives 50,000 ms between timer uploads; zero or
     * less disables the timer.
     */
    private int reportIntervalMs;
    private String gpsDirPath;

    /**
     * Static, so tasks left over from a released instance and those of a new one still serialize
     * on the same monitor.
     */
    private static final Object lock = new Object();

    /**
     * Null means the next write starts a new file; it is cleared when the current file reaches the
     * size cap and after every upload attempt.
     */
    private String currentFileName = null;
    private File currentFile;
    private FileOutputStream outputStream;

    private ExecutorService executor;

    /**
     * The directory path is fixed here and reused by every write, upload and clear.
     */
    private GpsFileManager() {
        gpsDirPath = Util.getMyFileSaveBasePath() + "/gps";
        init();
    }

    /**
     * A new instance starts its handler thread, pool and first timer from the constructor.
     */
    public static GpsFileManager getInstance() {
        if (instance == null) {
            instance = new GpsFileManager();
        }
        return instance;
    }

    public void refreshReportInterval() {
        reportIntervalMs = AppConfig.getGpsReportInterval() * 1000 * 5;
        LogHelper.write(TAG, "refreshReportInterval " + reportIntervalMs);
        // A non-positive interval leaves any already queued timer message as it is.
        if (handler != null && reportIntervalMs > 0) {
            // Removing first keeps a single pending timer chain, so the new interval replaces the
            // old one instead of running beside it.
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            handler.sendEmptyMessageDelayed(1, reportIntervalMs);
        }
    }

    public void init() {
        handlerThread = new HandlerThread("GpsFileManager");
        handlerThread.start();
        // messageCallback is a field initializer, and those run before the constructor body, so it
        // is already set when the constructor calls init.
        handler = new Handler(handlerThread.getLooper(), messageCallback);

        executor = Executors.newCachedThreadPool();

        // Must come after the handler exists, because it posts the first timer message to it.
        refreshReportInterval();
    }

    /**
     * Cancels queued work, closes the stream, then stops both threads.
     */
    public void release() {
        if (handler != null) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
            if (handler.hasMessages(3)) {
                handler.removeMessages(3);
            }
        }

        // Taking the lock makes the close wait for any write or upload task that is holding it.
        synchronized (lock) {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception ex) {
                LogHelper.write(TAG, ex.toString());
            }
        }

        if (handlerThread != null) {
            // Messages already due are still handled; later ones are dropped, though the three
            // kinds were just removed.
            handlerThread.quitSafely();

            handlerThread = null;
        }

        if (executor != null) {
            // Tasks already submitted still run; writeLocation and uploadGpsFiles check isShutdown
            // and submit nothing after this.
            executor.shutdown();
        }
        // A released manager cannot run again: the next getInstance builds a new one.
        instance = null;
    }

    /**
     * Runs on its own thread without the lock and deletes only the top-level entries of the GPS
     * directory. currentFileName is not reset, so a later write recreates the deleted current file
     * through its append-mode open.
     */
    public void clearGpsFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File parentDir = new File(gpsDirPath);
                    if (parentDir != null && parentDir.exists() && parentDir.isDirectory()) {
                        File[] files = parentDir.listFiles();
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                if (file != null) {
                                    file.delete();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    LogHelper.write(TAG, ex.toString());
                }
            }
        }).start();
    }

    /**
     * Unlike the timer, this path uploads without checking the connection or session state.
     */
    public void sendGpsFilesNow() {
        if (handler != null) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Null locations are dropped; the location is passed through the handler thread before being
     * written on the pool.
     */
    public void saveLocation(MyLocation myLocation) {
        if (myLocation != null && handler != null) {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = myLocation;
            handler.sendMessage(msg);
        }
    }

    private void uploadGpsFiles() {
        try {
            if (executor != null) {
                if (!executor.isShutdown()) {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                try {
                                    File parentDir = new File(gpsDirPath);
                                    //如果目录不存在，创建目录
                                    if (!parentDir.exists()) {
                                        parentDir.mkdir();
                                    }
                                    if (parentDir != null && parentDir.exists() && parentDir.isDirectory()) {
                                        File[] files = parentDir.listFiles();
                                        if (files != null && files.length > 0) {
                                            for (File file : files) {
                                                // Includes the file currently being written; every
                                                // regular file is sent in its own message.
                                                if (file != null && file.isFile()) {

                                                    // The fields are reused: the file URL carries the
                                                    // path, the thumbnail URL the bare name, and voice
                                                    // times the byte length.
                                                    IMMessage imMessage = new IMMessage();
                                                    imMessage.setMessageType(Const.IM_MESSAGE_TYPE_GPS_FILE);
                                                    imMessage.SetFileUrl(file.getPath());
                                                    imMessage.setPicThumbnailUrl(file.getName());
                                                    // Files rotate near 1 MiB, so the length fits in an
                                                    // int.
                                                    imMessage.setVoiceTimes((int) file.length());

                                                    LogHelper.write(TAG, "send gps file " + file.getName());

                                                    // Any result other than 0 leaves the file on disk,
                                                    // so it is sent again on the next upload round.
                                                    IMService.getInstance().startSendGpsFile(imMessage, new IMService.GpsFileCallback() {
                                                        @Override
                                                        public void onResult(int result, String filename) {
                                                            if (result == 0) {
                                                                synchronized (lock) {
                                                                    // Rebuilt from the name the callback reports, which
                                                                    // shadows the loop variable.
                                                                    File file = new File(filename);
                                                                    if (file.exists()) {
                                                                        LogHelper.write(TAG, "del file " + filename);

                                                                        file.delete();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    LogHelper.write(TAG, ex.toString());
                                } finally {
                                    // Runs on every attempt, even with an empty directory or an
                                    // exception; the nested synchronized is fine because Java
                                    // monitors are reentrant. The next write then opens a fresh
                                    // file instead of appending to one that may be in transit or
                                    // deleted.
                                    resetCurrentFile();
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            LogHelper.write(TAG, ex.toString());
        }
    }

    private void writeLocation(final MyLocation myLocation) {
        try {
            if (executor != null) {
                if (!executor.isShutdown()) {
                    if (myLocation != null) {
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    try {
                                        if (currentFileName != null && currentFile != null) {
                                            // The cap is 1,048,576 bytes and is checked before
                                            // writing, so a file at 1,048,000 bytes still gets one
                                            // more line and the write after that rotates.
                                            if (currentFile.length() >= 1024 * 1024 * 1) {
                                                currentFileName = null;
                                            }
                                        }
                                        if (currentFileName == null) {
                                            // Name parts are device id, user id, day and the
                                            // current millisecond, so several files rotated on the
                                            // same day still get distinct names.
                                            String deviceId = Util.getPhoneImei(AppContextHolder.getInstance().getAppContext());
                                            String date = DateFormats.dayFormat.format(new Date());
                                            currentFileName = String.format(Locale.US, "%s-%d-%s-%d.gps",
                                                    deviceId, SessionState.getInstance().getUserInfo().getUserID(), date,
                                                    System.currentTimeMillis()
                                            );
                                            currentFile = new File(gpsDirPath, currentFileName);
                                            if (!currentFile.exists()) {
                                                // mkdirs builds the whole missing path, where the
                                                // upload task only calls mkdir on the last segment.
                                                currentFile.getParentFile().mkdirs();
                                                currentFile.createNewFile();
                                            }
                                        }
                                        if (myLocation != null) {
                                            // Opened in append mode and closed after each line, so
                                            // no handle is held between writes.
                                            outputStream = new FileOutputStream(currentFile, true);
                                            String message = myLocation.toJsonObject().toString() + "\n";
                                            LogHelper.write(TAG, "fout.write " + message);
                                            LogHelper.write(TAG, "fout.write flename " + currentFile.getName());
                                            // getBytes uses the platform default charset, which is
                                            // UTF-8 on Android.
                                            byte[] data = message.getBytes();
                                            outputStream.write(data);
                                            outputStream.flush();
                                            outputStream.close();
                                        }
                                    } catch (Exception ex) {
                                        LogHelper.write(TAG, ex.toString());
                                        // Closes the stream if the write failed partway, so the
                                        // handle is not left open.
                                        try {
                                            if (outputStream != null) {
                                                outputStream.close();
                                            }
                                        } catch (Exception closeEx) {
                                            LogHelper.write(TAG, closeEx.toString());
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            LogHelper.write(TAG, ex.toString());
        }
    }

    private void resetCurrentFile() {
        synchronized (lock) {
            currentFileName = null;
        }
    }

    /**
     * Runs on the handler thread; returning false lets the Handler's own handleMessage run as
     * well.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // The timer reschedules itself whether or not it uploaded this round.
                    if (PTTRunTime.getInstance().isTCPConnected() && SessionState.getInstance().isRunning()) {
                        uploadGpsFiles();
                    }
                    // Reads the current interval, so a value set by refreshReportInterval applies
                    // from the next tick.
                    if (reportIntervalMs > 0) {
                        handler.sendEmptyMessageDelayed(1, reportIntervalMs);
                    }
                    break;
                }
                case 2: {
                    //先清除后面定时上传查询的通知
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                    uploadGpsFiles();
                    //按间隔重新定时自动发送
                    if (reportIntervalMs > 0) {
                        handler.sendEmptyMessageDelayed(1, reportIntervalMs);
                    }
                    break;
                }
                case 3: {
                    // The object was set by saveLocation under what 3.
                    MyLocation myLocation = (MyLocation) msg.obj;
                    writeLocation(myLocation);
                    break;
                }
            }
            return false;
        }
    };
}
