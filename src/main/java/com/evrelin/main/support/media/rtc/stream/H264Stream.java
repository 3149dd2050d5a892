/*
 * Coordinates one capture pipeline. It owns an optional audio stream and a video stream, and turns
 * push and record requests into starting and stopping their shared encoder. The encoder starts on
 * the first push or record request and stops only when neither is active. Pushing is set up on a
 * separate thread and handed to both streams through one sender, while recording hands both
 * streams a fresh Mp4Manager. A background HandlerThread runs the timers for the ten-minute file
 * split, storage checks and forced MP4 start, and the video stream's encode and codec-restart
 * callbacks feed back into the split logic.
 */
package com.evrelin.main.support.media.rtc.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.evrelin.main.support.common.CommonUtils;
import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.main.support.media.rtc.stream.audio.AudioStream;
import com.evrelin.main.support.media.rtc.stream.contract.IAudioStream;
import com.evrelin.main.support.media.rtc.stream.contract.IStream;
import com.evrelin.main.support.media.rtc.stream.contract.IVideoCodec;
import com.evrelin.main.support.media.rtc.stream.contract.IVideoStream;
import com.evrelin.main.support.media.rtc.stream.contract.OnFpsMeasuredListener;
import com.evrelin.main.support.media.rtc.stream.contract.OnFrameEncodeListener;
import com.evrelin.main.support.media.rtc.stream.video.VideoStream;
import com.evrelin.main.support.media.rtc.stream.video.mp4.Mp4Manager;
import com.evrelin.main.support.media.rtc.stream.video.sender.SenderThread;
import com.evrelin.main.support.media.rtc.video.config.Config;
import com.evrelin.util.LogHelper;

import java.util.Date;

import org.easydarwin.push.EasyPusher;

public class H264Stream implements IStream {
    private static final String TAG = "HStream";

    public static final int PUSH_FRAME_TYPE_AUDIO = 0;
    public static final int PUSH_FRAME_TYPE_VIDEO = 1;

    private int previousOrientation = 0;//上次的旋转
    private int lastUnswitchedOrientation = previousOrientation;//上一次画面真实的旋转值，即滤掉高度90度的实际值
    private boolean isScreenOn = false;//当前屏幕是否在亮屏状态

    private int videoSource;//视频来源
    private int currentOrientation = Config.ORIENTATION_PORTRAIT_UP;//当前的旋转
    private int initCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;//当前的摄像头id
    private int width = Config.VIDEO_WIDTH;//视频的宽高
    private int height = Config.VIDEO_HEIGHT;

    private boolean bCodecStarted = false;//是否开始编码
    private boolean isPushing = false;//是否推流
    private boolean isRecording = false;//是否在录制

    private boolean isAutoSplitMp4 = false;//是否自动切分，true时不必关闭codec的任务
    private boolean isInitStart = true;//是否是首次开启的codec
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private CheckMp4DurationRunnable mCheckDuration = new CheckMp4DurationRunnable();//录制的定时自动切文件的任务
    private CheckRestStorageRunnable mCheckStorage;//检查存储空间的
    private ForceStartMp4ManagerRunnable mForceStartStorage;//强制Mp4Manager开始的

    private EasyPusher mEasyPusher = null;//推流
    private Object mPushStartToken = null;//Set while a push setup thread is running
    private boolean isRecordingBeforeCodecStop = false;//Whether recording was active when the encoder stopped
    private Context mContext;
    private IAudioStream mAudioStream;
    private IVideoStream mVideoStream;
    private SenderThread mSender;
    private Mp4Manager mMp4Manager;
    private boolean isSafeToSplitMp4 = false;//是否安全的切割Mp4

    private boolean isDebugUdpPushBps = false;
    private boolean enableAudio = false;

