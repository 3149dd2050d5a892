/*
 * Runs the login screen. If a session is already running, it forwards straight to MainActivity.
 * Otherwise it loads AppConfig, picks between a logo image and a title text, and wires a
 * LoginHelper to the username field, password field and login button before starting auto-login
 * and GPS location. On a successful login it configures the NsSdk video SDK from AppConfig, sends
 * its callback messages through a Handler to MediaService, switches audio to the speakerphone and
 * opens MainActivity. The settings button opens the server IP dialog, and repeated taps on the
 * username field open the dialer.
 */
package com.evrelin.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ns.nssdk.NsSdkMain;
import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.main.listener.LoginServerListener;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.device2.PubPreferences;
import com.evrelin.main.support.device.DeviceLightManager;
import com.evrelin.main.support.gps.GpsLocationManager;
import com.evrelin.media.MediaService;
import com.evrelin.util.ConfigHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;

import evrelin.talkback.R;

public class LoginActivity extends Activity implements View.OnClickListener {


    /**
     * Created in onCreate and later handed to NsSdkMain.init. Every message it receives is
     * forwarded to MediaService.
     */
    private Handler sdkHandler;
    private LoginHelper loginManager;

    /**
     * Start time of the current five-second tap window on the username field. Together with
     * clickCount it drives the dialer shortcut in onClick.
     */
    private long lastClickTime = 0;
    private int clickCount = 0;

    private ImageView logoView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // With a live session the login UI is skipped entirely. FLAG_ACTIVITY_NEW_TASK is
            // needed because the start goes through the application context, not this activity.
            // The return keeps the rest of onCreate from running on a finishing activity.
            if (SessionState.getInstance().isRunning()) {
                LogHelper.write("TEST", "IsLogined");
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                getApplication().startActivity(mainIntent);

                finish();
                return;
            } else {
                LogHelper.write("TEST", "IsLogined false");
                // The preference defaults to true, so this branch runs only until the flag is
                // first written as false. It then deletes the stored "pttserverip4" config entry
                // once.
                if (PubPreferences.getBoolean(this, "first-1", true)) {//第一次安装
                    PubPreferences.putBoolean(this, "first-1", false);
                    ConfigHelper.deleteConfigData(this, "pttserverip4");
                }
            }

            setContentView(R.layout.activity_mainlogin);

            // AppConfig must be initialised before initLogoView and the version label read values
            // from it further down.
            AppConfig.init(this.getApplicationContext());
            AppConfig.setRawResourceId(R.raw.configure);

            EditText txtUserName = (EditText) findViewById(R.id.editTextusername);
            EditText txtPwd = (EditText) findViewById(R.id.editTextpassword);
            Button btnLogin = (Button) findViewById(R.id.btnlogin);
            logoView = (ImageView) findViewById(R.id.imageView_logopic);
            // These visibilities are only a default that initLogoView may swap.
            logoView.setVisibility(View.GONE);
            titleView = (TextView) findViewById(R.id.textView_titlemes);
            titleView.setVisibility(View.VISIBLE);
            initLogoView();


            loginManager = new LoginHelper(LoginActivity.this, txtUserName,
                    txtPwd, btnLogin);
            loginManager.setOnLoginServerSuccessListener(new LoginServerListener() {
                @Override
                public void onLoginSuccess() {
                    // The SDK is configured before MainActivity starts, and this activity finishes
                    // so that Back does not return to the login form.
                    initVideoSdk();

                    Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                    LoginActivity.this.startActivity(mainActivity);

                    LoginActivity.this.finish();
                }

                @Override
                public void onLoginFailed(int errorCode, String errorMsg) {
                }
            });

            ImageButton ipseting = (ImageButton) findViewById(R.id.imageButtonipseting);
            if (ipseting != null) {
                ipseting.setOnClickListener(this);
            }
            txtUserName.setOnClickListener(this);

            TextView currentversontxt = (TextView) findViewById(R.id.textViewcurrverson);
            if (currentversontxt != null) {
                // The label reads as the app display name, then ": V", then the version code from
                // AppConfig.
                currentversontxt.setText(getString(R.string.app_display_name) + ": V" + AppConfig.getVersionCode());
            }

