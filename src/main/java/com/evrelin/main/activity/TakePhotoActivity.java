package com.evrelin.main.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.main.support.device.DeviceLightManager;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.device2.TimestampFormatter;
import com.evrelin.main.support.device2.ToastHelper;
import com.evrelin.main.support.media.photo.CameraController;
import com.evrelin.main.support.media.photo.PhotoCallback;
import com.evrelin.main.support.widget.AutoFitTextureView;

import java.io.File;
import java.lang.ref.WeakReference;

import evrelin.talkback.R;

/**
 * Camera screen that takes one photo per tap. When the "auto-photo" extra is set, it takes a chain
 * of photos driven by CaptureHandler.
 */
public class TakePhotoActivity extends BaseActivity {

    /**
     * Set when a capture starts and cleared in onReady. While it is set, takePhoto only shows a
     * toast.
     */
    private boolean capturing = false;
    private boolean flashAuto = true;
    private ImageView takePhotoButton;
    private ImageView flashButton;
    private ImageView backButton;
    private WindowManager windowManager;
    private AlertDialog dialog;
    private View rootView;
    private AutoFitTextureView textureView;
    private CameraController cameraController;
    private boolean paused = false;

    // 一次连续拍摄多张照片
    private boolean autoPhoto = false;
    /**
     * Number of further chained shots that may still be scheduled. It comes from the
     * "auto-photo-count" extra and defaults to 1.
     */
    private int autoPhotoCount = 1;

    // 消息1退出Activity，消息2拍照
    private CaptureHandler captureHandler = new CaptureHandler(this);

    private String title = "";
    private String message = "";
    private File photoFile;
    private boolean cancelled = false;
    private boolean destroyed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onDestroy removes this same key, so the two strings must stay equal.
        ActivityRegistry.getInstance().putActivity("TakePhotoActivity", this);
        // These flags turn the screen on and show the camera over the keyguard, so capture can
        // start on a locked device.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        rootView = getLayoutInflater().inflate(R.layout.activity_take_photo, null);
        this.setContentView(rootView);

        textureView = (AutoFitTextureView) findViewById(R.id.sv_surfaceview);
        takePhotoButton = (ImageView) findViewById(R.id.btn_take_photo);
        flashButton = (ImageView) findViewById(R.id.imageViewFlashLight);
        backButton = (ImageView) findViewById(R.id.btnBack);

        Intent intent = this.getIntent();
        this.autoPhoto = intent.getBooleanExtra("auto-photo", false);
        autoPhotoCount = intent.getIntExtra("auto-photo-count", 1);

        windowManager = this.getWindowManager();
        // photoCallback is a field initializer, so it is already set when this constructor runs.
        cameraController = new CameraController(textureView, photoCallback);

        bindClickListeners();
    }

    private void bindClickListeners() {
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFlash();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Public because CaptureHandler calls it for message 2. Only one capture may run at a time.
     */
    public void takePhoto() {
        if (capturing) {
            ToastHelper.show(this, "正在拍照", Toast.LENGTH_SHORT);
            return;
        }
        // Set before the camera call, so a second tap during the capture is rejected.
        capturing = true;
        //开红灯
        if (DeviceChecks.isB5Device()) {
            DeviceLightManager.getInstance().setRedLed(true);
        }

        cameraController.takePhoto();

        // Press feedback: the button shrinks to 85% around its centre over 500 ms with overshoot.
        // fillAfter is false, so it returns to full size.
        ScaleAnimation anima = new ScaleAnimation(1f, 0.85f, 1f, 0.85f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        OvershootInterpolator interpolator = new OvershootInterpolator();
        anima.setInterpolator(interpolator);
        anima.setDuration(500);
        anima.setStartOffset(0);
        anima.setFillAfter(false);
        anima.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                takePhotoButton.clearAnimation();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        takePhotoButton.startAnimation(anima);
    }

    /**
     * flashAuto matches the icon currently shown. Each call flips both the controller and the
     * icon.
     */
    private void toggleFlash() {
        if (flashAuto) {
            cameraController.disableFlash();
            flashAuto = false;
            flashButton.setImageResource(R.drawable.ic_flash_off);
        } else {
            cameraController.enableFlash();
            flashAuto = true;
            flashButton.setImageResource(R.drawable.ic_flash_auto);
        }
    }

    private PhotoCallback photoCallback = new PhotoCallback() {
        @Override
        public void onReady() {
            // Clearing this is what lets the next chained shot get past the guard in takePhoto.
            capturing = false;
            if (autoPhoto) {
                // This 100 ms delay plus the 200 ms in scheduleNextPhoto means the next shot
                // starts about 300 ms after the camera is ready.
                captureHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleNextPhoto();
                    }
                }, 100);
            }
        }

        @Override
        public void onPhotoSaved(final File file, String address) {
            //关闭红灯效果
            if (DeviceChecks.isB5Device()) {
                DeviceLightManager.getInstance().setRedLed(false);
            }
            TimestampFormatter.now();

            // In auto mode a saved photo only produces a toast and returns early.
            if (autoPhoto) {
                if (photoFile != null) {
                    String photoName = photoFile.getName();
                    String photoPath = photoFile.getPath();
                } else {
                    String photoName = file.getName();
                    String photoPath = file.getPath();
                }
                // 自动连拍状态不用转圈圈
                ToastHelper.show(getApplicationContext(), "拍照成功", Toast.LENGTH_SHORT);
                return;
            }

            TakePhotoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (paused) {
                        return;
                    }
                }
            });
        }
    };

    /**
     * Pending quit messages are dropped so an earlier exit request cannot cut off the new chain.
     */
    public void startAutoPhoto(boolean autoPhoto, int count) {
        captureHandler.removeMessages(1); // quit
        this.autoPhoto = autoPhoto;
        this.autoPhotoCount = count;
        scheduleNextPhoto();
    }

    /**
     * One shot is scheduled per call while the count is positive. The count drops on every call,
     * so with count 2 two shots are scheduled and later calls add none.
     */
    private void scheduleNextPhoto() {
        if (autoPhotoCount > 0) {
            // 200毫秒后拍下一张
            captureHandler.sendEmptyMessageDelayed(2, 200);
        }
        autoPhotoCount--;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraController.resume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is closed before the window goes away. The camera is closed here and reopened
        // in onResume.
        dismissDialog();
        cameraController.close();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityRegistry.getInstance().removeActivity("TakePhotoActivity");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Static with a WeakReference so delayed messages do not keep a finished activity alive.
     * Messages that arrive after it is collected are ignored.
     */
    private static class CaptureHandler extends Handler {

        private final WeakReference<TakePhotoActivity> activityRef;

        public CaptureHandler(TakePhotoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TakePhotoActivity activity = activityRef.get();
            if (activity != null) {
                // Message 1 finishes the activity and message 2 takes a photo. Other codes are
                // ignored.
                switch (msg.what) {
                    case 1:
                        activity.finish();
                        break;
                    case 2:
                        activity.takePhoto();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
