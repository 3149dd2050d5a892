/*
 * Turns numeric commands into updates for the talk screen: status text, the talk-time countdown,
 * the speak animation, group and location refreshes, and screen and vibration alerts on
 * disconnect. Callers use sendCommand, sendCommandWithText or sendCommandWithFlag. Each wraps a
 * code and one "msg" value in a Message and queues it, and handleMessage later reads both back on
 * this handler's looper thread. The constructor looks up views at once, so it must run after the
 * activity's layout is set. The wake lock field is the only state shared between methods, written
 * by wakeUpScreen and read by releaseWakeLock.
 */
package com.evrelin.main.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelin.main.util.AppDataStore;
import com.evrelin.util.LogHelper;

import evrelin.talkback.R;

/**
 * 作用：处理发言时对话权状态更新，UI界面动画更新等，消息提示等更新
 */
public class SpeekControlHandler extends Handler {
    private MainActivity activity;
    /**
     * Null until wakeUpScreen has run; each later call replaces it with a new lock.
     */
    private PowerManager.WakeLock wakeLock=null;
    /**
     * After construction this and speakDrawable refer to the same drawable, so receive and speak
     * calls act on one animation.
     */
    private AnimationDrawable receiveDrawable;
    private AnimationDrawable speakDrawable;

    public SpeekControlHandler(MainActivity activity){
        this.activity=activity;

        //隐藏对话时间显示更新
        TextView txtSpeekCount=(TextView)this.activity.findViewById(R.id.textViewspeektimecount);
        // The countdown starts hidden; code 2014 shows or hides it later.
        txtSpeekCount.setVisibility(View.INVISIBLE);

        // The main screen has one speak image, so both animations run on it.
        ImageView imageViewspeekanim=(ImageView)this.activity.findViewById(R.id.imageViewspeekanim);
        imageViewspeekanim.setBackgroundResource(R.drawable.audiorecordanim);
        // The cast holds only if the background just set is a frame animation.
        speakDrawable=(AnimationDrawable)imageViewspeekanim.getBackground();
        receiveDrawable=speakDrawable;
    }

