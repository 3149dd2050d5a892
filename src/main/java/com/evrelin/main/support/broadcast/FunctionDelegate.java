/*
 * Carries out internal command broadcasts, such as those re-sent by HardwareBtnBroadcastReceiver.
 * Push-to-talk press and release are fanned out to registered listeners. Video, photo, audio,
 * volume and console-call commands act directly on activities, the audio service or media helpers.
 * One lazily created instance is registered on the application context. It keeps the context
 * passed to register for starting activities and reading system services. The video and audio
 * commands act as toggles: a trigger while that activity is open finishes it instead of launching
 * it again.
 */
package com.evrelin.main.support.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.evrelin.main.activity.AudioRecordActivity;
import com.evrelin.main.activity.TakePhotoActivity;
import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.media.MediaService;
import com.evrelin.media.activity.IpCallHelper;
import com.evrelin.media.activity.VedioUploadActivity;
import com.evrelin.media.VideoChatConfig;

import java.util.ArrayList;
import java.util.List;

public class FunctionDelegate extends BroadcastReceiver {
    /**
     * Registers the static instance, so getInstance must have run before register. Eleven actions
     * are listed. The two knob actions and the SOS action reach onReceive but match no case, so
     * they have no effect.
     */
    private static void registerActions(Context context) {
        Context ctx = context.getApplicationContext();
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("cn.scqixiang.ptt.down");
        ifilter.addAction("cn.scqixiang.ptt.up");
        ifilter.addAction("cn.scqixiang.volume.down");
        ifilter.addAction("cn.scqixiang.volume.up");
        ifilter.addAction("cn.scqixiang.knob.next");
        ifilter.addAction("cn.scqixiang.knob.prev");
        ifilter.addAction("cn.scqixiang.sos.down");
        ifilter.addAction("cn.scqixiang.record.video");
        ifilter.addAction("cn.scqixiang.take.photo");
        ifilter.addAction("cn.scqixiang.record.audio");
        ifilter.addAction("cn.scqixiang.video.call.console");
        // Priority only affects ordering when one of these actions is sent as an ordered
        // broadcast.
        ifilter.setPriority(1000);
        ctx.registerReceiver(instance, ifilter);
    }

    public static FunctionDelegate instance;
    /**
     * Kept in registration order. The contains check in addOnFunctionTriggerListener keeps each
     * listener, compared by equals, in the list at most once.
     */
    private List<FunctionTriggerListener> listeners = new ArrayList<>();
    /**
     * Stored as passed to register and used as the base for startActivity. Starting from a
     * non-activity context needs FLAG_ACTIVITY_NEW_TASK, which each launch intent below adds.
     */
    private Context context;

    public static FunctionDelegate getInstance() {
        if (instance == null) {
            instance = new FunctionDelegate();
        }
        return instance;
    }

    private FunctionDelegate() {
    }

    public void register(Context context) {
        if (context != null) {
            this.context = context;
            registerActions(context);
        }
    }

    public void addOnFunctionTriggerListener(FunctionTriggerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnFunctionTriggerListener(FunctionTriggerListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "cn.scqixiang.ptt.down":
                if (listeners != null) {
                    // Listeners are notified in the order they were added. Null entries are
                    // skipped.
                    for (FunctionDelegate.FunctionTriggerListener listener : listeners) {
                        if (listener != null) {
                            listener.onPttDown();
                        }
                    }
                }
                break;
            case "cn.scqixiang.ptt.up":
                if (listeners != null) {
                    for (FunctionDelegate.FunctionTriggerListener listener : listeners) {
                        if (listener != null) {
                            listener.onPttUp();
                        }
                    }
                }
                break;
            case "cn.scqixiang.record.video":
                // The activity is looked up by its name key in ActivityRegistry. If none is open,
                // the recorder starts with auto-record and small-screen extras; otherwise the open
                // one is finished. Repeated presses therefore alternate between start and stop.
                Activity videoUploadActivity = ActivityRegistry.getInstance().getActivity("VedioUploadActivity");
                if (videoUploadActivity == null) {
                    Intent startIntent = new Intent(this.context, VedioUploadActivity.class);
                    startIntent.putExtra("AutoStartRecord", true);
                    startIntent.putExtra("IsForSmallScreen", true);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(startIntent);
                } else {
                    videoUploadActivity.finish();
                }
                break;
            case "cn.scqixiang.take.photo":
                // Unlike video and audio, an open photo activity is not closed. The press either
                // launches it with the auto-photo extra or calls startAutoPhoto(true, 1) on the
                // open one.
                Activity takePhotoActivity = ActivityRegistry.getInstance().getActivity("TakePhotoActivity");
                if (takePhotoActivity == null) {
                    Intent startIntent = new Intent(this.context, TakePhotoActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("auto-photo", true);
                    this.context.startActivity(startIntent);
                } else {
                    ((TakePhotoActivity) takePhotoActivity).startAutoPhoto(true, 1);
                }
                break;
            case "cn.scqixiang.record.audio":
                Activity audioRecordActivity = ActivityRegistry.getInstance().getActivity("AudioRecordActivity");
                if (audioRecordActivity == null) {
                    Intent startIntent = new Intent(this.context, AudioRecordActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("auto-start", true);
                    this.context.startActivity(startIntent);
                } else {
                    audioRecordActivity.finish();
                }
                break;
            case "cn.scqixiang.volume.down":
                // Each press lowers the voice-call and music streams by one step each, skipping
                // any stream already at 0. FLAG_SHOW_UI shows the system volume panel. For
                // example, call 3 and music 0 become call 2 and music 0.
                AudioManager audio2 = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                int callVolume = audio2.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                if (callVolume > 0) {
                    audio2.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume - 1, AudioManager.FLAG_SHOW_UI);
                }
                int music2 = audio2.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (music2 > 0) {
                    audio2.setStreamVolume(AudioManager.STREAM_MUSIC, music2 - 1, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case "cn.scqixiang.volume.up":
                AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                // Raises both streams by one step, each capped at its own maximum. For example, a
                // call volume already at a maximum of 5 stays at 5, while music at 7 of 15 goes to
                // 8.
                int maxCallVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                int maxMusicVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                int callVolume1 = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                if (callVolume1 < maxCallVolume) {
                    audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume1 + 1, AudioManager.FLAG_SHOW_UI);
                }
                int music = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (music < maxMusicVolume) {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, music + 1, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case "cn.scqixiang.video.call.console":
                // VideoChatConfig picks the route: calling the command center through
                // IpCallHelper, or opening the video chat activity through MediaService. A null
                // instance on the chosen route makes the press do nothing.
                if (VideoChatConfig.isVideoCallType()) {
                    if (IpCallHelper.getInstance() != null) {
                        IpCallHelper.getInstance().callCommandCenter();
                    }
                } else {
                    if (MediaService.getInstance() != null) {
                        MediaService.getInstance().startVideoChatActivity();
                    }
                }
                break;
        }
    }

    /**
     * Push-to-talk press and release callbacks, called from onReceive on every registered
     * listener.
     */
    public interface FunctionTriggerListener {
        void onPttDown();

        void onPttUp();
    }
}
