/*
 * Runs a one-to-one video session on the Agora RTC engine, in one of two modes: two-way video chat
 * (type 1) or viewing the peer's live video (any other type). onCreate reads the peer and channel
 * from intent extras and sets the global chatting flag. It then registers a TCP cancel listener,
 * creates the engine, joins the channel, binds the remote view and starts a one-second timer.
 * Tapping the remote video opens a control panel dialog, and its clock is fed from the Timer
 * thread through TimerHandler while controlPanelShowing is true. A peer hangup arrives either as a
 * TCP packet or as an engine offline callback, and shows a dialog that finishes the activity.
 * onDestroy then releases the engine and sends the closing packets for the current mode.
 */
package com.evrelin.media.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.packet.CallReleasePacket;
import com.evrelin.media.packet.CallRequestPacket;
import com.evrelin.media.packet.RequestStopUploadVideoPacket;
import com.evrelin.media.packet.RequestSwitchCameraPacket;
import com.evrelin.media.packet.VideoChatCancelPacket;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import evrelin.talkback.R;

/*
  基于声网（agora.io）RTC服务实现的视频通话
 */

public class VideoChatActivity2 extends Activity {

    /**
     * The peer's account addresses every outgoing control packet, and its numeric id decides whose
     * remote stream is rendered; all three values come from intent extras in onCreate.
     */
    private String otherUserAccount="";
    private String otherUserName="";
    /**
     * Filled from the intent. joinChannel substitutes a fixed name when it is null or empty, but
     * the release packet and the record request still send this field as received.
     */
    private String channelName ="";
    private int otherUserId=0;
    /**
     * Seconds since startTimer last ran. The Timer thread increments it on each tick, and the UI
     * thread reads it when a control panel is built.
     */
    private long elapsedSeconds=0;
    private Timer timer;
    /**
     * Created in onCreate on the main thread, so messages posted from the Timer thread are handled
     * there, where views may be touched.
     */
    private TimerHandler timerHandler;
    private int videoType = 1;//1：视频通话，2:实时视频


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            // Keeps the display awake for the whole session.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.activity_video_chat2);

            //通话开始前，禁止录像上传
             VideoChatConfig.setVideoChatting(true);
            // Must exist before startTimer, because sendElapsedTime drops every tick while this is
            // null.
            timerHandler=new TimerHandler();

            //<editor-fold desc="获取参数">
            otherUserAccount=getIntent().getStringExtra("otherUserAccount");
            otherUserName=getIntent().getStringExtra("otherUserName");
            channelName=getIntent().getStringExtra("ChannelName");
            otherUserId=getIntent().getIntExtra("otherUserID",0);
            // Defaults to 1 (video chat) when the extra is absent; any other value takes the
            // live-video branches here and in every later mode check.
            videoType=getIntent().getIntExtra("VideoType",1);
            //</editor-fold>

            TextView tv=(TextView)findViewById(R.id.textView_videochat2_name);
            // A null peer name is shown as an empty pair of brackets.
            if(videoType==1) {
                tv.setText("与[" + (otherUserName!=null?otherUserName:"") + "]视频通话中");
            }else
            {
                tv.setText("[" + (otherUserName!=null?otherUserName:"") + "]的实时视频");
            }

            // onDestroy removes this same field instance, so the listener must stay this field
            // rather than a new object.
            PTTRunTime.getInstance().addTcpHandler(VideoChatCancelPacket.class.getSimpleName(),cancelListener);