    /*命令发送:常用的*/
    public void sendCommand(int command){
        // Sends an empty string, so a case that reads a boolean from "msg" gets false, as
        // Bundle.getBoolean returns its default on a type mismatch.
        sendCommandWithText(command, "");
    }
    public void sendCommandWithText(int command,String text){
        // Every message stores its value under the same key "msg", whatever its type.
        Message msg = new Message();
        msg.what = command;
        Bundle data = new Bundle();
        data.putString("msg", text);
        msg.setData(data);
        // This only queues the message, so it may be called from any thread; the work happens in
        // handleMessage on the thread whose looper this handler uses.
        this.sendMessage(msg);
    }
    public void sendCommandWithFlag(int command,boolean flag){
        Message msg = new Message();
        msg.what = command;
        Bundle data = new Bundle();
        data.putBoolean("msg", flag);
        msg.setData(data);
        this.sendMessage(msg);
    }
    @Override
    public void handleMessage(Message msg) {
        // Any exception in a case is logged and dropped, so one failed command does not stop later
        // messages from being handled.
        try {
            super.handleMessage(msg);

            Bundle data = msg.getData();
            // Codes with no case here are ignored.
            switch (msg.what) {
                case 2000: {//更新状态信息
                    String str = data.getString("msg");

                    TextView mTextViewStatus = (TextView)activity.findViewById(R.id.textViewspeekstatus);
                    mTextViewStatus.setText(str);

                    break;
                }
                case 2001:{//处理话权开始
                    // With flag true the receive animation is restarted first; since both fields
                    // hold one drawable, the speak restart then restarts the same animation again.
                    if(data.getBoolean("msg")) this.restartReceiveAnim();
                    this.restartSpeakAnim();
                    break;
                }
                case 2002:{//处理话权暂停
                    // With flag true the receive animation is reset first, then the shared
                    // drawable is reset again through the speak call.
                    if(data.getBoolean("msg")) this.resetReceiveAnim();
                    this.resetSpeakAnim();
                    break;
                }
                case 2004:{//话权空闲
                    // changeMonitorGroup runs before the status text is changed.
                    activity.changeMonitorGroup();

                    TextView txtViewStatus = (TextView)activity.findViewById(R.id.textViewspeekstatus);
                    txtViewStatus.setText("话权空闲");
                    txtViewStatus.setTextColor(Color.WHITE);

                    // Releases the lock left by wakeUpScreen only if it is still held.
                    releaseWakeLock();
                    break;
                }
                case 2005:{//与服务器断开连接
                    // Passing null clears the current group view.
                    activity.setCurrentGroupView(null);

                    TextView txtViewStatus = (TextView)activity.findViewById(R.id.textViewspeekstatus);
                    txtViewStatus.setText("与服务器断开连接");
                    txtViewStatus.setTextColor(Color.RED);

                    // The screen is woken and the phone vibrates for 100 ms so that the disconnect
                    // is noticed.
                    wakeUpScreen();
                    vibrate();
                    break;
                }
                case 2008:{
                    activity.refreshCurrGroupPersonCount();
                    break;
                }
                case 2009: {//更新对话倒计时
                    // "0" is used only if the key is absent; a value of "12" is shown as "12s".
                    String str=data.getString("msg","0");
                    TextView txtSpeekCount=(TextView)activity.findViewById(R.id.textViewspeektimecount);
                    txtSpeekCount.setText(str + "s");
                    break;
                }
                case 2014: {//是否隐藏对话倒计时
                    boolean bHide = data.getBoolean("msg");
                    TextView txtSpeekCount=(TextView)activity.findViewById(R.id.textViewspeektimecount);
                    // True hides the countdown without removing its space in the layout; false
                    // shows it.
                    txtSpeekCount.setVisibility(bHide?View.INVISIBLE:View.VISIBLE);
                    break;
                }
                case 2021: {
                    // Group and location refreshes are started from this handler's thread.
                    activity.getGroupService().refresh();
                    break;
                }
                case 2022: {
                    activity.getLocationService().refresh();
                    break;
                }
                case 2024:{
                    AppDataStore.notifyListeners();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("MainActivityHandler.handleMessage Error",ex);
        }
    }

    //唤醒锁定屏幕
    public void wakeUpScreen(){
        try{
            PowerManager pm=(PowerManager)activity.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on.
            wakeLock=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"EvrelinPttReloginWakelock");

            // Only when the screen is off is the lock acquired and released at once: the acquire
            // wakes the screen, and the lock is not left held.
            if(wakeLock!=null&&!pm.isScreenOn()) {
                wakeLock.acquire();
                wakeLock.release();
            }
        }catch(Exception ex){
            ex.printStackTrace();
            LogHelper.write("wakeuplock Error:"+ex.toString());
        }
    }
    //释放唤醒锁定屏幕
    private void releaseWakeLock(){
        try{
            // The isHeld check makes this a no-op when no lock exists or it is already released.
            if(wakeLock!=null&&wakeLock.isHeld()){
                wakeLock.release();
            }
        }catch(Exception ex){
            ex.printStackTrace();
            LogHelper.write("releasewakeuplock Error:"+ex.toString());
        }
    }
    //解锁屏幕
    public void unlockScreen(){
        try{
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
            // The keyguard is re-enabled and then disabled through this lock, leaving it disabled
            // when the method returns.
            kl.reenableKeyguard();
            kl.disableKeyguard();
        }catch(Exception ex){
            ex.printStackTrace();
            LogHelper.write("unlockScreen Error:"+ex.toString());
        }
    }

    //设置动画
    public void restartReceiveAnim(){
        // Stopping first matters because start does nothing on a running animation; with the stop
        // it always begins again from the first frame.
        this.receiveDrawable.stop();
        this.receiveDrawable.start();
    }
    public void resetReceiveAnim(){
        this.receiveDrawable.stop();
        // Shows the first frame as a still image.
        this.receiveDrawable.selectDrawable(0);
    }
    public void restartSpeakAnim(){
        this.speakDrawable.stop();
        this.speakDrawable.start();
    }
    public void resetSpeakAnim(){
        this.speakDrawable.stop();
        this.speakDrawable.selectDrawable(0);
    }
    //手机震动
    private void vibrate(){
        try{
            Vibrator vib=(Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
            // The null check covers devices with no vibrator service.
            if(vib!=null) vib.vibrate(100);
        }catch(Exception e){
            e.printStackTrace();
            LogHelper.write("SpeekControlHelper.vibrate Error:"+e.toString());
        }
    }
}
