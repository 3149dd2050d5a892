/*
 * Runs as the app's main foreground service. onCreate shows the persistent notification and
 * registers a notification-click receiver and a self-renewing heartbeat alarm; each heartbeat
 * restarts TCP and notifies the alarm listeners. onBind starts a background cleanup of old local
 * files and creates the packet-receiving helper. start uses the Activity stored by setActivity to
 * build the voice, upgrade, call-recording and patrol-upload parts. The patrol thread uploads
 * unreported patrol logs and media about once a minute, or sooner when woken. onDestroy undoes the
 * registrations and stops that loop.
 */
package com.evrelin.main.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import com.evrelin.core.AppConfig;
import com.evrelin.core.FileUploadSocket;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.packet.SendResultPacket;
import com.evrelin.db.DBManager;
import com.evrelin.main.listener.ActivityGroupListener;
import com.evrelin.main.listener.AlarmClockFireListener;
import com.evrelin.main.listener.NewAlarmFlagListener;
import com.evrelin.main.listener.OnRefreshShowGroupPersonCountListener;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.entity.PatrolLog;
import com.evrelin.main.entity.PatrolLogMedia;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.media.activity.IpCallHelper;
import com.evrelin.util.ActionResult;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

/**
 * 主服务
 */
public class PTTService extends Service {
    /**
     * Set in onCreate; getInstance returns null until the service has been created.
     */
    private static PTTService instance;

    /**
     * Stored by setActivity; start and the type-0 media upload pass it on, so it should be set
     * before start is called.
     */
    private Activity activity;                //主Activity窗体
    private PhoneRecordHelper phoneRecordHelper;
    private VersionUpgradeHelper versionUpgradeHelper;
    private IpCallHelper ipCallHelper;
    private ReceivePacketHelper receivePacketHelper;
    /**
     * Created in registerHeartAlarm and kept so unregisterHeartAlarm can cancel that same alarm.
     */
    private PendingIntent heartAlarmIntent;
    private HeartAlarmReceiver heartAlarmReceiver;
    private NotifyClickReceiver notifyClickReceiver;
    /**
     * Reset to false in onCreate; afterwards only setStarted changes it.
     */
    private boolean started = false;
    /**
     * Filled through addOnAlarmClockFireListenser, which skips duplicates. Each listener is called
     * on every heartbeat broadcast, and the list is cleared in onDestroy.
     */
    private List<AlarmClockFireListener> alarmClockListeners = new ArrayList<AlarmClockFireListener>();
    private OnRefreshShowGroupPersonCountListener refreshPersonCountListener;
    private ActivityGroupListener needActivityGroupListener;
    private NewAlarmFlagListener newAlarmFlagListener;

    /**
     * Serves both as the alarm Intent's action and as the heartbeat receiver's filter action, so
     * the two must stay equal for heartbeats to arrive.
     */
    private final String heartAlarmAction = "AlarmBroadcastMonitorHeartHandedAction";
    /**
     * 1000*60*60*24*7 = 604,800,000 ms, which is seven days. The product is computed in int but
     * stays below the int maximum of about 2.1 billion, so it does not overflow before widening to
     * long.
     */
    final private long retentionMillis = 1000 * 60 * 60 * 24 * 7;    //文件保留时长（毫秒）

    /***********************
     * 循环消息接口所需
     ***********************/
    private boolean quit = false;
    /**
     * Held for the whole of each upload pass and used for its 60-second wait, so
     * wakeWaitingThreads can cut that wait short.
     */
    private Object lock = new Object();// 定义对象锁

    public static PTTService getInstance() {
        return instance;
    }

    // 绑定参数
    private ServiceBinder binder = new ServiceBinder(this);

    public void setActivity(Activity value) {
        activity = value;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Every bind starts another cleanup thread and replaces receivePacketHelper with a new helper
     * bound to this service.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        //启动时清除过期的本地文件
        cleanOldMediaFiles();
        //创建服务端接收数据包的处理线程
        receivePacketHelper = new ReceivePacketHelper(this);
        //返回绑定构造
        LogHelper.write("PttService.onBind Success!key=" + this.hashCode());
        return binder;
    }