            FrameLayout fl=(FrameLayout)findViewById(R.id.framelayout_remote_lvideo);
            // Tapping the remote video area is the only way to open the control panel.
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showControlPanel();
                }
            });

            // initVideoChat catches its own errors, so a failed engine setup still leaves the
            // timer running and the screen open.
            initVideoChat();
            startTimer();
        }catch (Exception e){
            e.printStackTrace();
            LogHelper.writeException("VideoChatActivity2.onCreate Error",e);
        }
    }

    /**
     * Runs when a VideoChatCancelPacket arrives over TCP, the same packet type
     * sendVideoChatStopPacket sends.
     */
    private StringListener cancelListener =new StringListener() {
        @Override
        public void onMessage(String result) {
            showPeerHangupDialog();
        }
    };

    /**
     * Goes through CancelNoticeTask so the dialog is built in onPostExecute on the main thread,
     * whichever thread delivered the notice.
     */
    private void showPeerHangupDialog()
    {
        try
        {
            CancelNoticeTask task=new CancelNoticeTask(VideoChatActivity2.this,"对方退出视频通话！");
            task.execute();
        }catch (Exception e){
            e.printStackTrace();
            LogHelper.write("VideoChatActivity2.OnReceiveVideoChatCancelPacket Error:" + e.toString());
        }
    }

    private void startTimer()
    {
        // Cancels any earlier timer so that only one task increments elapsedSeconds.
        if(timer!=null)
            timer.cancel();

        elapsedSeconds=0;
        timer=new Timer();
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                try
                {
                    // The first run happens at once (zero delay), so the count reads 1 right after
                    // start, 2 a second later, and so on. While the panel is closed it keeps
                    // rising, but no UI update is sent.
                    elapsedSeconds++;
                    if(controlPanelShowing)
                        sendElapsedTime(TimerHandler.MSG_ELAPSEDTIME,elapsedSeconds);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // Fixed-rate scheduling tries to keep ticks one second apart overall, even if a run is
        // late.
        timer.scheduleAtFixedRate(task,0,1000);
    }
    /**
     * Called only from onDestroy; the timer reference stays set after the cancel.
     */
    private void stopTimer()
    {
        if(timer!=null){
            timer.cancel();
        }
    }

    /**
     * Points at the clock label of the most recently built panel and is replaced each time a panel
     * is built.
     */
    private TextView timeCountView;
    /**
     * True from a successful show until the dismiss listener runs. It stops panels from stacking
     * and decides whether timer ticks reach the UI.
     */
    private boolean controlPanelShowing=false;
    private void showControlPanel()
    {
        try
        {
            // A second tap while the panel is up does nothing.
            if(controlPanelShowing)
                return;

            final Dialog dialog=new Dialog(this,R.style.Dialog_FillScreenWidthNoTitleBar);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            LayoutInflater inflater=getLayoutInflater();
            View dlgview = inflater.inflate(R.layout.dialog_videocchatcontrol,null);

            ImageButton ibStop=(ImageButton)dlgview.findViewById(R.id.imageButton_videochat_stop);
            // The dialog is kept in the button's tag so the click handler can dismiss it before
            // finish(). finish() then leads to onDestroy's teardown and closing packets.
            ibStop.setTag(dialog);
            ibStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogHelper.write("自己结束与["+otherUserAccount+"]的视频通话.");
                    Dialog dlg=(Dialog)v.getTag();
                    dlg.dismiss();
                    finish();
                }
            });

            ImageButton ibChangecamera=(ImageButton)dlgview.findViewById(R.id.imageButton_videochat_camerachange);
            ibChangecamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        //视频通话切换本地摄像头，实时视频请求对方切换
                        if(videoType==1)
                            rtcEngine.switchCamera();
                        else
                            sendSwitchCameraPacket();
                    }catch (Exception e){
                        e.printStackTrace();
                        LogHelper.write("ViceoChatActivity ChangeCamera Error:" + e);
                    }
                }
            });

            ImageButton ibScreenshot=(ImageButton)dlgview.findViewById(R.id.imageButtonscreenshot);
            ibScreenshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeScreenshot(v);
                }
            });
            // The screenshot button is wired to a listener but hidden, so the panel shows no
            // screenshot control.
            ibScreenshot.setVisibility( View.GONE);

            CheckBox cbSpeekEnable=(CheckBox)dlgview.findViewById(R.id.checkBox_videochat_speekenable);
            // Starts unchecked on every panel build. Checking it unmutes the local microphone, and
            // unchecking mutes it again.
            cbSpeekEnable.setChecked(false);
            cbSpeekEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(rtcEngine!=null)
                        rtcEngine.muteLocalAudioStream(!isChecked);
                }
            });
            // Visible only in live-video mode, where configureVideo starts with local audio muted.
            // In chat mode it is INVISIBLE, so it still takes up its layout space.
            cbSpeekEnable.setVisibility(videoType==2?View.VISIBLE:View.INVISIBLE);

            timeCountView=(TextView)dlgview.findViewById(R.id.textView_videochat_timecount);
            // Shows the current count at once instead of waiting for the next tick.
            timeCountView.setText(Util.formatTimeSpan(elapsedSeconds));

            dialog.setContentView(dlgview);
            // Clearing the flag here covers every way the panel closes: touching outside, the back
            // key, or the stop button.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    controlPanelShowing=false;
                }
            });
            Window window = dialog.getWindow();
            // Anchors the panel to the bottom edge with the custom show animation; the alpha below
            // makes the whole panel 30% opaque.
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.dialogshowstyle);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.alpha = 0.3f; //设置透明度
            window.setAttributes(lp);
            dialog.show();

            // Width and height are applied after show(), making the panel span the screen width
            // with its height fitted to the content.
            WindowManager.LayoutParams lp1 = window.getAttributes();
            lp1.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp1.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp1);

            // Set only after show() returns. If any step above throws, the flag stays false and
            // the next tap tries again.
            controlPanelShowing=true;
        }catch (Exception e){
            e.printStackTrace();
            LogHelper.write("showVideoControlPanel Error:" + e.toString());
        }
    }

    /**
     * Used only in live-video mode: asks the peer's device, through the TCP runtime, to switch its
     * own camera. The toast confirms that the packet was sent, not that the camera changed.
     */
    private void sendSwitchCameraPacket()
    {
        try
        {
            RequestSwitchCameraPacket packet=new RequestSwitchCameraPacket();
            packet.setRequestUser(SessionState.getInstance().getUserInfo().getUserAccount());
            packet.setToUser(otherUserAccount);
            PTTRunTime.getInstance().sendPacket(packet);
            Toast.makeText(this,"切换摄像头指令发送成功!",Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
            LogHelper.write("VideoChatActivity2.sendSwitchOtherCameraPacket Error:" + e.toString());
        }
    }

    /**
     * Sent from onDestroy in live-video mode, naming this user as requester and the peer as target
     * of the stop-upload request.
     */
    private void sendStopVideoUploadPacket()
    {
        try
        {
            RequestStopUploadVideoPacket packet=new RequestStopUploadVideoPacket();
            packet.setRequestUser(SessionState.getInstance().getUserInfo().getUserAccount());
            packet.setToUser(otherUserAccount);
            PTTRunTime.getInstance().sendPacket(packet);
        }catch (Exception e){
            e.printStackTrace();
            LogHelper.write("VideoChatActivity2.sendStopVideoUploadPacket Error:" + e.toString());
        }
    }

    /**
     * Captures the window's root view through its drawing cache and saves it as a PNG in a
     * screenshot folder under the app's file base path, creating that folder if it is missing.
     */
    private void takeScreenshot(View v)
    {
        try
        {
            SimpleDateFormat sdfsvalue = new SimpleDateFormat("yyyyMMddHHmmss");
            String filepath=Util.getMyFileSaveBasePath()+"/screenshot";
            File file=new File(filepath);
            if(!file.exists())
                file.mkdirs();

            // The name is the epoch milliseconds, an underscore, the local time as yyyyMMddHHmmss,
            // and .png. The millisecond part keeps two captures taken in the same second apart.
            String fullname=filepath +"/"+
                    ""+System.currentTimeMillis()+"_"+
                    sdfsvalue.format(new Date(System.currentTimeMillis()))+".png";

            View view=getWindow().getDecorView();
            view = view.getRootView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bitmap = view.getDrawingCache();
            if(bitmap != null)
            {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                FileOutputStream out = new FileOutputStream(fullname);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();

                Toast.makeText(this,"截屏成功！",Toast.LENGTH_SHORT).show();
            }
            else
            {
                System.out.println("bitmap is NULL!");
                Toast.makeText(this,"截屏失败！",Toast.LENGTH_SHORT).show();
            }

            // The drawing cache is released whether or not a bitmap was obtained.
            view.setDrawingCacheEnabled(false);
            view.destroyDrawingCache();

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,"截屏出错！",Toast.LENGTH_SHORT).show();
            LogHelper.write("VideoChatActivity2.screenShot Error:" + e);
        }
    }

    /**
     * The order matters: the engine must exist before video is configured and views are bound. The
     * local preview is bound only in chat mode, because live-video mode only receives.
     */
    private void initVideoChat()
    {
        try
        {
            createRtcEngine();
            configureVideo();

            if(videoType==1)
                setupLocalVideo();

            joinChannel();

            // The remote view is bound to the uid from the intent before any frame arrives.
            // onUserJoined and onFirstRemoteVideoDecoded only log, so no other uid is ever
            // rendered.
            setupRemoteVideo2(this.otherUserId);
        }catch (Exception e){
            e.printStackTrace();
            LogHelper.writeException("VideoChatActivity2.initAgoraEngineAndJoinChannel Error",e);
        }
    }

    private void createRtcEngine()
    {
        // engineHandler is a field set when the activity object is constructed, so it is ready
        // before this call and receives every engine callback.
        rtcEngine=RtcEngine.create(getBaseContext(),AppConfig.getAgoraAppId(),engineHandler);
        rtcEngine.enableDualStreamMode(true);
        rtcEngine.setVideoQualityParameters(true);
        rtcEngine.setAudioProfile(0, 3);
        LogHelper.write("AgoraAppID="+AppConfig.getAgoraAppId());
    }

    private void configureVideo()
    {
        rtcEngine.enableVideo();
        // The resolution setting from VideoChatConfig passes through mapVideoProfile before it
        // reaches the engine.
        rtcEngine.setVideoProfile(mapVideoProfile(VideoChatConfig.getVideoResolutionType()),false);

        //实时视频时关闭本地音频
        if(videoType==2)
            rtcEngine.muteLocalAudioStream(true);
    }

    /**
     * Places a renderer SurfaceView in the local container and binds it to the logged-in user's
     * numeric id.
     */
    private void setupLocalVideo()
    {
        FrameLayout framelayout=(FrameLayout)findViewById(R.id.framelayout_localvideo);
        SurfaceView localView = RtcEngine.CreateRendererView(getBaseContext());
        // Both views are SurfaceViews; the media-overlay z-order keeps the local preview drawn
        // above the remote surface.
        localView.setZOrderMediaOverlay(true);

        framelayout.addView(localView);
        rtcEngine.setupLocalVideo(new VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN,
                SessionState.getInstance().getUserInfo().getUserID()));

        Log.e("newvideochat2","setupLocalVideo success:uid="+SessionState.getInstance().getUserInfo().getUserID());
    }


    private void joinChannel()
    {
        //调用声网服务加入视频通话频道
        String channel=TextUtils.isEmpty(channelName)? "TideenPTTChannel1":channelName;
        // Joins with a null token and the logged-in user's id as uid. Only a result of 0, and only
        // in live-video mode, leads on to a server recording request, and only when
        // VideoChatConfig enables it.
        int result= rtcEngine.joinChannel(null, channel, "Extra Optional Data",
                SessionState.getInstance().getUserInfo().getUserID());
        // Logs channelName as received, not the fallback name that may actually have been joined.
        LogHelper.write("joinChannel result="+result+",channelname="+channelName);

        //请求服务器录像
        if(result==0 && videoType==2)
        {
            if(VideoChatConfig.isServerRecordVideo())
                requestRecordVideo();
        }
    }

    /**
     * Created in createRtcEngine and set to null in onDestroy after RtcEngine.destroy();
     * leaveChannel and the speak checkbox null-check it.
     */
    private  RtcEngine rtcEngine;
    SurfaceView remoteView;
    /**
     * Returns early when the container already has a child, so it holds at most one remote view.
     */
    private void setupRemoteVideo2(int uid)
    {
        FrameLayout framelayout=(FrameLayout)findViewById(R.id.framelayout_remote_lvideo);
        //如果容器中已经有了远程视频view，那么忽略该操作
        if(framelayout.getChildCount()>=1)
            return;

        remoteView = RtcEngine.CreateRendererView(getBaseContext());
        framelayout.addView(remoteView);

        rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        // The uid tag is not read anywhere in this class.
        remoteView.setTag(uid); // for mark purpose

        Log.e("newvideochat2","setupRemoteVideo success:uid="+uid);
    }

    /**
     * The null check lets onDestroy run after a failed engine create.
     */
    private void leaveChannel()
    {
        if(rtcEngine!=null)
        {
            rtcEngine.leaveChannel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. The negative button, labelled confirm, finishes
        // the activity, and the positive button, labelled cancel, only closes the prompt.
        new AlertDialog.Builder(this)
                .setTitle("系统提示")
                .setMessage("您确定要关闭视频通话吗？")
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {
                            dialog.dismiss();
                            finish();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setPositiveButton("取消",null)
                .create()
                .show();
    }

    /**
     * Leaves and destroys the engine first, then notifies the peer: a cancel packet plus a call
     * release in chat mode, or a stop-upload request in live mode. It then clears the chatting
     * flag set in onCreate, detaches the TCP listener and stops the timer. super.onDestroy runs in
     * finally even if a step throws.
     */
    @Override
    protected void onDestroy() {
        try
        {
            leaveChannel();
            RtcEngine.destroy();
            rtcEngine=null;

            if(videoType==1) {
                sendVideoChatStopPacket();
                sendCallReleasePacket();
            }else
                sendStopVideoUploadPacket();

            VideoChatConfig.setVideoChatting(false);

            PTTRunTime.getInstance().removeTcpHandler(VideoChatCancelPacket.class.getSimpleName(),cancelListener);
            stopTimer();
        }catch (Exception e){
            LogHelper.writeException("VideoChatActivity2.onDestroy Error:",e);
        }finally {
            super.onDestroy();
        }
    }

    /**
     * Sends the same packet type whose arrival here opens the hangup dialog, carrying this user's
     * account and id plus the peer's account.
     */
    private void sendVideoChatStopPacket()
    {
        try
        {
            VideoChatCancelPacket packet=new VideoChatCancelPacket();
            packet.setFromUserAccount(SessionState.getInstance().getUserInfo().getUserAccount());
            packet.setToUserAccount(otherUserAccount);
            packet.setFromUserID(SessionState.getInstance().getUserInfo().getUserID());
            PTTRunTime.getInstance().sendPacket(packet);
        }catch (Exception e){
            e.printStackTrace();
            LogHelper.write("VideoChatActivity2.sendVideoChatStopPacket Error:" + e.toString());
        }
    }

    /**
     * Releases the call with this user as caller, the peer as callee, the video-chat call type,
     * and channelName as received.
     */
    private void sendCallReleasePacket()
    {
        try
        {
            CallReleasePacket packet=new CallReleasePacket();
            packet.setCallerId(SessionState.getInstance().getUserInfo().getUserAccount());
            packet.setCalledId(otherUserAccount);
            packet.setCallType(CallRequestPacket.TYPE_VIDEO_CHAT);
            packet.setChannelName(channelName);

            PTTRunTime.getInstance().sendPacket(packet);
        }catch (Exception e){
            e.printStackTrace();
            LogHelper.write("VideoChatActivity2.sendVideoCallCenterStopPacket Error:" + e.toString());
        }
    }

    /**
     * Inner Handler bound to the main looper. It handles only MSG_ELAPSEDTIME; any other what code
     * falls through unhandled.
     */
    class TimerHandler extends Handler
    {
        public final  static  int MSG_ELAPSEDTIME=2000;

        public TimerHandler()
        {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle=msg.getData();
            switch (msg.what){
                case MSG_ELAPSEDTIME:
                    // Checked again on the UI thread, because the panel may have closed between
                    // the timer tick and delivery, leaving timeCountView on a dismissed dialog.
                    if(controlPanelShowing)
                    {
                        long seconds=bundle.getLong("data");
                        timeCountView.setText(Util.formatTimeSpan(seconds));
                    }
                    break;
            }
        }
    }

    /**
     * Puts the value in a Bundle under "data", with type as msg.what. For example, tick 65 sends
     * what 2000 with data 65, and the handler formats 65 seconds into the panel label.
     */
    public void sendElapsedTime(int type, long data)
    {
        if(timerHandler==null)
            return;

        Message msg=new Message();
        msg.what=type;
        Bundle bundle=new Bundle();
        bundle.putLong("data",data);
        msg.setData(bundle);
        timerHandler.sendMessage(msg);
    }


    /**
     * Runs on its own thread because Android forbids network I/O on the main thread. It sends the
     * Agora app id and channel as a JSON object to the record server set in VideoChatConfig, waits
     * up to 10 seconds to connect, reads one reply and only logs the outcome.
     */
    private void requestRecordVideo()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket=new Socket();
                try
                {
                    JSONObject object=new JSONObject();
                    object.put("appid",AppConfig.getAgoraAppId());
                    object.put("channel",channelName);

                    String str=object.toString();
                    // The JSON is written as raw UTF-8 bytes in one write, with no length prefix
                    // or terminator.
                    byte[] sendBuffer=str.getBytes("utf-8");

                    String ip=VideoChatConfig.getRecordServerIp();
                    int port=VideoChatConfig.getRecordServerPort();

                    InetSocketAddress address=new InetSocketAddress(ip,port);
                    socket.connect(address,10000);
                    socket.setKeepAlive(true);

                    OutputStream os=socket.getOutputStream();
                    os.write(sendBuffer,0,sendBuffer.length);
                    os.flush();

                    InputStream is=socket.getInputStream();
                    // Blocks until the server sends data or closes. A positive count is logged as
                    // success, and -1 (end of stream) as the server closing; the reply's content
                    // is not inspected.
                    int count=is.read(recordBuffer);
                    if(count>0)
                    {
                        if(count>0)
                            LogHelper.write("requet server Record Video: success.");
                        else
                            LogHelper.write("requet server Record Video:server return 0.");
                    }else
                        LogHelper.write("requet server Record Video:server close socket.");

                    socket.close();
                }catch (Exception e){
                    e.printStackTrace();
                    LogHelper.writeException("VideoChatActivity2.requetRecordVideo.run Error",e);
                }finally {
                    // Closes the socket on the failure path too; calling close again on a closed
                    // socket has no effect.
                    try { socket.close(); } catch (Exception ignored) { }
                }
            }
        }).start();
    }

    /**
     * Receives the record server's reply; only the byte count read into it is used.
     */
    private byte[] recordBuffer =new byte[1024];
    /**
     * Engine callbacks arrive off the main thread, so UI work goes through runOnUiThread or
     * CancelNoticeTask. Most callbacks here only log.
     */
    private final IRtcEngineEventHandler engineHandler = new IRtcEngineEventHandler() {
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            int other=otherUserId;
            Log.e("newvideochat2","onFirstRemoteVideoDecoded:uid="+uid+",width="+width+",height="+height
                    +",elapsed="+elapsed+",otheruid="+otherUserId);
            LogHelper.write("VideoChat.onFirstRemoteVideoDecoded:uid="+uid+",width="+width+",height="+height+",elapsed="+elapsed+",otheruid="+otherUserId);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            Log.e("newvideochat2","onUserOffline:uid="+uid+",reason="+reason);
            LogHelper.write("VideoChat.onUserOffline:uid="+uid+",reason="+reason);
            // Skips the notice once the activity is destroyed; showResultDialog checks again,
            // since the task finishes later.
            if(!isDestroyed())
            {
                new CancelNoticeTask(VideoChatActivity2.this, "对方退出视频通话！")
                        .execute();
            }
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            Log.e("newvideochat2","onUserMuteVideo:uid="+uid+",muted="+muted);
            LogHelper.write("VideoChat.onUserMuteVideo:uid="+uid+",muted="+muted);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.e("newvideochat2","onJoinChannelSuccess:uid="+uid+",channel="+channel+",elapsed="+elapsed);
            LogHelper.write("VideoChat.onJoinChannelSuccess:uid="+uid+",channel="+channel+",elapsed="+elapsed);
        }

        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.e("newvideochat2","onRejoinChannelSuccess:uid="+uid+",channel="+channel+",elapsed="+elapsed);
            LogHelper.write("VideoChat.onRejoinChannelSuccess:uid="+uid+",channel="+channel+",elapsed="+elapsed);
        }

        @Override
        public void onWarning(int warn) {
            Log.e("newvideochat2","onWarning:warn="+warn);
            LogHelper.write("VideoChat.onWarning:warn="+warn);
        }

        @Override
        public void onError(int err) {//1003
            Log.e("newvideochat2","onError:err="+err);
            String errstr=""+err;
            // Code 1003 is treated as a camera start failure: a label is added to the logged code
            // and a toast is shown on the UI thread. Every other code is only logged.
            if(err==1003)
            {
                errstr+="(启动摄像头失败)";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoChatActivity2.this,"启动摄像头失败!",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            LogHelper.write("VideoChat.onError:err="+errstr);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            Log.e("newvideochat2","onUserJoined:uid="+uid+",elapsed="+elapsed);
            LogHelper.write("VideoChat.onUserJoined:uid="+uid+",elapsed="+elapsed);
        }
    };

    /**
     * Returns the input unchanged for each listed value, except that 24 becomes 23. Any unlisted
     * value yields 43. For example, setting 35 gives 35, 24 gives 23, and 7 gives 43.
     */
    public static int mapVideoProfile(int index)
    {
        switch (index)
        {
            case 0:return 0;
            case 2:return 2;
            case 10:return 10;
            case 12:return 12;
            case 13:return 13;
            case 20:return 20;
            case 22:return 22;
            case 24:return  23;
            case 30:return 30;
            case 32:return 32;
            case 33:return 33;
            case 35:return 35;
            case 36:return 36;
            case 37:return 37;
            case 38:return 38;
            case 39:return 39;
            case 40:return 40;
            case 42:return  42;
            case 43:return 43;
            case 45:return 45;
            case 47:return 47;
            case 48:return 48;
            case 50:return 50;
            case 52:return 52;
            case 54:return 54;
            case 55:return 55;
            case 100:return 100;
        }
        return 43;
    }

    /**
     * Shows a notice that cannot be cancelled and whose only button finishes the activity. The
     * background step does no work and returns -1, which is ignored, so the task only serves to
     * run showResultDialog on the main thread.
     */
    class CancelNoticeTask extends AsyncTask<Integer,Integer,Integer>
    {
        private Context context;
        private String message;

        public CancelNoticeTask(Context context,String message)
        {
            super();
            this.context=context;
            this.message=message;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            return computeResult(integers);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResultDialog(result);
        }

        protected Integer computeResult(Integer... params)
        {
            return  -1;
        }

        /**
         * isDestroyed and finish refer to the enclosing activity, because this is a non-static
         * inner class.
         */
        protected void showResultDialog(Integer result)
        {
            try
            {
                // Once the activity is destroyed, no dialog is built, even if a hangup notice
                // arrives late.
                if(isDestroyed())
                    return;

                new AlertDialog.Builder(context)
                        .setTitle("视频通话")
                        .setCancelable(false)
                        .setMessage(message)
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create().show();

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        protected void updateProgress(Integer...values) { }
    }
}
