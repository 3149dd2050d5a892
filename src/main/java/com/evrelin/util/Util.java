/*
 * Static helpers for an Android app: device and network checks, date and duration formatting,
 * vibration and short sound cues, dialogs and toasts, hex and file-size formatting, app metadata
 * and MediaStore photo lookups. Sound playback shares one static SoundPool. initPttSoundPool must
 * fill it before any play method makes a sound, and the play methods address samples by IDs that
 * follow its load order. The looping incoming and warning sounds keep their stream IDs in static
 * fields so the matching stop methods can end them. On devices that DeviceChecks reports as
 * vibrate-only, each play method vibrates instead of playing.
 */
package com.evrelin.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrelin.main.support.device2.FeatureFlags;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.device2.StorageUtil;
import com.evrelin.main.support.AppContextHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import evrelin.talkback.R;

/**
 * Has no instance state: every field and method is static, so the sound pool, the stream IDs and
 * the toast are shared by all callers.
 */
public class Util {
    /**
     * long yyyy-MM-dd HH:mm:ss.SSS
     */
    public static final SimpleDateFormat DateFormat_yyyyMMddHHmmssSSS = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    /**
     * long yyyy-MM-dd HH:mm:ss
     */
    public static final SimpleDateFormat DateFormat_yyyyMMddHHmmss = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * long yyyy-MM-dd HH:mm
     */
    public static final SimpleDateFormat DateFormat_yyyyMMddHHmm = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm", Locale.CHINA);
    /**
     * long HH:mm
     */
    public static final SimpleDateFormat DateFormat_HHmm = new SimpleDateFormat(
            "HH:mm", Locale.CHINA);
    /**
     * 日期yyyy-MM-dd
     */
    public static final SimpleDateFormat DateFormat_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 日期yyyyMMdd
     */
    public static final SimpleDateFormat DateFormat_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");

    /**
     * Stays null until initPttSoundPool succeeds; while it is null, every play and stop method
     * skips playback without error.
     */
    private static SoundPool soundPool = null;
    /**
     * Stream ID of the looping incoming sound, with 0 meaning none is playing.
     * playPhoneIncomingSound sets it and stopPhoneIncomingSound resets it to 0.
     */
    private static int mphoneincomingplaystreamid = 0;
    /**
     * Stream ID of the looping warning sound, kept the same way by playwarningSound and
     * stopwarningSound.
     */
    private static int mwarningsoundplaystreamid = 0;

    // 小时
    private static long mOneHour = 60 * 60;
    /**
     * Together with mOneHour above, these are counts of seconds (3600 and 60) used by
     * formatTimeSpan. That method also uses mOneMinute as the number of minutes in an hour.
     */
    private static long mOneMinute = 60;
    /**
     * Single shared Toast, created on the first call to showToastMessage and reused by later
     * calls.
     */
    private static Toast mToast = null;


    /**
     * Returns "" when the lookup throws, for example when the permission is missing. Otherwise it
     * returns whatever getDeviceId gives, which can be null when no ID is available.
     */
    public static String getPhoneImei(Context ctx) {
        String imei = "";
        try {
            TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            imei = manager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.getPhoneImei Error", e);
        }
        return imei;
    }

    /**
     * Unlike getPhoneImei there is no try/catch, so a failing lookup throws to the caller. The log
     * writes "" in place of a null or empty serial.
     */
    public static String getSimSerialNumber(Context ctx) {
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String ssn = manager.getSimSerialNumber();
        LogHelper.write("get SimSerialNumber=" + (TextUtils.isEmpty(ssn) ? "" : ssn));
        return ssn;
    }

