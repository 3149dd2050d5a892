/*
 * Runs a video capture pipeline on its own looper thread. A camera or UVC source hands preview
 * frames to onFrameAvailableListener, which converts and rotates each frame into the encoder's
 * color format, adds a watermark and feeds the codec. Encoded output comes back through
 * onEncodeListener, which writes it to MP4, counts fps and passes frames to the sender. The source
 * is created by startPreview and the codec by startCodec; frames pass through unencoded until the
 * codec reports started. The two bufFrameChange variants take buffering or send-rate figures from
 * outside, suspend pushing when the buffer grows too large, and step the encoder among five
 * fractional bitrate levels after hold times.
 */
package com.evrelin.main.support.media.rtc.stream.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.evrelin.main.support.media.rtc.stream.contract.IVideoCodec;
import com.evrelin.main.support.media.rtc.stream.contract.IVideoSource;
import com.evrelin.main.support.media.rtc.stream.contract.IVideoStream;
import com.evrelin.main.support.media.rtc.stream.contract.OnEncodeListener;
import com.evrelin.main.support.media.rtc.stream.contract.OnFpsMeasuredListener;
import com.evrelin.main.support.media.rtc.stream.contract.OnFrameAvailableListener;
import com.evrelin.main.support.media.rtc.stream.contract.OnFrameEncodeListener;
import com.evrelin.main.support.media.rtc.stream.video.camera.CameraSource;
import com.evrelin.main.support.media.rtc.stream.video.camera.StartPreviewRunnable;
import com.evrelin.main.support.media.rtc.stream.video.camera.UpdateCameraResolutionRunnable;
import com.evrelin.main.support.media.rtc.stream.video.codec.MediaCodecWrapper;
import com.evrelin.main.support.media.rtc.stream.video.image.LibYuvUtil;
import com.evrelin.main.support.media.rtc.stream.video.image.TxtOverlayManager;
import com.evrelin.main.support.media.rtc.stream.video.image.WatermarkManager;
import com.evrelin.main.support.media.rtc.stream.video.mp4.Mp4Manager;
import com.evrelin.main.support.media.rtc.stream.video.sender.SenderThread;
import com.evrelin.main.support.media.rtc.video.util.YUVSize;
import com.evrelin.main.support.media.rtc.video.util.rotationutil.RotateUtil;
import com.evrelin.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * The class is its own worker thread: the constructor starts it, and the Handler built on its
 * looper is given to the video source and receives the start-preview and resolution-update
 * runnables.
 */
public class VideoStream extends HandlerThread implements IVideoStream {

    private static final String TAG = "ViStream";

    //region

    /**
     * 摄像头流处理类，集合了camera、uvc两种视频源
     */
    private IVideoSource mCameraStream;
    /**
     * 硬编码类
     */
    private IVideoCodec mCodec;
    /**
     * 保存视频mp4文件
     */
    private Mp4Manager mMp4Manager;
    /**
     * 视频发送线程
     */
    private SenderThread mSender;
    /**
     * 文字水印控制类
     */
    private TxtOverlayManager mOverlay;
    //endregion

    private SurfaceTexture mSurfaceTexture;
    /**
     * Passed to the codec only when startCodec creates a new one, so it must be set before that
     * call to reach the codec.
     */
    private IVideoCodec.OnCodecRestartListener onCodecRestartListener;

    //region 关于measure类
    /**
     * 用于测量平均fps
     */
    private OnFpsMeasuredListener onFpsMeasuredListener;
    /**
     * 用于测量每帧编码的耗时
     */
    private OnFrameEncodeListener onFrameEncodeListener;
    //endregion

    //region 一些控制变量
    //下面是一些mp4或rtsp控制逻辑
    /**
     * 是否保存成mp4文件的标记
     */
    private boolean bSaveAsMp4 = true;
    /**
     * 是否推流到rtsp服务器的标记
     */
    private boolean bPushRTSP = true;

