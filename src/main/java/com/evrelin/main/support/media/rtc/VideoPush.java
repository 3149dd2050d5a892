package com.evrelin.main.support.media.rtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.evrelin.core.SessionState;
import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.main.support.media.rtc.stream.H264Stream;
import com.evrelin.util.LogHelper;

import org.easydarwin.push.EasyPusher;

/**
 * One camera push: a TextureView previews the camera, and H264Stream encodes it and pushes it
 * through EasyPusher to VideoManager's RTSP address once the preview surface exists. The USB
 * camera is used when it is ready. destroyFloatWindow ends the push and runs onClosed, for
 * example when the USB camera is unplugged.
 */
public class VideoPush {
    private static final String TAG = "VideoPush";
    private final TextureView textureView;
    private final Runnable onClosed;
    private H264Stream stream;

    public VideoPush(Context context, boolean portrait, boolean enableAudio, Runnable onClosed) {
        this.onClosed = onClosed;
        VideoManager.isPortrait = portrait;
        // Stream mode 1 pushes the local camera; video source 2 is the USB camera, 1 the device camera.
        stream = new H264Stream(context, (byte) 1, SessionState.getInstance().isReady() ? 2 : 1, enableAudio);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (stream == null)
                    return;
                stream.startPreview(surface);
                VideoManager manager = VideoManager.getInstance();
                stream.startPush(manager.getRtspIp(), manager.getRtspPort(), manager.getRtspId(), new EasyPusher.OnInitPusherCallback() {
                    @Override
                    public void onCallback(int code) {
                        LogHelper.write(TAG, "pusher state " + code);
                    }
                });
                LogHelper.write(TAG, "push to " + manager.getMyRtspUrl());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    public View getView() {
        return textureView;
    }

    public void destroyFloatWindow() {
        release();
        if (onClosed != null)
            onClosed.run();
    }

    /**
     * Stops the push and the camera. Calling it again does nothing.
     */
    public void release() {
        if (stream != null) {
            stream.destroy();
            stream = null;
        }
    }
}
