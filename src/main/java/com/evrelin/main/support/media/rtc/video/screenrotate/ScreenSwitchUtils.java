/*
 * Turns raw accelerometer readings into screen-orientation notifications.
 * OrientationSensorListener filters each reading and converts accepted ones into an angle of
 * 0–359, or -1. It posts that angle as arg1 of a message with what 888 to mHandler. mHandler
 * buckets the angle into landscape right, landscape left or portrait up, and forwards the Config
 * code to notifyHandler unless that Config flag is already set. The listener's filtering also
 * depends on which Config orientation flag is true. start registers the listener and stop
 * unregisters it; destory only drops the references, so stop must come first.
 */
package com.evrelin.main.support.media.rtc.video.screenrotate;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import com.evrelin.main.support.media.rtc.stream.contract.IOrientation;
import com.evrelin.main.support.media.rtc.video.config.Config;

public class ScreenSwitchUtils implements IOrientation {

    private static final String TAG = "accelerometer";

    private Handler notifyHandler;
    private SensorManager sm;
    private Sensor sensorAccelerometer;
    private OrientationSensorListener listenerAccelerometer;
    /**
     * Reflects only the last start or stop call; the boolean returned by registerListener is not
     * looked at.
     */
    private boolean isStarted = false;

    public ScreenSwitchUtils(Context context, Handler handler) {
        this.notifyHandler = handler;
        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without an accelerometer.
        sensorAccelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // mHandler is a field initializer, which Java runs before this constructor body, so the
        // listener receives a non-null handler here.
        listenerAccelerometer = new OrientationSensorListener(mHandler);
    }

    public void start() {
        // SENSOR_DELAY_GAME delivers readings faster than the normal UI rate, so onSensorChanged
        // runs many times per second.
        sm.registerListener(listenerAccelerometer, sensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        isStarted = true;
    }

    public void stop() {
        sm.unregisterListener(listenerAccelerometer);
        isStarted = false;
    }

    /**
     * Clears the references without unregistering, so call stop first, while listenerAccelerometer
     * still points at the registered listener.
     */
    public void destory() {
        sensorAccelerometer = null;
        listenerAccelerometer = null;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs
     * ScreenSwitchUtils, and handleMessage runs there; that thread must have a Looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 888 is the what code the listener passes to obtainMessage; any other message is
            // ignored.
            if (msg.what == 888) {
                // 获取手机旋转的角度,数值在0(360度)-360范围之内
                int orientation = msg.arg1;
                // 手机能够识别的屏幕旋转信号

                if (((55 < orientation) && (orientation <= 180))) {
                    // A true flag means that orientation is already current, so a repeated
                    // notification is suppressed.
                    if (!Config.isLandscape_right) {
                        notifyHandler.sendEmptyMessage(Config.ORIENTATION_LANDSCAPE_RIGHT);
                    }
                } else if ((180 <= orientation) && (orientation < 305)) {
                    if (!Config.isLandscape_left) {
                        notifyHandler.sendEmptyMessage(Config.ORIENTATION_LANDSCAPE_LEFT);
                    }
                } else if (((305 <= orientation) && (orientation <= 360)) || ((0 <= orientation) && (orientation <= 55))) {
                    if (!Config.isPortrait_up) {
                        notifyHandler.sendEmptyMessage(Config.ORIENTATION_PORTRAIT_UP);
                    }
                }
            }
        }
    };

    /**
     * Filters each reading against prevX/Y/Z, which hold the last accepted reading (or zeros after
     * a reset), so sudden jumps can be rejected before an angle is computed.
     */
    public class OrientationSensorListener implements SensorEventListener {
        /**
         * Sent as arg1 when gravity lies mostly along z, which mHandler maps to no orientation.
         */
        public static final int ORIENTATION_UNKNOWN = -1;
        /**
         * Indices into SensorEvent.values for the three axes.
         */
        private static final int _DATA_X = 0;
        private static final int _DATA_Y = 1;
        private static final int _DATA_Z = 2;

        /**
         * Updated only when a reading is turned into an angle, and reset to 0 by the dominance
         * checks. Rejected readings leave them unchanged, so deltas are measured against the last
         * accepted reading, not the previous event.
         */
        private float prevX = 0;
        private float prevY = 0;
        private float prevZ = 0;

        private Handler rotateHandler;

