/*
 * Plays one chat video and saves a copy on request. With an empty "videofileurl" extra, it asks
 * IMService to download the message's file and shows a loading animation; the download listener,
 * matched on the message id, stores the path and starts playback on the UI thread. A non-empty
 * path whose file is missing shows the timeout text; otherwise playback starts at once. Saving
 * copies the file into a per-date folder, checks the copy by length and then requests a media
 * scan; onDestroy unregisters the listener and stops playback.
 */
package com.evrelin.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evrelin.im.IMService;
import com.evrelin.im.listener.IMDownloadStatusListener;
import com.evrelin.im.packet.IMMessage;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import evrelin.talkback.R;

/**
 * 查看即时通讯视频
 */
public class ViewChatVideoActivity extends Activity {

    /**
     * Id from the "immessageid" extra, default 0; only download events for this id are acted on.
     */
    private int messageId;

    private VideoView videoView;

    /**
     * Local video path; empty until the download listener supplies it.
     */
    private String videoUrl;
    private ImageView loadingImageView;

    /**
     * Null when the video was already present, hence the null check before stopping it.
     */
    private AnimationDrawable loadingAnimation;

    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_chat_video);
            messageId = getIntent().getIntExtra("immessageid", 0);
            getIntent().getIntExtra("downloadstatus", 0);
            String message = getIntent().getStringExtra("message");
            String thumbFileFullName = getIntent().getStringExtra("thumbfilefullname");
            videoUrl = getIntent().getStringExtra("videofileurl");
            // Registered before startDownloadIMFile below, so the listener is in place for any
            // status change that call produces.
            IMService.getInstance().addOnIMMessageDownloadStatusChangedListener(downloadListener);

            loadingImageView = (ImageView) findViewById(R.id.imageView_viewchatvideo_loadanim);

            videoView = (VideoView) findViewById(R.id.videoView_viewchatvideo);
            // The controller and the VideoView are linked both ways, so the controller's buttons
            // drive this view's playback.
            mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            mediaController.setMediaPlayer(videoView);
            TextView _TextViewTimeOut = (TextView)findViewById(R.id.textView_viewchatvideo_timeout);
            _TextViewTimeOut.setVisibility(View.GONE);
            findViewById(R.id.imageButton_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveVideo();
                }
            });
            if (TextUtils.isEmpty(videoUrl)) {
                // No thumbnail is displayed while waiting; the thumbnail path only goes into the
                // IMMessage handed to startDownloadIMFile.
                IMMessage im = new IMMessage();
                im.SetID(messageId);
                im.setMessage(message);
                im.setPicThumbnailUrl(thumbFileFullName);
                IMService.getInstance().startDownloadIMFile(im);
                loadingImageView.setBackgroundResource(R.drawable.loadinganim);
                loadingAnimation = (AnimationDrawable) loadingImageView.getBackground();
                loadingAnimation.start();
            } else {
                loadingImageView.setVisibility(View.INVISIBLE);
                if(!(new File(videoUrl).exists())){
                    _TextViewTimeOut.setVisibility(View.VISIBLE);
                }else {
                    videoView.setVideoPath(videoUrl);
                    videoView.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ViewChatVideoActivity.onCreate Error", e);
        }
    }
    /**
     * 保存视频到文件夹
     *
     */
    private void saveVideo() {

        try {
            // An empty path means the video is not yet downloaded, while a set path whose file is
            // gone counts as expired.
            if(!TextUtils.isEmpty(videoUrl)&&!(new File(videoUrl).exists())) {
                Toast.makeText(ViewChatVideoActivity.this, "视频已过期!", Toast.LENGTH_SHORT).show();
                return;
            }else if(TextUtils.isEmpty(videoUrl)){
                Toast.makeText(ViewChatVideoActivity.this, "视频不存在!", Toast.LENGTH_SHORT).show();
                return;
            }
            String savePath = getSaveDirectory();
            // Keeps the source file name; a file already there under that name is treated as
            // saved, without a length check.
            String saveFullName = savePath + "/" + new File(videoUrl).getName();
            if (!new File(saveFullName).exists()) {
                copyFile(videoUrl, saveFullName);
                // Success is judged by equal sizes: a 5,000,000-byte source whose copy stopped at
                // 4,096 bytes fails, and the partial copy is deleted.
                if (new File(saveFullName).length() != new File(videoUrl).length()) {
                    new File(saveFullName).delete();
                    Toast.makeText(ViewChatVideoActivity.this, "视频保存失败!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Toast.makeText(ViewChatVideoActivity.this, "视频被保存到：" + savePath, Toast.LENGTH_SHORT).show();
            try {
                Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                localIntent.setData(Uri.fromFile(new File(saveFullName)));
                sendBroadcast(localIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ViewChatPicActivity.saveVideo Error", e);
        }
    }
    /**
     * Returns an empty string when Util.isSdcardExit() is false; otherwise it makes the dated
     * folder if missing.
     */
    private String getSaveDirectory(){
        String _pathString = "";
        if (Util.isSdcardExit()) {
            // One subfolder per current date, as formatted by IMService.DateFormat_yyyyMMdd.
            _pathString = Util.getMyFileSaveBasePath()+"/"+"IMSaveFile"+"/"+IMService.DateFormat_yyyyMMdd.format(new Date());
            File _File = new File(_pathString);
            if(!_File.exists()){
                _File.mkdirs();
            }
        }
        return _pathString;
    }
    /**
     * Copies in 1 KB chunks while read returns more than 0 bytes; errors are only printed and a
     * partial target is left in place, which saveVideo catches by comparing lengths.
     */
    public void copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        OutputStream fs = null;
        try {
            int byteread;
            inStream = new FileInputStream(oldPath); //读入原文件
            fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private IMDownloadStatusListener downloadListener = new IMDownloadStatusListener() {
        @Override
        public void onDownloadStatusChanged(IMMessage im, int status) {
            if (im == null) {
                return;
            }
            if (im.GetID() == messageId) {
                // Assigned on the callback thread before posting, so the runnable reads the new
                // path.
                videoUrl = im.GetFileUrl();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Any event for this id stops the animation, whatever its status; playback
                        // starts only if a path arrived.
                        try {
                            if(loadingAnimation!=null){
                                loadingAnimation.stop();
                            }
                            loadingImageView.setVisibility(View.INVISIBLE);
                            if (!TextUtils.isEmpty(videoUrl)) {
                                videoView.setVideoPath(videoUrl);
                                videoView.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogHelper.writeException("ViewChatVideoActivity.mOnIMMessageDownloadStatusChangedListener Error", e);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onDestroy() {
        try {
            IMService.getInstance().removeOnIMMessageDownloadStatusChangedListener(downloadListener);
            // Stops playback and releases the player before the activity goes away.
            if (videoView != null) {
                videoView.stopPlayback();
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ViewChatVideoActivity.onDestroy Error", e);
        }
    }
}
