/*
 * Turns OrientationEventListener angles into Config orientation codes sent to notifyHandler as
 * empty messages. Only angles within about ten degrees of 0, 90, 180 or 270 count. A band must
 * hold for more than 500 ms before it is reported. start and stop enable and disable the platform
 * listener.
 */
package com.evrelin.main.support.media.rtc.stream.video.orientation;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.OrientationEventListener;

import com.evrelin.main.support.media.rtc.stream.contract.IOrientation;
import com.evrelin.main.support.media.rtc.video.config.Config;

/**
 * 根据手机旋转角度，判断，发送消息
 *
 */
public class MyOrientationEventListener implements IOrientation {
    /**
     * Minimum time in milliseconds the device must stay in one band before a message is sent.
     */
    private static final int ORIENTATION_CHANGE_THREASHOLD = 500;//方向改变的毫秒数
    private boolean isStarted = false;
    private Context mContext;
    private OrientationEventListener mOrientationListener;
    private Handler notifyHandler;
    /**
     * Band seen on the last sample; -1 means the last sample fell between bands.
     */
    private int lastOrientation = 0;
    private long lastOrientationTime = 0;

    public MyOrientationEventListener(Context mContext, Handler notifyHandler) {
        this.mContext = mContext;
        this.notifyHandler = notifyHandler;
        mOrientationListener = new OrientationEventListener(this.mContext) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Ignores unknown readings, such as a device lying flat, without touching the
                // debounce state.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                boolean orientationChanged = false;
                // The first sample in a new band only records the band and the time. Later samples
                // in the same band report once the threshold has passed.
                if (orientation > 350 || orientation < 10) {//0
                    if (lastOrientation != Config.ORIENTATION_PORTRAIT_UP) {
                        lastOrientation = Config.ORIENTATION_PORTRAIT_UP;
                        lastOrientationTime = SystemClock.elapsedRealtime();
                    } else {
                        // For example, samples at 5 degrees at t=0 and again at t=600 ms: the
                        // first records the time, and the second finds 600 > 500 and reports
                        // PORTRAIT_UP.
                        if (SystemClock.elapsedRealtime() - lastOrientationTime > ORIENTATION_CHANGE_THREASHOLD) {
                            orientationChanged = true;
                        }
                    }
                } else if (orientation > 80 && orientation < 100) {//-90
                    if (lastOrientation != Config.ORIENTATION_LANDSCAPE_RIGHT) {
                        lastOrientation = Config.ORIENTATION_LANDSCAPE_RIGHT;
                        lastOrientationTime = SystemClock.elapsedRealtime();
                    } else {
                        if (SystemClock.elapsedRealtime() - lastOrientationTime > ORIENTATION_CHANGE_THREASHOLD) {
                            orientationChanged = true;
                        }
                    }
                } else if (orientation > 170 && orientation < 190) {//180
                    if (lastOrientation != Config.ORIENTATION_PORTRAIT_DOWN) {
                        lastOrientation = Config.ORIENTATION_PORTRAIT_DOWN;
                        lastOrientationTime = SystemClock.elapsedRealtime();
                    } else {
                        if (SystemClock.elapsedRealtime() - lastOrientationTime > ORIENTATION_CHANGE_THREASHOLD) {
                            orientationChanged = true;
                        }
                    }
                } else if (orientation > 260 && orientation < 280) {//90
                    if (lastOrientation != Config.ORIENTATION_LANDSCAPE_LEFT) {
                        lastOrientation = Config.ORIENTATION_LANDSCAPE_LEFT;
                        lastOrientationTime = SystemClock.elapsedRealtime();
                    } else {
                        if (SystemClock.elapsedRealtime() - lastOrientationTime > ORIENTATION_CHANGE_THREASHOLD) {
                            orientationChanged = true;
                        }
                    }
                } else {
                    // A sample between bands sets lastOrientation to -1, so returning to any band
                    // restarts its 500 ms timer.
                    orientationChanged = false;
                    lastOrientation = -1;
                }
                // Because the stored time is not refreshed, every later sample in a settled band
                // sends the same code again.
                if (orientationChanged) {
                    notifyHandler.sendEmptyMessage(lastOrientation);
                }
            }

        };


    }


    @Override
    public void start() {
        // Must be called before any callbacks arrive.
        mOrientationListener.enable();
        isStarted = true;
    }

    @Override
    public void stop() {
        mOrientationListener.disable();
        isStarted = false;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }


}
