// Stand-in for EasyDarwin's EasyPusher (RTSP pusher, a native library): no stream is sent. It keeps
// the push target and media info, accepts the audio and video frames given to push() and counts
// them, and reports start/stop through OnInitPusherCallback.
package org.easydarwin.push;

import android.content.Context;
import android.util.Log;

public class EasyPusher {
    public interface OnInitPusherCallback {
        int CODE_STARTED = 0;
        int CODE_STOPPED = 1;

        void onCallback(int code);
    }

    private OnInitPusherCallback callback;
    private String url;
    private long audioFrames, videoFrames;

    public void initPush(Context context, OnInitPusherCallback callback) {
        this.callback = callback;
    }

    public void setMediaInfo(int videoCodec, int fps, int audioCodec, int channels, int sampleRate, int bitsPerSample) {
    }

    public void start(String ip, String port, String id, int transportMode) {
        url = "rtsp://" + ip + ":" + port + "/" + id;
        Log.i("EasyPusher", "stand-in, not pushing to " + url);
        if (callback != null) callback.onCallback(OnInitPusherCallback.CODE_STARTED);
    }

    /** type 0 = audio frame, 1 = video frame */
    public synchronized void push(byte[] data, long timestamp, int type) {
        if (type == 0) audioFrames++; else videoFrames++;
    }

    public synchronized long getFrameCount(int type) {
        return type == 0 ? audioFrames : videoFrames;
    }

    public void stop() {
        if (url != null && callback != null) callback.onCallback(OnInitPusherCallback.CODE_STOPPED);
        url = null;
    }
}