    /**
     * streamMode is passed to both streams; videoSource selects the capture source and, with value
     * 2, also forces landscape orientation.
     */
    public H264Stream(Context context, byte streamMode, int videoSource, boolean enableAudio) {
        mContext = context;
        this.videoSource = videoSource;
        this.enableAudio = enableAudio;

        bCodecStarted = false;
        isPushing = false;
        isRecording = false;

        // The handler runs on this dedicated thread, so every timer posted below runs off the
        // caller's thread: I-frame requests, file split, storage checks and forced MP4 start.
        // destroy quits this thread.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // The default orientation follows the app-wide portrait flag and may then be overridden by
        // the model check before the video stream is built with it.
        if (VideoManager.isPortrait) {
            currentOrientation = Config.ORIENTATION_PORTRAIT_UP;//竖屏
        } else {
            currentOrientation = Config.ORIENTATION_LANDSCAPE_LEFT;//横屏
        }
        adjustCameraIdAndOrientationForModel(streamMode, videoSource);

        // Without audio, mAudioStream stays null and every audio call below is skipped by its null
        // check.
        if (enableAudio) {
            mAudioStream = new AudioStream(streamMode);//初始化音频采集器
        }

        // Registering both listeners ties the encoder's per-frame progress and its restarts to the
        // MP4 split handling in this class.
        mVideoStream = new VideoStream(width, height, currentOrientation, streamMode, mContext, videoSource, initCameraId);//摄像头采集初始化
        mVideoStream.setOnFrameEncodeListener(onFrameEncodeListener);
        mVideoStream.setOnCodecRestartListener(onCodecRestartListener);
    }

    /**
     * 根据型号或视频来源调整旋转角度
     */
    private void adjustCameraIdAndOrientationForModel(byte streamMode, int videoSource) {
        // Either condition forces landscape-left regardless of the portrait flag, and this is the
        // value the video stream is constructed with.
        if (CommonUtils.isB5() || videoSource == 2) {
            currentOrientation = Config.ORIENTATION_LANDSCAPE_LEFT;
        }
    }

