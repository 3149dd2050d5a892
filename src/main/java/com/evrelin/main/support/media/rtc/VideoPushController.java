package com.evrelin.main.support.media.rtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Toast;

import com.evrelin.core.PTTRunTime;
import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.packet.video.RequestVideoResponsePacket;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LogHelper;

/**
 * Runs a video push screen: builds the VideoPush, hands its view to the host, asks before leaving
 * and closes when the other side cancels or ends (RequestVideoResponsePacket action 5 or 6). On
 * release the push stops and, unless the other side ended it, the other side is told.
 */
public class VideoPushController {

    public interface OnFloatViewReadyListener {
        void onViewReady(View view);
    }

    public interface OnDialogClickListener {
        void onConfirm();

        void onClose();
    }

    private final Activity activity;
    private VideoPush videoPush;
    private OnDialogClickListener dialogListener;
    private boolean remoteEnded = false;

    public VideoPushController(Activity activity, boolean portrait, boolean enableAudio, OnFloatViewReadyListener listener) {
        this.activity = activity;
        activity.setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        VideoChatConfig.setVideoChatting(true);
        videoPush = new VideoPush(activity, portrait, enableAudio, new Runnable() {
            @Override
            public void run() {
                close("视频回传已停止");
            }
        });
        VideoManager.getInstance().setVideoPush(videoPush);
        PTTRunTime.getInstance().addTcpHandler(RequestVideoResponsePacket.class.getSimpleName(), responseListener);
        if (listener != null)
            listener.onViewReady(videoPush.getView());
    }

    public void setOnDialogClickedListener(OnDialogClickListener listener) {
        this.dialogListener = listener;
    }

    private final StringListener responseListener = new StringListener() {
        @Override
        public void onMessage(String json) {
            int action = new RequestVideoResponsePacket(json).getAction();
            if (action == RequestVideoResponsePacket.TYPE_REQUEST_CANCEL || action == RequestVideoResponsePacket.TYPE_CALL_END) {
                remoteEnded = true;
                close(action == RequestVideoResponsePacket.TYPE_CALL_END ? "对方终止通话" : "对方取消呼叫");
            }
        }
    };

    private void close(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                if (dialogListener != null)
                    dialogListener.onClose();
            }
        });
    }

    /**
     * Back asks before the push ends.
     */
    public void handleBack() {
        new AlertDialog.Builder(activity)
                .setTitle("系统提示")
                .setMessage("是否结束视频回传？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogListener != null)
                            dialogListener.onConfirm();
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    public void release() {
        try {
            PTTRunTime.getInstance().removeTcpHandler(RequestVideoResponsePacket.class.getSimpleName(), responseListener);
            if (videoPush != null) {
                videoPush.release();
                videoPush = null;
            }
            VideoManager.getInstance().setVideoPush(null);
            if (remoteEnded)
                VideoManager.getInstance().clearOngoingRequest();
            else
                VideoManager.getInstance().sendStopUploadResponse();
            VideoChatConfig.setVideoChatting(false);
        } catch (Exception e) {
            LogHelper.writeException("VideoPushController.release Error", e);
        }
    }
}
