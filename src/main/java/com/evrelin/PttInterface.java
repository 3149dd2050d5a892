/*
 * Wraps the talkback SDK in a lazily created singleton driven through static entry points. init
 * stores the application context and configuration that later calls read. logon hands off to
 * doLogon, where two flags block repeat attempts and a LoginHelper runs the login. On success it
 * starts the video SDK and Baidu map once, sets needAutoHide, opens MainActivity and notifies the
 * caller. MainActivity registers itself through setMainActivity so the hide and back methods can
 * forward to it, and logout tears the session down.
 */
package com.evrelin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.ns.nssdk.NsSdkMain;
import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.main.listener.LoginServerListener;
import com.evrelin.main.activity.LoginHelper;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.support.AppContextHolder;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.device2.ToastHelper;
import com.evrelin.main.support.device.vivo.VivoKeepAliveManager;
import com.evrelin.main.support.gps.GpsLocationManager;
import com.evrelin.media.MediaService;
import com.evrelin.util.LogHelper;

import evrelin.talkback.R;

public class PttInterface {

    public static final String BROADCAST_ACTION_LAUNCH_FINISH = "com.qxtx.launch.main";
    public static final String BROADCAST_ACTION_ACTIVATE_TG_FINISH = "com.qxtx.activate.tg";

    private static final String TAG = "PttInterface";
    private static final String BUILD_VERSION = "PTT.SDK.Build.2021.9.18";
    // 是否启用NS视频SDK
    private static final boolean ENABLE_NSSDK = true;
    /**
     * Created on the first getInstance call and kept as a static for the life of the process.
     */
    private static PttInterface mInstance;
    private Context mContext;
    /**
     * Set by the success callback and cleared by the failure callback or doLogout; while true,
     * doLogon refuses to start.
     */
    private boolean isLoginSuccess = false;
    /**
     * True from the start of doLogon until either login callback runs, so a second logon during a
     * pending attempt is turned away.
     */
    private boolean isLoggingIn = false;
    private LoginHelper loginHelper;
    /**
     * Stays null until setMainActivity is called; until then, the forwarding methods and doLogout
     * skip the activity.
     */
    private MainActivity mMainActivity;
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    public static final String INTENT_AUTO_ACTIVATE = "intent-auto-activate";
    //是否自动静默
    public boolean needAutoHide = false;

    private PttInterface() {
        LogHelper.write(TAG, "PttInterface constructor");
    }

    public static PttInterface getInstance() {
        if (mInstance == null) {
            mInstance = new PttInterface();
        }
        return mInstance;
    }

    /////////////////////////////////////////////////////
    // Public Methods
    /////////////////////////////////////////////////////
    /**
     * 初始化SDK
     *
     * @param context Application context
     */
    public static void init(Context context) {
        LogHelper.write(TAG, "init version = " + BUILD_VERSION);
        // Checked before getApplicationContext, which would otherwise throw a NullPointerException
        // on null.
        if (context == null) {
            LogHelper.write(TAG, "init exception, context == null");
            throw new IllegalArgumentException("context is null");
        }
        // The application context lives as long as the process, so the singleton does not keep a
        // single activity alive.
        getInstance().setContext(context.getApplicationContext());
        AppConfig.init(context.getApplicationContext());
        // 注册配置文件ID
        AppConfig.setRawResourceId(R.raw.configure);
        AppContextHolder.getInstance().init(context);
        GpsLocationManager.getInstance().setContext(context);
        // vivo 设备保活处理
        if(DeviceChecks.isVivo()){
            VivoKeepAliveManager.getInstance().setKeepAlive(true);
        }

        getInstance().init();
    }

    /**
     * Static and cleared by logout, so SDKInitializer.initialize runs again after the next
     * successful login.
     */
    private static boolean isMapInitialized = false;

    private void init() {
        LogHelper.write(TAG, "init param");
    }

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * 登录
     *
     * @param context  context
     * @param user     用户名
     * @param password 密码
     */
    public static void logon(Context context, String user, String password,
                             OnLogonSuccessListener listener) {
        // Only the context is checked; user and password pass through unchanged, even when null.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        getInstance().doLogon(context, user, password, listener);
    }

    /**
     * 登出
     */
    public static void logout() {
        // Cleared before the session teardown, so the next login starts the map SDK again.
        isMapInitialized = false;
        getInstance().doLogout();
    }

    private void doLogout() {
        // Both flags are cleared so a new logon is accepted afterwards. The session stops running
        // first, so the dropped link is not logged in again; closing the main screen resets it.
        SessionState.getInstance().setRunning(false);
        if (mMainActivity != null) {
            mMainActivity.finish();
        }
        PTTRunTime.getInstance().disconnectTCP();
        isLoginSuccess = false;
        isLoggingIn = false;
    }

    /**
     * 获取登录状态
     *
     * @return true: 登录成功, false: 未登录
     */
    public static boolean isLoginSuccess() {
        // getInstance creates the instance when needed, so calling this before init still gives
        // false.
        if (getInstance() != null)
            return getInstance().isLoginSuccess;
        return false;
    }

    /**
     * 服务器IP修改
     */
    private void changeServer() {
        // Reuses the helper from the latest doLogon if there is one; otherwise it builds one with
        // empty credentials from the context stored by init.
        if (loginHelper == null) {
            loginHelper = new LoginHelper(mContext, "", "", null);
        }
        loginHelper.showServerIpDialog();
    }

    /**
     * Unlike the map flag, nothing in this class resets it, so NsSdkMain.init runs once per
     * process while the parameters are sent again on every login.
     */
    private static boolean isVideoInitialized = false;

