/*
 * Displays one chat picture full screen and saves a copy on request. If the "picfileurl" extra is
 * empty, the thumbnail is shown, IMService is asked to download the file for the message id, and a
 * loading animation runs until the download listener reports that id and supplies the file path. A
 * non-empty path whose file is missing shows the timeout text instead. The save button copies the
 * file into a per-date folder and asks the media scanner to index it; the listener registered in
 * onCreate is removed in onDestroy.
 */
package com.evrelin.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.im.IMService;
import com.evrelin.im.listener.IMDownloadStatusListener;
import com.evrelin.im.packet.IMMessage;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;
import com.evrelin.util.view.MyZoomImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import evrelin.talkback.R;

/**
 * 查看即时通讯图片
 */
public class ViewChatPicActivity extends Activity {

    /**
     * Id from the "immessageid" extra, default 0; download events for other ids are ignored.
     */
    private int messageId;

    private MyZoomImageView picImageView;
    private ImageView animImageView;

    /**
     * Local path of the full picture; empty until the download listener fills it in.
     */
    private String fileUrl;

    /**
     * Set only when a download starts, so it stays null when the file was already present.
     */
    private AnimationDrawable loadingAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_chat_pic);
            messageId = getIntent().getIntExtra("immessageid", 0);
            getIntent().getIntExtra("downloadstatus", 0);
            String message = getIntent().getStringExtra("message");
            String thumbFileFullName = getIntent().getStringExtra("thumbfilefullname");
            fileUrl = getIntent().getStringExtra("picfileurl");

            // Registered before startDownloadIMFile below, so the listener is in place for any
            // status change that call produces.
            IMService.getInstance().addOnIMMessageDownloadStatusChangedListener(downloadListener);

            picImageView = (MyZoomImageView) findViewById(R.id.imageView_viewchatpic_pic);
            animImageView = (ImageView) findViewById(R.id.imageView_viewchatpic_anim);
            TextView _TextViewTimeOut = (TextView)findViewById(R.id.textView_viewchatpic_timeout);
            _TextViewTimeOut.setVisibility(View.GONE);

            findViewById(R.id.imageButton_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveImage();
                }
            });

            if(TextUtils.isEmpty(fileUrl)) {
                picImageView.setImageURI(Uri.parse(thumbFileFullName));

                // A short-lived IMMessage carries only the id, text and thumbnail path handed to
                // the service to start the download; the listener later matches on that id.
                IMMessage im = new IMMessage();
                im.SetID(messageId);
                im.setMessage(message);
                im.setPicThumbnailUrl(thumbFileFullName);
                IMService.getInstance().startDownloadIMFile(im);
                animImageView.setBackgroundResource(R.drawable.loadinganim);
                loadingAnimation = (AnimationDrawable) animImageView.getBackground();
                loadingAnimation.start();
            }else {
                animImageView.setVisibility(View.INVISIBLE);
                if(!(new File(fileUrl).exists())){
                    _TextViewTimeOut.setVisibility(View.VISIBLE);
                }else {
                    picImageView.setImageBitmap(BitmapFactory.decodeFile(fileUrl));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ViewChatPicActivity.onCreate Error", e);
        }
    }

    /**
     * 保存图片到文件夹
     *
     */
    private void saveImage() {

        try {
            // An empty path means the download has not finished, while a set path whose file is
            // gone is reported as expired.
            if(!TextUtils.isEmpty(fileUrl)&&!(new File(fileUrl).exists())) {
                Toast.makeText(ViewChatPicActivity.this, "图片已过期!", Toast.LENGTH_SHORT).show();
                return;
            }else if(TextUtils.isEmpty(fileUrl)){
                Toast.makeText(ViewChatPicActivity.this, "图片不存在!", Toast.LENGTH_SHORT).show();
                return;
            }
            String savePath = getSaveDirectory();
            // Keeps the source file name, so "/x/y/abc.jpg" is saved as savePath + "/abc.jpg"; an
            // existing file of that name is not overwritten and counts as saved.
            String saveFullName = savePath + "/" + new File(fileUrl).getName();
            if (!new File(saveFullName).exists()) {
                copyFile(fileUrl, saveFullName);
                if (!new File(saveFullName).exists()) {
                    Toast.makeText(ViewChatPicActivity.this, "图片保存失败!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Toast.makeText(ViewChatPicActivity.this, "图片被保存到：" + savePath, Toast.LENGTH_SHORT).show();
            try {
                // A failed media scan broadcast is only printed, because the copy has already
                // succeeded by this point.
                Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                localIntent.setData(Uri.fromFile(new File(saveFullName)));
                sendBroadcast(localIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ViewChatPicActivity.savePic Error", e);
        }
    }
    private String getSaveDirectory(){
        String _pathString = "";
        // Returns an empty string when Util.isSdcardExit() is false; otherwise it creates the
        // dated folder if needed.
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
     * Copies in 1 KB chunks until read returns -1. Errors are only printed; a partly written
     * target is removed, so callers can check whether it exists.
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
            // Closing inside the try routes a close failure into the catch, which deletes the
            // target; the finally calls close again for paths where an exception skipped these
            // lines.
            inStream.close();
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
            // fs is non-null only once the target has been opened, so a failure while opening the
            // source never deletes a file of that name.
            if (fs != null) {
                new File(newPath).delete();
            }
        } finally {
            closeQuietly(inStream);
            closeQuietly(fs);
        }
    }

    /**
     * Null is skipped and an IOException from close is only printed, so each stream gets its own
     * close attempt.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private IMDownloadStatusListener downloadListener = new IMDownloadStatusListener() {
        @Override
        public void onDownloadStatusChanged(IMMessage im, int status) {
            if (im == null) {
                return;
            }
            // The status value is not checked; any event for this message id ends the loading
            // state.
            if (im.GetID() == messageId) {
                fileUrl = im.GetFileUrl();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(loadingAnimation!=null){
                            loadingAnimation.stop();
                        }
                        animImageView.setVisibility(View.INVISIBLE);
                        // If the event brings no path, the animation still stops, but no picture
                        // replaces the thumbnail.
                        if(!TextUtils.isEmpty(fileUrl)) {
                            picImageView.setImageBitmap(BitmapFactory.decodeFile(fileUrl));
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onDestroy() {
        IMService.getInstance().removeOnIMMessageDownloadStatusChangedListener(downloadListener);
        super.onDestroy();
    }
}