    /**
     * 是否推送第一帧的标记
     */
    private boolean bFirstPushFrame = true;
    /**
     * 记录发送帧数index
     */
    private int videoFrameIndex = 0;
    /**
     * 视频发送RTSP服务器缓冲帧数Threshhold，超过则暂停发送
     */
    private final int suspendPushThreshhodByBufFrame = 10;
    /**
     * 发送视频画面标志, true为停止发送
     */
    private boolean bSuspendPush = false;
    //endregion
    private byte[] rawDataBackup = null;
    /**
     * Returning false leaves plain messages to the Handler's default handling; runnables given to
     * post() still run, because the Handler dispatches them before it consults this callback.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    };
    private boolean firstFrame = true;
    private Handler mHandler;
    private long previewFrameIndex = 0;
    private int previewWidth;
    private int previewHeight;
    private int orientation;
    private byte streamMode;
    private Context mContext;
    private int videoSource;
    private int cameraId;
    /**
     * Ties the stream's life to a TextureView: it starts preview when the texture becomes
     * available and tears the whole stream down when the texture is destroyed.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i("TEXTURE", "floatStream onSurfaceTextureAvailable");
            // On the first call this creates the video source; on later calls it reuses the
            // existing source and only posts a new start.
            startPreview(surfaceTexture);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            destroyStream();
            // Returning false tells TextureView that the caller, not the view, will release the
            // SurfaceTexture.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };
    /**
     * Per-frame path from the source to the encoder: check the frame size, keep an unrotated copy,
     * convert and rotate into the codec's color layout, watermark, then encode. The converted
     * buffer is kept in this.rawData and returned to the source.
     */
    private OnFrameAvailableListener onFrameAvailableListener = new OnFrameAvailableListener() {
        private byte[] rawData;
        private boolean isCameraBack;
        private boolean supportYV12;

        @Override
        public byte[] onFrameAvailable(byte[] rawData, Camera camera) {
            try {
                // Until the codec exists and has started, frames are handed back unchanged, so
                // preview can run before encoding starts or after stopCodec has cleared mCodec.
                if (mCodec == null || mCameraStream == null || !mCodec.isCodecStarted()) {
                    return rawData;
                }
                isCameraBack = mCameraStream.isBackCamera();
                supportYV12 = mCameraStream.isSupportYV12();
                //1，摄像头yuv转换
                int s = YUVSize.getYUVpixelYSize(previewWidth, previewHeight) * 3 / 2;
                // Only full 4:2:0 frames sized for the current previewWidth/previewHeight go on; a
                // frame of any other length, such as one captured before a resolution change took
                // effect, is returned untouched.
                if (rawData.length != s) {
                    return rawData;
                }
                // For sources without YV12 a copy of the raw frame is taken before conversion,
                // because takeBmpFromCamera reads it later as NV21 at preview size; the copy
                // buffer is reallocated only when the frame size changes.
                if (!supportYV12) {
                    if (rawDataBackup == null || rawDataBackup.length != s) {
                        rawDataBackup = new byte[s];
                    }
                    System.arraycopy(rawData, 0, rawDataBackup, 0, s);
                }
                // The codec's color format picks the conversion, and the source's YV12 flag picks
                // the input layout; each helper also gets orientation and the back-camera flag for
                // rotation.
                switch (mCodec.getCodecColorFormat()) {
                    case IVideoCodec.CODEC_COLOR_FORMAT_I420:
                        if (supportYV12) {
                            this.rawData = LibYuvUtil.convertYV12toI420AndRotate(rawData, previewWidth, previewHeight, orientation, isCameraBack);
                        } else {
                            this.rawData = LibYuvUtil.convertNV21toI420AndRotate(rawData, previewWidth, previewHeight, orientation, isCameraBack);
                        }
                        break;
                    case IVideoCodec.CODEC_COLOR_FORMAT_NV12:
                        if (supportYV12) {
                            this.rawData = RotateUtil.convertYV12toNV12AndRotate(rawData, previewWidth, previewHeight, orientation, isCameraBack);
                        } else {
                            this.rawData = RotateUtil.convertNV21toNV12AndRotate(rawData, previewWidth, previewHeight, orientation, isCameraBack);
                        }
                        break;
                    case IVideoCodec.CODEC_COLOR_FORMAT_NV21:
                        if (supportYV12) {
                            this.rawData = RotateUtil.convertYV12toNV12AndRotate(rawData, previewWidth, previewHeight, orientation, isCameraBack);
                        } else {
                            this.rawData = RotateUtil.onlyRotateNV21(rawData, previewWidth, previewHeight, orientation, isCameraBack);
                        }
                        break;
                    // For an unrecognised codec color format the frame goes to the encoder without
                    // conversion or rotation.
                    default:
                        this.rawData = rawData;
                }
                //2，水印添加
                WatermarkManager.addWatermark(this.rawData, previewWidth, previewHeight, orientation, streamMode);
                //3，编码
                everyFrameBeginTime = System.currentTimeMillis();
                // everyFrameBeginTime is taken just before the begin callback;
                // measureEncodeDuration adds the time since then to fullTime.
                if (onFrameEncodeListener != null) {
                    onFrameEncodeListener.onFrameEncodeBegin();
                }
                // mCodec is checked again because stopCodec can clear it from another thread
                // between the first check and this call.
                if (mCodec != null) {
                    mCodec.encode(this.rawData);
                }
            } catch (Exception e) {
                LogHelper.write(TAG, e.toString());
            }
            // When an exception occurs after the first checks, the method returns whatever buffer
            // this.rawData held last, which may be the previous frame's converted data.
            return this.rawData;
        }
    };
    private File firstIFrameFile = null;
    private boolean bStartRecordFrame = false;
    private boolean bStartPushRecordFrame = false;
    private ArrayList<byte[]> IpFrames = new ArrayList<>();
    /**
     * Receives encoder output. The MP4 track is started on the first format change, and each
     * encoded buffer is written to MP4, counted for fps and, when pushing is on, handed to the
     * sender.
     */
    private OnEncodeListener onEncodeListener = new OnEncodeListener() {
        @Override
        public void onOutputFormatChanged(MediaFormat mediaFormat) {
            //保存mediaformat
            if (bSaveAsMp4 && mMp4Manager != null) {
                mMp4Manager.saveVideoMediaFormat(mediaFormat);
                // The track is added and started only once per Mp4Manager; later format changes
                // only update the saved format.
                if (!mMp4Manager.isVideoStart()) {
                    mMp4Manager.addVideoTrack();
                    mMp4Manager.startVideo();
                }
            }
        }

        @Override
        public void onEncodeDataAvailable(byte[] rawData, ByteBuffer outputBuffer, MediaCodec.BufferInfo info, int ppsSpsSize, int naluSize) {
            //0，将视频数据写到mp4文件
            if (bSaveAsMp4 && mMp4Manager != null) {
                mMp4Manager.writeVideoData(outputBuffer, info);
            }
            //0.1，测量平均fps
            measureFps();
            //2，推送到服务器
            if (bPushRTSP && mSender != null) {
                // A buffer without the sync-frame flag is not sent when its fifth byte has its low
                // three bits all set or has the bit of value 8 set; every other buffer is sent
                // with stream type 1.
                if ((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == 0
                        && ((rawData[4] & 7) == 7 || (rawData[4] & 8) == 8)) {
                    return;
                }
                // The send timestamp is the wall-clock time of output, not the presentation time
                // in info.
                mSender.sendVideoAsync(rawData, System.currentTimeMillis(), 1);
            }
        }

        @Override
        public void onOneFrameComplete() {
            if (onFrameEncodeListener != null) {
                onFrameEncodeListener.onFrameEncodeComplete();
            }
        }
    };

    //region 编码间隔时间统计
    int fps = 0;
    /**
     * firstTS is fixed at the first encoded frame and never reset, so the reported fps is averaged
     * over the whole run.
     */
    long firstTS = 0;
    long everyFrameBeginTime = 0;
    long fullTime = 0;
    //endregion

    //region 动态码率调节器
    //流量评估
    private final float BITRATE_LEVEL_1 = 1f, BITRATE_LEVEL_2 = 0.75f, BITRATE_LEVEL_3 = 0.5f, BITRATE_LEVEL_4 = 0.25f, BITRATE_LEVEL_5 = 0.125f;
    /**
     * Time of the last bitrate evaluation in elapsedRealtime; 0 means no evaluation yet, and the
     * first bufFrameChange call only stores the time.
     */
    private long lastCheckBpsTime = 0;
    /**
     * Starts at the full level; startCodec passes the current level to a new codec, so a recreated
     * codec keeps the last chosen bitrate fraction.
     */
    private float curBitrateLevel = BITRATE_LEVEL_1;
    //bufimporve
    private float lastBufTime = 0;
    /**
     * One timestamp per buffer bucket (index 0 for under 1, up to index 4 for 4 or more); 0 means
     * the bucket has not started timing its 5000 ms hold.
     */
    private long[] lastBufImproveTimes = new long[5];
    private final int BUF_IMPROVE_SUSTAIN_TIME = 5000;
    //sendrateview
    private long lastSendRateImproveTime = 0;
    private long lastSendRateWorseTime = 0;
    /**
     * Hold times for the send-rate variant: a raise needs the better rate to last 3000 ms and a
     * drop needs the worse rate to last 2000 ms.
     */
    private final int SENDRATE_IMPROVE_SUSTAIN_TIME = 3000, SENDRATE_WORSE_SUSTAIN_TIME = 2000;
    //endregion

    public VideoStream(int width, int height, int orientation, byte streamMode, Context context, int videoSource, int backCameraId) {
        // The thread runs at urgent-display priority because it handles preview and camera work.
        super("video-stream", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        this.previewWidth = width;
        this.previewHeight = height;
        this.orientation = orientation;
        this.streamMode = streamMode;
        this.mContext = context;
        this.videoSource = videoSource;
        this.cameraId = backCameraId;
        // The thread must be started before getLooper, which waits until the looper exists; this
        // is why mHandler can be used as soon as the constructor returns.
        start();
        mHandler = new Handler(getLooper(), callback);
    }

    @Override
    public void startPreview(SurfaceTexture surfaceTexture) {
        this.mSurfaceTexture = surfaceTexture;
        // The source kind is fixed at construction: 1 builds a camera source, 2 builds a UVC
        // source, and any other value throws InvalidParameterException.
        if (mCameraStream == null) {
            switch (videoSource) {
                case 1:
                    mCameraStream = new CameraSource(previewWidth, previewHeight, streamMode, cameraId, mSurfaceTexture, onFrameAvailableListener);
                    break;
                case 2:
                    mCameraStream = new UvcCameraSource(previewWidth, previewHeight, streamMode, mSurfaceTexture, onFrameAvailableListener, mContext, mHandler);
                    break;
                default:
                    throw new InvalidParameterException("unknown videoSource");
            }
            mCameraStream.setWorkingHandler(mHandler);
        }
        // The preview start runs on this stream's thread, not on the caller's thread.
        mHandler.post(new StartPreviewRunnable(mCameraStream));
    }

    /**
     * Same as the SurfaceTexture variant but renders into a SurfaceHolder; this variant leaves
     * mSurfaceTexture unchanged.
     */
    @Override
    public void startPreview(SurfaceHolder holder) {
        if (mCameraStream == null) {
            switch (videoSource) {
                case 1:
                    mCameraStream = new CameraSource(previewWidth, previewHeight, streamMode, cameraId, holder, onFrameAvailableListener);
                    break;
                case 2:
                    mCameraStream = new UvcCameraSource(previewWidth, previewHeight, streamMode, holder, onFrameAvailableListener, mContext, mHandler);
                    break;
                default:
                    throw new InvalidParameterException("unknown videoSource");
            }
            mCameraStream.setWorkingHandler(mHandler);
        }
        mHandler.post(new StartPreviewRunnable(mCameraStream));
    }

    @Override
    public void setOrientation(int orientation) {
        // Stored first because onFrameAvailable reads the field for every frame's rotation, then
        // passed to the codec and the source.
        this.orientation = orientation;
        if (mCodec != null) {
            mCodec.setOrientation(orientation);
        }
        if (mCameraStream != null) {
            mCameraStream.setOrientation(orientation);
        }
    }

    @Override
    public void setResolution(final int width, final int height) {
        this.previewWidth = width;
        this.previewHeight = height;
        // The sizes are stored at once, so frames still at the old size fail the length check in
        // onFrameAvailable until the source has applied the posted update.
        mHandler.post(new UpdateCameraResolutionRunnable(mCameraStream, width, height));
        if (mCodec != null) {
            mCodec.setResolution(width, height);
        }
    }

    @Override
    public void updateBitrate(int newBitrate) {
        if (mCodec != null) {
            mCodec.updateBitrate(newBitrate);
        }

    }

    /**
     * The argument is a fraction like the BITRATE_LEVEL values, not an absolute bitrate;
     * curBitrateLevel is not changed here.
     */
    @Override
    public void updateBitrate(float power) {
        if (mCodec != null) {
            mCodec.updateBitrate(power);
        }
    }

    @Override
    public void openFlashLight() {
        if (mCameraStream != null) {
            mCameraStream.openFlashLight();
        }
    }

    @Override
    public void closeFlashLight() {
        if (mCameraStream != null) {
            mCameraStream.closeFlashLight();
        }
    }

    @Override
    public boolean isNightVisionOn() {
        if (mCameraStream != null) {
            return mCameraStream.isNightVisionOn();
        }
        return false;
    }

    @Override
    public void openNightVision() {
        if (mCameraStream != null) {
            mCameraStream.openNightVision();
        }
    }

    @Override
    public void closeNightVision() {
        if (mCameraStream != null) {
            mCameraStream.closeNightVision();
        }
    }

    @Override
    public boolean isBackCamera() {
        if (mCameraStream != null) {
            return mCameraStream.isBackCamera();
        }
        return false;
    }

    @Override
    public int getCurrentCameraId() {
        if (mCameraStream != null) {
            return mCameraStream.getCurrentCameraId();
        }
        return -1;
    }

    @Override
    public int getCurrentOrientation() {
        return orientation;
    }

    @Override
    public void autoFocus() {
        if (mCameraStream != null) {
            mCameraStream.autoFocus();
        }
    }

    @Override
    public void manualFocus(MotionEvent event) {
        if (mCameraStream != null) {
            mCameraStream.manualFocus(event);
        }
    }

    @Override
    public void zoom(boolean zoomIn) {
        if (mCameraStream != null) {
            mCameraStream.zoom(zoomIn);
        }
    }

    @Override
    public void switchCamera() {
        if (mCameraStream != null) {
            // A switch is dropped, with a log entry, while one is still running.
            if (!mCameraStream.isSwitchingCamera()) {
                mCameraStream.switchCamera();
            } else {
                LogHelper.write(TAG, "isSwitchingCamera ignore switchCamera");
            }
        }
    }

    /**
     * Returns false when there is no source or a switch is already running; otherwise returns the
     * source's result.
     */
    @Override
    public boolean switchCameraTo(int cameraId) {
        if(mCameraStream != null){
            if(!mCameraStream.isSwitchingCamera()){
                return mCameraStream.switchCameraTo(cameraId);
            }else{
                LogHelper.write(TAG, "isSwitchingCamera ignore switchCamera to " + cameraId);
            }
        }

        return false;
    }

    @Override
    public void setOnFpsMeasuredListener(OnFpsMeasuredListener listener) {
        onFpsMeasuredListener = listener;
    }

    @Override
    public void setOnFrameEncodeListener(OnFrameEncodeListener listener) {
        onFrameEncodeListener = listener;
    }

    @Override
    public void setSender(SenderThread sender) {
        mSender = sender;
        // A new sender clears the suspend flag and the frame counter; removing the sender sets
        // bFirstPushFrame back to true.
        if (mSender != null) {
            bSuspendPush = false;
            // 打开数据发送后，清除计数变量
            videoFrameIndex = 0;
        } else {
            bFirstPushFrame = true;
        }
    }

    @Override
    public void setMp4Manager(Mp4Manager mp4) {
        this.mMp4Manager = mp4;
    }

    @Override
    public void requestIFrame() {
        if (mCodec != null) {
            mCodec.requestIFrame();
            LogHelper.write(TAG, "request i-frame");
        }
    }

    @Override
    public void forceFlush() {
        if (mCodec != null) {
            mCodec.flush();
        }
    }

    /**
     * Resends the codec's latest key frame on demand; nothing is sent if there is no sender, no
     * codec, or no key frame yet.
     */
    @Override
    public void sendLatestIFrame() {
        if (mSender != null && mCodec != null && mCodec.getLatestKeyFrame() != null) {
            mSender.sendVideoAsync(mCodec.getLatestKeyFrame(), System.currentTimeMillis(), 1);
            LogHelper.write(TAG, "sendLatestIFrame");
        }
    }

    /**
     * Saves the codec's current format and adds the track without starting it, unlike
     * onOutputFormatChanged.
     */
    @Override
    public void tryToAddTrackManually() {
        if (mMp4Manager != null && mCodec != null) {
            mMp4Manager.saveVideoMediaFormat(mCodec.getMediaFormat());
            mMp4Manager.addVideoTrack();
        }
    }

    /**
     * True once a codec exists and reports a media format; false after stopCodec because mCodec is
     * then null.
     */
    @Override
    public boolean isMediaFormatSaved() {
        return mCodec != null && mCodec.getMediaFormat() != null;
    }

    @Override
    public void updateStreamMode(byte mode) {
        this.streamMode = mode;
        if (mCodec != null) {
            mCodec.updateStreamMode(mode);
        }
    }

    @Override
    public void startCodec() {
        if (mCodec == null) {
            LogHelper.write(TAG, "start a new MediaCodec");
            // Built with the current orientation, size, mode and curBitrateLevel, and started
            // asynchronously; a second call while the codec runs does nothing.
            mCodec = new MediaCodecWrapper(orientation, cameraId, previewWidth, previewHeight, streamMode, onEncodeListener, videoSource, curBitrateLevel);
            mCodec.setOnCodecRestartListener(onCodecRestartListener);
        }
        if (!mCodec.isCodecStarted()) {
            mCodec.startCodecAsync();
        }
    }

    @Override
    public void stopCodec() {
        // Only a started codec is destroyed and cleared; a codec that exists but has not yet
        // started is kept.
        if (mCodec != null && mCodec.isCodecStarted()) {
            LogHelper.write(TAG, "destroyFloatWindow stopCodec");
            mCodec.destroy();
            mCodec = null;
        }
    }

    @Override
    public void setOnCodecRestartListener(IVideoCodec.OnCodecRestartListener onCodecRestartListener) {
        this.onCodecRestartListener = onCodecRestartListener;
    }

    @Override
    public void destroyStream() {
        // The codec is stopped first so any frame still arriving goes back unencoded, then the
        // source and sender are destroyed and the thread's looper is ended.
        stopCodec();
        if (mCameraStream != null) {
            mCameraStream.destroy();
        }
        if (mSender != null) {
            mSender.destroy();
        }
        interrupt();
        quitSafely();
    }

    //region 测量方法
    private void measureFps() {
        // Example: if frame 100 arrives 4000 ms after the first, t is 4 and 25 is reported.
        if (firstTS == 0) {
            firstTS = System.currentTimeMillis();
        }
        fps++;
        // Reports once every 100 encoded frames; t is whole seconds from integer division.
        if (fps % 100 == 0) {
            long t = (System.currentTimeMillis() - firstTS) / 1000;
            int averageFps = (int) (fps / t);
            if (onFpsMeasuredListener != null) {
                onFpsMeasuredListener.onAverageFpsAvailable(averageFps);
            }
        }
    }

    /**
     * Adds the time since the last frame's encode start to fullTime.
     */
    private void measureEncodeDuration() {
        fullTime += System.currentTimeMillis() - everyFrameBeginTime;
    }
    //endregion measure

    //region 丢帧逻辑
    @Override
    public boolean bufFrameChange(int bufFrameTime) {
        // Decides at most once a second whether pushing should pause and which bitrate level to
        // use, from the sender's buffered amount; without a sender it always returns false.
        if (mSender == null) {
            return false;
        }
        if (lastCheckBpsTime == 0) {
            lastCheckBpsTime = SystemClock.elapsedRealtime();
            return false;
        }
        // Calls less than 1000 ms after the last evaluation return false at once.
        if (SystemClock.elapsedRealtime() - lastCheckBpsTime >= 1000) {
            lastCheckBpsTime = SystemClock.elapsedRealtime();
            try {
                // Integer division converts the buffered amount to a buffer length per frame rate;
                // for example 75 at 25 fps gives 3.
                bufFrameTime = bufFrameTime / (int) mCodec.getFramerate();
                // Above 10 the stream is suspended and every bucket timer is cleared, so a later
                // recovery starts its hold from zero.
                if (bufFrameTime > suspendPushThreshhodByBufFrame) {//10
//                【数据监测 : 发送端】
                    //暂停发送
                    bSuspendPush = true;
                    lastBufImproveTimes[0] = 0;
                    lastBufImproveTimes[1] = 0;
                    lastBufImproveTimes[2] = 0;
                    lastBufImproveTimes[3] = 0;
                    lastBufImproveTimes[4] = 0;
                } else {
//                【数据监测 : 发送端】
                    //正在发送
                    bSuspendPush = false;
                    // 流量评估
                    float buftime = bufFrameTime;
                    // When the buffer grew since the last check, the level drops at once to the
                    // bucket's level (4+ gives 0.125, 3 gives 0.25, 2 gives 0.5, 1 gives 0.75, 0
                    // gives 1) and the timers of lower buckets are cleared.
                    if (buftime > lastBufTime) {//判断网速降低，降低码率
                        if (bufFrameTime >= 4) {
                            if (curBitrateLevel != BITRATE_LEVEL_5) {
                                curBitrateLevel = BITRATE_LEVEL_5;
                                mCodec.updateBitrate(curBitrateLevel);
                            }
                            lastBufImproveTimes[0] = 0;
                            lastBufImproveTimes[1] = 0;
                            lastBufImproveTimes[2] = 0;
                            lastBufImproveTimes[3] = 0;
                        } else if (bufFrameTime >= 3) {
                            if (curBitrateLevel != BITRATE_LEVEL_4) {
                                curBitrateLevel = BITRATE_LEVEL_4;
                                mCodec.updateBitrate(curBitrateLevel);
                            }
                            lastBufImproveTimes[0] = 0;
                            lastBufImproveTimes[1] = 0;
                            lastBufImproveTimes[2] = 0;
                        } else if (bufFrameTime >= 2) {
                            if (curBitrateLevel != BITRATE_LEVEL_3) {
                                curBitrateLevel = BITRATE_LEVEL_3;
                                mCodec.updateBitrate(curBitrateLevel);
                            }
                            lastBufImproveTimes[0] = 0;
                            lastBufImproveTimes[1] = 0;
                        } else if (bufFrameTime >= 1) {
                            if (curBitrateLevel != BITRATE_LEVEL_2) {
                                curBitrateLevel = BITRATE_LEVEL_2;
                                mCodec.updateBitrate(curBitrateLevel);
                            }
                            lastBufImproveTimes[0] = 0;
                        } else {
                            if (curBitrateLevel != BITRATE_LEVEL_1) {
                                curBitrateLevel = BITRATE_LEVEL_1;
                                mCodec.updateBitrate(curBitrateLevel);
                            }
                        }
                    } else {//判断网速提高，持续一段时间后按缓冲时长调整码率
                        // When the buffer stayed the same or shrank, the first check in a bucket
                        // only stamps its timer; the bucket's level is applied once that bucket
                        // has lasted over 5000 ms.
                        if (bufFrameTime >= 4) {
                            if (lastBufImproveTimes[4] == 0) {
                                lastBufImproveTimes[4] = SystemClock.elapsedRealtime();
                            } else {
                                if (SystemClock.elapsedRealtime() - lastBufImproveTimes[4] > BUF_IMPROVE_SUSTAIN_TIME) {
                                    if (curBitrateLevel != BITRATE_LEVEL_5) {
                                        curBitrateLevel = BITRATE_LEVEL_5;
                                        mCodec.updateBitrate(curBitrateLevel);
                                    }
                                }
                            }
                        } else if (bufFrameTime >= 3) {
                            if (lastBufImproveTimes[3] == 0) {
                                lastBufImproveTimes[3] = SystemClock.elapsedRealtime();
                            } else {
                                if (SystemClock.elapsedRealtime() - lastBufImproveTimes[3] > BUF_IMPROVE_SUSTAIN_TIME) {
                                    if (curBitrateLevel != BITRATE_LEVEL_4) {
                                        curBitrateLevel = BITRATE_LEVEL_4;
                                        mCodec.updateBitrate(curBitrateLevel);
                                    }
                                }
                            }
                        } else if (bufFrameTime >= 2) {
                            if (lastBufImproveTimes[2] == 0) {
                                lastBufImproveTimes[2] = SystemClock.elapsedRealtime();
                            } else {
                                if (SystemClock.elapsedRealtime() - lastBufImproveTimes[2] > BUF_IMPROVE_SUSTAIN_TIME) {
                                    if (curBitrateLevel != BITRATE_LEVEL_3) {
                                        curBitrateLevel = BITRATE_LEVEL_3;
                                        mCodec.updateBitrate(curBitrateLevel);
                                    }
                                }
                            }
                        } else if (bufFrameTime >= 1) {
                            if (lastBufImproveTimes[1] == 0) {
                                lastBufImproveTimes[1] = SystemClock.elapsedRealtime();
                            } else {
                                if (SystemClock.elapsedRealtime() - lastBufImproveTimes[1] > BUF_IMPROVE_SUSTAIN_TIME) {
                                    if (curBitrateLevel != BITRATE_LEVEL_2) {
                                        curBitrateLevel = BITRATE_LEVEL_2;
                                        mCodec.updateBitrate(curBitrateLevel);
                                    }
                                }
                            }
                        } else {
                            if (lastBufImproveTimes[0] == 0) {
                                lastBufImproveTimes[0] = SystemClock.elapsedRealtime();
                            } else {
                                if (SystemClock.elapsedRealtime() - lastBufImproveTimes[0] > BUF_IMPROVE_SUSTAIN_TIME) {
                                    if (curBitrateLevel != BITRATE_LEVEL_1) {
                                        curBitrateLevel = BITRATE_LEVEL_1;
                                        mCodec.updateBitrate(curBitrateLevel);
                                    }
                                }
                            }
                        }
                    }
                    // Saved for the next comparison only when not suspended, so after a suspend
                    // the comparison uses the last value seen below the threshold.
                    lastBufTime = buftime;
                }
            } catch (Exception e) {
                LogHelper.write(TAG, e.toString());
            }
            // True only when pushing should pause; the caller also gets false on calls within the
            // one-second interval.
            return bSuspendPush;
        }
        return false;
    }

    /**
     * Same one-second gating and suspend rule as the buffer variant, but the level is chosen from
     * the ratio of the actual send rate to the codec frame rate.
     */
    @Override
    public boolean bufFrameChange(int bufFrameTime, float sendVideoRate) {
        if (mSender == null) {
            return false;
        }
        if (lastCheckBpsTime == 0) {
            lastCheckBpsTime = SystemClock.elapsedRealtime();
            return false;
        }
        if (SystemClock.elapsedRealtime() - lastCheckBpsTime >= 1000) {
            lastCheckBpsTime = SystemClock.elapsedRealtime();
            try {
                bufFrameTime = bufFrameTime / (int) mCodec.getFramerate();
                if (bufFrameTime > suspendPushThreshhodByBufFrame) {
//                【数据监测 : 发送端】
                    //暂停发送
                    bSuspendPush = true;
                    lastBufImproveTimes[0] = 0;
                    lastBufImproveTimes[1] = 0;
                    lastBufImproveTimes[2] = 0;
                    lastBufImproveTimes[3] = 0;
                    lastBufImproveTimes[4] = 0;
                } else {
//                【数据监测 : 发送端】
                    //正在发送
                    bSuspendPush = false;
                    // 流量评估
                    float actualRate = sendVideoRate / mCodec.getFramerate();
                    // Example: 18 frames sent at 25 fps gives 0.72; at level 1 that asks for level
                    // 2. Above 0.8 asks one level up, the 0.6–0.8 band asks one level down, and
                    // lower bands go down further, to level 5 at most.
                    if (curBitrateLevel == BITRATE_LEVEL_1) {
                        // At full level a good rate returns false without going through
                        // upgradeBitrage, so the drop timer is not cleared here.
                        if (actualRate > 0.8f) {
                            return false;
                        } else if (actualRate > 0.6f) {
                            downgradeBitrage(BITRATE_LEVEL_2);
                        } else if (actualRate > 0.4f) {
                            downgradeBitrage(BITRATE_LEVEL_3);
                        } else if (actualRate > 0.2f) {
                            downgradeBitrage(BITRATE_LEVEL_4);
                        } else {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        }
                    } else if (curBitrateLevel == BITRATE_LEVEL_2) {
                        if (actualRate > 0.8f) {
                            upgradeBitrage(BITRATE_LEVEL_1);
                        } else if (actualRate > 0.6f) {
                            downgradeBitrage(BITRATE_LEVEL_3);
                        } else if (actualRate > 0.4f) {
                            downgradeBitrage(BITRATE_LEVEL_4);
                        } else if (actualRate > 0.2f) {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        } else {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        }
                    } else if (curBitrateLevel == BITRATE_LEVEL_3) {
                        if (actualRate > 0.8f) {
                            upgradeBitrage(BITRATE_LEVEL_2);
                        } else if (actualRate > 0.6f) {
                            downgradeBitrage(BITRATE_LEVEL_4);
                        } else if (actualRate > 0.4f) {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        } else if (actualRate > 0.2f) {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        } else {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        }
                    } else if (curBitrateLevel == BITRATE_LEVEL_4) {
                        if (actualRate > 0.8f) {
                            upgradeBitrage(BITRATE_LEVEL_3);
                        } else if (actualRate > 0.6f) {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        } else if (actualRate > 0.4f) {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        } else if (actualRate > 0.2f) {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        } else {
                            downgradeBitrage(BITRATE_LEVEL_5);
                        }
                    } else if (curBitrateLevel == BITRATE_LEVEL_5) {
                        // At the lowest level only a rate above 0.8 can lead to a raise; any lower
                        // rate clears the raise timer and keeps the level.
                        if (actualRate > 0.8f) {
                            upgradeBitrage(BITRATE_LEVEL_4);
                        } else if (actualRate > 0.6f) {
                            lastSendRateImproveTime = 0;
                            return false;
                        } else if (actualRate > 0.4f) {
                            lastSendRateImproveTime = 0;
                            return false;
                        } else if (actualRate > 0.2f) {
                            lastSendRateImproveTime = 0;
                            return false;
                        } else {
                            lastSendRateImproveTime = 0;
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.write(TAG, e.toString());
            }
            // Reached after a level request or an exception; it returns the suspend flag.
            return bSuspendPush;
        }
        return false;
    }

    /**
     * Needs two requests at least 2000 ms apart. With one evaluation per second, the first stamps
     * the timer and a drop is applied on the third evaluation, to whatever target that call
     * passes; any drop request also clears the raise timer.
     */
    private boolean downgradeBitrage(float targetRate) {
        lastSendRateImproveTime = 0;
        if (lastSendRateWorseTime == 0) {
            lastSendRateWorseTime = SystemClock.elapsedRealtime();
        } else {
            if (SystemClock.elapsedRealtime() - lastSendRateWorseTime >= SENDRATE_WORSE_SUSTAIN_TIME) {
                curBitrateLevel = targetRate;
                mCodec.updateBitrate(curBitrateLevel);
                lastSendRateWorseTime = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of downgradeBitrage with a 3000 ms hold; any raise request clears the drop timer, so
     * mixed signals restart both holds.
     */
    private boolean upgradeBitrage(float targetRate) {
        lastSendRateWorseTime = 0;
        if (lastSendRateImproveTime == 0) {
            lastSendRateImproveTime = SystemClock.elapsedRealtime();
        } else {
            if (SystemClock.elapsedRealtime() - lastSendRateImproveTime >= SENDRATE_IMPROVE_SUSTAIN_TIME) {
                curBitrateLevel = targetRate;
                mCodec.updateBitrate(curBitrateLevel);
                lastSendRateImproveTime = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for a preview frame that should be dropped so that about fps of each frame is
     * kept; the counter goes back to 0 before it could overflow.
     */
    private boolean dropPrevieFrame(float fps) {
        if (previewFrameIndex == Long.MAX_VALUE)
            previewFrameIndex = 0;
        previewFrameIndex++;
        // A ratio of 1 keeps every frame.
        if (fps == 1) {
            return false;
        }
        // The fractional part of index × ratio marks which frames fall on a boundary. Example with
        // 0.5: index 1 gives 0.5 (kept) and index 2 gives 1.0 (dropped), so every second frame is
        // dropped.
        float frameIndex = previewFrameIndex * fps;
        float result = frameIndex - (int) frameIndex;
        // Below 0.5 the test is inverted so that only boundary frames are kept. Example with 0.25:
        // indexes 1 to 3 are dropped and index 4, where the product is 1.0, is kept.
        if (fps >= 0.5)
            return result == 0;
        else
            return result != 0;
    }
    //endregion

    @Override
    public Bitmap takeBmpFromCamera() {
        Bitmap bitmap = null;
        // The backup is filled only for non-YV12 frames that reach the encoder path after the
        // codec has started, so before that this returns null.
        if (rawDataBackup != null) {
            // The backup is the raw preview frame before rotation, so the picture has the camera's
            // own orientation at previewWidth × previewHeight.
            YuvImage newImage = new YuvImage(rawDataBackup, ImageFormat.NV21, previewWidth, previewHeight, null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The frame goes through a full-quality JPEG in memory, which is then decoded into a
            // Bitmap.
            newImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 100, baos);

            bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
        }
        return bitmap;
    }
}
