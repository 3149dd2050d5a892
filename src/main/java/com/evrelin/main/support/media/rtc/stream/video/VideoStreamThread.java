/*
 * Runs a dedicated handler thread that owns a video source (a camera or a USB camera) and an
 * encoder, and connects them to a recorder and a push sink. The first surface call creates the
 * source. takeSnapshot creates and starts the codec. Until the codec is running, preview frames
 * pass through previewCallback unchanged. After that, each frame is converted by the codec's
 * colour format, rotated, and fed to the codec. Encoded output comes back through codecCallback,
 * which writes it to the recorder, counts fps, and pushes it to the sink. reset tears all of this
 * down and ends the thread. The single rotation field serves as both frame rotation and frame
 * rate.
 */
package com.evrelin.main.support.media.rtc.stream.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.evrelin.main.support.media.rtc.display.FrameSize;
import com.evrelin.main.support.media.rtc.yuv.YuvRotation;
import com.evrelin.main.support.media.rtc.stream.control.CodecControl;
import com.evrelin.main.support.media.rtc.stream.control.EncodeOutputListener;
import com.evrelin.main.support.media.rtc.stream.control.FpsListener;
import com.evrelin.main.support.media.rtc.stream.control.FrameEncodeListener;
import com.evrelin.main.support.media.rtc.stream.control.FrameFilter;
import com.evrelin.main.support.media.rtc.stream.control.StreamEncoder;
import com.evrelin.main.support.media.rtc.stream.control.VideoSource;
import com.evrelin.main.support.media.rtc.stream.video.camera.CameraSource;
import com.evrelin.main.support.media.rtc.stream.video.camera.CameraStarter;
import com.evrelin.main.support.media.rtc.stream.video.camera.ResolutionUpdater;
import com.evrelin.main.support.media.rtc.stream.video.codec.MediaCodecEncoder;
import com.evrelin.main.support.media.rtc.stream.video.image.ImageRotator;
import com.evrelin.main.support.media.rtc.stream.video.image.LibYuvUtil;
import com.evrelin.main.support.media.rtc.stream.video.muxing.MuxerTrackSync;
import com.evrelin.main.support.media.rtc.stream.video.sink.PushExecutor;
import com.evrelin.util.LogHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;

public class VideoStreamThread extends HandlerThread implements StreamEncoder {
    private long[] timestamps = new long[5];
    private long lastStatTime;
    private long lastSendTime;
    private final int TIMEOUT = 5000;
    private final int checkInterval = 3000;
    private final int recoverInterval = 2000;

    private VideoSource videoSource;

    private SurfaceTexture surfaceTexture;

    private FpsListener fpsListener;
    private FrameEncodeListener frameEncodeListener;
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private int cameraId;
    private boolean recordEnabled = true; //default is true
    private boolean streamEnabled = true; //default is true
    private int sourceType;
    private Context context;
    private CodecControl codec;
    private final int retryLimit = 10;
    private boolean sinkPending = true;
    private int sinkFrameCount = 0;
    private CodecControl.OnCodecRestartListener codecRestartListener;
    private boolean dropping = false;
    private byte[] cachedBytes = null;

    /**
     * Returns false, so messages fall through to the default no-op Handler.handleMessage; only
     * posted Runnables such as CameraStarter and ResolutionUpdater do work on this thread.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    };

    private Handler handler;
    private PushExecutor packetSink;
    private boolean running = true;
    private long lastEventTime = 0;

    /**
     * Ties the pipeline to a TextureView's lifetime. An available surface creates and starts the
     * source, and a destroyed one runs the full reset.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.i("TEXTURE", "floatStream onSurfaceTextureAvailable");
            setSurfaceTexture(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        // Returning false tells TextureView not to release the SurfaceTexture itself, leaving that
        // to whoever holds it.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            reset();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };


    /**
     * The third argument is stored as rotation, and setFrameRate and getFps later reuse it.
     * flipMode goes to the source, the codec and ImageRotator.
     */
    public VideoStreamThread(int width, int height, int frameSize, byte flipMode, Context context, int videoSourceType, int cameraId) {
        super("video-stream", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        videoWidth = width;
        videoHeight = height;
        rotation = frameSize;
        this.flipMode = flipMode;
        this.context = context;
        this.sourceType = videoSourceType;
        this.cameraId = cameraId;
        // The thread must be started before getLooper, because HandlerThread.getLooper returns
        // null for a thread that is not alive. The handler is therefore only valid once start has
        // run.
        start();
        handler = new Handler(getLooper(), handlerCallback);
    }

    /**
     * 用surfaceTexture 做渲染
     * @param surfaceTexture the surface texture rendering to
     */
    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        // The source is built once. sourceType 1 gives a CameraSource, 2 a UsbCameraStream, and
        // any other value throws. Later calls keep the existing source, which does not see the new
        // texture.
        if (videoSource == null) {
            if (sourceType == 1) {
                videoSource = new CameraSource(videoWidth, videoHeight, flipMode, cameraId, this.surfaceTexture, previewCallback);
            } else if (sourceType == 2) {
                videoSource = new UsbCameraStream(videoWidth, videoHeight, flipMode, this.surfaceTexture, previewCallback,context, handler);
            } else {
                throw new InvalidParameterException("unknown videoSource");
            }
            videoSource.setHandler(handler);
        }
        // Each call posts another CameraStarter, so calling this twice asks the same source to
        // start twice on the handler thread.
        handler.post(new CameraStarter(videoSource));
    }

