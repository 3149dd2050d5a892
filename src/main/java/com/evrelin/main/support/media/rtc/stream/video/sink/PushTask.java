/*
 * Holds one frame's bytes, timestamp and frame type so that an executor can later pass them to
 * EasyPusher.push. The array reference is stored as given.
 */
package com.evrelin.main.support.media.rtc.stream.video.sink;

import org.easydarwin.push.EasyPusher;

/**
 * Pushes one frame with the given EasyPusher.
 *
 */
public class PushTask implements Runnable {
    private EasyPusher pusher = null;
    private byte[] data;
    private long timestamp;
    private int frameType;

    public PushTask(EasyPusher pusher, byte[] data, long timestamp, int frameType) {
        this.pusher = pusher;
        this.data = data;
        this.timestamp = timestamp;
        this.frameType = frameType;
    }

    @Override
    public void run() {

        // A null pusher makes the task a no-op.
        if (pusher != null) {
            pusher.push(data, timestamp, frameType);
        }
    }
}
