/*
 * Runs a full-screen video call screen in one of three modes chosen by the VideoActionType extra:
 * 1 sends an outgoing upload request and waits for an answer, 0 shows the local camera at once,
 * and 2 watches another user's video with optional audio. Control packets arrive through
 * packetListener, which is registered with PTTRunTime in onCreate and removed in onDestroy.
 * handleResponse turns each packet into UI changes, a camera switch or finishing the screen.
 * requestPacket, set from the RequestPacket extra or by requestVideo, is the shared record of both
 * parties that sendResponse and sendCancel use to address the peer. A Timer counts call seconds
 * into timeCountView once the call is live.
 */
package com.evrelin.media.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.media.MediaService;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.WebServiceRunTime;
import com.evrelin.media.packet.video.RequestVideoPacket;
import com.evrelin.media.packet.video.RequestVideoResponsePacket;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.util.Timer;
import java.util.TimerTask;

import evrelin.talkback.R;

public class VideoChatActivity3 extends Activity implements
        View.OnClickListener {


    private SurfaceView localVideoView;
    private SurfaceView remoteVideoView;
    private LinearLayout callingAnimLayout;
    private ImageView callingAnimImage;
    private TextView timeCountView;
    private TextView titleView;
    private Timer timer;
    private AnimationDrawable callingAnimation;
    private final String logTag = "EvrelinVideo";
    private int callState = 0;
    /**
     * Mode from the VideoActionType extra. It is 0 when the extra is missing, and onClick also
     * uses it to decide whether a camera switch is done locally or sent to the peer.
     */
    private int actionType = 0;
    /**
     * Stays null until the RequestPacket extra or requestVideo's worker thread sets it; it is
     * written and read on background threads as well as the UI thread.
     */
    private RequestVideoPacket requestPacket;
    /**
     * Kept in a field so that the same instance can be passed to removeTcpHandler in onDestroy.
     */
    private StringListener packetListener = new StringListener() {
        @Override
        public void onMessage(String msg) {
            handleResponse(msg);
        }
    };
    /**
     * Seconds shown in timeCountView; it is incremented on the Timer thread and read on the UI
     * thread.
     */
    private long elapsedSeconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // A missing extra falls back to 0, so such an intent runs the mode that starts
            // counting without a handshake.
            actionType = getIntent().getIntExtra("VideoActionType", 0);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Watching another user (mode 2) is portrait; both modes that send the local camera
            // are landscape.
            setRequestedOrientation(actionType == 2 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_video_chat3);

            String requestPacketXML = getIntent().getStringExtra("RequestPacket");
            // Without this extra, requestPacket stays null until requestVideo sets it, and until
            // then sendResponse and sendCancel send nothing.
            if (!TextUtils.isEmpty(requestPacketXML)) {
                requestPacket = new RequestVideoPacket(requestPacketXML);
            }

            titleView = (TextView) findViewById(R.id.textViewtitlename);
            // Hidden by default; only mode 2 shows it, with the watched person's name.
            titleView.setVisibility(View.GONE);

            timeCountView = (TextView) findViewById(R.id.textView_timecount);
            callingAnimLayout = (LinearLayout) findViewById(R.id.linearlayout_callinganim);
            callingAnimImage = (ImageView) findViewById(R.id.imageView_callinganim);
            callingAnimImage.setBackgroundResource(R.drawable.phonecallout_anim);
            // The cast holds because getBackground returns the drawable set on the line above, as
            // long as that resource is an animation list.
            callingAnimation = (AnimationDrawable) callingAnimImage.getBackground();

            localVideoView = (SurfaceView) findViewById(R.id.surfaceViewlocalvideo);
            // Draws the local preview surface above the remote one; without this, the two
            // overlapping SurfaceViews can hide each other.
            localVideoView.setZOrderOnTop(true);
            localVideoView.setZOrderMediaOverlay(true);
            remoteVideoView = (SurfaceView) findViewById(R.id.surfaceViewremotevideo);

            LinearLayout linearlayoutturnonlight = (LinearLayout) findViewById(R.id.linearlayoutturnonlight);
            LinearLayout linearlayoutenaudio = (LinearLayout) findViewById(R.id.linearlayoutenaudio);
            // The audio toggle row stays hidden except in mode 2.
            linearlayoutenaudio.setVisibility(View.GONE);

            ImageButton imageButton_stop = (ImageButton) findViewById(R.id.imageButton_stop);
            imageButton_stop.setOnClickListener(this);
            ImageButton imageButton_camerachange = (ImageButton) findViewById(R.id.imageButton_camerachange);
            imageButton_camerachange.setOnClickListener(this);

            ((CheckBox) findViewById(R.id.checkBox_lightopen)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // MediaService failures are only logged, so toggling the light never
                        // closes the screen.
                        MediaService.getInstance().enableLight(isChecked);
                    } catch (Exception e) {
                        LogHelper.writeException("", e);
                    }
                }
            });
            VideoChatConfig.setVideoChatting(true);
            // Registered before requestVideo starts, so an answer to the request always has a
            // handler.
            PTTRunTime.getInstance().addTcpHandler(RequestVideoResponsePacket.class.getSimpleName(), packetListener);

            if (actionType == 1) {
                //发出视频请求
                linearlayoutturnonlight.setVisibility(View.VISIBLE);
                // In modes 1 and 0 the local camera is drawn into remoteVideoView.
                MediaService.getInstance().setLocalVideoWindow(remoteVideoView);
                callingAnimLayout.setVisibility(View.VISIBLE);
                // Runs until an accepting answer reaches handleResponse, which stops it.
                callingAnimation.start();
                requestVideo();
            } else if (actionType == 0) {
                //接受回传
                linearlayoutturnonlight.setVisibility(View.VISIBLE);
                MediaService.getInstance().setLocalVideoWindow(remoteVideoView);
                callingAnimLayout.setVisibility(View.GONE);
                // This mode has no handshake, so counting starts right away.
                startTimer();
            } else if (actionType == 2) {
                //接受视频点名
                linearlayoutenaudio.setVisibility(View.VISIBLE);
                linearlayoutturnonlight.setVisibility(View.GONE);
                // Declared final so the audio listener below can capture it.
                final String videoUserId = getIntent().getStringExtra("VideoUserID");
                // Renders that user's stream instead of the local camera.
                MediaService.getInstance().setRemoteVideoWindow(videoUserId, remoteVideoView);
                titleView.setVisibility(View.VISIBLE);
                String personName = getIntent().getStringExtra("PersonName");
                titleView.setText("[" + personName + "]的视频");

                callingAnimLayout.setVisibility(View.GONE);
                startTimer();

                CheckBox checkBox_enableaudio = (CheckBox) findViewById(R.id.checkBox_enableaudio);
                checkBox_enableaudio.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // Turns the watched user's audio on or off for this device.
                            MediaService.getInstance().setAudioDownlink(videoUserId, isChecked);
                        } catch (Exception e) {
                            LogHelper.writeException("", e);
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Any failure in setup is logged, and the screen stays open with whatever views were
            // already set up.
            e.printStackTrace();
            LogHelper.writeException("", e);
        }
    }

    /**
     * Runs on a new thread: it registers the user for video, logs in to the video server, then
     * sends an upload request. The answer arrives later through packetListener. If either step
     * returns false or throws, a dialog is shown that closes the screen.
     */
    private void requestVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The account key is userID, a colon, then the account; an ID of 42 and
                    // account acct give "42:acct". Because of the short circuit, loginVideoServer
                    // runs only when registration returned true.
                    boolean loginVideo = WebServiceRunTime.DoAddVideoUserAccount(SessionState.getInstance().getUserInfo().getUserID() + ":" + SessionState.getInstance().getUserInfo().getUserAccount());
                    if (loginVideo && MediaService.getInstance().loginVideoServer()) {
                        //发出视频请求外呼
                        RequestVideoPacket requestPacket = new RequestVideoPacket();
                        requestPacket.setAction(RequestVideoPacket.TYPE_REQUEST_UPLOAD_VIDEO);
                        requestPacket.setFromUser(SessionState.getInstance().getUserInfo().getUserAccount());
                        // The request always goes to this fixed recipient; the real responder is
                        // learned from the answer.
                        requestPacket.setToUser("10000");
                        requestPacket.setFromUserName(SessionState.getInstance().getUserInfo().getPersonName());
                        // Stored so sendResponse and sendCancel can address the peer. handleResponse
                        // later replaces its toUser with the responder.
                        VideoChatActivity3.this.requestPacket = requestPacket;
                        PTTRunTime.getInstance().sendPacket(requestPacket);
                    } else {
                        // showMessageAndFinish posts its work to the UI thread, so it can be
                        // called from this worker thread.
                        showMessageAndFinish("启动视频回传失败。原因：登录视频服务器失败.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("MediaService.requestUploadVideo Error:", e);
                    showMessageAndFinish("启动视频回传失败。");
                }
            }
        }).start();
    }


    /**
     * Only actions 2, 5, 6 and 11 are handled; any other action is ignored. A parse error is logged
     * and leaves the screen unchanged.
     */
    private void handleResponse(final String packetXML) {
        try {
            // A packet that fails to parse throws here and is only logged.
            final RequestVideoResponsePacket response = new RequestVideoResponsePacket(packetXML);
            if (response.getAction() == RequestVideoResponsePacket.TYPE_REQUEST_UPLOAD_VIDEO) {
                // The answer to this screen's own request; its UI changes are posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On acceptance the calling animation stops and the call timer starts from
                        // zero.
                        if (response.getResult()) {
                            callingAnimLayout.setVisibility(View.GONE);
                            callingAnimation.stop();
                            startTimer();
                            if (requestPacket != null) {
                                requestPacket.setToUser(response.getFromUser());
                            }
                        } else {
                            // Uses the peer's own rejection text when it is present, and a default
                            // message otherwise.
                            showMessageAndFinish(TextUtils.isEmpty(response.getMessage()) ? "视频回传被拒绝" : response.getMessage());
                        }
                    }
                });
            } else if (response.getAction() == RequestVideoResponsePacket.TYPE_REQUEST_CANCEL) {
                // No runOnUiThread is needed here because showMessageAndFinish posts itself.
                showMessageAndFinish("对方取消呼叫。");
            } else if (response.getAction() == RequestVideoResponsePacket.TYPE_SWITCH_CAMERA) {
                // Runs on the listener's thread, not posted to the UI thread.
                MediaService.getInstance().switchCamera();
            } else if (response.getAction() == RequestVideoResponsePacket.TYPE_CALL_END) {
                // The peer hung up, so the screen closes after a toast with no dialog to confirm.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoChatActivity3.this, "对方终止通话", Toast.LENGTH_SHORT).show();
                        VideoChatActivity3.this.finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("VideoChatActivity3.myonReceiveRequestVideoResponsePacket Error", e);
        }
    }

    /**
     * Shows a dialog on the UI thread whose confirm button finishes the screen, so the screen
     * stays open until the user confirms. It can be called from any thread.
     */
    private void showMessageAndFinish(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.showMessageDialog(VideoChatActivity3.this, message, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VideoChatActivity3.this.finish();
                    }
                }, "", null, false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        try {
            // The hang-up button notifies the peer, returns to MainActivity and closes this
            // screen.
            if (v.getId() == R.id.imageButton_stop) {
                // sendResponse runs on its own thread and reads requestPacket, so finishing right
                // after doesn't wait for the send.
                sendResponse(RequestVideoResponsePacket.TYPE_CALL_END);
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            } else if (v.getId() == R.id.imageButton_camerachange) {
                // In mode 2 the camera belongs to the watched user, so a switch request is sent to
                // them; otherwise the local camera is switched directly.
                if (actionType == 2) {
                    sendResponse(RequestVideoResponsePacket.TYPE_SWITCH_CAMERA);
                    // The dialog appears as soon as the send thread starts; it does not wait for
                    // the packet to go out.
                    Util.showSuccessDialog(this, "切换摄像头命令发送成功！", true);
                } else {
                    MediaService.getInstance().switchCamera();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("", e);
        }
    }

    /**
     * Sends action 6 (hang-up) or 11 (switch camera) from the local user to the other side. If the
     * request came from A to B and B hangs up, the packet goes from B to A.
     */
    private void sendResponse(final int action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is sent while requestPacket is null.
                    if (requestPacket != null) {
                        RequestVideoResponsePacket packet = new RequestVideoResponsePacket();
                        packet.setAction(action);
                        // Comparing the local account with the request's sender tells which side
                        // of the request this device is.
                        if (SessionState.getInstance().getUserInfo().getUserAccount().equals(requestPacket.getFromUser())) {
                            packet.setFromUser(requestPacket.getFromUser());
                            packet.setToUser(requestPacket.getToUser());
                        } else {
                            packet.setFromUser(requestPacket.getToUser());
                            packet.setToUser(requestPacket.getFromUser());
                        }
                        PTTRunTime.getInstance().sendPacket(packet);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("Error:", e);
                }
            }
        }).start();
    }

    /**
     * Like sendResponse, but it builds a cancel RequestVideoPacket. The sender is always the local
     * account, and the recipient is whichever party of the request is not this device.
     */
    private void sendCancel() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (requestPacket != null) {
                        RequestVideoPacket packet = new RequestVideoPacket();
                        packet.setAction(RequestVideoPacket.TYPE_REQUEST_CANCEL);
                        packet.setFromUser(SessionState.getInstance().getUserInfo().getUserAccount());
                        if (SessionState.getInstance().getUserInfo().getUserAccount().equals(requestPacket.getFromUser())) {
                            packet.setToUser(requestPacket.getToUser());
                        } else {
                            packet.setToUser(requestPacket.getFromUser());
                        }
                        PTTRunTime.getInstance().sendPacket(packet);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("Error:", e);
                }
            }
        }).start();
    }




    @Override
    public void onBackPressed() {
        // Unlike the stop button, this sends no hang-up packet; the call is torn down only by
        // hangupVideoCall in onDestroy.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {

        try {
            // Removing the handler first keeps packets that arrive late from reaching a destroyed
            // screen; the finally block still lets the Activity finish destroying if any step
            // throws.
            PTTRunTime.getInstance().removeTcpHandler(RequestVideoResponsePacket.class.getSimpleName(), packetListener);
            stopTimer();
            MediaService.getInstance().hangupVideoCall();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Cancels any earlier timer, so a second call restarts from zero instead of running two
     * counters. Because the first tick fires at once, the display shows 1 immediately, then 2
     * after one second, and 60 after 59 seconds.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        elapsedSeconds = 0;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    elapsedSeconds++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timeCountView.setText(Util.formatTimeSpan(elapsedSeconds));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 1000);
    }

    /**
     * Does nothing when no timer was started, as in mode 1 before an answer arrives.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