    /**
     * 用surface做渲染
     * @param surfaceHolder the holder of a surface
     */
    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        if (videoSource == null) {
            if (sourceType == 1) {
                videoSource = new CameraSource(videoWidth, videoHeight, flipMode, cameraId, surfaceHolder, previewCallback);
            } else if (sourceType == 2) {
                // The USB path ignores the holder and passes the surfaceTexture field. That field
                // is null unless setSurfaceTexture ran earlier.
                videoSource = new UsbCameraStream(videoWidth, videoHeight, flipMode, surfaceTexture, previewCallback, context, handler);
            } else {
                throw new InvalidParameterException("unknown videoSource");
            }
            videoSource.setHandler(handler);
        }
        handler.post(new CameraStarter(videoSource));
    }

    @Override
    public void setFrameRate(int frameRate) {
        // The same value becomes the rotation applied to preview frames, the codec's orientation,
        // and the source's frame rate, and getFps returns it.
        rotation = frameRate;
        if (codec != null) {
            codec.setOrientation(frameRate);
        }
        if (videoSource != null) {
            this.videoSource.setFrameRate(frameRate);
        }
    }

    @Override
    public void setSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // The updater is posted with the current videoSource, which is null if no surface has been
        // set yet. Until the source delivers frames of the new size, previewCallback passes them
        // through unencoded.
        handler.post(new ResolutionUpdater(videoSource,width,height));
        if (codec != null) {
            codec.setResolution(width, height);
        }
    }

    @Override
    public void startPreview() {
        if (videoSource != null) {
            videoSource.startPreview();
        }
    }

    @Override
    public void stopPreview() {
        if (videoSource != null) {
            videoSource.stopPreview();
        }
    }

    @Override
    public boolean isEncoding() {
        if (videoSource != null) {
            return videoSource.isPreviewing();
        }
        return false;
    }

    @Override
    public void pause() {
        if (videoSource != null) {
            videoSource.pausePreview();
        }
    }

    @Override
    public void resumePreview() {
        if (videoSource != null) {
            videoSource.resumePreview();
        }
    }


    @Override
    public boolean isPaused() {
        if (videoSource != null) {
            // Reports the source's mirrored state.
            return videoSource.isMirrored();
        }
        return false;
    }

    @Override
    public int getFps() {
        return rotation;
    }

    @Override
    public void switchCamera() {
        if (videoSource != null) {
            // Calls the source's flip, while flip below calls the source's switchCamera.
            videoSource.flip();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (videoSource != null) {
            videoSource.onTouch(event);
        }
    }

    @Override
    public void setMuted(boolean mute) {
        if (videoSource != null) {
            videoSource.setMuted(mute);
        }
    }

    @Override
    public void flip() {
        if (videoSource != null) {
            // Requests that arrive while a switch is in progress are dropped and logged rather
            // than queued.
            if (!videoSource.isSwitchingCamera()) {
                videoSource.switchCamera();
            } else {
                LogHelper.write("ViStream", "isSwitchingCamera ignore switchCamera");
            }
        }
    }

    @Override
    public void setOnFpsMeasuredListener(FpsListener fpsListener) {
        this.fpsListener = fpsListener;
    }

    @Override
    public void setOnFrameEncodeListener(FrameEncodeListener frameEncodeListener) {
        this.frameEncodeListener = frameEncodeListener;
    }

    @Override
    public void setStateListener(PushExecutor packetSink) {
        this.packetSink = packetSink;
        // Attaching a sink clears dropping and sinkFrameCount. Detaching one only sets
        // sinkPending.
        if (this.packetSink != null) {
            dropping = false;
            sinkFrameCount = 0;
        } else {
            sinkPending = true;
        }
    }

    private MuxerTrackSync recorder = null;

    @Override
    public void setVideoSink(MuxerTrackSync recorder) {
        this.recorder = recorder;
    }

    @Override
    public void startRecord() {
        if (codec != null) {
            // Does nothing before takeSnapshot has created a codec.
            codec.requestIFrame();
            //codec will generate  new key frame.
            LogHelper.write("ViStream", "request i-frame");
        }
    }

    @Override
    public void stopRecord() {
        // Repeats what onFormatChanged does with the codec's current output format. The
        // isAudioReady check keeps the track from being added twice.
        if(recorder != null && codec != null) {
            recorder.setAudioFormat(codec.getOutputFormat());
            if (!recorder.isAudioReady()) {
                recorder.addAudioTrack();
                recorder.markAudioReady();
            }
        }
    }


    private final float scaleFull = 1f;
    private final float scale3Quarter = 0.75f;
    private final float scaleHalf = 0.5f;
    private final float scaleQuarter = 0.25f;
    private final float scaleEighth = 0.125f;
    private long lastSwitchTime = 0L;
    private float scale = 1.0f;
    private float offsetRatio = 0;


    @Override
    public void takeSnapshot() {
        // The codec is created lazily with the current rotation, size, flipMode and scale. Scale
        // stays 1.0 in the shown code. Only a restart listener set before this point is passed on.
        if (codec == null) {
            LogHelper.write("ViStream", "start a new MediaCodec");
            codec = new MediaCodecEncoder(rotation, cameraId, videoWidth, videoHeight, flipMode,
                    codecCallback, sourceType, scale);
            codec.setOnCodecRestartListener(codecRestartListener);
        }
        // Calling again while the codec runs is a no-op. A codec that exists but has stopped is
        // restarted rather than rebuilt.
        if (!codec.isRunning()) {
            codec.start();
        }
    }

    @Override
    public void release() {
        // A codec that exists but is not running is kept, not cleared. After a clear, the next
        // takeSnapshot builds a fresh encoder.
        if (codec != null && codec.isRunning()) {
            LogHelper.write("ViStream", "destroyFloatWindow stopCodec");
            codec.stop();
            codec = null;
        }
    }

    @Override
    public void setOnCodecRestartListener(CodecControl.OnCodecRestartListener listener) {
        this.codecRestartListener = listener;
    }

    @Override
    public void reset() {
        // The codec is stopped first, so previewCallback sees a null codec and stops feeding
        // frames. Only then are the source and the sink released.
        release();
        if (videoSource != null) {
            this.videoSource.release();
        }
        // 关闭推流通道
        if (packetSink != null) {
            packetSink.shutdown();
        }
        // quitSafely lets messages that are already due finish and then ends the looper. Anything
        // posted later is dropped, so the object cannot be reused after reset.
        interrupt();
        quitSafely();
    }

    /**
     * Gets each preview frame from the source and returns the buffer the source should use. Before
     * the size check it returns the input frame. After the size check it returns the converted
     * buffer, or whatever processedFrame holds if a step throws.
     */
    private FrameFilter previewCallback = new FrameFilter() {
        private boolean mirrored = false;
        private boolean frontCamera = false;
        private byte[] processedFrame = null;

        @Override
        public byte[] processFrame(byte[] frame, Camera camera) {
            try {
                // No codec, no source, or a stopped codec means the frame passes through
                // untouched, with no encoding and no listener calls.
                if (codec == null || videoSource == null) return frame;
                if (!codec.isRunning()) return frame;
                mirrored = videoSource.isMirrored();
                frontCamera = videoSource.isFrontCamera();

                // Only frames of exactly one and a half times the area are encoded. For example,
                // an area of 921600 requires a 1382400-byte frame, and any other length is
                // returned as is.
                final int pSize = FrameSize.getFrameArea(videoWidth, videoHeight);
                if (frame.length != pSize + (pSize >> 1)) {
                    return frame;
                }

                processedFrame = frame;
                // Colour formats 1, 2 and 3 each pick a converter pair, one for the front camera
                // and one for the rear. Any other format is encoded without conversion.
                switch (codec.getCodecColorFormat()) {
                    case 1:
                        if (frontCamera) {
                            processedFrame = LibYuvUtil.rotateFrame(frame, videoWidth, videoHeight, rotation, mirrored);
                        } else {
                            processedFrame = LibYuvUtil.rotateNv21Frame(frame, videoWidth, videoHeight, rotation, mirrored);
                        }

                        break;
                    case 2:
                        if (frontCamera) {
                            processedFrame = YuvRotation.rotateFrame(frame, videoWidth, videoHeight, rotation, mirrored);
                        } else {
                            processedFrame = YuvRotation.rotateFrameInverse(frame, videoWidth, videoHeight, rotation, mirrored);
                        }
                        break;
                    case 3:
                        if (frontCamera) {
                            processedFrame = YuvRotation.rotateFrame(frame,videoWidth,videoHeight,rotation,mirrored);
                        } else {
                            processedFrame = YuvRotation.rotateFrameVariant(frame,videoWidth,videoHeight,rotation,mirrored);
                        }
                        break;
                    default:
                        processedFrame = frame;
                        break;
                }
                // Runs on the converted buffer after the switch, using rotation and flipMode. Its
                // return value is not used.
                ImageRotator.applyRotation(processedFrame, videoWidth, videoHeight, rotation, flipMode);
                // 记录编码开始时间
                lastFrameMillis = System.currentTimeMillis();
                // onEncodeStart fires just before input, paired with onEncodeEnd in
                // codecCallback.onStart.
                if (frameEncodeListener != null) {
                    frameEncodeListener.onEncodeStart();
                }
                if (codec != null) {
                    codec.inputFrame(processedFrame);
                }
            } catch (Exception e) {
                LogHelper.write("ViStream", e.toString());
            }
            // processedFrame is a field, not a local. If an exception is thrown after the size
            // check, the current frame's buffer is returned, rotated or not.
            // The early returns above hand back the input frame instead.
            return processedFrame;
        }
    };

    private File dumpFile = null;
    private boolean dumpEnabled = false;


    private boolean pendingRestart = false;
    private ArrayList<byte[]> pendingFrames = new ArrayList<>();
    //MediaCodec 编码输出回调
    private EncodeOutputListener codecCallback = new EncodeOutputListener() {

        // Receives the codec's output: the format change, each encoded buffer, and a start signal.
        @Override
        public void onFormatChanged(MediaFormat format) {
            // Recording only gets a track when recordEnabled is set and a recorder is attached.
            // Otherwise the format is ignored and later buffers skip the recorder.
            if (recordEnabled && recorder != null) {
                recorder.setAudioFormat(format);
                if (!recorder.isAudioReady()) {
                    recorder.addAudioTrack();
                    recorder.markAudioReady();
                }
            }
        }

        @Override
        public void onEncodedFrame(byte[] data, ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo, int frameRate, int gop) {
            // The recorder is written before the sink filter below, so it receives every buffer,
            // including those the sink skips.
            if (recordEnabled && recorder != null) {
                recorder.writeAudio(outputBuffer, bufferInfo);
            }
            updateFps();
            if (streamEnabled && packetSink != null) {
                // A non-key buffer is not pushed when its fifth byte has its low three bits all
                // set or bit 3 set. The check reads data[4], so the data must hold at least five
                // bytes.
                if (((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 0)
                        && ((data[4] & 0x07) == 0x07 || (data[4] & 0x08) == 0x08)) {
                    return;
                }
                // Frames are stamped with wall-clock time at push, not with bufferInfo's
                // presentation time.
                packetSink.pushFrameSecondary(data, System.currentTimeMillis(), 1);
            }
        }

        // The listener's onEncodeEnd is driven by the codec's onStart callback.
        @Override
        public void onStart() {
            if (frameEncodeListener != null) {
                frameEncodeListener.onEncodeEnd();
            }
        }
    };

    int frameCount = 0;
    long fpsStartTime = 0;


    /**
     * Counts encoded frames from the first one and reports an average every 100 frames. For
     * example, 100 frames over 4500 ms gives spanSecond 4 after integer division, and fps 25.
     */
    private void updateFps() {
        if (fpsStartTime == 0) {
            fpsStartTime = System.currentTimeMillis();
        }
        frameCount++;
        // fpsStartTime is never reset, so later reports average over the whole run, not the last
        // 100 frames.
        if (frameCount % 100 == 0) {
            long spanSecond = (System.currentTimeMillis() - fpsStartTime) / 1000;
            int fps = (int) (frameCount / spanSecond);
            if (fpsListener != null) {
                fpsListener.onFpsMeasured(fps);
            }
        }
    }

    /**
     * Set to wall-clock time each time previewCallback hands a frame toward the codec.
     */
    long lastFrameMillis = 0;
    long lastEncodeTime = 0;

    /**
     * Set once in the constructor and used unchanged by the sources, the codec and ImageRotator.
     */
    private byte flipMode;

}
