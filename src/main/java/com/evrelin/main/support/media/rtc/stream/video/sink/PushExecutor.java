package com.evrelin.main.support.media.rtc.stream.video.sink;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.easydarwin.push.EasyPusher;

/**
 * Use threads to queue and manage the pushing tasks.
 */
public class PushExecutor {
    private ExecutorService primaryExecutor = null;
    private ExecutorService secondaryExecutor = null;
    private EasyPusher pusher = null;

    public PushExecutor() {
        primaryExecutor = Executors.newSingleThreadExecutor();
        secondaryExecutor = Executors.newSingleThreadExecutor();
    }

    public PushExecutor(EasyPusher p) {
        this();
        this.pusher = p;

    }

    /**
     * Add a frame of media stream into background queue to be pushed in sequence.
     *
     * @param data      The data.
     * @param timestamp The time stamp.
     * @param frameType The frame type.
     */
    public void pushFrame(byte[] data, long timestamp, int frameType) {
        if (!primaryExecutor.isShutdown()) {
            try {
                if (pusher != null)
                    primaryExecutor.execute(new PushTask(pusher, data, timestamp, frameType));
            } catch (RejectedExecutionException ignore) {
                ;
            }
        }
    }

    /**
     * Add a frame of media stream into background queue to be pushed in sequence.
     *
     * @param data      The data.
     * @param timestamp The time stamp.
     * @param frameType The frame type.
     */
    public void pushFrameSecondary(byte[] data, long timestamp, int frameType) {
        if (!secondaryExecutor.isShutdown()) {
            try {
                if (pusher != null)
                    secondaryExecutor.execute(new PushTask(pusher, data, timestamp, frameType));
            } catch (RejectedExecutionException ignore) {
                ;
            }
        }
    }

    /**
     * Stop pushing and stop the executor.
     */
    public void shutdown() {
        // Must wait to finish.
        try {
            if (!primaryExecutor.isShutdown()) {
                primaryExecutor.shutdown();
                primaryExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS);
            }
            if (!secondaryExecutor.isShutdown()) {
                secondaryExecutor.shutdown();
                secondaryExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
        }
    }
}