        public OrientationSensorListener(Handler handler) {
            rotateHandler = handler;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            float x, y, z;
            // Every axis is negated before any test, so all thresholds below apply to the negated
            // values.
            x = -event.values[_DATA_X];
            y = -event.values[_DATA_Y];
            z = -event.values[_DATA_Z];

            // With prev at zero (first event or after a reset), the deltas equal the reading
            // itself.
            float dx = x - prevX;
            float dy = y - prevY;
            float dz = z - prevZ;

            float d = x - y;
            // Outer gate: x and y within 15 of each other, dx and dy within ±25.5, and z in [-3,
            // 3). Anything else only runs the reset check.
            if (d < 15.0 && d > -15.0) {
                if (dx <= 25.5 && dx >= -25.5 && dy <= 25.5 && dy >= -25.5) {
                    if (z < 3 && z >= -3.0) {
                        // Rejects a large x jump (dx ≥ 10.5) that comes with little y and z
                        // change; the next test does the same with x and y swapped.
                        if (dx < 10.5 || dy > 3 || dz > 1.0) {
                            if (dy < 10.5 || dx > 3 || dz > 1.0) {
                                // Both deltas moving 10 or more in the same direction, or no
                                // change on any axis, sends no angle and runs only the reset
                                // check.
                                if (dx >= 10.0 && dy >= 10.0 || dx <= -10.0 && dy <= -10.0 || dx == 0.0 && dy == 0.0 && dz == 0.0) {
                                    // Reset check repeated on every rejected path. prev goes back
                                    // to 0 when x > 8.5 with y and z below 1, when x < -8.5 with y
                                    // and z above -1, or when y < -8.5 with x and z below 1.
                                    // Otherwise prev is kept.
                                    if (x <= 8.5 || y >= 1 || z >= 1) {
                                        if (x >= -8.5 || y <= -1 || z <= -1) {
                                            if (y < -8.5 && x < 1 && z < 1) {
                                                prevX = 0;
                                                prevY = 0;
                                                prevZ = 0;
                                            }
                                        } else {
                                            prevX = 0;
                                            prevY = 0;
                                            prevZ = 0;
                                        }
                                    } else {
                                        prevX = 0;
                                        prevY = 0;
                                        prevZ = 0;
                                    }
                                } else {
                                    // The extra gate depends on the orientation Config currently
                                    // reports; a reading that fails it is dropped without updating
                                    // prev.
                                    if (Config.isLandscape_right) {
                                        // In landscape right, x must be below 15. Also, either x
                                        // and y share a sign with a non-negative sum, or dx is at
                                        // least -10. Finally, at least one of dy, dz, x, y, z must
                                        // be non-negative.
                                        if (x < 15.0 && (x + y >= 0.0 && x * y >= 0.0 || dx >= -10.0) && (dy >= 0.0 || dz >= 0.0 || x >= 0.0 || y >= 0.0 || z >= 0.0)) {
                                            prevX = x;
                                            prevY = y;
                                            prevZ = z;
                                            int orientation;
                                            // 4(x²+y²) ≥ z² means the in-plane component is at
                                            // least half of |z|; flatter readings yield
                                            // ORIENTATION_UNKNOWN.
                                            if ((4.0F * (x * x + y * y)) >= (z * z)) {
                                                float xyTheta = (float) Math.atan2(-y, x);
                                                // 57.29578 converts radians to degrees. Example: x =
                                                // 0, y = -9.8 gives atan2(9.8, 0) = 90°, so
                                                // orientation 0. x = 9.8, y = 0 gives 90. x = -9.8,
                                                // y = 0 gives 180°, so 90 - 180 = -90, which the
                                                // loop below lifts to 270.
                                                orientation = 90 - Math.round(xyTheta * 57.29578F);
                                                for (; orientation >= 360; orientation -= 360) {
                                                }
                                                // Brings the result into 0–359 so mHandler's ranges
                                                // apply.
                                                while (orientation < 0) {
                                                    orientation += 360;
                                                }
                                            } else {
                                                orientation = ORIENTATION_UNKNOWN;
                                            }
                                            // rotateHandler is only set in the constructor; this
                                            // check covers a listener built with a null handler.
                                            if (null != rotateHandler) {
                                                rotateHandler.obtainMessage(888, orientation, 0).sendToTarget();
                                            }
                                        }
                                    } else if (Config.isLandscape_left) {
                                        // In landscape left, only readings with x at or below -15
                                        // are dropped.
                                        if (x <= -15.0) {
                                            return;
                                        } else {
                                            prevX = x;
                                            prevY = y;
                                            prevZ = z;
                                            int orientation;
                                            if ((4.0F * (x * x + y * y)) >= (z * z)) {
                                                float xyTheta = (float) Math.atan2(-y, x);
                                                orientation = 90 - Math.round(xyTheta * 57.29578F);
                                                for (; orientation >= 360; orientation -= 360) {
                                                }
                                                while (orientation < 0) {
                                                    orientation += 360;
                                                }
                                            } else {
                                                orientation = ORIENTATION_UNKNOWN;
                                            }
                                            if (null != rotateHandler) {
                                                rotateHandler.obtainMessage(888, orientation, 0).sendToTarget();
                                            }
                                        }
                                    } else if (Config.isPortrait_up) {
                                        // Returns, keeping prev, unless one of three holds. Either
                                        // x < -8, or x + y > 0 with x or dx above 15, or |y| < 15
                                        // without both x*y < 0 and x + y < 5.
                                        if ((!(x + y > 0.0) || !(x > 15.0) && !(dx > 15.0)) && !(x < -8.0) && (y >= 15.0 || y <= -15.0 || x * y < 0.0 && x + y < 5.0))
                                            return;
                                        else {
                                            prevX = x;
                                            prevY = y;
                                            prevZ = z;
                                            int orientation;
                                            if ((4.0F * (x * x + y * y)) >= (z * z)) {
                                                float xyTheta = (float) Math.atan2(-y, x);
                                                orientation = 90 - Math.round(xyTheta * 57.29578F);
                                                for (; orientation >= 360; orientation -= 360) {
                                                }
                                                while (orientation < 0) {
                                                    orientation += 360;
                                                }
                                            } else {
                                                orientation = ORIENTATION_UNKNOWN;
                                            }
                                            if (null != rotateHandler) {
                                                rotateHandler.obtainMessage(888, orientation, 0).sendToTarget();
                                            }
                                        }
                                    } else {
                                        // With no orientation flag set, every reading reaching
                                        // this point is converted and sent.
                                        prevX = x;
                                        prevY = y;
                                        prevZ = z;
                                        int orientation;
                                        if ((4.0F * (x * x + y * y)) >= (z * z)) {
                                            float xyTheta = (float) Math.atan2(-y, x);
                                            orientation = 90 - Math.round(xyTheta * 57.29578F);
                                            for (; orientation >= 360; orientation -= 360) {
                                            }
                                            while (orientation < 0) {
                                                orientation += 360;
                                            }
                                        } else {
                                            orientation = ORIENTATION_UNKNOWN;
                                        }
                                        if (null != rotateHandler) {
                                            rotateHandler.obtainMessage(888, orientation, 0).sendToTarget();
                                        }
                                    }

                                }
                            } else if (x <= 8.5 || y >= 1 || z >= 1) {
                                if (x >= -8.5 || y <= -1 || z <= -1) {
                                    if (y < -8.5 && x < 1 && z < 1) {
                                        prevX = 0;
                                        prevY = 0;
                                        prevZ = 0;
                                    }
                                } else {
                                    prevX = 0;
                                    prevY = 0;
                                    prevZ = 0;
                                }
                            } else {
                                prevX = 0;
                                prevY = 0;
                                prevZ = 0;
                            }
                        } else if (x <= 8.5 || y >= 1 || z >= 1) {
                            if (x >= -8.5 || y <= -1 || z <= -1) {
                                if (y < -8.5 && x < 1 && z < 1) {
                                    prevX = 0;
                                    prevY = 0;
                                    prevZ = 0;
                                }
                            } else {
                                prevX = 0;
                                prevY = 0;
                                prevZ = 0;
                            }
                        } else {
                            prevX = 0;
                            prevY = 0;
                            prevZ = 0;
                        }
                    } else if (x <= 8.5 || y >= 1 || z >= 1) {
                        if (x >= -8.5 || y <= -1 || z <= -1) {
                            if (y < -8.5 && x < 1 && z < 1) {
                                prevX = 0;
                                prevY = 0;
                                prevZ = 0;
                            }
                        } else {
                            prevX = 0;
                            prevY = 0;
                            prevZ = 0;
                        }
                    } else {
                        prevX = 0;
                        prevY = 0;
                        prevZ = 0;
                    }
                } else if (x <= 8.5 || y >= 1 || z >= 1) {
                    if (x >= -8.5 || y <= -1 || z <= -1) {
                        if (y < -8.5 && x < 1 && z < 1) {
                            prevX = 0;
                            prevY = 0;
                            prevZ = 0;
                        }
                    } else {
                        prevX = 0;
                        prevY = 0;
                        prevZ = 0;
                    }
                } else {
                    prevX = 0;
                    prevY = 0;
                    prevZ = 0;
                }
            }
        }
    }

}