    public void start() {
        try {
            //创建语音处理
            ipCallHelper = new IpCallHelper(activity);
            //检查新版本（升级提示需要界面）
            versionUpgradeHelper = new VersionUpgradeHelper(activity);
            versionUpgradeHelper.start();
            //创建通话录音处理
            if (AppConfig.getMainBtnPhoneCallRecordSet() > 0) {
                phoneRecordHelper = new PhoneRecordHelper(this);
            }
            //执法巡逻计划
            if (AppConfig.getMainBtnPatrolPlanSet() > 0) {
                startReportThread();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("PTTService.start Error", ex);
        }
    }

    /**
     * The notification is shown before the heartbeat is armed. If a step throws, it is logged and
     * the remaining registrations are skipped.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            instance = this;
            //注册启用应用时的广播接收器
            registerNotifyClickReceiver();
            //创建应用运行的通知
            showForegroundNotification();
            //注册心跳闹钟和广播
            registerHeartAlarm();
            registerHeartReceiver();
            started = false;
            LogHelper.write("PttService.onCreate Success!key=" + this.hashCode());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("PTTService.onCreate Error", ex);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // This only raises the quit flag; the patrol thread leaves after its current pass or
            // wait, up to 60 seconds later.
            stopReportThread();
            AppDataStore.clearDeparts();
            //断开数据库连接
            DBManager.closeDB();
            //删除通知
            stopForegroundNotification();
            //卸载心跳闹钟和广播
            unregisterHeartAlarm();
            unregisterHeartReceiver();
            if (phoneRecordHelper != null) {
                phoneRecordHelper.release();
            }
            //卸载应用广播监听
            unregisterNotifyClickReceiver();

            if (versionUpgradeHelper != null) {
                versionUpgradeHelper.destroy();
            }
            PTTRunTime.getInstance().notifyUserLogout();
            //报警闹钟监听
            alarmClockListeners.clear();
            //移除与服务端的连接处理线程
            if (receivePacketHelper != null) {
                receivePacketHelper.unregisterListeners();
                receivePacketHelper = null;
            }

            LogHelper.write("PttService.onDestroy Success!key=" + this.hashCode());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("PTTService.onDestroy Error", ex);
        }
        // Kept outside the try so the framework's own teardown runs even when a cleanup step
        // throws.
        super.onDestroy();
    }

    /**
     * 标识主服务是否被启动
     */
    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean value) {
        started = value;
    }

