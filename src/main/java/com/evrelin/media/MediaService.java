package com.evrelin.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.UserInfo;
import com.evrelin.main.activity.VideoMonitorActivity;
import com.evrelin.main.activity.VideoPushActivity;
import com.evrelin.main.support.AppContextHolder;
import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.media.activity.VideoChatActivity3;
import com.evrelin.media.listener.IndexListener;
import com.evrelin.media.packet.video.RequestVideoPacket;
import com.evrelin.media.packet.video.RequestVideoResponsePacket;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;
import com.ns.nssdk.NsSdkMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hub over the native video engine (NsSdkMain): the shared local preview view, the recorded files
 * and their names, the recording time count, light, camera switch, snapshots and the login to the
 * video server. It also answers RequestVideoPacket, a monitor or upload request from another
 * user. Created on first use with the application context.
 */
public class MediaService {
    private static MediaService instance;

    public static synchronized MediaService getInstance() {
        if (instance == null) {
            instance = new MediaService(AppContextHolder.getInstance().getAppContext());
        }
        return instance;
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity activity;
    /**
     * The preview view of the native engine, moved between the screens that show it.
     */
    public View localView;
    public long recordStartTime;
    public int fileSeq = 0;
    public String fileSessionId = "";
    private boolean uploadRunning = false;
    private final List<String> recordedFiles = new ArrayList<String>();
    private IndexListener timeCountListener;
    private Timer timeCountTimer;
    private long segmentStartTime;
    private boolean frontCamera = false;
    private String loginUser;

    private MediaService(Context context) {
        this.context = context;
        this.localView = new SurfaceView(context);
    }

    /**
     * Messages the engine reports through nss_cb; msg.obj is a ns_ctl_pb.nsc_msg.
     */
    public void onNsSdkMessage(Message msg) {
        LogHelper.write("MediaService", "nssdk message: " + msg.obj);
    }

    /**
     * Answers RequestVideoPacket from other users; activity hosts the screens it opens.
     */
    public void registerPacketHandlers(Activity activity) {
        this.activity = activity;
        PTTRunTime.getInstance().addTcpHandler(RequestVideoPacket.class.getSimpleName(), requestVideoListener);
    }

    /**
     * Opens the upload to the command centre (VideoChatActivity3 placing a request).
     */
    public void startVideoChatActivity() {
        // From the main screen of the current login when there is one.
        Context from = activity != null ? activity : context;
        Intent intent = new Intent(from, VideoChatActivity3.class);
        intent.putExtra("VideoActionType", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    public void setLocalVideoWindow(View view) {
        NsSdkMain.AddParamObj(NsSdkMain.NSS_PARAM_KEY_VIDEO_WINDOW_LOCAL, "", view);
    }

    public void setRemoteVideoWindow(String userId, SurfaceView view) {
        NsSdkMain.AddParamObj(NsSdkMain.NSS_PARAM_KEY_VIDEO_WINDOW_REMOTE, userId, view);
    }

    public void setAudioDownlink(String userId, boolean enable) {
        NsSdkMain.audio_switch_speaker_mode(enable ? 1 : 0);
    }

    public void enableLight(boolean open) {
        NsSdkMain.enable_light(open);
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
        NsSdkMain.switch_camera(frontCamera ? 1 : 0);
    }

    /**
     * Writes the current preview frame of the engine to fileName as a JPEG.
     */
    public void writeVideoSnapshot(String fileName) {
        File file = new File(fileName);
        NsSdkMain.write_video_jpg(file.getParent(), "", file.getName());
    }

    /**
     * Logs in to the video server as "userID:account", the name AddVideoUser registered.
     */
    public boolean loginVideoServer() {
        UserInfo user = SessionState.getInstance().getUserInfo();
        loginUser = user.getUserID() + ":" + user.getUserAccount();
        int result = NsSdkMain.login(loginUser, 0, AppConfig.getVideoServerIp(), String.valueOf(AppConfig.getVideoServerPort()));
        LogHelper.write("MediaService", "loginVideoServer result=" + result);
        return result == 0;
    }

    public void hangupVideoCall() {
        NsSdkMain.video_stop_preview();
        if (loginUser != null) {
            NsSdkMain.logout(loginUser);
            loginUser = null;
        }
        VideoChatConfig.setVideoChatting(false);
    }

    /**
     * The files of the current recording, one per segment. The upload screen uses this list.
     */
    public List<String> getRecordedFiles() {
        return recordedFiles;
    }

    /**
     * True while a (segmented) recording is running, also after its screen was left.
     */
    public boolean getUploadRunning() {
        return uploadRunning;
    }

    public void setUploadRunning(boolean running) {
        uploadRunning = running;
    }

    /**
     * Names the next segment "<session>_<seq>.mp4"; the session is the start time of the recording.
     */
    public String nextRecordFilePath() {
        if (TextUtils.isEmpty(fileSessionId)) {
            // No ':' or ' ' in the name: storage cards refuse ':' in file names.
            fileSessionId = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        fileSeq++;
        return createRecordDirectory() + "/" + fileSessionId + "_" + fileSeq + ".mp4";
    }

    public String getVideoFilePath() {
        return Util.getMyFileSaveBasePath() + "/pttvideorecord";
    }

    public String createRecordDirectory() {
        File dir = new File(getVideoFilePath());
        if (!dir.exists())
            dir.mkdirs();
        return dir.getPath();
    }

    public void setOnTimeCountListener(IndexListener listener) {
        timeCountListener = listener;
    }

    /**
     * Reports the seconds since recordStartTime once a second. A recording longer than
     * Video_RecordFenDuanTime continues in a new file.
     */
    public void startTimeCount() {
        stopTimeCount();
        // A recording that kept running while its screen was closed keeps its segment start.
        if (!uploadRunning)
            segmentStartTime = recordStartTime;
        timeCountTimer = new Timer();
        timeCountTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    long now = System.currentTimeMillis();
                    IndexListener listener = timeCountListener;
                    if (listener != null)
                        listener.onIndexChanged((int) ((now - recordStartTime) / 1000));
                    if (uploadRunning && now - segmentStartTime >= VideoChatConfig.getVideo_RecordFenDuanTime() * 1000L) {
                        String path = nextRecordFilePath();
                        NsSdkMain.renew_recorded(path);
                        recordedFiles.add(path);
                        segmentStartTime = now;
                    }
                } catch (Exception e) {
                    LogHelper.writeException("MediaService.timeCount Error", e);
                }
            }
        }, 1000, 1000);
    }

