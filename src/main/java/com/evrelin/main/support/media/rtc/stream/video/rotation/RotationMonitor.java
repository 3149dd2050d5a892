/*
 * Watches the device angle through an OrientationEventListener and posts a Handler message whose
 * what is a Config orientation once the angle has settled. Readings fall into four narrow bands
 * around 0, 90, 180 and 270 degrees. The first reading in a band records the band and the time,
 * and later readings in that band post only after more than 500 ms. start and stop switch the
 * listener and the flag that isActive reports.
 */
package com.evrelin.main.support.media.rtc.stream.video.rotation;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.OrientationEventListener;

import com.evrelin.main.support.media.rtc.stream.control.Controllable;
import com.evrelin.main.support.media.rtc.video.config.Config;

public class RotationMonitor implements Controllable {
    private Context context = null;
    private Handler handler = null;
    private OrientationEventListener listener = null;
    private boolean enabled = false;
    /**
     * Holds the Config constant of the band the last reading fell in, or -1 after a reading
     * between bands.
     */
    private int lastOrientation = 0;
    /**
     * Holds the elapsedRealtime in milliseconds at which the current band was entered. It is not
     * reset when a reading falls between bands.
     */
    private long lastChangeTime = 0;

    public RotationMonitor(Context c, Handler h) {
        this.context = c;
        this.handler = h;

        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                boolean sendEvent = true;
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return; // 手机平放时，检测不到有效的角度
                }
                //可以根据不同角度检测处理，这里只检测四个角度的改变
                if (orientation <= 350 && orientation >= 10) {
                    // Only 81 to 99, 171 to 189 and 261 to 279 count here, and other readings from
                    // 10 to 350 clear the band below.
                    if (orientation > 80 && orientation < 100) {
                        //90度
                        if (lastOrientation == Config.ORIENTATION_LANDSCAPE_RIGHT) {
                            // Example: a reading of 85 at t=0 enters the band without posting, 88
                            // at t=400 stays quiet, and 92 at t=600 posts LANDSCAPE_RIGHT. Each
                            // later reading in the band posts again.
                            sendEvent = SystemClock.elapsedRealtime() - lastChangeTime > 500;
                        } else {
                            lastOrientation = Config.ORIENTATION_LANDSCAPE_RIGHT;
                            lastChangeTime = SystemClock.elapsedRealtime();
                            sendEvent = false;
                        }
                    } else if (orientation > 170 && orientation < 190) {
                        //180度
                        if (lastOrientation == Config.ORIENTATION_PORTRAIT_DOWN) {
                            sendEvent = SystemClock.elapsedRealtime() - lastChangeTime > 500;
                        } else {
                            lastOrientation = Config.ORIENTATION_PORTRAIT_DOWN;
                            lastChangeTime = SystemClock.elapsedRealtime();
                            sendEvent = false;
                        }
                    } else if (orientation > 260 && orientation < 280) {
                        //270度
                        if (lastOrientation == Config.ORIENTATION_LANDSCAPE_LEFT) {
                            sendEvent = SystemClock.elapsedRealtime() - lastChangeTime > 500;
                        } else {
                            lastOrientation = Config.ORIENTATION_LANDSCAPE_LEFT;
                            lastChangeTime = SystemClock.elapsedRealtime();
                            sendEvent = false;
                        }
                    } else {
                        // Between bands nothing is sent, and the next reading inside a band
                        // restarts the 500 ms wait.
                        lastOrientation = -1;
                        sendEvent = false;
                    }
                } else {
                    //0度或360度
                    if (lastOrientation == Config.ORIENTATION_PORTRAIT_UP) {
                        sendEvent = SystemClock.elapsedRealtime() - lastChangeTime > 500;
                    } else {
                        lastOrientation = Config.ORIENTATION_PORTRAIT_UP;
                        lastChangeTime = SystemClock.elapsedRealtime();
                        sendEvent = false;
                    }
                }
                // Only report an angle once it has held for more than 500 ms.
                if (sendEvent) {
                    // The message carries no object, so receivers read the orientation from its
                    // what field.
                    handler.sendEmptyMessage(lastOrientation);
                }
            }
        };
    }

    @Override
    public void start() {
        listener.enable();
        enabled = true;
    }

    @Override
    public void stop() {
        listener.disable();
        enabled = false;
    }

    @Override
    public boolean isActive() {
        return enabled;
    }

}
