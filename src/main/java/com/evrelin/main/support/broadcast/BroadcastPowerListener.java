/*
 * Logs battery and power broadcasts to LogHelper under the tag "Power", using one lazily created
 * receiver. register subscribes the application context to six power actions. onReceive stores the
 * latest battery level in a static field and keeps a per-instance milestone level, which is
 * cleared when external power is connected or disconnected. On shutdown, devices that pass the B5
 * check have all lights switched off first.
 */
package com.evrelin.main.support.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.device.DeviceLightManager;
import com.evrelin.util.LogHelper;

/**
 * <p>
 * 电池状态广播接收器，用于监听系统电池变化、充电状态、低电量/关机等电源相关事件，并通过日志记录相关信息。
 * </p>
 *
 * <ul>
 *     <li>监听电池变化事件（充电中、低电、充饱、电源连接/断开、关机）</li>
 *     <li>支持特定机型的自定义关机处理</li>
 *     <li>记录低电量或充满时的电量等级，相同等级不重复记录</li>
 * </ul>
 *
 * <p>
 * 使用方式：
 * <pre>
 * BroadcastPowerListener.getInstance().register(context);
 * </pre>
 *
 * @see BroadcastReceiver
 * @see DeviceChecks
 * @see DeviceLightManager#turnOffAll()
 * @see LogHelper#write(String, String)
 */
public class BroadcastPowerListener extends BroadcastReceiver {
    /**
     * Created on the first getInstance call. register passes this field, not this, to
     * registerReceiver, so getInstance must have run before register.
     */
    private static BroadcastPowerListener instance;

    /** 当前电池电量（0~100），初始化为 -1 */
    private static int batteryLevel = -1;

    /** 上次记录的电量等级（低电量或充满时），初始为无效值 -2 */
    private int lastNotifiedLevel = -2;
    /**
     * Taken from context.getApplicationContext() in register, so the registration is not tied to
     * the lifetime of an activity that calls register.
     */
    private Context appContext;
    /** 构造函数私有，禁止外部实例化 */
    private BroadcastPowerListener() {}

    /**
     * 获取单例实例。
     */
    public static BroadcastPowerListener getInstance() {
        if (instance == null)
            instance = new BroadcastPowerListener();
        return instance;
    }

    /**
     * 注册电池相关广播接收器。
     *
     * @param context 上下文
     */
    public void register(Context context) {
        if (context != null) {
            this.appContext = context.getApplicationContext();;
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            ifilter.addAction(Intent.ACTION_BATTERY_LOW);
            ifilter.addAction(Intent.ACTION_BATTERY_OKAY);
            ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
            ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            ifilter.addAction(Intent.ACTION_SHUTDOWN);
            // Integer.MAX_VALUE puts this receiver ahead of lower-priority receivers when one of
            // these actions arrives as an ordered broadcast.
            ifilter.setPriority(Integer.MAX_VALUE);
            this.appContext.registerReceiver(instance, ifilter);
        }
    }



    /**
     * 处理电池广播事件。
     *
     * @param context 上下文
     * @param intent  广播 Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        final String tag = "Power";
        switch (action) {
            case Intent.ACTION_BATTERY_LOW:
                LogHelper.write(tag, "BATTERY_LOW ");
                break;
            case Intent.ACTION_BATTERY_OKAY:
                LogHelper.write(tag, "BATTERY_OKAY ");
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                // The raw EXTRA_LEVEL is compared with 20 and 100 below, without scaling by
                // EXTRA_SCALE.
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                LogHelper.write(tag, "lel " + batteryLevel);
                // FULL counts as charging, so a full battery still on the charger skips the
                // low-battery branch and can reach the full-charge branch.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
                // While discharging, the milestones are exactly 20, 15 and 10, plus every level
                // from 5 down. For example, 18 matches nothing, while 4 is stored and stays stored
                // until the level changes or power is plugged or unplugged.
                if (batteryLevel <= 20 && !isCharging) {
                    if (batteryLevel == 20 || batteryLevel == 15 || batteryLevel == 10 || batteryLevel <= 5) {
                        if (lastNotifiedLevel != batteryLevel) {
                            lastNotifiedLevel = batteryLevel;
                        }
                    }
                } else if (batteryLevel == 100 && isCharging && lastNotifiedLevel != batteryLevel) {
                    lastNotifiedLevel = batteryLevel;
                }
                break;
            case Intent.ACTION_POWER_CONNECTED:
                LogHelper.write(tag, "Power Connected.");
                // -2 lies outside 0..100, so after a plug change the next milestone level is
                // stored again.
                lastNotifiedLevel = -2;
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                LogHelper.write(tag, "Power DisConnected.");
                lastNotifiedLevel = -2;
                break;
            case Intent.ACTION_SHUTDOWN:
                // On devices that pass the B5 check, every device light is switched off before the
                // shutdown is logged.
                if (DeviceChecks.isB5Device()) {
                    DeviceLightManager.getInstance().turnOffAll();
                }
                LogHelper.write(tag, "Power SHUTDOWN.");
                break;
        }
    }
}
