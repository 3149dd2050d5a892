/*
 * Runs a camera barcode scanner screen that hands what it reads back to the calling activity. The
 * camera opens only when the activity is resumed and the preview surface exists. Depending on the
 * surfaceReady flag, either onResume or surfaceCreated calls initCamera, which creates the
 * CaptureActivityHandler that drives decoding and calls back into onDecodeSuccess. In single mode
 * the first good read becomes the result and the screen closes. With the LoopScan extra, preview
 * restarts after each read, and the OK button returns the distinct texts collected so far.
 */
package com.evrelin.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.evrelin.util.LogHelper;
import com.evrelin.util.ToastUtils;
import com.evrelin.util.Util;
import com.evrelin.zxing.camera.CameraManager;
import com.evrelin.zxing.decoding.CaptureActivityHandler;
import com.evrelin.zxing.decoding.InactivityTimer;
import com.evrelin.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import evrelin.talkback.R;

/**
 * 扫描二维码界面
 */
public class BarcodeScanActivity extends Activity implements SurfaceHolder.Callback, CaptureActivityHandler.DecodeListener {

    private ViewfinderView viewfinderView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to decide whether
     * to open the camera now or wait for the surface callback.
     */
    private boolean surfaceReady;
    private InactivityTimer inactivityTimer;
    private boolean playBeep;
    private Toast toast;
    private boolean resumed;
    private Vector<BarcodeFormat> formats;
    private String characterSet;
    private TextView flashLightControl;
    private CameraManager cameraManager;
    /**
     * Created by initCamera and cleared in onPause, so null means no decode loop is running and
     * restartPreview schedules nothing.
     */
    private CaptureActivityHandler handler;
    private boolean loopScan = false;// 连续扫描标志
    /**
     * Distinct decoded texts in scan order; returned only through the OK button, under the same
     * "result" key that single mode uses for one string.
     */
    private ArrayList<String> scanResults = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            super.setContentView(R.layout.activity_barcode_scan);

            scanResults.clear();
            Intent intent = getIntent();
            // A missing extra means single-scan mode.
            loopScan = intent.getBooleanExtra("LoopScan", false);

            // Initialize the CameraManager object, used to open and close the camera.
            cameraManager = CameraManager.init(getApplication());

            flashLightControl = (TextView) findViewById(R.id.flash_light_control);
            flashLightControl.setSelected(false);

            viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
            viewfinderView.setCameraManager(cameraManager);

            findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleBackClick(v);
                }
            });

            surfaceReady = false;
            inactivityTimer = new InactivityTimer(this);

            //根据是否是连续扫描来显示和隐藏连续扫描完成的按钮
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.framelayoutokbtn);
            frameLayout.setVisibility(loopScan ? View.VISIBLE : View.GONE);

            ImageButton imageButtonok = (ImageButton) findViewById(R.id.imageButtonok);

            imageButtonok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Returns every distinct text collected so far, which is an empty list if
                    // nothing was scanned.
                    intent.putStringArrayListExtra("result", scanResults);
                    setResult(RESULT_OK, intent);
                    BarcodeScanActivity.this.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.onCreate Error", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();

            if (surfaceReady) {
                // The activity was paused but not stopped, so the surface still exists. Therefore surfaceCreated() won't be called, so init the camera here.
                initCamera(surfaceHolder);
            } else {
                // Install the callback and wait for surfaceCreated() to init the camera.
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            // These are passed unchanged to the CaptureActivityHandler constructor in initCamera.
            formats = null;
            characterSet = null;
            playBeep = true;

            AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                playBeep = false;
            }

            resumed = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.onResume Error", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (handler != null) {
                // The decode handler is stopped and dropped before the camera driver is closed;
                // nulling it lets initCamera build a new one on the next resume.
                handler.quitSynchronously();
                handler = null;
            }

            cameraManager.closeDriver();
            // Closing the driver turns the flash off, so the button returns to its off state.
            flashLightControl.setSelected(false);
            flashLightControl.setText("开启闪光灯");
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.onPause Error", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The inactivity timer is shut down only here, not in onPause, so it lives for the
            // whole activity.
            inactivityTimer.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.onDestroy Error", e);
        }
    }

    /**
     * 开关闪光灯
     */
    public void onFlashControlClick(View view) {
        try {
            // The label's selected state records whether the flash is on, so each click flips both
            // the torch and the label text.
            if (!flashLightControl.isSelected()) {
                cameraManager.turnOnFlashLight();
                flashLightControl.setSelected(true);
                flashLightControl.setText("关闭闪光灯");
            } else {
                cameraManager.turnOffFlashLight();
                flashLightControl.setSelected(false);
                flashLightControl.setText("开启闪光灯");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.onFlashControlClick Error", e);
        }
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        try {
            // Each decode that reaches here counts as user activity for the inactivity timer.
            inactivityTimer.onActivity();
            playBeepAndVibrate();

            String result = rawResult.getText();
            // An empty decoded text is reported as a failure and is neither stored nor set as the
            // result, though in loop mode the preview still restarts below.
            if (result.equals("")) {
                ToastUtils.getToastUtils(this).showWarning("扫码失败");
            } else {
                // Duplicates are skipped, so scanning the same code three times leaves one entry.
                if (!scanResults.contains(result)) {
                    scanResults.add(result);
                }

                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                // The bitmap is not kept, so it is recycled once the text has been taken.
                if (barcode != null && !barcode.isRecycled()) {
                    barcode.recycle();
                }

                resultIntent.putExtras(bundle);
                // In single mode this intent, carrying one string under "result", is what the
                // caller receives. In loop mode each scan overwrites it, and it is what the caller
                // gets if the screen is left by the title back button instead of the OK button.
                this.setResult(RESULT_OK, resultIntent);
                if (loopScan) {
                    this.showToast("扫码成功！");
                }
            }

            if (loopScan) {//如果是连续扫描，不关闭当前页面
                restartPreview();
            } else {
                BarcodeScanActivity.this.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.handleDecode Error", e);
        }
    }


    private void restartPreview() {
        if (handler != null) {
            // Asks the decode handler to restart preview after a 1000 ms delay; if the activity
            // was paused and the handler is gone, nothing is scheduled.
            handler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // An IOException from opening the driver is treated as the camera permission being
            // refused. A non-cancelable dialog is shown whose positive button opens the system
            // security settings, and no decode handler is created.
            cameraManager.openDriver(surfaceHolder);
        } catch (IOException ioe) {
            try {
                new AlertDialog.Builder(this)
                        .setTitle("摄像头被禁用")
                        .setIcon(android.R.drawable.ic_delete)
                        .setMessage("调用摄像头权限被禁止，请赋予本系统摄像头权限！\n设置方案：设置->安全->应用权限->选择\"禁用\"->重启系统。")
                        .setCancelable(false)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                startActivity(intent);
                            }
                        }).show();
                LogHelper.write("检测到PTT没有被授予使用摄像头权限。");
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                LogHelper.writeException("BarcodeScanActivity.initCamera Error", ex);
                return;
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.initCamera Error", ioe);
            return;
        }
        try {
            // A handler left from an earlier call is reused; only onPause clears it.
            if (handler == null) {
                handler = new CaptureActivityHandler(cameraManager, this, formats, characterSet, viewfinderView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.initCamera Error", e);
        }
    }

    @Override
    public void onStartPreview() {
        // Redraws the overlay whenever the handler reports that preview has started.
        drawViewfinder();
    }

    @Override
    public void onReturnScanResult(Intent intent) {
        // Lets the handler end the scan with a result intent it built itself.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLaunchProductQuery(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera only on the first creation after the surface was destroyed, in step
        // with the surfaceReady flag that onResume checks.
        if (!surfaceReady) {
            surfaceReady = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated instead of opening the camera on a
        // surface that no longer exists.
        surfaceReady = false;
    }

    public void drawViewfinder() {
        try {
            viewfinderView.drawViewfinder();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.drawViewfinder Error", e);
        }
    }

    private void playBeepAndVibrate() {
        try {
            Util.playScanDiSound();
            Util.vibrate(this);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("BarcodeScanActivity.playBeepSoundAndVibrate Error", e);
        }
    }

    /**
     * 提示音播放完成后回到开头
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                mediaPlayer.seekTo(0);
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.writeException("BarcodeScanActivity.OnCompletionListener Error", e);
            }

        }
    };


    private void onTitleBackClick(View view) {
        this.finish();
    }

    private void showToast(String message) {
        // One Toast is reused and only its text replaced, so rapid loop-mode scans update a single
        // message instead of queuing several.
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }


    @Override
    public void onDecodeSuccess(Result result, Bitmap barcode) {
        // Every successful decode from the handler goes through handleDecode.
        handleDecode(result, barcode);
    }

    @Override
    public void onDecodeFailed() {
    }
}
