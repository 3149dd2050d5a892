/*
 * Runs one camera capture pipeline that can feed two consumers: a network push through EasyPusher
 * and a local recording through a MuxerTrackSync that is replaced by a fresh one at ten-minute
 * wall-clock boundaries. Timed tasks (restart, keep-alive, stall watchdog) run on a private
 * HandlerThread, while codec callbacks from the video stream change shared flags. The flags
 * started, pushing, encoding and restarting gate each other: capture is torn down only when
 * neither consumer and no restart still needs it.
 */
package com.evrelin.main.support.media.rtc.stream;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.media.rtc.video.VideoManager;
import com.evrelin.main.support.media.rtc.config.RecordConfig;
import com.evrelin.main.support.media.rtc.stream.audio.AudioStreamEncoder;
import com.evrelin.main.support.media.rtc.stream.control.CodecControl;
import com.evrelin.main.support.media.rtc.stream.control.FpsListener;
import com.evrelin.main.support.media.rtc.stream.control.FrameEncodeListener;
import com.evrelin.main.support.media.rtc.stream.control.StreamEncoder;
import com.evrelin.main.support.media.rtc.stream.control.Streamer;
import com.evrelin.main.support.media.rtc.stream.control.VideoStream;
import com.evrelin.main.support.media.rtc.stream.video.VideoStreamThread;
import com.evrelin.main.support.media.rtc.stream.video.muxing.MuxerTrackSync;
import com.evrelin.main.support.media.rtc.stream.video.sink.PushExecutor;
import com.evrelin.util.LogHelper;

import java.util.Date;

import org.easydarwin.push.EasyPusher;

public class RtcStreamer implements Streamer
{
    private int currentProfile;
    private int pendingProfile;
    private boolean muted;
    private int videoProfile;
    private int orientation;
    private int videoWidth;
    private int videoHeight;
    private Context context;
    private int cameraId;
    /**
     * started is set by startCapture and cleared by stopCapture. pushing is reported by
     * isRecording and encoding by isPushing. restarting makes release keep capture and the timed
     * tasks alive.
     */
    private boolean started;
    private boolean pushing;
    private boolean encoding;
    private boolean restarting;
    private HandlerThread handlerThread;
    private Handler handler;
    private RestartTask restartTask;
    private KeepAliveTask keepAliveTask;
    private StallWatchdog watchdog;
    private VideoStream recorder;
    private StreamEncoder videoStream;
    private MuxerTrackSync videoEncoder;
    private PushExecutor encoderSession;
    private boolean firstStart;
    private EasyPusher pusher;
    /**
     * True between onEncodeEnd and the next onEncodeStart; RestartTask swaps recorders only in
     * that window.
     */
    private boolean networkReady;
    private boolean sessionActive;
    private boolean recordAudio;
    private FrameEncodeListener frameListener;
    private CodecControl.OnCodecRestartListener codecRestartListener;
    
    private void selectProfile(final byte presetIndex, final int cameraId) {
        // presetIndex is not consulted. This only forces 1927 on a B5 device or for camera id 2,
        // overriding the choice made from VideoManager.enabled.
        if (DeviceChecks.isB5Device() || cameraId == 2) {
            this.videoProfile = 1927;
        }
    }
    
    private final class StallWatchdog implements Runnable
    {
        public void run() {
            // Runs once, five seconds after the first stopPreview. The outer test means not both
            // tracks are ready, and the inner one that at least one is. So markVideoSkipped fires
            // only when exactly one of video and audio is ready.
            if (RtcStreamer.this.videoEncoder != null && (!RtcStreamer.this.videoEncoder.isVideoReady() || !RtcStreamer.this.videoEncoder.isAudioReady())) {
                if (RtcStreamer.this.videoEncoder.isVideoReady() || RtcStreamer.this.videoEncoder.isAudioReady()) {
                    RtcStreamer.this.videoEncoder.markVideoSkipped();
                }
            }
        }
    }
    
