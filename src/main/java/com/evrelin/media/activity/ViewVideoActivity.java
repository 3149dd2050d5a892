/*
 * Plays the video at the path in the videourl extra, full screen, with standard playback controls.
 * If the finishafterplayend extra is true, the screen closes when playback ends; a missing path
 * leaves the layout empty and the view fields null.
 */
package com.evrelin.media.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evrelin.util.LogHelper;

import evrelin.talkback.R;

public class ViewVideoActivity extends Activity {

    private VideoView videoView;
    private MediaController mediaController;
    /**
     * Read from the finishafterplayend extra; it decides whether a completion listener is
     * attached.
     */
    private boolean finishAfterPlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_view_video);
            String videourl = getIntent().getStringExtra("videourl");
            finishAfterPlay = getIntent().getBooleanExtra("finishafterplayend", false);
            if (TextUtils.isEmpty(videourl)) {
                // Returning here leaves videoView and mediaController null, which is why onStart
                // and onDestroy check them.
                return;
            }
            videoView = (VideoView) findViewById(R.id.videoView);
            mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            // Links the controls to the VideoView in both directions, so the buttons drive
            // playback.
            mediaController.setMediaPlayer(videoView);


            videoView.setVideoPath(videourl);
            if (finishAfterPlay) {
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Without this listener, the screen stays on the last frame when playback
                        // ends.
                        finish();
                    }
                });
            }
            mediaController.show();
            videoView.start();

        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ViewVideoActivity.onCreate Error", e);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mediaController != null) {
            // Shows the controls again whenever the screen comes back to the foreground.
            mediaController.show();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (videoView != null) {
                // Stops playback and releases the player when the screen is destroyed.
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ViewVideoActivity.onDestroy Error", e);
        }


    }
}
