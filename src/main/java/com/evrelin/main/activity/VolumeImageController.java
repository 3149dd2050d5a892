/*
 * Keeps the volume button's image in step with the volume of the stream that AppConfig names for
 * talk audio. After registerVolumeReceiver, each volume-change broadcast redraws the image, and
 * plugging in a headset raises that stream to its maximum with the system volume panel shown.
 * unregisterVolumeReceiver undoes the registration and does nothing if it never happened.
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

/**
 * 作用：系统音量调节插件，负责调整图片
 */
public class VolumeImageController {
    /**
     * Eight images, from index 0 for silence to 7 for full volume. The array length sets the scale
     * used in updateVolumeImage.
     */
    private int[] volumeImages = { R.mipmap.poc_volume0_normal,
            R.mipmap.poc_volume1_normal, R.mipmap.poc_volume2_normal,
            R.mipmap.poc_volume3_normal, R.mipmap.poc_volume4_normal,
            R.mipmap.poc_volume5_normal, R.mipmap.poc_volume6_normal,
            R.mipmap.poc_volume7_normal };

    private MainActivity activity;
    private AudioManager audioManager;

    public VolumeImageController(MainActivity activity){
        this.activity=activity;
        this.audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /*************************自定义的音量更改广播接收处理器,初始化及更新**********************************/
    private VolumeChangeReceiver volumeReceiver;
    private class VolumeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                updateVolumeImage();
            } else if (intent.getAction().equals("android.intent.action.HEADSET_PLUG") && !isInitialStickyBroadcast()
                    && intent.getIntExtra("state", 0) == 1) {
                // Reached only for a real plug-in (state 1) and not for the sticky broadcast
                // replayed at registration, so registering with a headset already attached leaves
                // the volume alone.
                int maxVolume = audioManager.getStreamMaxVolume(AppConfig.getPttAudioStreamType());
                audioManager.setStreamVolume(AppConfig.getPttAudioStreamType(), maxVolume, AudioManager.FLAG_SHOW_UI);
            }
        }
    }
    //注册声音改变广播接收处理器
    public void registerVolumeReceiver() {
        // Each call creates a new receiver and stores it in the field.
        volumeReceiver=new VolumeChangeReceiver();
        IntentFilter filter = new IntentFilter();
        // Both the volume action and the headset-plug action are added, so onReceive sees each
        // of them.
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        activity.registerReceiver(volumeReceiver, filter);
    }
    //注销声音改变广播接收处理器
    public void unregisterVolumeReceiver(){
        if(volumeReceiver!=null)
            activity.unregisterReceiver(volumeReceiver);
    }

    //更新声音图片设置
    public void updateVolumeImage(){
        try{
            if(this.audioManager==null) return;

            int maxVolume=this.audioManager.getStreamMaxVolume(AppConfig.getPttAudioStreamType());
            int currVolume=this.audioManager.getStreamVolume(AppConfig.getPttAudioStreamType());
            // Scales the current volume onto indexes 0 to 7 and rounds up, so any nonzero volume
            // shows at least image 1. With max 15 and current 5, 5*7/15 = 2.33, which becomes 3.
            // Current 15 gives 7.
            int position=(int) Math.ceil((((double)currVolume)*(this.volumeImages.length-1))/((double)maxVolume));
            // Keeps the index inside the array if the current volume is reported above the
            // maximum.
            if(position>=this.volumeImages.length) position=this.volumeImages.length-1;

            ImageButton imageButtonVolume = (ImageButton)this.activity.findViewById(R.id.imageButtoneditvolume);
            imageButtonVolume.setImageResource(this.volumeImages[position]);
        }catch(Exception ex){
            ex.printStackTrace();
            LogHelper.writeException("setCurrentVolumeImage errror", ex);
        }
    }
}
