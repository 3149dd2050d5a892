/*
 * Converts raw hardware-key broadcasts from several device sources, and vendor-specific Bluetooth
 * headset events, into the internal command actions that FunctionDelegate handles. It
 * re-broadcasts them through the context given to register. One lazily created instance is
 * registered on the application context for every string in actions plus the headset event.
 * onReceive first applies gates: a null action, one device type reported by DeviceChecks, and the
 * static ignoreKeys switch each drop the event. The volume-key-for-PTT setting then decides how
 * the two custom vendor PTT actions are treated. Remaining actions map to ptt, record, photo,
 * volume and console commands. The infrared key is decoded locally into a white LED or infrared
 * toggle.
 */
package com.evrelin.main.support.broadcast;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.evrelin.core.AppConfig;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.device2.FeatureFlags;
import com.evrelin.main.support.device.DeviceLightManager;
import com.evrelin.util.LogHelper;

/**
 * 该广播接受本体的硬按键
 * 处理ptt视频拍照等硬按键广播事件，并将其转化为内部可识别的广播行为。
 * <p>
 * 支持多种设备（如 vivo、嵌入式外设）的按键事件订阅，兼容蓝牙耳机 PTT/SOS 命令解析。
 * </p>
 *
 * <p>可通过 {@code ignoreKeys} 全局开关控制按键广播的启用/屏蔽状态。</p>
 *
 * @see BroadcastReceiver
 */
public class HardwareBtnBroadcastReceiver extends BroadcastReceiver {

    private Context context;
    /**
     * Public and static, so any code can mute all key handling. It is checked after the action is
     * logged, so ignored events still appear in the log.
     */
    public static boolean ignoreKeys = false;
    private static HardwareBtnBroadcastReceiver instance;

    /**
     * Lets the infrared up event know whether a long press already fired since the last down, so
     * one press produces only one toggle.
     */
    private boolean infraredHeld = false;
    /**
     * The VOLUME_UP_KEY actions appear in two spellings, with and without a space before
     * ACTION_DOWN or ACTION_UP. Both are registered and mapped the same way in onReceive.
     */
    public static final String[] actions = {
            "com.android.cusKey.ptt.down",
            "com.android.cusKey.ptt.up",
            "com.android.cusKey.ptt.longPress",
            "com.android.cusKey.video.down",
            "com.android.cusKey.video.up",
            "com.android.cusKey.video.longPress",
            "com.android.cusKey.audio.down",
            "com.android.cusKey.audio.up",
            "com.android.cusKey.audio.longPress",
            "com.android.cusKey.capture.down",
            "com.android.cusKey.capture.up",
            "com.android.cusKey.capture.longPress",
            "com.android.cusKey.infrared.down",
            "com.android.cusKey.infrared.up",
            "com.android.cusKey.infrared.longPress",
            "com.android.cusKey.upward.down",
            "com.android.cusKey.downward.down",
            "com.android.action.OPEN_PTT_APPLICATION",
            "vivo.custom.action.PTT.down",
            "vivo.custom.action.PTT.up",
            "com.android.intent.VOLUME_UP_KEY.ACTION_DOWN",
            "com.android.intent.VOLUME_UP_KEY.ACTION_UP",
            "com.android.intent.VOLUME_UP_KEY. ACTION_DOWN",
            "com.android.intent.VOLUME_UP_KEY. ACTION_UP",
            "android.intent.action.ACTION_PTTKEY_PRESS"
    };

    /** 构造函数私有，禁止外部实例化 */
    private HardwareBtnBroadcastReceiver() {
    }

    /**
     * 注册硬件按键及蓝牙耳机相关广播。
     *
     * @param context 应用上下文
     */
    private static void registerActions(Context context) {
        IntentFilter ifilter = new IntentFilter();

        ifilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        // The category is the headset company-ID category prefix, a dot, and 0x0055, which string
        // concatenation writes in decimal as 85. Headset events carrying another company-ID
        // category do not match this filter.
        ifilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY
                + "." + 0x0055);