    private void doLogon(final Context context, String user, String password,
                         final OnLogonSuccessListener listener) {
        // 是否已触发登录
        if (isLoggingIn) {
            LogHelper.write(TAG, "doLogon 正在登陆");
            ToastHelper.show(context, "正在登陆", Toast.LENGTH_SHORT);
            return;
        }
        // 判断是否已成功登录
        if (isLoginSuccess) {
            LogHelper.write(TAG, "doLogon 当前已成功登录");
            ToastHelper.show(context, "当前已成功登录", Toast.LENGTH_SHORT);
            return;
        }
        // Set before the helper starts, so any call made before a callback fires hits the guard
        // above.
        isLoggingIn = true;
        LogHelper.write(TAG, "doLogon user = " + user);
        // A fresh helper per attempt replaces any helper that changeServer created.
        loginHelper = new LoginHelper(context, user, password, null);
        loginHelper.setOnLoginServerSuccessListener(new LoginServerListener() {
            @Override
            public void onLoginSuccess() {
                // Flags are updated before the video and map setup, so a logon triggered from the
                // listener or from MainActivity is seen as already logged in.
                isLoginSuccess = true;
                isLoggingIn = false;
                initVideoSDK(context.getApplicationContext());
                //初始化百度地图
                if(!isMapInitialized){
                    isMapInitialized = true;
                    SDKInitializer.initialize(context.getApplicationContext());
                }
                //登录成功后，需要自动静默
                needAutoHide = true;
                //构建Intent方式初始化Activity
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
                LogHelper.write(TAG, "doLogon OnLoginServerSuccess");
                if (listener != null) {
                    listener.onLogonSuccess();
                }

            }

            @Override
            public void onLoginFailed(int errorCode, String errorMsg) {
                // Both flags are cleared so that the caller may try logon again straight from
                // onLogonFailed.
                isLoginSuccess = false;
                isLoggingIn = false;
                LogHelper.write(TAG, "doLogon onLoginServerFailed: " + errorMsg);

                if (listener != null) {
                    listener.onLogonFailed(errorCode, errorMsg);
                }
            }
        });
        // Starts the attempt; the result arrives only through the listener registered above.
        loginHelper.autoLogin();
    }

    public interface OnLogonSuccessListener {
        void onLogonSuccess();

        void onLogonFailed(int errorCode, String errorDesc);
    }

    private void initVideoSDK(Context context){
        try {
            if (!isVideoInitialized){
                isVideoInitialized = true;
                // A Handler built without a Looper binds to the calling thread's looper; each SDK
                // message is passed to MediaService.
                NsSdkMain.init(context.getApplicationContext(), new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        MediaService.getInstance().onNsSdkMessage(msg);
                    }
                });
            }

            NsSdkMain.AddParam("up_video_encoder_name", "H264");
            NsSdkMain.AddParam("up_video_fps", String.valueOf(AppConfig.getVideoFrameRate()));
            // Sent as width and height joined by "x", for example "1280x720".
            NsSdkMain.AddParam("up_video_res", AppConfig.getVideoWidth() + "x" + AppConfig.getVideoHeight());
            // Integer division turns bits into the kilo unit, for example 1500000 / 1024 = 1464
            // after truncation.
            NsSdkMain.AddParam("up_video_rate", String.valueOf(AppConfig.getVideoBitRate()/1024));
            NsSdkMain.AddParam("up_video_is_internal_encoder", "1");
            NsSdkMain.AddParam("up_video_osd_time", "1");
            // If getUserInfo returns null, the exception jumps to the outer catch and skips
            // nms_port and the speaker switch.
            NsSdkMain.AddParam("up_video_osd_str", SessionState.getInstance().getUserInfo().getUserAccount());
            NsSdkMain.AddParam("up_audio_enc_quality", "1");
            NsSdkMain.AddParam("nms_port", String.valueOf(AppConfig.getVideoServerNmsPort()));

            LogHelper.write("NsSdkMain.Video Param:FrameRate="+AppConfig.getVideoFrameRate()
                    +",FBL="+AppConfig.getVideoWidth()+"x"+AppConfig.getVideoHeight()
                    +",BitRate="+AppConfig.getVideoBitRate()/1024+"K");
            // 切换到扬声器
            try{
                AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(true);
            }catch (Exception ex){
                ex.printStackTrace();
                LogHelper.writeException("MainActivity.changeAudioToSpeaker Error", ex);
            }



        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("MainActivity.initVideoSDK Error", ex);
        }
    }


    /**
     * 设置服务器IP地址
     * @param serverIp 服务器IP地址
     */
    public static void setIp(String serverIp) {
        // Only null and zero length are rejected; trimming happens afterwards, so an input of only
        // spaces is stored as an empty string.
        if (serverIp == null || serverIp.length() == 0) {
            throw new IllegalArgumentException("invalid ip address " + serverIp);
        }
        AppConfig.setPttServerIp(serverIp.trim());
    }

    public void setMainActivity(MainActivity mainActivity){
        mMainActivity = mainActivity;
    }

    /**
     * Returns whatever MainActivity reports for the back press, or false when no activity is
     * registered.
     */
    public boolean clickBackBtn(){
        if (mMainActivity != null){
            return mMainActivity.clickBackButton();
        }
        return false;
    }

    /**
     * Does nothing when no activity is registered, so calling it before login has no effect.
     */
    public void hide(){
        if (mMainActivity != null){
            mMainActivity.moveToBack();
        }
    }

    /**
     * Forwards a synthetic back key through the registered activity; with none registered, nothing
     * is sent.
     */
    public void sendBack(){
        if (mMainActivity != null){
            mMainActivity.sendBackKeyEvent();
        }
    }
}
