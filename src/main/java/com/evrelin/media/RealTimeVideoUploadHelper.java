package com.evrelin.media;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.media.activity.VideoChatActivity2;
import com.evrelin.media.listener.CompleteListener;
import com.evrelin.util.LogHelper;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

/**
 * Publishes this device's camera to an Agora channel, where the requesting user watches it, until
 * stopVideoCapture. The local preview goes into the given container. The listener is told when
 * the requester (requestUserId, or anyone when it is 0) leaves the channel or when
 * RealTimeVideo_UploadTime runs out.
 */
public class RealTimeVideoUploadHelper {
	private RtcEngine rtcEngine;
	private CompleteListener listener;
	private final int requestUserId;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public RealTimeVideoUploadHelper(Activity activity, String requestUser, int requestUserId, String channelName, ViewGroup container, boolean enableAudio) {
		this.requestUserId = requestUserId;
		rtcEngine = RtcEngine.create(activity.getBaseContext(), AppConfig.getAgoraAppId(), engineHandler);
		rtcEngine.enableVideo();
		rtcEngine.setVideoProfile(VideoChatActivity2.mapVideoProfile(VideoChatConfig.getVideoResolutionType()), false);
		rtcEngine.muteLocalAudioStream(!enableAudio);
		// The own user ID is the uid, which the watcher binds its remote view to.
		int uid = SessionState.getInstance().getUserInfo().getUserID();
		SurfaceView localView = RtcEngine.CreateRendererView(activity.getBaseContext());
		container.addView(localView);
		rtcEngine.setupLocalVideo(new VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
		int result = rtcEngine.joinChannel(null, TextUtils.isEmpty(channelName) ? "TideenPTTChannel1" : channelName, "Extra Optional Data", uid);
		handler.postDelayed(timeUp, VideoChatConfig.getRealTimeVideo_UploadTime() * 1000L);
		LogHelper.write("RealTimeVideoUpload start: requestUser=" + requestUser + ",channel=" + channelName + ",result=" + result);
	}

	public void setListener(CompleteListener listener) {
		this.listener = listener;
	}

	public void switchCamera() {
		if (rtcEngine != null)
			rtcEngine.switchCamera();
	}

	public void turnOnLight(boolean on) {
		if (rtcEngine != null)
			rtcEngine.setCameraTorchOn(on);
	}

	/**
	 * Leaves the channel and frees the busy flag. Calling it again does nothing.
	 */
	public void stopVideoCapture() {
		handler.removeCallbacks(timeUp);
		if (rtcEngine != null) {
			rtcEngine.leaveChannel();
			RtcEngine.destroy();
			rtcEngine = null;
			VideoChatConfig.setVideoChatting(false);
		}
	}

	private void complete() {
		CompleteListener l = listener;
		if (l != null)
			l.onComplete();
	}

	private final Runnable timeUp = new Runnable() {
		@Override
		public void run() {
			LogHelper.write("RealTimeVideoUpload upload time is up.");
			complete();
		}
	};

	private final IRtcEngineEventHandler engineHandler = new IRtcEngineEventHandler() {
		@Override
		public void onUserOffline(int uid, int reason) {
			LogHelper.write("RealTimeVideoUpload.onUserOffline:uid=" + uid + ",reason=" + reason);
			if (requestUserId == 0 || uid == requestUserId)
				complete();
		}

		@Override
		public void onError(int err) {
			LogHelper.write("RealTimeVideoUpload.onError:err=" + err);
		}
	};
}