    /**
     * 开始编码
     */
    private void startCodec() {
        // Both startPush and startRecording call this, so a second caller finds the encoder
        // running and takes the else branch.
        if (!bCodecStarted) {
            //开始录制
            if (mAudioStream != null) {
                mAudioStream.startRecord();
            }
            if (mVideoStream != null) {
                mVideoStream.startCodec();
            }
            bCodecStarted = true;
        } else if (isPushing) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mVideoStream != null) {
                        mVideoStream.requestIFrame();
                    }
                }
            }, 100);
        }
    }

    /**
     * 停止编码
     */
    private void stopCodec() {
        // The encoder is shared, so it stops only when it was started and neither a push nor a
        // recording still uses it.
        if (!bCodecStarted || isPushing || isRecording) {
            return;
        }
        // During an automatic MP4 split or a codec restart the recording is briefly stopped;
        // returning here keeps the encoder running between the two files.
        if (isAutoSplitMp4) {
            return;
        }
        if (mAudioStream != null) {
            mAudioStream.stop();
        }
        if (mVideoStream != null) {
            mVideoStream.stopCodec();
        }
        bCodecStarted = false;
    }

    @Override
    public void startPreview(SurfaceTexture surfaceTexture) {
        if (mVideoStream != null) {
            mVideoStream.startPreview(surfaceTexture);
        }
    }

    @Override
    public void startPreview(SurfaceHolder surfaceHolder) {
        if (mVideoStream != null) {
            mVideoStream.startPreview(surfaceHolder);
        }
    }

    @Override
    public void startPush(final String ip, final String port, final String pushId, final EasyPusher.OnInitPusherCallback callback) {
        if (!isPushing) {
            // Pusher setup runs off the caller's thread, and isPushing is set only when it ends.
            // The startCodec call below therefore runs first. It sees isPushing false, so the key
            // frame for the new push is requested once setup ends.
            final Object token = new Object();
            // Each setup gets a fresh token. When stopPush clears mPushStartToken or a later
            // startPush replaces it, this thread learns that its result is no longer wanted.
            mPushStartToken = token;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EasyPusher pusher = new EasyPusher();
                    try {
                        pusher.initPush(mContext, callback);
                        // These media parameters are fixed here and are not derived from width,
                        // height or enableAudio.
                        pusher.setMediaInfo(28, 25, 86018, 1, 16000, 32);
                        pusher.start(ip, port, pushId, 1);
                    } catch (Exception e) {
                        LogHelper.write(TAG, "mEasyPusher init failed.");
                        synchronized (H264Stream.this) {
                            if (mPushStartToken == token) {
                                mPushStartToken = null;
                            }
                        }
                        return;
                    }

                    synchronized (H264Stream.this) {
                        // A cancelled or superseded setup stops its own pusher instead of
                        // installing it.
                        if (mPushStartToken != token) {
                            pusher.stop();
                            return;
                        }
                        mPushStartToken = null;
                        mEasyPusher = pusher;
                        // One sender is shared by both streams, so audio and video frames reach
                        // the same pusher.
                        mSender = new SenderThread(mEasyPusher);
                        if (mAudioStream != null) {
                            mAudioStream.setSender(mSender);
                        }
                        if (mVideoStream != null) {
                            mVideoStream.setSender(mSender);
                        }
                        isPushing = true;
                        // The key frame is requested after isPushing is set, so the first video
                        // the pusher receives can be decoded.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mVideoStream != null) {
                                    mVideoStream.requestIFrame();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
        // This runs at once on the caller's thread, before setup ends. A repeated call while
        // already pushing only requests a key frame.
        startCodec();
    }

    @Override
    public void stopPush() {
        // This locks the same monitor as the setup thread's final check. Setup therefore either
        // sees the cleared token and stops its pusher, or has already finished and set isPushing.
        synchronized (this) {
            if (mPushStartToken != null) {
                // Setup is still running; it is cancelled and stops its own pusher.
                mPushStartToken = null;
                stopCodec();
                return;
            }
        }
        if (isPushing) {
            if (mEasyPusher != null) {

                // Both streams are detached from the sender first, so no new frames reach it while
                // it is being destroyed.
                mVideoStream.setSender(null);
                if (mAudioStream != null) {
                    mAudioStream.setSender(null);
                }
                // Sender and pusher shutdown run on a separate thread so the caller does not wait
                // for them.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mSender.destroy();
                        if (mEasyPusher != null) {
                            mEasyPusher.stop();
                        }
                    }
                }).start();
                // isPushing turns false before stopCodec, so the encoder can stop when no
                // recording is active.
                isPushing = false;
            }
            stopCodec();
        }
    }

    @Override
    public boolean isPushing() {
        return isPushing;
    }

    @Override
    public void startRecording() {
        if (!isRecording) {
            // Each recording session gets a new Mp4Manager that both streams write into, so an
            // automatic split starts a new manager rather than reusing the old one.
            mMp4Manager = new Mp4Manager();
            if (mVideoStream != null) {
                mVideoStream.setMp4Manager(mMp4Manager);
            }
            if (mAudioStream != null) {
                mAudioStream.setMp4Manager(mMp4Manager);
            }
            if (mCheckStorage == null) {
                mCheckStorage = new CheckRestStorageRunnable();
            }
            // The forced-start check is created and posted only once per instance, 5 s after the
            // first recording start; later starts keep the object without posting it again.
            if (mForceStartStorage == null) {
                mForceStartStorage = new ForceStartMp4ManagerRunnable();
                mHandler.postDelayed(mForceStartStorage, 5000);
            }

            // During an automatic split the split caller already reposts the split timer and the
            // storage check is still running, so neither is posted a second time.
            if (!isAutoSplitMp4) {
                mHandler.post(mCheckStorage);//开启检查存储空间的定时任务
                if (mCheckDuration != null) {
                    mHandler.postDelayed(mCheckDuration, getMp4Duration());//开启自动切文件的定时任务
                }
            }

            isRecording = true;
            // The split flag is cleared once the new session is set up, so later stop calls behave
            // as ordinary stops again.
            isAutoSplitMp4 = false;
        }
        // This is reached even when recording is already active, so the encoder is always asked to
        // run.
        startCodec();
    }

    @Override
    public void stopRecording() {
        if (isRecording) {
            // isRecording drops only when a manager exists, and it drops before stopCodec, which
            // would otherwise still see recording as active.
            if (mMp4Manager != null) {
                isRecording = false;
                mMp4Manager.stop();
            }

            // During a split the encoder and both timers stay as they are, because startRecording
            // follows immediately.
            if (!isAutoSplitMp4) {
                stopCodec();
            }

            if (!isAutoSplitMp4 && mCheckDuration != null) {
                mHandler.removeCallbacks(mCheckDuration);
            }

            if (!isAutoSplitMp4 && mCheckStorage != null) {
                mHandler.removeCallbacks(mCheckStorage);
            }
        }
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    @Override
    public void autoFocus() {
        if (mVideoStream != null) {
            mVideoStream.autoFocus();
        }
    }

    @Override
    public void manualFocus(MotionEvent event) {
        if (mVideoStream != null) {
            mVideoStream.manualFocus(event);
        }
    }

    @Override
    public void zoom(boolean bZoomIn) {
        if (mVideoStream != null) {
            mVideoStream.zoom(bZoomIn);
        }
    }

    @Override
    public int getCurCameraID() {
        if (mVideoStream != null) {
            return mVideoStream.getCurrentCameraId();
        }
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public int getCurOrientation() {
        if (mVideoStream != null) {
            return mVideoStream.getCurrentOrientation();
        }
        return 0;
    }

    @Override
    public void switchCamera() {
        if (mVideoStream != null) {
            mVideoStream.isBackCamera();
            mVideoStream.switchCamera();
        }
    }

    @Override
    public boolean switchCameraTo(int cameraId) {
        if (mVideoStream != null) {
            mVideoStream.isBackCamera();
            return mVideoStream.switchCameraTo(cameraId);
        } else {
            return false;
        }
    }

    @Override
    public void updateResolution(int width, int height) {
        this.width = width;
        this.height = height;
        if (mVideoStream != null) {
            mVideoStream.setResolution(width, height);
        }
    }

    @Override
    public void updateOrientation(int orientation, boolean force) {
        // This keeps the orientation from before the call, and previousOrientation is reset to it
        // at the end, so a repeated value passes the check once more. Example: with current A and
        // previous A, a call with B sets the stream to B and leaves current B and previous A. A
        // second call with B enters again, leaves the stream alone, keeps current B and makes
        // previous B. A third call with B and no force does nothing.
        lastUnswitchedOrientation = currentOrientation;
        if (previousOrientation != orientation || lastUnswitchedOrientation != orientation || force) {
            previousOrientation = orientation;
            // The stream is told only about a real change, and only if it exists; otherwise the
            // old orientation is kept, but the display status below is still refreshed.
            if (previousOrientation != lastUnswitchedOrientation && mVideoStream != null) {
                mVideoStream.setOrientation(previousOrientation);
                currentOrientation = previousOrientation;
            } else {
                currentOrientation = lastUnswitchedOrientation;
            }
            previousOrientation = lastUnswitchedOrientation;
            Config.updateMyDisplayStatus(currentOrientation);
        }
    }

    @Override
    public void updateStreamMode(byte mode) {
        if (mVideoStream != null) {
            mVideoStream.updateStreamMode(mode);
        }
    }

    @Override
    public void updateBitrate(int bitrate) {
        if (mVideoStream != null) {
            mVideoStream.updateBitrate(bitrate);
        }
    }

    @Override
    public void updateBitrate(float speedFactor) {
        if (mVideoStream != null) {
            mVideoStream.updateBitrate(speedFactor);
        }
    }

    @Override
    public void setIsScreenOn(boolean bScreenOn) {
        isScreenOn = bScreenOn;
    }

    @Override
    public void openFlashLight() {
        if (mVideoStream != null) {
            mVideoStream.openFlashLight();
        }
    }

    @Override
    public void closeFlashLight() {
        if (mVideoStream != null) {
            mVideoStream.closeFlashLight();
        }
    }

    @Override
    public boolean isNightVisionOn() {
        if (mVideoStream != null) {
            return mVideoStream.isNightVisionOn();
        }
        return false;
    }


    @Override
    public void openNightVision() {
        if (mVideoStream != null) {
            mVideoStream.openNightVision();
        }
    }

    @Override
    public void closeNightVision() {
        if (mVideoStream != null) {
            mVideoStream.closeNightVision();
        }
    }

    @Override
    public void setOnFpsMeasuredListener(OnFpsMeasuredListener onFpsMeasuredListener) {
        if (mVideoStream != null) {
            mVideoStream.setOnFpsMeasuredListener(onFpsMeasuredListener);
        }
    }

    @Override
    public void destroy() {
        // The split timer is removed and the split flag cleared first, so stopPush and
        // stopRecording really stop the encoder instead of treating this as a split.
        if (mCheckDuration != null && mHandler != null) {
            mHandler.removeCallbacks(mCheckDuration);
        }
        isAutoSplitMp4 = false;
        stopPush();
        stopRecording();
        if (mAudioStream != null) {
            mAudioStream.destroy();
        }
        if (mVideoStream != null) {
            mVideoStream.destroyStream();
        }
        // quitSafely lets messages that are already due finish but drops pending delayed ones,
        // such as the split and storage timers.
        mHandlerThread.quitSafely();
    }

    /**
     * 录制的Mp4文件间隔为10min
     */
    private long getMp4Duration() {
        // Returns the delay to the next wall-clock multiple of ten minutes. Example: at 12:37:20,
        // 37 + 10 - 7 = 40, so the delay is 160000 ms. At 12:55 the target minute 60 rolls over to
        // the next hour. The milliseconds of current stay in next, so the difference is a whole
        // number of seconds.
        long current = System.currentTimeMillis();
        Date date = new Date(current);
        Date next = new Date(current);
        int mins = date.getMinutes();
        int interval = 10;
        // For minutes 0 to 9 the target is minute 10, the same result the general formula gives.
        if (mins < interval) {
            next.setMinutes(interval);
            next.setSeconds(0);
        } else {
            next.setMinutes(mins + interval - mins % interval);
            next.setSeconds(0);
        }
        long durationMills = next.getTime() - current;

        // A boundary 5 s away or less is skipped. Example: at 12:39:58 the 2000 ms delay becomes
        // 602000 ms, so a new file is not cut seconds after it starts.
        if (durationMills > 5000) {
            return durationMills;
        } else {
            return durationMills + 1000 * 60 * interval;
        }
    }

    /**
     * Marks frame boundaries: the split runnable acts only after a frame has completed and before
     * the next one begins encoding.
     */
    private OnFrameEncodeListener onFrameEncodeListener = new OnFrameEncodeListener() {
        @Override
        public void onFrameEncodeBegin() {
            isSafeToSplitMp4 = false;
        }

        @Override
        public void onFrameEncodeComplete() {
            isSafeToSplitMp4 = true;
        }
    };

    private class CheckMp4DurationRunnable implements Runnable {
        @Override
        public void run() {
            // A split happens only once the manager has started writing and no frame is
            // mid-encode. The flag makes stopRecording keep the encoder and timers running, and
            // startRecording clears it again.
            if (mMp4Manager != null && mMp4Manager.isStarted() && isSafeToSplitMp4) {
                isAutoSplitMp4 = true;
                stopRecording();
                startRecording();
                // Starts the new file by hand by adding tracks and starting the manager if it has
                // not started itself.
                tryManualStartMp4();
                if (mCheckDuration != null) {
                    mHandler.postDelayed(mCheckDuration, getMp4Duration());//开启自动切文件的定时任务
                }
            } else {
                if (mCheckDuration != null) {
                    // Otherwise the runnable polls every 30 ms until a safe point, which also
                    // covers a manager that has not started yet.
                    mHandler.postDelayed(mCheckDuration, 30);//当编码器不空闲时，每隔30ms查询一次
                }
            }
        }
    }

    private class CheckRestStorageRunnable implements Runnable {
        @Override
        public void run() {
            if (mMp4Manager != null) {
                mMp4Manager.checkStorage();
                // Reposts itself every 20 s while a manager exists; stopRecording outside a split
                // removes it.
                mHandler.postDelayed(mCheckStorage, 20 * 1000);//每隔20s查询一次剩余的存储空间的
            }
        }
    }

    private class ForceStartMp4ManagerRunnable implements Runnable {
        @Override
        public void run() {
            // 仅音频或仅视频一路已开始时，强制启动Mp4Manager
            if (mMp4Manager != null && (mMp4Manager.isAudioStart() || mMp4Manager.isVideoStart()) && !(mMp4Manager.isAudioStart() && mMp4Manager.isVideoStart())) {
                mMp4Manager.forceStart();
            }
        }
    }

    private IVideoCodec.OnCodecRestartListener onCodecRestartListener = new IVideoCodec.OnCodecRestartListener() {
        @Override
        public void onCodecStop() {
            // A codec stop ends the current file. The split timer is cancelled and the recording
            // state saved, and the split flag makes stopRecording leave the encoder and storage
            // timer running for the restart.
            if (mCheckDuration != null && mHandler != null) {
                mHandler.removeCallbacks(mCheckDuration);
            }
            isRecordingBeforeCodecStop = isRecording;
            isAutoSplitMp4 = true;
            stopRecording();
        }

        @Override
        public void onCodecRestart() {
            // The first restart callback only clears isInitStart.
            if (isInitStart) {
                isInitStart = false;//对于首次启动的codec不需要做录制操作
            } else if (!isRecordingBeforeCodecStop) {
                // Nothing was recording, so the flag set in onCodecStop is cleared to restore
                // normal stop behaviour.
                isAutoSplitMp4 = false;
            } else {
                isRecordingBeforeCodecStop = false;
                // isAutoSplitMp4 is still true here, so startRecording skips posting timers and
                // then clears the flag. The split timer is rescheduled afterwards to the next
                // ten-minute boundary.
                startRecording();
                tryManualStartMp4();
                if (mCheckDuration != null && mHandler != null) {
                    mHandler.removeCallbacks(mCheckDuration);
                    mHandler.postDelayed(mCheckDuration, getMp4Duration());//重启codec时需要相应地重置自动切文件的定时任务
                }
            }
        }
    };

    @Override
    public void cutMp4File() {
        // Forces a split now by running the split runnable immediately. It still waits for a safe
        // frame boundary and reschedules itself.
        if (mCheckDuration != null && mHandler != null) {

            mHandler.removeCallbacks(mCheckDuration);
            mHandler.post(mCheckDuration);
        }
    }

    /**
     * 尝试手动开启写入mp4文件的任务
     * 首先尝试手动添加音视频轨道，最后再手动启动Mp4Manager
     */
    private void tryManualStartMp4() {
        // Acts only if the manager has not started writing on its own; tracks are added before the
        // manager is started by hand.
        if (!mMp4Manager.isStarted()) {
            if (mAudioStream != null) {
                mAudioStream.tryToAddTrackManually();
            }
            if (mVideoStream != null) {
                mVideoStream.tryToAddTrackManually();
            }
            if (mMp4Manager != null) {
                mMp4Manager.startManually();//手动开启写入mp4的任务
            }

        }
    }

    @Override
    public void debugPushBufFrameChange(int bufFrame) {
        isDebugUdpPushBps = true;

        if (mAudioStream != null) {
            // The video stream's response to the new buffer size decides whether audio pushing is
            // suspended.
            mAudioStream.setSuspendPush(mVideoStream.bufFrameChange(bufFrame));
        }
    }

    @Override
    public Bitmap takeBmpFromCamera() {
        if (mVideoStream != null) {
            return mVideoStream.takeBmpFromCamera();
        }
        return null;
    }
}
