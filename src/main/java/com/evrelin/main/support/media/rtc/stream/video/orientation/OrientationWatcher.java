/*
 * Derives device orientation from the accelerometer and sends Config orientation codes to
 * notifyHandler. The sensor listener turns each reading into an angle in degrees, or -1, and posts
 * it to mHandler. mHandler maps angle ranges to landscape or portrait codes. A screen on/off
 * receiver is registered in the constructor and unregistered in stop. start and stop register and
 * unregister the sensor listener, and callbacks flow through the internal handler's thread.
 */
package com.evrelin.main.support.media.rtc.stream.video.orientation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import com.evrelin.main.support.media.rtc.stream.contract.IOrientation;
import com.evrelin.main.support.media.rtc.video.config.Config;

/**
 * 根据手机重力感应实现方向监听
 */

public class OrientationWatcher implements IOrientation {
    private static final String TAG = "OrientationWatcher";
    /**
     * Message code the sensor listener uses to post angles to mHandler.
     */
    private static final int SENSOR_CHANGED = 0x29a;
    private Context mContext;
    private SensorManager mSensorManager;
    private Handler notifyHandler;
    private boolean isStarted = false;
    private boolean isScreenOn = false;
    private Sensor mAccelerometer;
    private boolean bReset = false;//是否重置方向