            // A Handler built without a Looper binds to the looper of the creating thread, here
            // the main thread. It is assigned before enableAutoLogin, so it is already set if a
            // login success reaches initVideoSdk.
            sdkHandler = new Handler() {//回调事件消息处理.
                @Override
                public void handleMessage(Message message) {
                    MediaService.getInstance().onNsSdkMessage(message);
                }
            };
            loginManager.enableAutoLogin();

            LogHelper.write("getPhoneModel:" + Util.getPhoneModel());

            LogHelper.write("start location at login activity");
            GpsLocationManager.getInstance().startLocation();
            if (DeviceChecks.isB5Device())
                DeviceLightManager.getInstance().turnOffAll();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("login", ex);
        }
    }

    private void initLogoView() {
        try {
            String picPath = AppConfig.getUserLogoPicFileUrl();
            // The logo replaces the title only when the path is non-empty and the file exists.
            // Every other case shows the title text.
            if (TextUtils.isEmpty(picPath) == false) {
                File file = new File(picPath);
                if (file.exists() == true) {
                    titleView.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    logoView.setImageURI(Uri.parse(picPath));
                } else {
                    logoView.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                }
            } else {
                logoView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("MainActivity.initLogoView Error", ex);
        }
    }

    private void initVideoSdk() {
        try {
            NsSdkMain.init(getApplicationContext(), this.sdkHandler);

            // Parameters are pushed after init with values taken from AppConfig and the logged-in
            // user's account.
            NsSdkMain.AddParam("up_video_encoder_name", "H264");
            NsSdkMain.AddParam("up_video_fps", String.valueOf(AppConfig.getVideoFrameRate()));
            // The resolution is sent as width "x" height, so 640 and 480 give "640x480".
            NsSdkMain.AddParam("up_video_res", AppConfig.getVideoWidth() + "x" + AppConfig.getVideoHeight());
            // Integer division converts to kilo units, so 1048576 becomes "1024" and 1500000
            // becomes "1464". The log line below reports the same figure with a "K" suffix.
            NsSdkMain.AddParam("up_video_rate", String.valueOf(AppConfig.getVideoBitRate() / 1024));
            NsSdkMain.AddParam("up_video_is_internal_encoder", "1");
            NsSdkMain.AddParam("up_video_osd_time", "1");
            NsSdkMain.AddParam("up_video_osd_str", SessionState.getInstance().getUserInfo().getUserAccount());
            NsSdkMain.AddParam("up_audio_enc_quality", "1");
            NsSdkMain.AddParam("nms_port", String.valueOf(AppConfig.getVideoServerNmsPort()));

            LogHelper.write("NsSdkMain.Video Param:FrameRate=" + AppConfig.getVideoFrameRate() +
                    ",FBL=" + AppConfig.getVideoWidth() + "x" + AppConfig.getVideoHeight() + ",BitRate=" + AppConfig.getVideoBitRate() / 1024 + "K");
            changeAudioToSpeaker();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("MainActivity.initVideoSDK Error", ex);
        }
    }

    private void changeAudioToSpeaker() {
        try {
            // "audio" is the value of Context.AUDIO_SERVICE. Normal mode plus speakerphone routes
            // call audio to the loudspeaker.
            AudioManager mAm = (AudioManager) this.getSystemService("audio");
            mAm.setMode(AudioManager.MODE_NORMAL);
            mAm.setSpeakerphoneOn(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("MainActivity.changeAudioToSpeaker Error", ex);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.imageButtonipseting) {
            if (loginManager != null) {
                loginManager.showServerIpDialog();
            }
        } else if (v.getId() == R.id.editTextusername) {
            // more than five taps within five seconds opens the dialer
            if (System.currentTimeMillis() > (lastClickTime + 5000)) {
                clickCount = 0;
                lastClickTime = System.currentTimeMillis();
            }
            clickCount++;
            if (clickCount > 5) {
                // A "tel:" URI with no number opens the dialer with an empty number field.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        }
    }


}