    private final class KeepAliveTask implements Runnable
    {
        @Override
        public void run() {
            // Re-posts itself every 20 seconds. The chain ends when release removes it outside a
            // restart, or when the handler thread quits.
            if (RtcStreamer.this.videoEncoder != null) {
                RtcStreamer.this.videoEncoder.stopMuxer();
                RtcStreamer.this.handler.postDelayed(RtcStreamer.this.keepAliveTask, 20000L);
            }
        }
    }
    
    private final class RestartTask implements Runnable
    {
        RtcStreamer owner = RtcStreamer.this;

        @Override
        public void run() {
            // Otherwise it polls again every 30 ms until the muxer has started and an encode has
            // just ended.
            if (owner.videoEncoder != null && owner.videoEncoder.isMuxerStarted() && owner.networkReady) {
                // restarting must be set before release, so that release clears encoding but keeps
                // capture and the keep-alive running. With encoding cleared, stopPreview builds a
                // fresh MuxerTrackSync and, because restarting is set, posts no second keep-alive
                // or restart.
                owner.restarting = true;
                owner.release();
                owner.stopPreview();
                owner.suspendVideoStream();
                if (owner.restartTask != null) {
                    owner.handler.postDelayed(owner.restartTask, owner.computeNextRestartDelay());
                }
            }
            else if (owner.restartTask != null) {
                owner.handler.postDelayed(owner.restartTask, 30L);
            }
        }
    }
    
    public RtcStreamer(final Context context, final byte presetIndex, final int cameraId, final boolean recordAudio) {
        this.currentProfile = 0;
        this.pendingProfile = this.currentProfile;
        this.muted = false;
        this.videoProfile = 1928;
        this.orientation = 0;
        this.videoWidth = RecordConfig.videoWidth;
        this.videoHeight = RecordConfig.videoHeight;
        this.started = false;
        this.pushing = false;
        this.encoding = false;
        this.restarting = false;
        this.firstStart = true;
        this.pusher = null;
        this.networkReady = false;
        this.sessionActive = false;
        this.recordAudio = false;
        this.frameListener = new FrameEncodeListener() {
            @Override
            public void onEncodeStart() {
                RtcStreamer.this.networkReady = false;
            }
            
            @Override
            public void onEncodeEnd() {
                RtcStreamer.this.networkReady = true;
            }
        };
        this.codecRestartListener = new CodecControl.OnCodecRestartListener() {
            @Override
            public void onCodecRestart() {
                // Cancels the scheduled restart and releases the recording with restarting set, so
                // capture and the keep-alive survive. restarting stays true until the next
                // stopPreview, which blocks stopCapture until then.
                if (RtcStreamer.this.restartTask != null && RtcStreamer.this.handler != null) {
                    RtcStreamer.this.handler.removeCallbacks(RtcStreamer.this.restartTask);
                }
                RtcStreamer.this.restarting = true;
                RtcStreamer.this.release();
            }
            
            @Override
            public void onCodecError() {
                // The first error after construction is ignored. Each later one starts a recording
                // if none is active, suspends the stream if its muxer has not started, and moves
                // the next restart to the coming ten-minute boundary.
                if (RtcStreamer.this.firstStart) {
                    RtcStreamer.this.firstStart = false;
                }
                else {
                    RtcStreamer.this.stopPreview();
                    RtcStreamer.this.suspendVideoStream();
                    if (RtcStreamer.this.restartTask != null && RtcStreamer.this.handler != null) {
                        RtcStreamer.this.handler.removeCallbacks(RtcStreamer.this.restartTask);
                        RtcStreamer.this.handler.postDelayed(RtcStreamer.this.restartTask, RtcStreamer.this.computeNextRestartDelay());
                    }
                }
            }
        };
        this.context = context;
        this.cameraId = cameraId;
        this.recordAudio = recordAudio;
        this.started = false;
        this.pushing = false;
        this.encoding = false;
        (this.handlerThread = new HandlerThread("HStream")).start();
        // Every handler post in this class runs on this thread's looper.
        this.handler = new Handler(this.handlerThread.getLooper());
        if (VideoManager.enabled) {
            this.videoProfile = 1928;
        }
        else {
            this.videoProfile = 1927;
        }
        this.selectProfile(presetIndex, cameraId);
        // Without audio, recorder stays null, which is why every use of it is null-checked.
        if (recordAudio) {
            this.recorder = new AudioStreamEncoder(presetIndex);
        }
        // The size is whatever RecordConfig held when the fields were initialised, for example the
        // values ResolutionPresets.applyPreset last wrote.
        this.videoStream = new VideoStreamThread(this.videoWidth, this.videoHeight, this.videoProfile, presetIndex, context, cameraId, this.orientation);
        this.videoStream.setOnFrameEncodeListener(this.frameListener);
        this.videoStream.setOnCodecRestartListener(this.codecRestartListener);
    }
    
