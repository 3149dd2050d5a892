/*
 * Reflects the PTT audio stream's volume on the main screen's volume button, and forces that
 * stream to maximum when a headset is plugged in. The receiver is added by
 * registerSystemVolumeChangedReceiver and removed by the unregister method. Volume-change
 * broadcasts call setCurrentVolumeImage, which maps the current level onto one of eight images.
 */
package com.evrelin.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.widget.ImageButton;

import com.evrelin.core.AppConfig;
import com.evrelin.util.LogHelper;

import evrelin.talkback.R;

public class SysVolumeControlHelper {

	private AudioManager mAudioManager;
	private SystemVolumeChangedReceiver systemVolumeChangedReceiver;
	
	private MainActivity mmainActivity;
	/**
	 * Eight images, indexes 0 to 7; index 0 is shown only at zero volume.
	 */
	private int[] volumeimages = new int[]{R.mipmap.poc_volume0_normal,R.mipmap.poc_volume1_normal ,R.mipmap.poc_volume2_normal ,R.mipmap.poc_volume3_normal,R.mipmap.poc_volume4_normal,R.mipmap.poc_volume5_normal,R.mipmap.poc_volume6_normal,R.mipmap.poc_volume7_normal};

	    
	public SysVolumeControlHelper(MainActivity act){
		mmainActivity = act;
		mAudioManager = (AudioManager) mmainActivity.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * 注册系统音量改变事件监听
	 */
	public void registerSystemVolumeChangedReceiver() {
		systemVolumeChangedReceiver = new SystemVolumeChangedReceiver();
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		mIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
		mmainActivity.registerReceiver(systemVolumeChangedReceiver, mIntentFilter);
	}

	/**
	 * 取消注册系统音量改变事件监听
	 */
	public void unRegisterSystemVolumeChangedReceiver() {
		if(systemVolumeChangedReceiver != null) {
			mmainActivity.unregisterReceiver(systemVolumeChangedReceiver);
		}
	}
	
	/**
	 * 系统音量改变事件监听器
	 */
	private class SystemVolumeChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
			    setCurrentVolumeImage();
			}else if(intent.getAction().equals("android.intent.action.HEADSET_PLUG") && !isInitialStickyBroadcast()
					&& intent.getIntExtra("state", 0) == 1){
				// Runs only for a plug event (state 1) that is not the sticky broadcast delivered
				// at registration, so registering with a headset already plugged in leaves the
				// volume alone.
				int maxVolume = mAudioManager.getStreamMaxVolume(AppConfig.getPttAudioStreamType());//直接设置成最大音量
				mAudioManager.setStreamVolume(AppConfig.getPttAudioStreamType(),maxVolume,AudioManager.FLAG_SHOW_UI);
			}
		}
	}

	public void setCurrentVolumeImage(){
		try {
			if (mAudioManager == null)
				return;

			int maxVolume = mAudioManager.getStreamMaxVolume(AppConfig.getPttAudioStreamType());
			int currVolume = mAudioManager.getStreamVolume(AppConfig.getPttAudioStreamType());
			// Scales the volume to 0..7, rounding up, so any nonzero volume shows at least image
			// 1. With max 15, volume 1 gives ceil(0.47)=1, volume 8 gives ceil(3.73)=4, and volume
			// 15 gives 7.
			int iveolumeindex = (int) Math.ceil((double) (currVolume * (volumeimages.length - 1)) / maxVolume);
			// Clamps a volume above max. A max of 0 with nonzero volume gives Infinity, which
			// casts to Integer.MAX_VALUE and is clamped here to 7; 0/0 gives NaN, which casts to
			// 0.
			if (iveolumeindex >= volumeimages.length) {
				iveolumeindex = volumeimages.length - 1;
			}
			ImageButton imgbutton = (ImageButton) mmainActivity.findViewById(R.id.imageButtoneditvolume);
			imgbutton.setImageResource(volumeimages[iveolumeindex]);
		}catch (Exception e){
			e.printStackTrace();
			LogHelper.writeException("setCurrentVolumeImage errror", e);
		}
	}
}
