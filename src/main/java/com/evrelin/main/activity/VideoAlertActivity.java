package com.evrelin.main.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evrelin.core.PTTRunTime;
import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.main.support.device2.ToastHelper;
import com.evrelin.main.support.media.rtc.callback.ResultCallback;
import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.media.packet.video.RequestVideoResponsePacket;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.Util;

import evrelin.talkback.R;

/**
 * Waiting screen for a video upload request. It listens for RequestVideoResponsePacket replies and
 * opens the push screen when the request is accepted.
 */
public class VideoAlertActivity extends Activity {

    private boolean startVideo = false;
    private int target = 0;

    /**
     * Used when the intent has no "targetUserName" extra.
     */
    private String targetUserName = "10000";

    private ImageButton backButton;
    private ImageButton stopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegistry.getInstance().putActivity("VideoAlertActivity", this);
        setContentView(R.layout.activity_video_alert);

        Intent data = this.getIntent();
        startVideo = data.getBooleanExtra("start-video", false);
        target = data.getIntExtra("target", 0);
        if(data.hasExtra("targetUserName")){
            targetUserName = data.getStringExtra("targetUserName");
        }

        backButton = (ImageButton) findViewById(R.id.btnBack);
        stopButton = (ImageButton) this.findViewById(R.id.btnStop);

        // Registered under the packet's simple name. onDestroy removes it with the same key and
        // listener instance. If registration throws, the screen stays open but receives no
        // replies.
        try {
            PTTRunTime.getInstance().addTcpHandler(RequestVideoResponsePacket.class.getSimpleName(), responseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The request is sent only when "start-video" is true. Otherwise the screen just waits for
        // replies.
        if (startVideo) {
            VideoManager.getInstance().requestUploadVideo(target, targetUserName, new ResultCallback() {
                @Override
                public void onSuccess(String message) {
                    ToastHelper.show(VideoAlertActivity.this, "发送成功", Toast.LENGTH_SHORT);
                }

                @Override
                public void onFailure(String message) {
                    showAlert(message);
                }
            });
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastHelper.show(VideoAlertActivity.this, "取消", Toast.LENGTH_SHORT);
                VideoManager.getInstance().sendStopUploadResponse();
                VideoAlertActivity.this.finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the stop button, so leaving always sends the stop response.
                stopButton.performClick();
            }
        });

    }

    // 弹出提示，确定后退出
    private void showAlert(String message){
        // Posted to the UI thread so it can be called from network callbacks. Pressing OK finishes
        // the activity.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                Util.showMessageDialog(VideoAlertActivity.this, message, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VideoAlertActivity.this.finish();
                    }
                }, "", null, false);
            }
        });
    }

    private StringListener responseListener = new StringListener() {
        @Override
        public void onMessage(String json) {
            RequestVideoResponsePacket packet = new RequestVideoResponsePacket(json);
            // Action 2 answers the request, 5 means the other side cancelled and 6 means it ended
            // the call. Other actions are ignored.
            switch (packet.getAction()){
                case 2:
                    if(packet.getResult()){
                        if(VideoManager.getInstance().getOngoingRequest() != null){
                            // Records who accepted on the ongoing request before the push screen
                            // starts.
                            VideoManager.getInstance().getOngoingRequest().setToUser(packet.getFromUser());
                        }
                        Intent intent;
                        // Direction 1 opens the landscape push screen. Direction 0 and any unknown
                        // value open portrait.
                        switch (packet.getDirection()) {
                            case 1:
                                intent = new Intent(VideoAlertActivity.this, VideoPushActivityLand.class);
                                break;
                            case 0:
                                intent = new Intent(VideoAlertActivity.this, VideoPushActivity.class);
                                break;
                            default:
                                intent = new Intent(VideoAlertActivity.this, VideoPushActivity.class);
                                break;
                        }
                        startActivity(intent);
                        VideoAlertActivity.this.finish();
                    }else{
                        showAlert("视频回传被拒绝");
                        // A rejected request is cleared so it is no longer treated as ongoing.
                        VideoManager.getInstance().clearOngoingRequest();
                    }
                    break;
                case 5:
                    showAlert("对方取消呼叫");
                    break;
                case 6:
                    showAlert("对方终止通话");
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Same path as the stop button, so hardware back also sends the stop response.
        stopButton.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityRegistry.getInstance().removeActivity("VideoAlertActivity");
        PTTRunTime.getInstance().removeTcpHandler(RequestVideoResponsePacket.class.getSimpleName(), responseListener);
    }
}