    /**
     * Returns false when there is no active network at all; otherwise it reports whether that
     * network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null) {
            return network.isConnected();
        }
        return false;
    }

    /**
     * True only for the MEDIA_MOUNTED state, so storage mounted read-only, or any other state,
     * gives false.
     */
    public static boolean isSdcardExit() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * Picks the volume path from StorageUtil only when FeatureFlags.useExtSdCard is set and that
     * storage is writable; otherwise it uses the primary external storage directory. Both branches
     * add the same sub-folder with no trailing slash.
     */
    public static String getMyFileSaveBasePath() {
        if (FeatureFlags.useExtSdCard && StorageUtil.isExternalWritable()) {
            return StorageUtil.getVolumePath(true) + "/zhdd";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/zhdd";
    }

    /**
     * A null LocationManager counts as disabled, so the method returns false instead of throwing.
     */
    public static boolean isGPSEnable(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Check if the active network is a Wifi network
     *
     * @param context
     * @return
     */
    public static boolean isWifiConnected(Context context) {
        // Only the type of the active network is compared with TYPE_WIFI; its connection state is
        // not checked here, and no active network gives false.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     *
     * 日期格式为yyyy-MM-dd字符串
     *
     * @param date
     * @return
     */
    public static String formatDate(long date) {
        // The millisecond timestamp goes through the shared yyyy-MM-dd formatter, which uses the
        // default locale and time zone, so 0 renders as the epoch date in the device's zone.
        return DateFormat_yyyy_MM_dd.format(new Date(date));
    }

    /**
     *
     * 日期格式为yyyy-MM-dd HH:mm:ss的字符串
     *
     * @param date
     * @return
     */
    public static String formatDateTime(long date) {
        // Uses the shared Locale.CHINA formatter with seconds precision; the overload below
        // formats a Date with that same formatter.
        return DateFormat_yyyyMMddHHmmss.format(new Date(date));
    }
    public static String formatDateTime(Date date) {
        return DateFormat_yyyyMMddHHmmss.format(date);
    }

    /**
     *
     * 获得当天日期字符串，格式yyyy-MM-dd
     *
     * @return
     */
    public static String getDate() {
        // Today's date in the device's time zone, formatted by formatDate.
        return formatDate(System.currentTimeMillis());
    }

    /**
     *
     * 获得日期和时间字符串，格式yyyy-MM-dd HH:mm:ss
     *
     * @return
     */
    public static String getDateTime() {
        return  formatDateTime(System.currentTimeMillis());
    }

    /**
     * Does nothing for a null context or a device without a vibrator. Otherwise it gives a single
     * 300 ms pulse, and any failure is only printed.
     */
    public static void vibrate(Context context) {
        if (context == null)
            return;
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pattern alternates wait and vibrate times in milliseconds: 100 off, 1000 on, 100 off,
     * 1000 on. mode is the repeat index passed to Vibrator, so -1 plays once and 0 repeats from
     * the start until vibrateCancel.
     */
    public static void vibrate(Context con, int mode) {
        try {
            Vibrator vib = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {100, 1000, 100, 1000};
            vib.vibrate(pattern, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeat index 0 makes this 300 ms off, 2000 ms on cycle run until vibrateCancel is called.
     */
    public static void vibrateLoop(Context con) {
        try {
            Vibrator vib = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {300, 2000, 300, 2000};
            vib.vibrate(pattern, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any vibration this app started, including the repeating patterns from vibrate(con,
     * mode) and vibrateLoop.
     */
    public static void vibrateCancel(Context con) {
        try {
            Vibrator vib = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
            vib.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Safe to call repeatedly, because an existing pool returns at once. The nine load calls must
     * keep this order, since the play methods use IDs 1 to 9 in the same order: 1 incoming, 2
     * warning, 3 message and so on through 9 video record stop. Loading is asynchronous, so a play
     * right after this call may return 0.
     */
    public static void initPttSoundPool(Context context) {
        try {
            if (soundPool != null) {
                return;
            }
            // The pool holds up to 9 streams at once. It plays on the voice-call stream when
            // DeviceChecks.isV2002Compatible() is true and on the music stream otherwise, which
            // decides which volume control affects these sounds.
            soundPool = new SoundPool(9, DeviceChecks.isV2002Compatible() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC, 10);
            soundPool.load(context, R.raw.ptt_incoming, 1);
            soundPool.load(context, R.raw.warning1, 1);
            soundPool.load(context, R.raw.recvmessage, 1);
            soundPool.load(context, R.raw.paizhao, 1);
            soundPool.load(context, R.raw.scan_di, 1);
            soundPool.load(context, R.raw.hcjc, 1);
            soundPool.load(context, R.raw.rfidread, 1);
            soundPool.load(context, R.raw.videorecordstart, 1);
            soundPool.load(context, R.raw.videorecordstop, 1);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("MainActivityHandler.initPttSoundPool Error:" + e.toString());
        }
    }

    /**
     * Starts sample 1 looping forever (loop -1) only when no incoming stream is recorded. Repeated
     * calls therefore never stack copies. A failed play returns 0, which leaves the guard open so
     * a later call can retry.
     */
    public static void playPhoneIncomingSound(){
        try {
            if (DeviceChecks.isVibrateOnlyDevice()) {
                vibrate(AppContextHolder.getInstance().getAppContext());
                return;
            }
            if (soundPool != null) {
                if (mphoneincomingplaystreamid <= 0) {
                    mphoneincomingplaystreamid = soundPool.play(1, 1.0f, 1.0f, 0, -1, 1.0f);
                    LogHelper.write("playPhoneIncomingSound!ID="+mphoneincomingplaystreamid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.playPhoneIncomingSound Error", e);
        }
    }

    /**
     * Stops whatever stream ID is stored, even 0, and then resets it to 0 so the next
     * playPhoneIncomingSound can start again. The old ID is copied first only so it can be logged.
     */
    public static void stopPhoneIncomingSound() {
        try {
            if (soundPool != null) {
                    int streamId = mphoneincomingplaystreamid;
                    soundPool.stop(mphoneincomingplaystreamid);
                    mphoneincomingplaystreamid=0;
                    LogHelper.write("stopPhoneIncomingSound!ID="+streamId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.stopPhoneIncomingSound Error", e);
        }
    }

    /**
     * Same guard as the incoming sound but for sample 2: it loops until stopwarningSound and does
     * not restart while a stream ID is stored.
     */
    public static void playwarningSound(){
        try {
            if (DeviceChecks.isVibrateOnlyDevice()) {
                vibrate(AppContextHolder.getInstance().getAppContext());
                return;
            }
            if (soundPool != null) {
                if (mwarningsoundplaystreamid <= 0) {
                    mwarningsoundplaystreamid  = soundPool.play(2, 1.0f, 1.0f, 0, -1, 1.0f);
                    LogHelper.write("playwarningSound!ID="+mwarningsoundplaystreamid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.playwarningSound Error", e);
        }
    }

    /**
     * Clears mwarningsoundplaystreamid after stopping, which re-arms playwarningSound.
     */
    public static void stopwarningSound() {
        try {
            if (soundPool != null) {
                int streamId = mwarningsoundplaystreamid;
                soundPool.stop(mwarningsoundplaystreamid);
                mwarningsoundplaystreamid=0;
                LogHelper.write("stopPhoneIncomingSound!ID="+streamId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.stopwarningSound Error", e);
        }
    }

    /**
     * Plays sample 3 once (loop 0). No stream ID is kept, so this cue can't be stopped early and
     * overlapping calls each play.
     */
    public static void playNewMessageSound() {
        try {
            if (DeviceChecks.isVibrateOnlyDevice()) {
                vibrate(AppContextHolder.getInstance().getAppContext());
                return;
            }
            if (soundPool != null) {
                soundPool.play(3, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.playNewMessageSound Error", e);
        }
    }

    /**
     * One-shot play of sample 4, the fourth sound loaded by initPttSoundPool.
     */
    public static void playPaiZhaoSound() {
        try {
            if (DeviceChecks.isVibrateOnlyDevice()) {
                vibrate(AppContextHolder.getInstance().getAppContext());
                return;
            }
            if (soundPool != null) {
                soundPool.play(4, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.playPaiZhaoSound Error", e);
        }
    }
    /**
     * One-shot play of sample 5.
     */
    public static void playScanDiSound() {
        try {
            if (DeviceChecks.isVibrateOnlyDevice()) {
                vibrate(AppContextHolder.getInstance().getAppContext());
                return;
            }
            if (soundPool != null) {
                soundPool.play(5, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.playScanDiSound Error", e);
        }
    }

    /**
     * One-shot play of sample 6.
     */
    public static void playHuanCheAlarmSound() {
        try {
            if (DeviceChecks.isVibrateOnlyDevice()) {
                vibrate(AppContextHolder.getInstance().getAppContext());
                return;
            }
            if (soundPool != null) {
                soundPool.play(6, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.playScanDiSound Error", e);
        }
    }

    /**
     * One-shot play of sample 7.
     */
    public static void playRfidReadSound() {
        try {
            if (DeviceChecks.isVibrateOnlyDevice()) {
                vibrate(AppContextHolder.getInstance().getAppContext());
                return;
            }
            if (soundPool != null) {
                soundPool.play(7, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.playScanDiSound Error", e);
        }
    }

    /**
     * One-shot play of sample 8.
     */
    public static void playVideoRecordStartSound() {
        try {
            if (DeviceChecks.isVibrateOnlyDevice()) {
                vibrate(AppContextHolder.getInstance().getAppContext());
                return;
            }
            if (soundPool != null) {
                soundPool.play(8, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.playVideoRecordStartSound Error", e);
        }
    }

    /**
     * One-shot play of sample 9, the last sample loaded.
     */
    public static void playVideoRecordStopSound() {
        try {
            if (DeviceChecks.isVibrateOnlyDevice()) {
                vibrate(AppContextHolder.getInstance().getAppContext());
                return;
            }
            if (soundPool != null) {
                soundPool.play(9, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.playVideoRecordStopSound Error", e);
        }
    }

    /**
     * Checks the camera by opening the default camera and releasing it at once. The result is true
     * only when open returned a non-null camera; an exception, or null on a device without a
     * default camera, gives false. The camera is always released before returning.
     */
    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try
        {
            mCamera = Camera.open();
        }
        catch(Exception e)
        {
            try {
                e.printStackTrace();
                LogHelper.writeException("Util.isCameraCanUse.Camera.open() Error:", e);
            } catch (Exception ex) {
                ex.printStackTrace();
                LogHelper.writeException("Util.isCameraCanUse Error:", ex);
            }
            canUse = false;
        }

        // This block settles the result again from mCamera alone, so it also covers open returning
        // null without throwing.
        try {
            if(mCamera != null)
            {
                canUse = true;
                mCamera.release();
            }else{
                canUse = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("Util.isCameraCanUse Error:", e);
            canUse = false;
        }
        return canUse;
    }

    /**
     * Probes the camera the same way as isCameraCanUse, but when it fails it shows a
     * non-cancelable dialog whose only button opens the system security settings. It returns the
     * probe result without waiting for the user.
     */
    public static boolean isCameraHasPermission(final Context context) {
        boolean canUse = true;
        Camera mCamera = null;
        try
        {
            mCamera = Camera.open();
        }
        catch(Exception e)
        {
            canUse = false;
        }

        if(mCamera == null) {
            canUse = false;
        }else{
            canUse = true;
        }
        if(mCamera != null)
             mCamera.release();
        if(canUse == false)
        {
            // The dialog body comes from the securitysetingflag layout, inflated with the caller's
            // context.
            View view = View.inflate(context, R.layout.securitysetingflag, null);
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("系统权限被禁用").setIcon(android.R.drawable.ic_delete)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog,
                                            int which) {
                            // The listener gets the Context from the positive button's tag instead
                            // of capturing it. That tag is set only after show(), so the button
                            // must not be clicked before those lines run.
                            Context ctx = (Context) ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getTag();
                            Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                            ctx.startActivity(intent);
                        }
                    }).show();
            // getButton returns the button only once the dialog has been shown, which is why the
            // tag and text size are set after show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(context);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(24);

            LogHelper.write("检测到PTT没有被授予使用摄像头权限。");
        }
        return canUse;
    }
    /**
     * 以x:x:x格式化时间段<br>
     * 将整数转换为时、分、秒
     *
     * @param totalSeconds
     *            秒
     * @return 格式化后的字符串
     */
    public static String formatTimeSpan(long totalSeconds, boolean center) {
        // Splits a count of seconds into hours, minutes within the hour and leftover seconds, each
        // padded to two digits. For example, 3725 gives hour 1, minute 62 - 60 = 2 and second 5,
        // which is "01:02:05". The hour part appears only when center is true or hour > 0, so 125
        // gives "02:05", or "00:02:05" with center.
        long hour = totalSeconds / mOneHour;
        long minute = (totalSeconds / mOneMinute) - (hour * mOneMinute);
        long second = totalSeconds - (hour * mOneHour) - (minute * mOneMinute);
        String h = "";
        if (center || hour > 0) {
            h = String.format("%02d", hour) + ":";
        }
        String m = String.format("%02d", minute);
        String s = String.format("%02d", second);
        return h + m + ":" + s;
    }
    /**
     * Hides the hour field whenever it is zero.
     */
    public static String formatTimeSpan(long totalSeconds) {
        return formatTimeSpan(totalSeconds, false);
    }



    /**
     * 显示操作成功提示框
     *
     * @param context
     * @param message
     */
    public static Dialog showSuccessDialog(Context context, String message, boolean cancelable) {
        // One OK-style button with no listener, so a click only dismisses the dialog. The empty
        // negative text means no second button. The star icon marks success.
        return showMessageDialog(context, message, "确定", null, "", null, cancelable, android.R.drawable.btn_star_big_on);
    }

    /**
     * 显示操作失败提示框
     *
     * @param context
     * @param message
     */
    public static Dialog showFailDialog(Context context, String message, boolean cancelable) {
        // Same as showSuccessDialog except for the delete icon.
        return showMessageDialog(context, message, "确定", null, "", null, cancelable, android.R.drawable.ic_delete);
    }

    /**
     * 显示系统消息提示框
     *
     * @param context
     * @param message
     */
    public static Dialog showMessageDialog(Context context, String message, boolean cancelable) {
        // Uses the default warning icon through the seven-argument overload.
        return showMessageDialog(context, message, "确定", null, "", null, cancelable);
    }

    /**
     * 显示系统消息提示框
     *
     * @param context
     * @param message
     */
    public static Dialog showMessageDialog(Context context, String message, String positiveButtonText,
                                           DialogInterface.OnClickListener positiveListener, String negativeButtonText, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        // Adds the system warning icon and forwards everything else unchanged.
        return showMessageDialog(context, message, positiveButtonText, positiveListener, negativeButtonText, negativeListener, cancelable, android.R.drawable.stat_sys_warning);
    }

    /**
     * 显示系统消息提示框
     *
     * @param context
     * @param message
     */
    public static Dialog showMessageDialog(Context context, String message, String positiveButtonText,
                                           DialogInterface.OnClickListener positiveListener, String negativeButtonText, DialogInterface.OnClickListener negativeListener, boolean cancelable, int icon) {
        // The title is fixed for every dialog built here; only the message, buttons, cancelability
        // and icon vary.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(
                "系统消息").setIcon(icon)
                .setMessage(message)
                .setCancelable(cancelable);
        // A button is added only when its text is non-empty, so passing "" or null for a label
        // leaves that button off.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, positiveListener);
        }
        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, negativeListener);
        }
        Dialog dig = builder.create();
        Window window = dig.getWindow();
        // Except on devices DeviceChecks reports as T80, the window becomes an overlay so the
        // dialog can appear over other apps or without an Activity context. From Android O,
        // TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT for app windows. Either type needs
        // the overlay permission, or show() fails.
        if (!DeviceChecks.isT80Device()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        // Returns the dialog already shown so callers can dismiss it later.
        dig.show();
        return dig;
    }

    /**
     * 显示Toast，若已经有Toast在显示，会立即改变显示内容
     *
     * @param context
     * @param message
     */
    public static void showToastMessage(Context context, String message) {
        // The toast is created from the application context so it doesn't hold an Activity. Later
        // calls reuse it and only change the text, so quick successive messages replace each other
        // instead of queuing.
        if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        }
        mToast.setText(message);
        mToast.show();
    }

    /**
     * Lookup of the sixteen uppercase hex digits, indexed by a 4-bit value.
     */
    final static String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
            "9", "A", "B", "C", "D", "E", "F" };

    /**
     * Two uppercase hex digits per byte, high nibble first. null or empty input gives "". The &
     * 0xff keeps negative bytes from sign-extending: (byte)0xA0 becomes 160, giving "A" and "0",
     * and with 0x1F before it the result is "1FA0".
     */
    public static String ByteArrayToHexString(byte[] ba) {
        String t = "";
        int i;
        if (ba != null) {
            for (i = 0; i < ba.length; i++) {
                int value = ba[i] & 0xff;
                t += hex[value >> 4 & 0xf];
                t += hex[value & 0xf];
            }
        }
        return t;
    }

    /**
     * Joins brand and model with an underscore, for example BRAND a and MODEL b give "a_b".
     */
    public static String getPhoneModel() {
        return getDeviceBrand() + "_" + getSystemModel();
    }

    public static String getSystemModel() {
        try {
            return Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getDeviceBrand() {
        try {
            return Build.BRAND;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * These are doubles, so the divisions in getFileSize keep fractions instead of truncating.
     */
    private static double GB = 1024 * 1024 * 1024;// 定义GB的计算常量
    private static double MB = 1024 * 1024;// 定义MB的计算常量
    private static double KB = 1024;// 定义KB的计算常量
    /**
     * Always prints two decimal places; every value reaching it is at least 1, so there is no
     * leading-zero case.
     */
    private static DecimalFormat numberdf = new DecimalFormat("#.00");

    /**
     * Picks the largest unit the size reaches and divides by it. For example, 1536 is at least KB
     * but below MB, so 1536 / 1024 = 1.5 prints as "1.50K". Sizes under 1024, including zero and
     * negative values, are printed whole with "B", for example "500B".
     */
    public static String getFileSize(long size) {
        try {
            if (size >= GB) {
                return new StringBuilder().append(numberdf.format(size / GB)).append("G").toString();
            } else if (size >= MB) {
                return new StringBuilder().append(numberdf.format(size / MB)).append("M").toString();
            } else if (size >= KB) {
                return new StringBuilder().append(numberdf.format(size / KB)).append("K").toString();
            } else
                return String.valueOf(size)+"B";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
    /**
     * 根据手机分辨率从 dp 的单位 转成为 px(像素)
     *
     * @param context  上下文
     * @param dip 主要是DIP或DIPS后指单位
     */
    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which is 5 px, where truncation
        // alone would give 4.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * Copies the list by serializing it to bytes and reading it back, so the copy shares no
     * objects with src. The list and every element must be Serializable, or writeObject throws
     * NotSerializableException.
     */
    public static <T> List<T> deepCopy(List<T> src) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(byteOut);
        out.writeObject(src);

        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
        ObjectInputStream in = new ObjectInputStream(byteIn);
        @SuppressWarnings("unchecked")
        List<T> dest = (List<T>) in.readObject();
        byteIn.close();
        byteOut.close();
        out.close();
        in.close();

        return dest;
    }

    public static void viewPic(Context context, String fileName) {

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.parse("file://" + fileName), "image/*");

        context.startActivity(intent);
    }

    public static void viewMedia(Context context, String fileName) {
        // Same as viewPic, but it declares the file as video/mp4 whatever the file actually holds.
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.parse("file://" + fileName), "video/mp4");

        context.startActivity(intent);
    }

    public static String getAppName(Context context) {
        try {
            // Resolves the label through its resource ID. A label with no resource, where labelRes
            // is 0, makes getString throw, and the catch then returns "".
            int labelRes = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
        return "";
    }

    public static int getAppIcon(Context context) {
        try {
            // Returns the icon resource ID, or 0 when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
        return 0;
    }

    public static String getVersionName(Context context) {
        try {
            // Returns "" on failure, so callers can't tell a failed lookup from an empty version
            // name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
        return "";
    }

    public static int getLastPhotoID(Context context){
        try {
            ContentResolver cr = context.getContentResolver();
            final String _ID = MediaStore.Images.Media._ID;
            final String IMAGE_DATA = MediaStore.Images.Media.DATA;
            // Only JPEG and PNG rows are queried, newest ID first, so the first row holds the
            // largest image ID.
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { _ID, IMAGE_DATA },
                    MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                    new String[] { "image/jpeg", "image/png" }, _ID + " DESC");

            try {
                // Returns on the first row, so the loop acts as a single if. No rows, a null
                // cursor or any exception all give 0.
                while (cursor.moveToNext()) {
                    return cursor.getInt(cursor.getColumnIndex(_ID));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
        return 0;
    }
    // 删除lastID之后新增的第一张图片（strfileName指向的图片除外）
    public static void deleteLastTakePhoto(Context context, int lastID, String strfileName ) {
        try {
            if (lastID <= 0)
                return;
            ContentResolver cr = context.getContentResolver();
            final String _ID = MediaStore.Images.Media._ID;
            final String IMAGE_DATA = MediaStore.Images.Media.DATA;
            // Ascending _ID order makes the first row the oldest JPEG or PNG added after lastID.
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { _ID, IMAGE_DATA },
                    _ID + ">? AND ("+ MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?)",
                    new String[] {String.valueOf(lastID),"image/jpeg", "image/png" }, _ID);

            try {
                // At most one row is acted on. The delete also requires the row's data path to
                // differ from strfileName, so if that first newer row is the kept file, nothing is
                // deleted and the method still returns. A null strfileName is compared as the text
                // "null".
                while (cursor.moveToNext()) {
                    int lastid = cursor.getInt(cursor.getColumnIndex(_ID));
                    ContentResolver contentResolver = context.getContentResolver();

                    String sWhere = _ID + "=? AND "
                            + IMAGE_DATA + "!=?";
                    contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sWhere,
                            new String[] { String.valueOf(lastid), String.valueOf(strfileName) });
                    return;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
    }
    /**
     * True when a wired headset is reported or the Bluetooth HEADSET profile is connected. A
     * device with no Bluetooth adapter counts only the wired check, and a null AudioManager gives
     * false.
     */
    public static boolean isHeadSetPlug(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(mAudioManager == null)
            return false;
        boolean isWiredHeadsetOn = mAudioManager.isWiredHeadsetOn();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isBluetoothA2dpOn = bluetoothAdapter != null && (BluetoothAdapter.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET));
        if (isWiredHeadsetOn || isBluetoothA2dpOn) {
            return true;
        }
        else
            return false;
    }

}