    /**
     * 创建应用运行的通知
     */
    public void showForegroundNotification() {
        // The content text shows the logged-in user's name and account while a session is running,
        // and a welcome line otherwise. Calling this again posts under the same id 1 and so
        // replaces the text.
        try {
            //创建启动应用的Intent，用于通知的跳转
            Intent notificationIntent = this.getBaseContext().getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the launch
            // Intent instead of creating a new one on each call.
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            //获取应用图标
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), Util.getAppIcon(this));
            //创建通知的内容
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ptt").setSmallIcon(R.mipmap.ic_ptt)
                    .setContentTitle(Util.getAppName(this) + "正在运行")
                    .setContentText(!SessionState.getInstance().isRunning() ? "欢迎使用本系统！" : "登录用户：" + SessionState.getInstance().getUserInfo().getPersonName()
                            + "(" + SessionState.getInstance().getUserInfo().getUserAccount() + ")");
            builder.setTicker("PTT正在运行");
            builder.setLargeIcon(bitmap);
            builder.setAutoCancel(false);
            builder.setContentIntent(intent);
            // Android 8 and later need the "ptt" channel named in the builder to exist before
            // startForeground. Creating it again on later calls is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("ptt", "PTT", NotificationManager.IMPORTANCE_LOW));
            }
            this.startForeground(1, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("PTTService.startForeground Error", ex);
        }
    }

    /**
     * 删除应用启动的通知
     */
    public void stopForegroundNotification() {
        // Passing true also removes the notification from the status bar.
        this.stopForeground(true);
    }

    /**
     * 注册点击通知栏事件广播接收器
     */
    public void registerNotifyClickReceiver() {
        // Listens for the app's own show-main-activity action; the receiver then opens
        // MainActivity through showMainActivity.
        try {
            //定义广播接收器
            notifyClickReceiver = new NotifyClickReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evrelin.ptt.showmainactivity");
            registerReceiver(notifyClickReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("registerNotifyClickBroadcastReceiver Error", ex);
        }
    }

    /**
     * 卸载点击通知栏事件广播接收器
     */
    public void unregisterNotifyClickReceiver() {
        if (notifyClickReceiver != null) {
            unregisterReceiver(notifyClickReceiver);
        }
    }

    /**
     * 点击通知栏弹出框打开MainActivity
     */
    public void showMainActivity() {
        // NEW_TASK is needed because the start comes from a non-Activity context.
        // RESET_TASK_IF_NEEDED lets an existing task for the app come forward instead of stacking
        // a new one.
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            getApplication().startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 注册心跳闹钟
     */
    private void registerHeartAlarm() {
        // The alarm fires only once. From KITKAT on, setWindow lets it fire anywhere from 30 to 60
        // seconds after now: armed at t=0, it goes off between 30 s and 60 s. HeartAlarmReceiver
        // re-arms it each time, which makes the heartbeat repeat. The fixed request code 1024 with
        // FLAG_UPDATE_CURRENT yields the same PendingIntent, so re-arming replaces the pending
        // alarm rather than adding another. RTC alarms do not wake a sleeping device.
        try {
            //心跳闹钟管理器
            AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (mAlarmManager != null) {
                heartAlarmIntent = PendingIntent.getBroadcast(this,
                        1024,
                        new Intent(heartAlarmAction),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                //SDK19以上使用setWindow设定闹钟
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mAlarmManager.setWindow(AlarmManager.RTC, System.currentTimeMillis() + 30000L, 30000L, heartAlarmIntent);
                } else {
                    mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 30000L, heartAlarmIntent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("PttService.RegistHeartAlarmManger Error:" + ex.toString());
        }

    }

    /**
     * 卸载心跳闹钟
     */
    private void unregisterHeartAlarm() {
        // Cancels whichever alarm matches the PendingIntent stored when the alarm was armed.
        try {
            //心跳闹钟管理器
            AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (mAlarmManager != null) {
                mAlarmManager.cancel(heartAlarmIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("PttService.UnRegistHeartAlarmManger Error:" + ex.toString());
        }

    }

    /**
     * 注册心跳闹钟广播接收器
     */
    private void registerHeartReceiver() {
        // Registered at runtime, so heartbeats are handled only while this service holds the
        // registration.
        try {
            //定义广播接收器
            heartAlarmReceiver = new HeartAlarmReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(heartAlarmAction);
            registerReceiver(heartAlarmReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("PttService.RegistHeartAlarmBroadcastReceiver Error:" + ex.toString());
        }
    }

    /**
     * 取消注册心跳闹钟广播接收器
     */
    private void unregisterHeartReceiver() {
        try {
            if (heartAlarmReceiver != null) {
                unregisterReceiver(heartAlarmReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("PttService.UnRegistHeartAlarmBroadcastReceiver Error:" + ex.toString());
        }
    }

    /**
     * 删除过期的本地文件
     */
    private void cleanOldMediaFiles() {
        // Runs on its own thread so onBind returns without waiting for disk work. The photo and
        // video folders also have their media-store rows removed.
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String basePath = Util.getMyFileSaveBasePath();
                        deleteOldFiles(retentionMillis, basePath + "/pttapkfile", false);            //应用程序保存目录
                        deleteOldFiles(retentionMillis, basePath + "/pttremarkaudio", false);        //备注语音保存目录
                        deleteOldFiles(retentionMillis, basePath + "/pttlog", false);                //日志保存目录
                        deleteOldFiles(retentionMillis, basePath + "/ptttakephoto", true);            //拍照功能保存目录
                        deleteOldFiles(retentionMillis, basePath + "/pttvideo", true);                //视频录制保存目录
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 删除指定目录中的过期文件
     *
     * @param dirPath  文件目录
     * @param maxAge   文件保留时长，=0时清除所有
     * @param isImages 是否为系统图片文件
     */
    private void deleteOldFiles(long maxAge, String dirPath, boolean isImages) {
        // A file is deleted when lastModified + maxAge < now. With maxAge of 7 days, a file last
        // changed 8 days ago is deleted and one changed 6 days ago is kept. A subdirectory is
        // emptied recursively only if it is itself older than maxAge, and deleting the directory
        // then succeeds only once it is empty.
        try {
            File dirFile = new File(dirPath);
            if (dirFile.exists() && dirFile.isDirectory()) {
                for (File file : dirFile.listFiles()) {
                    if (file.lastModified() + maxAge < System.currentTimeMillis()) {
                        if (file.isFile()) {
                            if (isImages) {
                                // Removes the media-store row whose DATA column equals the file's
                                // absolute path before deleting the file, so galleries keep no
                                // entry for it.
                                Uri uri = MediaStore.Files.getContentUri("external");
                                String where = MediaStore.MediaColumns.DATA + "=?";
                                getContentResolver().delete(uri, where, new String[]{file.getAbsolutePath()});
                            }
                            file.delete();
                        } else if (file.isDirectory()) {
                            deleteOldFiles(maxAge, file.getAbsolutePath(), isImages);
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("doDeleteMediaFile[" + dirPath + "] Error:" + ex.toString());
        }
    }


    /**
     * 心跳闹钟广播接收器
     */
    class HeartAlarmReceiver extends BroadcastReceiver {
        /**
         * Re-arming comes first so the heartbeat continues even if starting TCP or a listener
         * throws.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //重新注册闹钟
                registerHeartAlarm();
                //启动TCP通信
                PTTRunTime.getInstance().startTCP();
                //通知各闹钟监听服务
                notifyAlarmClockListeners();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 点击通知栏事件广播接收器
     */
    private class NotifyClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.evrelin.ptt.showmainactivity")) {
                //点击通知栏弹出框打开MainActivity
                showMainActivity();
            }
        }
    }

    /***********************
     * 巡逻处理线程代码块
     ***********************/
    public void wakeWaitingThreads() {
        // If an upload pass holds the lock, the caller blocks until the loop reaches its wait.
        // This notify then ends that wait at once and starts the next pass.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Each call starts a separate upload thread, and every such thread shares quit and lock.
     */
    private void startReportThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                quit = false;
                reportPatrolLogsLoop();
            }
        }).start();
    }

    private void stopReportThread() {
        quit = true;
    }

    /**
     * 循环执行上传数据库中未上传的执法巡查记录
     */
    private void reportPatrolLogsLoop() {
        // While a session is running, each pass uploads the unreported patrol logs first and then
        // the unreported media, then waits up to 60 s on lock. The wait sits in finally, so a
        // failed pass still pauses instead of spinning. An interrupt during the wait ends the loop
        // through the outer catch.
        try {
            while (!quit) {
                synchronized (lock) {
                    try {
                        if (SessionState.getInstance().isRunning()) {
                            //获取未上传的执法巡逻记录
                            List<PatrolLog> patrolLogs = com.evrelin.main.util.DBManager.getUnReportPatrolLog();
                            if (patrolLogs != null && patrolLogs.size() > 0) {
                                for (PatrolLog patrolLog : patrolLogs) {
                                    reportPatrolLog(patrolLog);
                                }
                            }
                            List<PatrolLogMedia> patrolLogMedias = com.evrelin.main.util.DBManager.getUnReportPatrolLogMedias();
                            if (patrolLogMedias != null && patrolLogMedias.size() > 0) {
                                for (PatrolLogMedia media : patrolLogMedias) {
                                    reportPatrolLogMedia(media);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogHelper.writeException("PTTService.doReportPatrolLogThread Error:", ex);
                    } finally {
                        lock.wait(60000);
                    }
                }
            }
            LogHelper.write("doReportPatrolLogThread Quit.");
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("PTTService.doReportPatrolLogThread Error:", ex);
        }
    }

    /**
     * 递交执法巡逻日志
     */
    private void reportPatrolLog(PatrolLog value) {
        // On success the server message is parsed as the server id (message "125" gives 125) and
        // the row is marked uploaded. A failed call or a message that does not parse leaves the
        // row unreported, so the next pass retries it.
        try {
            //递交巡逻日志到服务器
            ActionResult result = MainServiceClient.addPatrolLog(value);
            //更新该执法巡查的上传标志
            if (result.getResult()) {
                value.SetUploadResult(true);
                value.setServerID(Integer.parseInt(result.getMessage()));

                com.evrelin.main.util.DBManager.SavePatrolLogReportResult(value);
            } else {
                LogHelper.write("Report PatrolLog Fail.Mes=" + result.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("PTTService.doReportPatrolLog Error", ex);
        }
    }

    /**
     * 递交执法巡逻多媒体信息
     */
    private void reportPatrolLogMedia(PatrolLogMedia value) {
        // For every type but 3, a record whose local file is gone is deleted and never retried.
        // Type 0 uploads through the Activity-aware call and types 1 and 2 through the plain one;
        // on success the returned message replaces the local path. A failed upload returns early,
        // so the row is retried on the next pass. Other types go straight to saving the media
        // info.
        try {
            //文件不存在则删除此条记录
            if (value.getType() != 3 && !new File(value.getFileUri()).exists()) {
                com.evrelin.main.util.DBManager.deletePatrolLogMedia(value.GetID());
                return;
            }

            if (value.getType() == 0) {
                //上传文件到服务器
                SendResultPacket result = FileUploadSocket.uploadFile(activity, value.getFileUri(), true, null);
                if (result.getResult()) {
                    value.setFileUri(result.getMessage());
                } else {
                    LogHelper.write("上传巡逻日志文件失败：" + result.getMessage());
                    return;
                }
            } else if (value.getType() == 1 || value.getType() == 2) {
                //上传多媒体文件到服务器
                SendResultPacket result = FileUploadSocket.uploadFile(value.getFileUri(), null);
                if (result.getResult()) {
                    value.setFileUri(result.getMessage());
                } else {
                    LogHelper.write("上传巡逻日志文件失败：" + result.getMessage());
                    return;
                }
            }
            //保存多媒体文件信息到服务器
            ActionResult result = MainServiceClient.savePatrolLogMedia(value);
            //更新该执法巡查的上传标志
            if (result.getResult()) {
                value.SetUploadSuccess(true);
                com.evrelin.main.util.DBManager.SavePatrolLogMediaReportResult(value);
            } else {
                LogHelper.write("Report PatrolLogMedia Fail.Mes=" + result.getMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("PTTService.doReportPatrolLogMedia Error", ex);
        }
    }

    /***********************
     * 闹钟消息分发代码块
     ***********************/
    private void notifyAlarmClockListeners() {
        // Runs for every heartbeat, calling the listeners in the order they were added.
        for (AlarmClockFireListener listener : alarmClockListeners) {
            listener.onAlarmClockFire();
        }
    }

    /**
     * contains compares with equals, so adding the same listener twice keeps a single entry.
     */
    public void addOnAlarmClockFireListenser(AlarmClockFireListener value) {
        if (alarmClockListeners != null) {
            if (!alarmClockListeners.contains(value)) {
                alarmClockListeners.add(value);
            }
        }
    }

    public void removeOnAlarmClockFireListenser(AlarmClockFireListener value) {
        if (alarmClockListeners != null) {
            alarmClockListeners.remove(value);
        }
    }

    /***********************
     * 刷新分组显示内容处理事件
     ***********************/
    protected void notifyRefreshPersonCount() {
        // Only one listener is held here, as in the two notifiers below. Each setter replaces the
        // previous listener, and null clears it.
        if (refreshPersonCountListener != null) {
            refreshPersonCountListener.OnRefreshShowGroupPersonCount();
        }
    }

    public void setOnRefreshShowGroupPersonCountListener(OnRefreshShowGroupPersonCountListener value) {
        refreshPersonCountListener = value;
    }

    /***********************
     * 通知MainActivity切换分组处理事件
     ***********************/
    protected void notifyNeedActivityGroup(PTTGroup group) {
        if (needActivityGroupListener != null) {
            needActivityGroupListener.onNeedActivityGroup(group);
        }
    }

    public void setOnNeedActivityGroupListener(ActivityGroupListener value) {
        needActivityGroupListener = value;
    }

    /***********************
     * 通知MainActivity闪烁告示选项卡
     ***********************/
    protected boolean notifyNeedShowNewAlarmFlag() {
        // Returns false when no listener is set, telling the caller that the flag was not shown.
        if (newAlarmFlagListener != null) {
            newAlarmFlagListener.onNeedShowNewAlarmFlag();
            return true;
        }
        return false;
    }

    public void setOnNeedShowNewAlarmFlagListener(NewAlarmFlagListener value) {
        newAlarmFlagListener = value;
    }
}