    public OrientationWatcher(Context context, Handler notifyHandler) {
        mContext = context;
        this.notifyHandler = notifyHandler;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//加速度传感器
        /**
         * 监听屏幕的开关状态，通过BroadcastReceiver实现
         *
         */
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered here rather than in start, so it stays active until stop is called even if
        // the sensor listener was never started.
        context.registerReceiver(mReceiver, filter);
        isScreenOn = true;
        bReset = isScreenOn;
    }


    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the watcher. That thread must have a Looper.
     */
    private Handler mHandler = new Handler() {
        /**
         * 当屏幕方向发生变化时，定义监听
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SENSOR_CHANGED) {
                int orientation = msg.arg1;
                // 180 matches this first branch because it is tested first, so it reports
                // LANDSCAPE_RIGHT. Angles of -1 or above 360 match no branch and send nothing.
                if (orientation > 55 && orientation <= 180) {
                    bReset = false;
                    notifyHandler.sendEmptyMessage(Config.ORIENTATION_LANDSCAPE_RIGHT);
                } else if (orientation >= 180 && orientation < 305) {
                    // 横屏
                    notifyHandler.sendEmptyMessage(Config.ORIENTATION_LANDSCAPE_LEFT);
                } else if (orientation >= 305 && orientation <= 360 || orientation >= 0 && orientation <= 55) {
                    bReset = false;
                    notifyHandler.sendEmptyMessage(Config.ORIENTATION_PORTRAIT_UP);
                }
            }
        }
    };

    /**
     * 监听屏幕开关状态广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only tracks screen state in isScreenOn and bReset. Neither flag changes what the
            // sensor path sends.
            switch (action) {
                case Intent.ACTION_SCREEN_OFF: // 关闭屏幕
                    bReset = false;
                    isScreenOn = false;
                    break;
                case Intent.ACTION_SCREEN_ON:// 开启屏幕
                    bReset = true;
                    isScreenOn = true;
                    break;
                default:
                    break;
            }

        }
    };


    /**
     * Keeps the previous negated reading between callbacks so each sample can be compared with the
     * last one.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        private static final int ORIENTATION_UNKNOWN = -1;
        // 前一次的 X Y Z 的值
        private float prevX, prevY, prevZ;
        // 加速度偏差
        private float linAccX = 0;
        private float linAccY = 0;
        private float linAccZ = 0;
        private float[] gravity = new float[3];
        @Override
        public void onSensorChanged(SensorEvent event) {
            // 获取的是A加速度传感器在里X,Y,Z上的数据，包含重力G
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float dx = event.values[0];//X轴
                float dy = event.values[1];//Y轴
                float dz = event.values[2];//Z轴
                float ax = Math.abs(dx);
                float ay = Math.abs(dy);
                float az = Math.abs(dz);
                // Fast path for a device held clearly upright or sideways. Here the two other axes
                // have roughly equal magnitude and one axis carries most of gravity. It posts a
                // fixed angle and skips the rest: dy in (8,10) posts 0, dx in (8,10) posts 270,
                // and dx in (-11,-4) posts 90.
                if (ax - az > -2 && ax - az < 2 && dy > 8 && dy < 10) {
                    if (mHandler != null) {
                        mHandler.obtainMessage(SENSOR_CHANGED, 0, 0).sendToTarget();
                        return;
                    }
                } else if (ay - az > -2 && ay - az < 2 && dx > 8 && dx < 10) {
                    if (mHandler != null) {
                        mHandler.obtainMessage(SENSOR_CHANGED, 180 + 90, 0).sendToTarget();
                        return;
                    }
                } else if (ay - az > -2 && ay - az < 2 && dx > -11 && dx < -4) {
                    if (mHandler != null) {
                        mHandler.obtainMessage(SENSOR_CHANGED, 90, 0).sendToTarget();
                        return;
                    }
                }

                // A low-pass filter with alpha 0.8 keeps 80% of the old gravity estimate on each
                // sample. The linear-acceleration results are not used further in this method.
                final float alpha = 0.8f;
                // Isolate the force of gravity with the low-pass filter.
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

                linAccX = event.values[0] - gravity[0];
                linAccY = event.values[1] - gravity[1];
                linAccZ = event.values[2] - gravity[2];

                int orientation = ORIENTATION_UNKNOWN;
                // Negating the axes makes gravity point toward the edge that faces up. The deltas
                // below compare each axis with the previous accepted sample.
                float X = -event.values[0];//-x
                float Y = -event.values[1];//-y
                float Z = -event.values[2];//-z

                float dX = X - prevX;
                float dY = Y - prevY;
                float dZ = Z - prevZ;
                float X_Y = X - Y;

                if (X_Y < 15 || X_Y > -15) {
                    // Continues only when the axis changes stay within ±25.5 and Z lies in [-3,
                    // 3). That means the device is held close to vertical rather than flat.
                    if (dX >= -25.5 && dX <= 25.5 && dY >= -25.5 && dY <= 25.5 && Z >= -3 && Z < 3) {
                        // 横屏切换时会发生抖动
                        if (dX >= 10.5 && dY <= 3 && dZ <= 1 || dY >= 10.5 && dX <= 3 && dZ <= 1
                                || dX >= 10 && dY >= 10 || dX <= -10 && dY <= -10 || dX == 0 && dY == 0 && dZ == 0) {
                            // 重置
                            if (X > 8.5 && Y < 1 && Z < 1 || X < -8.5 && Y > -1 && Z > -1
                                    || Y < -8.5 && X < 1 && Z < 1) {
                                // Near an axis-aligned pose, the stored previous reading is zeroed
                                // so the next sample is compared against rest.
                                prevX = 0;
                                prevY = 0;
                                prevZ = 0;
                            }
                            // A jump of about 10 on an axis, or no change at all, counts as
                            // landscape-switch jitter and posts nothing.
                            return;
                        }
                        // Depending on the orientation currently flagged in Config, readings that
                        // look like shake from that pose are dropped. Examples are X ≥ 15 while
                        // landscape right, or X ≤ -15 while landscape left.
                        if( Config.isLandscape_right ){
                            if(X >= 15 || (X + Y < 0 || X * Y < 0) && dX < -10
                                    || dY < 0 && dZ < 0 && X < 0 && Y < 0 && Z < 0
                            ) {

                                return;
                            }
                        } else if( Config.isLandscape_left ){
                            if(X <= -15 ) {
                                return;
                            }
                        } else if( Config.isPortrait_up ){
                            if(    !(X + Y > 0 && ( X > 15 || dX > 15 )) && !(X < -8)
                                    && (Y >= 15 || Y <= -15 || X * Y < 0 && X + Y < 5)
                            ) {
                                return;
                            }
                        } else if( Config.isPortrait_down ){
                        }
                        // Only readings that pass every filter become the reference for the next
                        // delta.
                        prevX = X;
                        prevY = Y;
                        prevZ = Z;


                        // The angle is computed only when the in-plane component is large enough
                        // compared with Z. Otherwise orientation stays -1, and the handler sends
                        // nothing.
                        if (4 * (X * X + Y * Y) >= Z * Z) {// 4 * (X * X + Y * Y)为平面的象限内的值，Z*Z为球面上的值
                            float angle =  (float) Math.atan2(-Y, X);// 弧度=度*（Math.PI/180d），[-3.14,3.14]=Math.atan2(-y,x)
                            float myangle = 57.2957795f * angle;//数值为角度[-180,180]

                            // Converts the radian angle to degrees and shifts it so upright is 0.
                            // Example: raw (0, 9.8, 0) gives X=0, Y=-9.8, atan2(9.8, 0) = 90°, so
                            // x = 0 (portrait up). Raw (9.8, 0, 0) gives atan2(0, -9.8) = 180°, so
                            // x = -90, which wraps to 270 (landscape left).
                            int x = 90 - Math.round(myangle);//区间

                            while (x >= 360) {
                                x -= 360;
                            }
                            while (x < 0) {
                                x += 360;
                            }

                            orientation = x;

                        }
                        // Posts even when orientation is -1. The handler then drops that value
                        // because it falls in none of its ranges.
                        if (mHandler != null) {
                            mHandler.obtainMessage(SENSOR_CHANGED, orientation, 0).sendToTarget();
                        }
                        return;
                    }
                    // 重置
                    if (X > 8.5 && Y < 1 && Z < 1 || X < -8.5 && Y > -1 && Z > -1
                            || Y < -8.5 && X < 1 && Z < 1) {
                        // The same axis-aligned reset as above, applied when the sample failed the
                        // vertical-pose gate.
                        prevX = 0;
                        prevY = 0;
                        prevZ = 0;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void start() {
        // 这个参数是灵敏度
        mSensorManager.registerListener(sensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        isStarted = true;
    }

    /**
     * 停止方向监听
     * 在退出页面的时候需要反注册方向传感器，不然会非常耗电
     */
    @Override
    public void stop() {
        mSensorManager.unregisterListener(sensorEventListener, mAccelerometer);
        // Also unregisters the screen receiver from the constructor, so stop pairs with
        // construction as well as with start.
        mContext.unregisterReceiver(mReceiver);
        isStarted = false;
    }


    @Override
    public boolean isStarted() {
        return isStarted;
    }


}