    public void stopTimeCount() {
        if (timeCountTimer != null) {
            timeCountTimer.cancel();
            timeCountTimer = null;
        }
    }

    private final StringListener requestVideoListener = new StringListener() {
        @Override
        public void onMessage(String message) {
            final RequestVideoPacket packet = new RequestVideoPacket(message);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleRequestVideo(packet);
                }
            });
        }
    };

    /**
     * Action 0 asks to watch this device: with RTSP push on, the camera is pushed to the RTSP
     * server (VideoPushActivity), otherwise it is uploaded over the engine. Action 2 offers the
     * sender's video: it is played from its RTSP address, or shown from the engine. A busy device
     * answers with Result false.
     */
    private void handleRequestVideo(RequestVideoPacket packet) {
        try {
            int action = packet.getAction();
            if (action != RequestVideoPacket.TYPE_REQUEST_MONITOR_CAMERA && action != RequestVideoPacket.TYPE_REQUEST_UPLOAD_VIDEO)
                return;
            UserInfo me = SessionState.getInstance().getUserInfo();
            boolean busy = VideoChatConfig.isVideoChatting();
            LogHelper.write("MediaService", "RequestVideoPacket action=" + action + " from " + packet.getFromUser() + ", busy=" + busy);
            if (!busy && action == RequestVideoPacket.TYPE_REQUEST_MONITOR_CAMERA && AppConfig.isPushVideoToCommandCenter()) {
                // VideoManager answers with this device's RTSP address.
                VideoManager.getInstance().acceptRequestVideoPacket(packet);
                VideoManager.getInstance().sendAcceptRequestVideoResponsePacket();
                activity.startActivity(new Intent(activity, VideoPushActivity.class));
                return;
            }
            final RequestVideoResponsePacket response = new RequestVideoResponsePacket();
            response.setAction(action);
            response.setFromUser(me.getUserAccount());
            response.setToUser(packet.getFromUser());
            response.setResult(!busy);
            response.setMessage(busy ? "对方忙" : me.getPersonName());
            Intent intent = null;
            if (!busy && action == RequestVideoPacket.TYPE_REQUEST_MONITOR_CAMERA) {
                if (loginVideoServer()) {
                    intent = new Intent(activity, VideoChatActivity3.class);
                    intent.putExtra("VideoActionType", 0);
                } else {
                    response.setResult(false);
                    response.setMessage("登录视频服务器失败");
                }
            } else if (!busy && !TextUtils.isEmpty(packet.getDarwinServerPushVideoURL())) {
                intent = new Intent(activity, VideoMonitorActivity.class);
                intent.putExtra("url", packet.getDarwinServerPushVideoURL());
                intent.putExtra("account", packet.getFromUser());
                intent.putExtra("targetUserName", packet.getFromUserName());
            } else if (!busy) {
                intent = new Intent(activity, VideoChatActivity3.class);
                intent.putExtra("VideoActionType", 2);
                intent.putExtra("VideoUserID", packet.getFromUser());
                intent.putExtra("PersonName", packet.getFromUserName());
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PTTRunTime.getInstance().sendPacket(response);
                    } catch (Exception e) {
                        LogHelper.writeException("MediaService.sendRequestVideoResponse Error", e);
                    }
                }
            }).start();
            if (intent != null) {
                intent.putExtra("RequestPacket", packet.toJson());
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MediaService.handleRequestVideo Error", e);
        }
    }
}