    private void startCapture() {
        // The first call starts the audio recorder and calls takeSnapshot on the stream. Later
        // calls act only while pushing, asking the stream to startRecord 100 ms later on the
        // handler thread.
        if (!this.started) {
            if (this.recorder != null) {
                this.recorder.start();
            }
            if (this.videoStream != null) {
                this.videoStream.takeSnapshot();
            }
            this.started = true;
        }
        else if (this.pushing) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (RtcStreamer.this.videoStream != null) {
                        RtcStreamer.this.videoStream.startRecord();
                    }
                }
            }, 100L);
        }
    }
    
    private void stopCapture() {
        if (this.started && !this.pushing && !this.encoding && !this.restarting) {
            if (this.recorder != null) {
                this.recorder.stop();
            }
            if (this.videoStream != null) {
                this.videoStream.release();
            }
            this.started = false;
        }
    }
    
    @Override
    public void setSurfaceTexture(final SurfaceTexture surfaceTexture) {
        if (this.videoStream != null) {
            this.videoStream.setSurfaceTexture(surfaceTexture);
        }
    }
    
    @Override
    public void setSurfaceHolder(final SurfaceHolder surfaceHolder) {
        if (this.videoStream != null) {
            this.videoStream.setSurfaceHolder(surfaceHolder);
        }
    }
    
    @Override
    public void startPush(final String ip, final String port, final String streamName, final EasyPusher.OnInitPusherCallback callback) {
        if (!this.pushing) {
            // pushing becomes true only at the end of this worker, so the startCapture call below
            // can run before it is set. If setup throws, the failure is logged and the
            // PushExecutor is still created and attached.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RtcStreamer.this.pusher = new EasyPusher();
                    try {
                        RtcStreamer.this.pusher.initPush(RtcStreamer.this.context, callback);
                        RtcStreamer.this.pusher.setMediaInfo(28, 25, 86018, 1, 16000, 32);
                        RtcStreamer.this.pusher.start(ip, port, streamName, 1);
                    }
                    catch (Exception ex) {
                        LogHelper.write("HStream", "mEasyPusher init failed.");
                    }
                    RtcStreamer.this.encoderSession = new PushExecutor(RtcStreamer.this.pusher);
                    if (RtcStreamer.this.recorder != null) {
                        RtcStreamer.this.recorder.setVideoSink(RtcStreamer.this.encoderSession);
                    }
                    if (RtcStreamer.this.videoStream != null) {
                        RtcStreamer.this.videoStream.setVideoSink(RtcStreamer.this.encoderSession);
                    }
                    RtcStreamer.this.pushing = true;
                }
            }).start();
        }
        this.startCapture();
    }
    
    @Override
    public void startPreview() {
        // Ends the network push. Sinks are detached first so neither producer hands frames to the
        // executor, then the executor and pusher are shut down on another thread.
        if (this.pushing) {
            if (this.pusher != null) {
                this.videoStream.setVideoSink((PushExecutor)null);
                if (this.recorder != null) {
                    this.recorder.setVideoSink((PushExecutor)null);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RtcStreamer.this.encoderSession.shutdown();
                        if (RtcStreamer.this.pusher != null) {
                            RtcStreamer.this.pusher.stop();
                        }
                    }
                }).start();
                this.pushing = false;
            }
            this.stopCapture();
        }
    }
    
    @Override
    public boolean isRecording() {
        return this.pushing;
    }
    
    @Override
    public void stopPreview() {
        // Only when no recording is active does this build a new MuxerTrackSync and route both
        // producers into it; otherwise the call just re-enters startCapture.
        if (!this.encoding) {
            this.videoEncoder = new MuxerTrackSync();
            if (this.videoStream != null) {
                this.videoStream.setVideoSink(this.videoEncoder);
            }
            if (this.recorder != null) {
                this.recorder.setVideoSink(this.videoEncoder);
            }
            if (this.keepAliveTask == null) {
                this.keepAliveTask = new KeepAliveTask();
            }
            if (this.restartTask == null) {
                this.restartTask = new RestartTask();
            }
            // The watchdog is created once and never cleared, so it is posted a single time per
            // instance.
            if (this.watchdog == null) {
                this.watchdog = new StallWatchdog();
                this.handler.postDelayed(this.watchdog, 5000L);
            }
            // During a restart, release left the keep-alive scheduled and the restart is
            // rescheduled by RestartTask or onCodecError, so neither is posted here.
            if (!this.restarting) {
                this.handler.post(this.keepAliveTask);
                if (this.restartTask != null) {
                    this.handler.postDelayed(this.restartTask, this.computeNextRestartDelay());
                }
            }
            this.encoding = true;
            this.restarting = false;
        }
        this.startCapture();
    }
    
    @Override
    public void release() {
        // encoding is cleared only when a MuxerTrackSync exists. Outside a restart, this also
        // stops capture if nothing else uses it and cancels both timed tasks.
        if (this.encoding) {
            if (this.videoEncoder != null) {
                this.encoding = false;
                this.videoEncoder.reset();
            }
            if (!this.restarting) {
                this.stopCapture();
            }
            if (!this.restarting && this.restartTask != null) {
                this.handler.removeCallbacks(this.restartTask);
            }
            if (!this.restarting && this.keepAliveTask != null) {
                this.handler.removeCallbacks(this.keepAliveTask);
            }
        }
    }
    
    @Override
    public boolean isPushing() {
        return this.encoding;
    }
    
    @Override
    public void stopPush() {
        if (this.videoStream != null) {
            this.videoStream.switchCamera();
        }
    }
    
    @Override
    public void onTouch(final MotionEvent motionEvent) {
        if (this.videoStream != null) {
            this.videoStream.onTouch(motionEvent);
        }
    }
    
    @Override
    public void setMuted(final boolean muted) {
        if (this.videoStream != null) {
            this.videoStream.setMuted(muted);
        }
    }
    
    @Override
    public int getFps() {
        if (this.videoStream != null) {
            return this.videoStream.getFps();
        }
        return 0;
    }
    
    @Override
    public void switchCamera() {
        if (this.videoStream != null) {
            this.videoStream.isPaused();
            this.videoStream.flip();
        }
    }
    
    @Override
    public void setResolution(final int width, final int height) {
        // Only the stored size and the stream are updated, not RecordConfig.
        this.videoWidth = width;
        this.videoHeight = height;
        if (this.videoStream != null) {
            this.videoStream.setSize(width, height);
        }
    }
    
    @Override
    public void setOption(final int profile, final boolean flag) {
        // currentProfile ends as the old videoProfile, not as profile. Example, starting from
        // videoProfile 1928 and currentProfile 0: setOption(1927, false) calls setFrameRate(1927)
        // and sets videoProfile to 1927, leaving currentProfile at 1928. A repeat passes the test
        // (1928 != 1927) and only re-sends setMode(1927). A third is a no-op unless flag is set.
        // Without a videoStream, videoProfile keeps its old value.
        this.pendingProfile = this.videoProfile;
        if (this.currentProfile != profile || this.pendingProfile != profile || flag) {
            this.currentProfile = profile;
            if (this.currentProfile != this.pendingProfile) {
                if (this.videoStream != null) {
                    this.videoStream.setFrameRate(this.currentProfile);
                    this.videoProfile = this.currentProfile;
                }
                else {
                    this.videoProfile = this.pendingProfile;
                }
            }
            else {
                this.videoProfile = this.pendingProfile;
            }
            this.currentProfile = this.pendingProfile;
            RecordConfig.setMode(this.videoProfile);
        }
    }
    
    @Override
    public void setFlashEnabled(final boolean mutedFlag) {
        this.muted = mutedFlag;
    }
    
    @Override
    public void pause() {
        if (this.videoStream != null) {
            this.videoStream.pauseStream();
        }
    }
    
    @Override
    public void resume() {
        if (this.videoStream != null) {
            this.videoStream.stop();
        }
    }
    
    @Override
    public boolean isStarted() {
        if (this.videoStream != null) {
            return this.videoStream.isEncoding();
        }
        return false;
    }
    
    @Override
    public void takeSnapshot() {
        if (this.videoStream != null) {
            this.videoStream.pause();
        }
    }
    
    @Override
    public void flip() {
        if (this.videoStream != null) {
            this.videoStream.resume();
        }
    }
    
    @Override
    public void setOnFpsMeasuredListener(final FpsListener fpsListener) {
        if (this.videoStream != null) {
            this.videoStream.setOnFpsMeasuredListener(fpsListener);
        }
    }
    
    @Override
    public void startRecord() {
        // Shuts the whole pipeline down. The push is ended, release runs with restarting false so
        // it stops capture and cancels the tasks, and then the producers are released. The handler
        // thread is created only in the constructor, so nothing can be scheduled afterwards.
        if (this.restartTask != null && this.handler != null) {
            this.handler.removeCallbacks(this.restartTask);
        }
        this.restarting = false;
        this.startPreview();
        this.release();
        if (this.recorder != null) {
            this.recorder.release();
        }
        if (this.videoStream != null) {
            this.videoStream.reset();
        }
        this.handlerThread.quitSafely();
    }
    
    // Time until the next full ten minutes; a slot less than five seconds away is pushed back by ten minutes.
    private long computeNextRestartDelay() {
        final long now = System.currentTimeMillis();
        final Date currDate = new Date(now);
        final Date nextDate = new Date(now);
        // Example in local time: at 12:37:20.456 the target is 12:40:00.456, a delay of 160000 ms,
        // since milliseconds are not cleared. At 12:39:57 the 3000 ms delay becomes 603000. Minute
        // 55 gives setMinutes(60), which Date rolls into the next hour.
        final int minute = currDate.getMinutes();
        final int interval = 10;
        // Below minute 10 the general formula also gives 10, so both branches agree.
        if (minute < interval) {
            nextDate.setMinutes(interval);
            nextDate.setSeconds(0);
        }
        else {
            nextDate.setMinutes(minute + interval - minute % interval);
            nextDate.setSeconds(0);
        }
        long delay = nextDate.getTime() - now;
        if (delay <= 5000L) {
            delay += 600000L;
        }
        return delay;
    }
    
    @Override
    public void stopRecord() {
        // Forces a restart now. The task is posted immediately and, where needed, polls every 30
        // ms. Nothing happens before the first stopPreview creates the task.
        if (this.restartTask != null && this.handler != null) {
            this.handler.removeCallbacks(this.restartTask);
            this.handler.post(this.restartTask);
        }
    }
    
    private void suspendVideoStream() {
        // Both callers run stopPreview first, which sets videoEncoder when no recording is active.
        // If the fresh muxer has not started, audio is paused, the stream's stopRecord runs and
        // markAllReady is called.
        if (!this.videoEncoder.isMuxerStarted()) {
            if (this.recorder != null) {
                this.recorder.pause();
            }
            if (this.videoStream != null) {
                this.videoStream.stopRecord();
            }
            if (this.videoEncoder != null) {
                this.videoEncoder.markAllReady();
            }
        }
    }
}
