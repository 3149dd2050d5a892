/*
 * Shows the app settings, hides several sections outright, and loads current values from AppConfig
 * before the shared switch listener is attached. Most switches save as soon as they change: to
 * AppConfig, or to PubPreferences plus a FeatureFlags static for the CT chat and external SD
 * switches. The PTT key codes are written only when the save button is pressed. A button opens the
 * person search screen. The system back key returns to MainActivity, while the title back button
 * only finishes.
 */
package com.evrelin.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.main.support.device.vivo.VivoKeepAliveManager;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.device2.FeatureFlags;
import com.evrelin.main.support.device2.PubPreferences;
import com.evrelin.main.support.device2.StorageUtil;
import com.evrelin.main.support.device2.ToastHelper;
import com.evrelin.util.LogHelper;

import evrelin.talkback.R;

public class SettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    // UI
    private LinearLayout pttServerTitleLayout;     // 服务器标题布局
    private LinearLayout pttServerIpLayout;        // 服务器IP布局
    private LinearLayout gpsLayout;                // GPS布局
    private LinearLayout adaptCtChatLayout;        // 改装CT群聊布局
    private LinearLayout sdStorageLayout;          // 是否使用外置SD卡布局
    private Switch sdStorageSwitch;                // 是否使用外置SD卡开关
    private Switch allowBackgroundSwitch;          // 后台启动程序开关
    private LinearLayout pictureLayout;            // 对讲时推送主布局
    private LinearLayout pictureSwitchLayout;      // 对讲时推送开关布局
    private EditText pttServerIp;                  // PTT IP
    private EditText locationServerIp;             // 位置服务器 iP
    private EditText locationServerPort;           // 位置服务器 端口
    private EditText locationRate;                 // 位置上报频率
    private EditText pictureServerIp;              // 图片服务器 IP
    private EditText pictureServerPort;            // 图片服务器 端口

    private EditText pttKeyDown;                   // Ptt按下事件键值
    private EditText pttKeyUp;                     // Ptt抬起事件键值

    private Switch locationReportSwitch;           // 是否上报位置开关
    private Switch pictureReportSwitch;            // 是否上报图片开关
    private Switch showPttLockScreenSwitch;        // 是否在锁屏界面显示PTT开关
    private Switch volumeUpKeyForPttSwitch;        // 是否音量+键触发对讲

    private Switch ctChatSwitch;                   // 是否适配CT小组聊天开关

    private TextView versionText;                  // APK版本

    private RadioButton wgs84Radio;                // GPS 84单选框
    private RadioButton gcj02Radio;                // GPS 高德GCJ-02
    private RadioButton bd0911Radio;               // GPS 百度

    private Button searchPersonButton;             // 搜索人员

    // data
    private int pendingFlag = 0;
    private final String ipPattern = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        gpsLayout = (LinearLayout) findViewById(R.id.linearlayoutgps);
        pictureLayout = (LinearLayout) findViewById(R.id.linearlayoutpicture);
        pictureSwitchLayout = (LinearLayout) findViewById(R.id.linearlayoutpictureswitch);
        pttServerTitleLayout = (LinearLayout) findViewById(R.id.lineralayoutpttservertitle);
        pttServerIpLayout = (LinearLayout) findViewById(R.id.lineralayoutpttserverip);
        adaptCtChatLayout = (LinearLayout) findViewById(R.id.adaptCtChatContainer);
        sdStorageLayout = (LinearLayout) findViewById(R.id.sdStorageContainer);
        sdStorageSwitch = (Switch) findViewById(R.id.switchSdStorage);

        // 隐藏项
        gpsLayout.setVisibility(View.GONE);
        pictureLayout.setVisibility(View.GONE);
        pictureSwitchLayout.setVisibility(View.GONE);
        pttServerTitleLayout.setVisibility(View.GONE);
        pttServerIpLayout.setVisibility(View.GONE);

        ImageButton backButton = (ImageButton) findViewById(R.id.buttonsettingback);
        backButton.setOnClickListener(this);

        ImageButton saveButton = (ImageButton) findViewById(R.id.buttonsettingsave);
        saveButton.setOnClickListener(this);

        Button changePasswordButton = (Button) findViewById(R.id.button_setting_changepassword);
        changePasswordButton.setOnClickListener(this);

        allowBackgroundSwitch = (Switch) findViewById(R.id.switch_setting_writegpslog);
        locationReportSwitch = (Switch) findViewById(R.id.switchlocationreport);
        pictureReportSwitch = (Switch) findViewById(R.id.switchpicturereport);
        showPttLockScreenSwitch = (Switch) findViewById(R.id.switchshowpttlockscreen);
        volumeUpKeyForPttSwitch = (Switch) findViewById(R.id.switchusevolumeupkeyforptt);

        wgs84Radio = (RadioButton) findViewById(R.id.radioButtonsetgps_wgs84);
        gcj02Radio = (RadioButton) findViewById(R.id.radioButtonsetgps_gcj02);
        bd0911Radio = (RadioButton) findViewById(R.id.radioButtonsetgps_bd0911);
        searchPersonButton = (Button) findViewById(R.id.buttonSearchPerson);

        locationServerIp = (EditText) findViewById(R.id.editTextlocationserverip);
        locationServerPort = (EditText) findViewById(R.id.editTextlocationserverport);
        locationRate = (EditText) findViewById(R.id.editTextlocationrate);

        pictureServerIp = (EditText) findViewById(R.id.editTextpictureserverip);
        pictureServerPort = (EditText) findViewById(R.id.editTextpictureserverport);

        pttKeyDown = (EditText) findViewById(R.id.editTextpttkeydown);
        pttKeyUp = (EditText) findViewById(R.id.editTextpttkeyup);

        pttServerIp = (EditText) findViewById(R.id.editTextpttserverip);

        versionText = (TextView) findViewById(R.id.textViewversioninfo);
        // No "isforsmallptt" extra is sent, so the search screen opens person dialogs rather than
        // checkboxes.
        searchPersonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, SearchPersonActivity.class);
                SettingActivity.this.startActivity(i);
            }
        });
        // 加载数据
        loadSettings();

        // 适配CT小组聊天
        ctChatSwitch = (Switch) findViewById(R.id.switchCtChat);
        // Defaults to false. The switch is set before its listener is attached, so loading does
        // not write the value back.
        boolean enableCtChat = PubPreferences.getBoolean(this, "adp-ctchat", false);
        ctChatSwitch.setChecked(enableCtChat);
        ctChatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag updates the running process and the preference keeps the choice for
                // later launches, so both are written together.
                FeatureFlags.adaptCtChat = isChecked;
                PubPreferences.putBoolean(SettingActivity.this, "adp-ctchat", isChecked);
            }
        });

        // 是否使用外置SD卡
        if (StorageUtil.hasExternalStorage()) {
            // The row appears only when external storage exists. Otherwise the flag and preference
            // cannot be changed from here.
            sdStorageLayout.setVisibility(View.VISIBLE);
            boolean sdStorage = PubPreferences.getBoolean(this, "ext-sd", false);
            sdStorageSwitch.setChecked(sdStorage);
            sdStorageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on needs write access to the external card. Turning it
                    // off is always stored.
                    if (isChecked && !StorageUtil.isExternalWritable()) {
                        ToastHelper.show(SettingActivity.this, "没有写入外置SD卡的权限！", Toast.LENGTH_LONG);
                        // Unticking calls this listener again with false, which stores false under
                        // "ext-sd" and clears FeatureFlags.useExtSdCard.
                        sdStorageSwitch.setChecked(false);
                        return;
                    }
                    FeatureFlags.useExtSdCard = isChecked;
                    PubPreferences.putBoolean(SettingActivity.this, "ext-sd", isChecked);
                }
            });
        } else {
            sdStorageLayout.setVisibility(View.GONE);
        }

        // 设置监听器
        locationReportSwitch.setOnCheckedChangeListener(this);
        // These are attached after loadSettings, so the setChecked calls made while loading do not
        // save values or show toasts.
        pictureReportSwitch.setOnCheckedChangeListener(this);
        showPttLockScreenSwitch.setOnCheckedChangeListener(this);
        allowBackgroundSwitch.setOnCheckedChangeListener(this);
        volumeUpKeyForPttSwitch.setOnCheckedChangeListener(this);

        wgs84Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        gcj02Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        bd0911Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // On special devices the PTT key, volume-key and on-screen PTT rows are hidden.
        if (DeviceChecks.isSpecialDevice()) {
            findViewById(R.id.pttSettingContainer).setVisibility(View.GONE);
            findViewById(R.id.pttSettingDownContainer).setVisibility(View.GONE);
            findViewById(R.id.pttSettingUpContainer).setVisibility(View.GONE);
            findViewById(R.id.volumBtnSettingContainer).setVisibility(View.GONE);
            findViewById(R.id.screenPttContainer).setVisibility(View.GONE);
        }

        // 隐藏手工输入组
        findViewById(R.id.pttSettingContainer).setVisibility(View.GONE);
        // These three rows are hidden on every device, so the check above only changes the
        // volume-key and screen PTT rows.
        findViewById(R.id.pttSettingDownContainer).setVisibility(View.GONE);
        findViewById(R.id.pttSettingUpContainer).setVisibility(View.GONE);

        // hide version and change password.
        findViewById(R.id.versionTitleContainer).setVisibility(View.GONE);
        findViewById(R.id.versionContainer).setVisibility(View.GONE);
        findViewById(R.id.changePasswordTitleContainer).setVisibility(View.GONE);
        findViewById(R.id.changePasswordContainer).setVisibility(View.GONE);
        // The search row is forced visible whatever the layout sets.
        findViewById(R.id.searchPersonContainer).setVisibility(View.VISIBLE);
    }

    // 加载设置
    private void loadSettings() {
        // Both config strings default to "true", and any stored value other than "true" leaves the
        // switch off. An exception stops loading at that point, so later fields keep their layout
        // defaults.
        try {
            String locationReport = AppConfig.getConfigString("locationreportenable", "true");
            locationReportSwitch.setChecked(locationReport.equals("true") ? true : false);

            pttKeyDown.setText(AppConfig.getPttKeyDown());
            pttKeyUp.setText(AppConfig.getPttKeyUp());

            String pttLockScreen = AppConfig.getConfigString("showpttlockscreen", "true");
            showPttLockScreenSwitch.setChecked(pttLockScreen.equals("true") ? true : false);

            // 显示版本
            versionText.setText("系统版本：" + AppConfig.getVersionName());

            // 显示PTT服务器IP
            pttServerIp.setText(AppConfig.getPttServerIp());
            allowBackgroundSwitch.setChecked(AppConfig.isAllowBackground());
            volumeUpKeyForPttSwitch.setChecked(AppConfig.isUseVolumeUpKeyForPtt());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            if (buttonView.getId() == R.id.switchlocationreport) {
                // The switch's own state is read, which equals isChecked inside this callback.
                AppConfig.saveConfigValues(new String[]{"locationreportenable"}, new String[]{locationReportSwitch.isChecked() ? "true" : "false"});
                Toast.makeText(SettingActivity.this, locationReportSwitch.isChecked() ? "已启用定位上报" : "已禁用定位上报", Toast.LENGTH_SHORT).show();
            } else if (buttonView.getId() == R.id.switchpicturereport) {
                // 图片上报开关不做处理
            } else if (buttonView.getId() == R.id.switchshowpttlockscreen) {
                AppConfig.saveConfigValues(new String[]{"showpttlockscreen"}, new String[]{showPttLockScreenSwitch.isChecked() ? "true" : "false"});
                Toast.makeText(SettingActivity.this, showPttLockScreenSwitch.isChecked() ? "已启用对讲屏保" : "已禁用对讲屏保", Toast.LENGTH_SHORT).show();
            } else if (buttonView.getId() == R.id.switch_setting_writegpslog) {
                AppConfig.setAllowBackground(isChecked);
                VivoKeepAliveManager.getInstance().onKeepAliveChanged(isChecked);
            } else if (buttonView.getId() == R.id.switchusevolumeupkeyforptt) {
                AppConfig.setUseVolumeUpKeyForPtt(volumeUpKeyForPttSwitch.isChecked());
                Toast.makeText(SettingActivity.this, "设置成功！", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonsettingback) {
            finish();
        } else if (view.getId() == R.id.buttonsettingsave) {
            AppConfig.savePttKeys(pttKeyDown.getText().toString().trim(), pttKeyUp.getText().toString().trim());
            Toast.makeText(this, "保存成功！", Toast.LENGTH_LONG).show();
        } else if (view.getId() == R.id.button_setting_changepassword) {
            Intent i = new Intent(this, ChangePasswordActivity.class);
            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}
