package com.evrelin.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.video.player.VlcPlayer;
import com.video.player.VlcPlayerListener;
import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.main.support.device2.ToastHelper;
import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

import evrelin.talkback.R;

/**
 * Plays a monitoring stream from "url" with VLC on a TextureView. The monitor for "account" is
 * stopped when the screen is destroyed.
 */
public class VideoMonitorActivity extends Activity {

    private TextureView textureView;
    private ImageButton backButton;
    private ImageButton stopButton;

    private String url;
    private String account;

    private TextView titleText;
    private String targetUserName;


    private VlcPlayer mediaPlayer;
    private List<String> vlcOptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActivityRegistry.getInstance().putActivity("VideoMonitorActivity", this);
        setContentView(R.layout.activity_video_monitor);

        Intent intent = this.getIntent();
        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
        }

        if (intent.hasExtra("account")) {
            account = intent.getStringExtra("account");
        }

        if(intent.hasExtra("targetUserName")){
            targetUserName = intent.getStringExtra("targetUserName");
        }

        // Both extras are required. Without them the screen closes before views or the player are
        // set up, so mediaPlayer is still null in onDestroy.
        if (url == null || account == null) {
            ToastHelper.show(VideoMonitorActivity.this, "监控失败，参数错误", Toast.LENGTH_SHORT);
            finish();
            return;
        }

        backButton = (ImageButton) findViewById(R.id.btnBack);
        stopButton = (ImageButton) this.findViewById(R.id.btnStop);
        titleText = (TextView) findViewById(R.id.textTitle);

        textureView = (TextureView) findViewById(R.id.textureView);

        if(targetUserName != null){
            String title = "视频监控: " + targetUserName;
            titleText.setText(title);
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastHelper.show(VideoMonitorActivity.this, "停止", Toast.LENGTH_SHORT);
                VideoMonitorActivity.this.finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastHelper.show(VideoMonitorActivity.this, "停止", Toast.LENGTH_SHORT);
                VideoMonitorActivity.this.finish();
            }
        });

        // Playback waits until the surface exists, because the player renders onto the
        // TextureView.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                startPlayback();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

    }

    private void startPlayback() {
        mediaPlayer = new VlcPlayer(
                VideoMonitorActivity.this,
                new VlcPlayerListener() {
                    @Override
                    public void onReady() {

                    }

                    @Override
                    public void onError() {
                        // On error playback stops and the user is told, but the screen stays open
                        // until stop or back.
                        mediaPlayer.stop();
                        ToastHelper.show(VideoMonitorActivity.this, "视频发生错误，已停止播放", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onEvent(MediaPlayer.Event findEvent) {

                    }
                },
                textureView);
        // 200 ms file and network caching, RTSP over TCP and the H.264 demuxer. Decoders are tried
        // as mediacodec, then iomx, then any.
        vlcOptions.add(":file-caching=200");
        vlcOptions.add(":fullscreen");
        vlcOptions.add(":network-caching=200");
        vlcOptions.add(":rtsp-tcp");
        vlcOptions.add(":codec=mediacodec,iomx,all");
        vlcOptions.add(":demux=h264");
        mediaPlayer.setOptions(vlcOptions);
        mediaPlayer.play(url);
        LogHelper.write("VideoMonitorActivity", "play url: " + url);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped if it exists, whether or not it is playing yet. The monitor stop
        // for the account is sent either way.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if(account != null){
            VideoManager.getInstance().stopMonitorVideo(account);
        }
        ActivityRegistry.getInstance().removeActivity("VideoMonitorActivity");
    }
}
