/*
 * Buckets each angle reported by OrientationEventListener into four 90-degree quadrants and posts
 * the matching Config orientation code to the given handler, but only while that quadrant's Config
 * flag is false. The constructor enables listening at once, so no separate start call is needed.
 */
package com.evrelin.main.support.media.rtc.video.screenrotate;

import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;

import com.evrelin.main.support.media.rtc.video.config.Config;

public class MyOrientationDetector extends OrientationEventListener {

    /**
     * Last raw angle received, returned by getOrientation; it stays 0 until the first callback.
     */
    private int orientation;

    private Handler handler;

    public MyOrientationDetector(Context context, Handler handler) {
        super(context);
        this.handler = handler;
        super.enable();
    }

    @Override
    public void onOrientationChanged(int rotation) {
        orientation = rotation;
        // 手机能够识别的屏幕旋转信号
        if (((315 <= orientation) && (orientation <= 360)) || ((0 <= orientation) && (orientation <= 45))) {
            if (!Config.isPortrait_up) {
                handler.sendEmptyMessage(Config.ORIENTATION_PORTRAIT_UP);
            }
        } else if ((45 < orientation) && (orientation <= 135)) {
            if (!Config.isLandscape_right) {
                handler.sendEmptyMessage(Config.ORIENTATION_LANDSCAPE_RIGHT);
            }
        } else if ((135 < orientation) && (orientation <= 225)) {
            if (!Config.isPortrait_down) {
                handler.sendEmptyMessage(Config.ORIENTATION_PORTRAIT_DOWN);
            }

        } else if ((225 < orientation) && (orientation < 315)) {
            if (!Config.isLandscape_left) {
                handler.sendEmptyMessage(Config.ORIENTATION_LANDSCAPE_LEFT);
            }
        }
    }

    public int getOrientation() {
        return orientation;
    }
}