        for (String action : actions) {
            ifilter.addAction(action);
        }
        ifilter.setPriority(1000);
        // Registers the static instance, so getInstance must have run before register.
        context.getApplicationContext().registerReceiver(instance, ifilter);
    }

    /** 获取单例实例 */
    public static HardwareBtnBroadcastReceiver getInstance() {
        if (instance == null) instance = new HardwareBtnBroadcastReceiver();
        return instance;
    }

    /**
     * 初始化并注册广播。
     *
     * @param context 上下文
     */
    public void register(Context context) {
        if (context != null) {
            // Stored as passed. sendAction broadcasts through this context.
            this.context = context;
            registerActions(context);
        }
    }
    /**
     * 作用就是接收的你的ptt键各种事件（按下、抬起、长按事件）。再转成任意的你需要的广播
     *
     * @param context 上下文
     * @param intent  广播 Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogHelper.write("HardBro", "onReceive:" + action);
        // The action is logged before any gate, so dropped events are still recorded.
        if (action == null || DeviceChecks.isCtyonDevice()) {
            return;
        }

        if (ignoreKeys) {
            return;
        }
        // With the setting on and adaptCtChat on, only the two custom PTT actions are re-sent as
        // android.intent.action.PTT.down or up, and the return drops every action, hardware keys
        // included. With the setting on and the flag off, execution falls through to the general
        // mapping. With the setting off, only those two PTT actions are refused.
        if (AppConfig.isUseVolumeUpKeyForPtt()) {
            if (FeatureFlags.adaptCtChat) {
                switch (action) {
                    case "vivo.custom.action.PTT.down":
                        sendAction("android.intent.action.PTT.down");
                        break;
                    case "vivo.custom.action.PTT.up":
                        sendAction("android.intent.action.PTT.up");
                        break;
                }
                LogHelper.write("HardBro", "sAdaptCtChat is on, ignore broadcast");
                return;
            }

        } else {
            switch (action) {
                case "vivo.custom.action.PTT.down":
                    LogHelper.write("HardBro", "volume key for ptt is disabled");
                    return;
                case "vivo.custom.action.PTT.up":
                    LogHelper.write("HardBro", "volume key for ptt is disabled");
                    return;
            }
        }
        // Four source actions each feed ptt.down and ptt.up. For example, a VOLUME_UP_KEY
        // ACTION_DOWN, with or without the space, becomes ptt.down.
        switch (action) {
            case "vivo.custom.action.PTT.down":
            case "com.android.intent.VOLUME_UP_KEY.ACTION_DOWN":
            case "com.android.intent.VOLUME_UP_KEY. ACTION_DOWN":
            case "com.android.cusKey.ptt.down":
                sendAction("cn.scqixiang.ptt.down");
                break;
            case "vivo.custom.action.PTT.up":
            case "com.android.intent.VOLUME_UP_KEY.ACTION_UP":
            case "com.android.intent.VOLUME_UP_KEY. ACTION_UP":
            case "com.android.cusKey.ptt.up":
                sendAction("cn.scqixiang.ptt.up");
                break;
            case "com.android.cusKey.video.down":
                sendAction("cn.scqixiang.record.video");
                break;
            case "com.android.cusKey.video.longPress":
                sendAction("cn.scqixiang.video.call.console");
                break;
            case "com.android.cusKey.audio.down":
                sendAction("cn.scqixiang.record.audio");
                break;
            case "com.android.cusKey.capture.down":
                sendAction("cn.scqixiang.take.photo");
                break;
            case "com.android.cusKey.upward.down":
                sendAction("cn.scqixiang.volume.up");
                break;
            case "com.android.cusKey.downward.down":
                sendAction("cn.scqixiang.volume.down");
                break;
            // A short tap (down then up) toggles the white LED. A hold (down, longPress, up)
            // toggles infrared at the long press, and the later up does nothing.
            case "com.android.cusKey.infrared.down":
                infraredHeld = false;
                break;
            case "com.android.cusKey.infrared.longPress":
                infraredHeld = true;
                DeviceLightManager.getInstance().toggleInfrared();
                break;
            case "com.android.cusKey.infrared.up":
                if (!infraredHeld) {
                    DeviceLightManager.getInstance().toggleWhiteLed();
                }
                break;
            case BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT:
                try {
                    Bundle bundle = intent.getExtras();

                    // The args are expected as an array of a command string and an Integer state.
                    // Missing extras, a short array or a wrong type throws, and the catch logs it
                    // and drops the event. For example, TALK with 1 sends ptt.down and TALK with 0
                    // sends ptt.up. SOS with 1 sends sos.down, while SOS release and other states
                    // send nothing.
                    Object[] args = (Object[]) bundle.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                    String command = (String) args[0];

                    Integer type = (Integer) args[1];
                    if (command.equals("TALK")) {
                        if (type == 1) {
                            sendAction("cn.scqixiang.ptt.down");
                        } else if (type == 0) {
                            sendAction("cn.scqixiang.ptt.up");
                        }
                    } else if (command.equals("SOS")) {
                        if (type == 1) {
                            sendAction("cn.scqixiang.sos.down");
                        } else if (type == 0) {

                        }

                    }
                } catch (Exception ex) {
                    LogHelper.write("HardBro", "BluetoothHeadset: " + ex);
                }

                break;
            case "com.android.action.OPEN_PTT_APPLICATION":
                // The extra defaults to false, so an OPEN_PTT_APPLICATION broadcast without
                // fromPttDown is treated as a release.
                if (intent.getBooleanExtra("fromPttDown", false)) {
                    sendAction("cn.scqixiang.ptt.down");
                } else {
                    sendAction("cn.scqixiang.ptt.up");
                }
                break;
            case "android.intent.action.ACTION_PTTKEY_PRESS":
                // Only the states "down" and "up" are mapped. Any other state, or a missing extra,
                // sends nothing.
                if (intent.hasExtra("state")) {
                    String state = intent.getStringExtra("state");
                    if (state.equals("down")) {
                        sendAction("cn.scqixiang.ptt.down");
                    } else if (state.equals("up")) {
                        sendAction("cn.scqixiang.ptt.up");
                    }
                }
                break;
        }
    }

    /**
     * 发送广播事件
     *
     * @param action 广播 Action
     */
    private void sendAction(String action) {
        // Sends an implicit broadcast carrying only the action, with no package or extras.
        // FunctionDelegate and any other registered receiver matching the action can receive it.
        LogHelper.write("HardBro", "send broadcast " + action);
        context.sendBroadcast(new Intent(action));
    }
}
