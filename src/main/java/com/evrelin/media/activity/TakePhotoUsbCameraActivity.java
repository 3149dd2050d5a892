/*
 * Full-screen camera preview that keeps the screen on, captures one photo and returns its file
 * path to the caller. onCreate hands the SurfaceView to MediaService, the NsSdkMain preview runs
 * from onStart to onStop, and a button click writes a JPEG snapshot and finishes with the path.
 */
package com.evrelin.media.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.ns.nssdk.NsSdkMain;
import com.evrelin.core.SessionState;
import com.evrelin.media.MediaService;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.util.Date;

import evrelin.talkback.R;

public class TakePhotoUsbCameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_take_photo_usb_camera);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceViewview);
        // The surface is handed over here, before onStart starts the preview.
        MediaService.getInstance().setLocalVideoWindow(surfaceView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A preview that fails to start is only logged, and the screen stays open.
        try {
            int roomId = SessionState.getInstance().isReady() ? 10 : 0;
            NsSdkMain.video_start_preview(roomId);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
    }

    @Override
    protected void onStop() {
        // Paired with the start in onStart, so each return to the foreground starts the preview
        // again.
        NsSdkMain.video_stop_preview();
        super.onStop();
    }

    public void onTakePhotoBtnClick(View v) {
        try {
            // Photos go into one folder per day under the save base path, each named by the
            // capture time in milliseconds.
            String path = Util.getMyFileSaveBasePath() + "/ptttakephoto/" + Util.DateFormat_yyyyMMdd.format(new Date(System.currentTimeMillis())) + "/";
            File dir_file = new File(path);
            if (!dir_file.exists())
                dir_file.mkdirs();
            String fileName = path + System.currentTimeMillis() + ".jpg";
            Util.playPaiZhaoSound();
            MediaService.getInstance().writeVideoSnapshot(fileName);
            Util.showToastMessage(TakePhotoUsbCameraActivity.this, "拍照成功！");
            Intent intent = new Intent();
            // The extra holds a plain file path despite its key's name.
            intent.putExtra("PhotoUri", fileName);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
            Util.showToastMessage(this, "拍照失败！");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
