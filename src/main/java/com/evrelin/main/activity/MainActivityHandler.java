/*
 * Runs main-screen UI updates on the thread that owns this Handler. Other code sends a command
 * code with an optional string or boolean in a Bundle. handleMessage switches on that code to
 * update the speak status text, the speak-time counter, the speak animation, group state, and
 * weather and earthquake info. Connection changes also affect the device: a disconnect wakes the
 * screen and vibrates, and a reconnect releases the wake lock. The constructor looks up views on
 * MainActivity, so the activity's layout must already be set.
 */
package com.evrelin.main.activity;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelin.main.util.Util;
import com.evrelin.util.LogHelper;

import evrelin.talkback.R;

public class MainActivityHandler extends Handler {

	/**
	 * Command codes for the what field; codes with no case in handleMessage, such as
	 * CMD_SPEEKTIMEOUT, are delivered but do nothing.
	 */
	public static final int CMD_SPEEKINFOCHANGED=2000;
	public static final int CMD_STARTSPEEKANIM=2001;
	public static final int CMD_STOTSPEEKANIM=2002;
	public static final int CMD_SERVERCONNECTED=2004;
	public static final int CMD_SERVERDISCONNECT=2005;
	public static final int CMD_REFRESHGROUPPERSONCOUNT=2008;
	public static final int CMD_SHOWSPEEKTIMECOUNT=2009;
	public static final int CMD_SPEEKTIMEOUT=2010;
	public static final int CMD_SHOWNewTempGroupDAILDIALOG=2011;
	public static final int CMD_STARTACTIVEGROUPTASK=2012;
	public static final int CMD_SHOWGROUPDELETENOTIFYDIALOG=2013;
	public static final int CMD_SetTextViewSpeekTimeVisibility=2014;
	public static final int CMD_ShowMissedCallCount=2015;
	public static final int CMD_ShowUnOverWorkPlanCount=2016;
	public static final int CMD_ShowRequestUploadVideoDialog=2017;
	public static final int CMD_SHOWVIDEOCHATREQUESTDIALOG=2018;
	public static final int CMD_StartUploadVideoOnBack=2019;
	public static final int CMD_ShowNewMessageCount=2020;
	public static final int CMD_ShowWeatherInfo=2021;
	public static final int CMD_ShowEarthQuakeInfo=2022;
	public static final int CMD_CancelVIDEOCHATREQUESTDIALOG=2023;

	public static final int CMD_MACHINETOOL_TASK_REFRESH=2024;
	
	public static final int CMD_SHOWNEWALARMFLAG=2007;

	/**
	 * Bundle key shared by every sendMessage overload and every read in handleMessage.
	 */
	private static final String MESSAGE_KEY_MSG = "msg";

	private PowerManager.WakeLock mwakeLock = null;

	private MainActivity mmainActivity;
	public MainActivityHandler(MainActivity act){
		this.mmainActivity = act;

		TextView textViewspeektimecount=(TextView)this.mmainActivity.findViewById(R.id.textViewspeektimecount);
		textViewspeektimecount.setVisibility(TextView.INVISIBLE);

		// The main screen has one speak image and no speak button, so both animations run on it.
		ImageView imageViewspeekanim=(ImageView)this.mmainActivity.findViewById(R.id.imageViewspeekanim);
		imageViewspeekanim.setBackgroundResource(R.drawable.audiorecordanim);
		imgspeekanimdraw=(AnimationDrawable)imageViewspeekanim.getBackground();
		btnspeekanimdraw=imgspeekanimdraw;
	}
	
	/**
	 * Sends an empty string, so cases that read a string see "" rather than their getString
	 * default.
	 */
	public void sendMessage(int commd){
		sendMessage(commd, "");
	}

	/**
	 * Wraps the text under the shared key; this.sendMessage(message) resolves to
	 * Handler.sendMessage(Message), not back to these overloads.
	 */
	public void sendMessage(int commd,String msg){
		Message message = new Message();
		message.what = commd;
		Bundle bundle = new Bundle();
		bundle.putString(MESSAGE_KEY_MSG, msg);
		message.setData(bundle);
		this.sendMessage(message);
	}
	
