package com.evrelin.main.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.main.support.device.DeviceLightManager;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.media.rtc.VideoPushController;

/**
 * Portrait host for VideoPushController. The controller's view becomes the content once it is
 * ready.
 */
public class VideoPushActivity extends BaseActivity {

    VideoPushController rtcController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 关闭白屏LED
        if (DeviceChecks.isB5Device()) {
            DeviceLightManager.getInstance().setWhiteLed(false);
        }

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActivityRegistry.getInstance().putActivity("VideoPushPortrait", this);

        // 创建视频推送控制器(竖屏)，视图就绪后设为内容视图
        rtcController = new VideoPushController(this, true, true,
                new VideoPushController.OnFloatViewReadyListener() {
                    @Override
                    public void onViewReady(View textureView) {
                        setContentView(textureView);
                    }
                });

        rtcController.setOnDialogClickedListener(
                new VideoPushController.OnDialogClickListener() {
                    @Override
                    public void onConfirm() {
                        // Drops a pending delayed exit from onClose so the activity finishes now
                        // instead.
                        if (finishHandler != null && finishHandler.hasMessages(1)) {
                            finishHandler.removeMessages(1);
                        }
                        finish();
                    }

                    @Override
                    public void onClose() {
                        // 3秒后退出
                        finishHandler.sendEmptyMessageDelayed(1, 3000);
                    }
                }
        );
    }

    /**
     * Bound to the main looper. Being a field initializer, it exists before any dialog callback
     * can fire.
     */
    private Handler finishHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                VideoPushActivity.this.finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The key must match the one used in onCreate.
        ActivityRegistry.getInstance().removeActivity("VideoPushPortrait");
        // Released before super.onDestroy, and the white LED is forced off again afterwards.
        rtcController.release();
        // 关闭白屏LED
        if (DeviceChecks.isB5Device()) {
            DeviceLightManager.getInstance().setWhiteLed(false);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity by itself; the controller
        // handles it.
        rtcController.handleBack();
    }
}