	/**
	 * Boolean variant for the animation and speak-time visibility cases; if those codes go through
	 * the string overload, getBoolean returns false because the key holds a String.
	 */
	public void sendMessage(int commd,boolean msg){
		Message message = new Message();
		message.what = commd;
		Bundle bundle = new Bundle();
		bundle.putBoolean(MESSAGE_KEY_MSG, msg);
		message.setData(bundle);
		this.sendMessage(message);
	}

	@Override
	public void handleMessage(Message msg) {
		// Any exception from a case is logged and swallowed, so a failing update does not
		// propagate out of the message loop.
		try {
			super.handleMessage(msg);
			
			Bundle mbundle = msg.getData();
			String message = "";
			switch (msg.what) {
				case MainActivityHandler.CMD_SPEEKINFOCHANGED:{//语音信息改变
					message = mbundle.getString(MESSAGE_KEY_MSG);
					TextView tv = (TextView)mmainActivity.findViewById(R.id.textViewspeekstatus);
					tv.setText(message);
					break;
				}
				case MainActivityHandler.CMD_STARTSPEEKANIM:{
					// Both animation fields point at the same AnimationDrawable, so with isself
					// true the drawable is stopped and restarted twice; with false it is restarted
					// once.
					boolean isself = mbundle.getBoolean(MESSAGE_KEY_MSG);
					if(isself){
						startBtnSpeekAnim();
					}
					startImageSpeekAnim();
					break;
				}
				case MainActivityHandler.CMD_STOTSPEEKANIM:{
					boolean isself = mbundle.getBoolean(MESSAGE_KEY_MSG);
					if(isself){
						stopBtnSpeekAnim();
					}
					stopImageSpeekAnim();
					break;
				}
				case MainActivityHandler.CMD_REFRESHGROUPPERSONCOUNT:{
					mmainActivity.refreshCurrGroupPersonCount();
					break;
				}
				case MainActivityHandler.CMD_SHOWSPEEKTIMECOUNT:{
					// Falls back to "0" only when the bundle has no string under the key; for
					// example, "12" is shown as "12s".
					message = mbundle.getString(MESSAGE_KEY_MSG,"0");
					TextView tv = (TextView)mmainActivity.findViewById(R.id.textViewspeektimecount);
					tv.setText(message+"s");
					break;
				}
				case MainActivityHandler.CMD_SERVERCONNECTED:{//已连接
					mmainActivity.activeDefaultPTTGroup();
					TextView tvspeekstatus = (TextView)mmainActivity.findViewById(R.id.textViewspeekstatus);
					tvspeekstatus.setText("话权空闲");
					tvspeekstatus.setTextColor(Color.WHITE);
					// Undoes the wake-up done on disconnect; the release happens only if the lock
					// is still held.
					releasewakeuplock();
					break;
				}
				case MainActivityHandler.CMD_SERVERDISCONNECT:{//服务器连接断开
					// Clears the current group before showing the red disconnect text; on
					// reconnect the default group is activated again.
					mmainActivity.setCurrentGroup(null);
					TextView tvspeekstatus = (TextView)mmainActivity.findViewById(R.id.textViewspeekstatus);
					tvspeekstatus.setText("与服务器断开连接");
					tvspeekstatus.setTextColor(Color.RED);
					wakeuplock();
					vibrate();
					break;
				}
				case MainActivityHandler.CMD_SetTextViewSpeekTimeVisibility:{
					boolean isSpeeking = mbundle.getBoolean(MESSAGE_KEY_MSG);
					TextView textViewspeektimecount=(TextView)this.mmainActivity.findViewById(R.id.textViewspeektimecount);
					// Inverted mapping: true hides the counter (INVISIBLE keeps its space) and
					// false shows it.
					textViewspeektimecount.setVisibility(isSpeeking? TextView.INVISIBLE:TextView.VISIBLE);
					break;
				}
				case MainActivityHandler.CMD_MACHINETOOL_TASK_REFRESH:{
					Util.performMachineToolTaskHandler();
					break;
				}
				case MainActivityHandler.CMD_ShowWeatherInfo:{
					mmainActivity.getWeatherHelper().showWeatherInfo();
					break;
				}
				case MainActivityHandler.CMD_ShowEarthQuakeInfo:{
					mmainActivity.getEarthQuakeHelper().showNextEarthQuake();
					break;
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("MainActivityHandler.handleMessage Error", ex);
		}
	}

	public void wakeuplock(){
		try {
			PowerManager  pm = (PowerManager) mmainActivity.getSystemService(Context.POWER_SERVICE);
			// A new lock replaces mwakeLock on each call. ACQUIRE_CAUSES_WAKEUP turns the screen
			// on at acquire, and the lock is acquired only when the screen is off.
			this.mwakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "EvrelinPttReloginWakelock");
			if(this.mwakeLock!=null && !pm.isScreenOn()){
				// Acquire and then release at once: the flag wakes the screen, and the lock is not
				// left held afterwards.
				this.mwakeLock.acquire();
				this.mwakeLock.release();
			}
		}catch (Exception e){
			e.printStackTrace();
			LogHelper.write("wakeuplock Error:"+e.toString());
		}
	}

	private void releasewakeuplock(){
		try {
			// The isHeld check avoids the exception raised when releasing a wake lock that is not
			// held; null means wakeuplock never created one.
			if(this.mwakeLock!=null && this.mwakeLock.isHeld()){
				this.mwakeLock.release();
			}
		}catch (Exception e){
			e.printStackTrace();
			LogHelper.write("releasewakeuplock Error:"+e.toString());
		}
	}

	public void unlockScreen(){
		try{
			//获取键盘锁管理器对象
			KeyguardManager keyguardManager = (KeyguardManager) mmainActivity.getSystemService(Context.KEYGUARD_SERVICE);
			// A new KeyguardLock is created on each call and not stored, so nothing here
			// re-enables the keyguard later.
			KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("unLock");
			//重新启用锁屏
			lock.reenableKeyguard();
			//解锁
			lock.disableKeyguard();
		}catch (Exception e){
			e.printStackTrace();
			LogHelper.write("unlockScreen Error:"+e.toString());
		}
	}
	
	//发言状态变为发言时，启动相关的动画
	private AnimationDrawable btnspeekanimdraw;
	public void startBtnSpeekAnim(){
		// AnimationDrawable.start does nothing while the animation is running, so stopping first
		// makes each call restart it from the beginning.
		btnspeekanimdraw.stop();
		btnspeekanimdraw.start();
	}

	//发言状态变为空闲时，停止相关的动画
	public void stopBtnSpeekAnim(){
		btnspeekanimdraw.stop();
		// Selecting frame 0 leaves the idle image the same every time, rather than frozen on
		// whichever frame was showing.
		btnspeekanimdraw.selectDrawable(0);
	}
	
	private AnimationDrawable imgspeekanimdraw;
	public void startImageSpeekAnim(){
		imgspeekanimdraw.stop();
		imgspeekanimdraw.start();
	}

	//发言状态变为空闲时，停止相关的动画
	public void stopImageSpeekAnim(){
		imgspeekanimdraw.stop();
		imgspeekanimdraw.selectDrawable(0);
	}

	private void vibrate(){
		try {
			Vibrator vibrator = (Vibrator)mmainActivity.getSystemService(Service.VIBRATOR_SERVICE);
			if(vibrator!=null) {
				// A single 100 ms pulse; a null vibrator service is skipped.
				vibrator.vibrate(100);
			}
		}catch (Exception e){
			e.printStackTrace();
			LogHelper.write("SpeekControlHelper.vibrate Error:"+e.toString());
		}
	}
	
}
