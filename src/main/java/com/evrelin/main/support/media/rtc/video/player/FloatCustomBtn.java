/*
 * Shows a small image button as an overlay window above other apps and forwards taps to the
 * supplied listener. The resolution type sits near the bottom-right and the exit type near the
 * top-left. The constructor builds and attaches the window at once, so the overlay permission must
 * already be granted. onResume and onPause toggle visibility by resizing the window between full
 * size and 1x1 pixel rather than removing it. destroy removes it and nulls the window fields, so
 * no other window calls may follow it.
 */
package com.evrelin.main.support.media.rtc.video.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrelin.main.support.common.CommonUtils;

import java.lang.ref.WeakReference;

import evrelin.talkback.R;

/**
 * 自定义浮窗按钮
 *
 * 按钮类型 {@link FloatCustomBtn#BTN_TYPE_CONFERENCE_RESOLUTION},
 *              分辨率
 *
 *          {@link FloatCustomBtn#BTN_TYPE_CONFERENCE_EXIT}
 *              退出会议按钮
 */
public class FloatCustomBtn {

    private final static String TAG = "FBtn";

    public static final int BTN_TYPE_CONFERENCE_RESOLUTION = 1;
    public static final int BTN_TYPE_CONFERENCE_EXIT = 2;
    /**
     * Chooses both the start position and the icon. An unknown value gets the resolution position
     * and keeps the layout's own image.
     */
    private int btnType = BTN_TYPE_CONFERENCE_RESOLUTION;
    private RelativeLayout mView;
    private ImageView mBtn;

    private Context mContext;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private boolean isBtnVisible = false;
    /**
     * -1 means no alpha has been set; the button then starts at 0.2 opacity, which setAlpha later
     * overrides.
     */
    private float alpha = -1;
    private int width;
    private int downWidth;//放大后的宽度

    public interface OnClickListener {
        public void onClick();
    }
    private OnClickListener listener;

    public FloatCustomBtn(
            Context context,
            int btnType,
            OnClickListener listener) {
        this.listener = listener;
        this.btnType = btnType;
        mContext = context;
        createFloatWindow();
    }
    /**
     * Rounds to the nearest pixel: at density 2.0, 35dp gives 70.5, which truncates to 70.
     */
    private int dp2px(Context context, float dipValue) {
        float m = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * m + 0.5f);
    }
    private void createFloatWindow() {
        width = dp2px(mContext, 35);//将dp转成像素值
        downWidth = dp2px(mContext, 85);//将dp转成像素值
        windowManager = (WindowManager) mContext.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        layoutParams = new WindowManager.LayoutParams();

        // Android O and later only accept TYPE_APPLICATION_OVERLAY for app overlays. Older
        // releases use the system error type, which also draws above other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input still goes to whatever window is underneath. The second flag
        // lets the button show over the lock screen.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // 注意：WindowManager.LayoutParams的起点是左上角
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // 设置位置

        switch (btnType){
            case BTN_TYPE_CONFERENCE_RESOLUTION:
                // 还是需要在容易点击到的位置
                int paddingRight = dp2px(mContext,10);
                int paddingButton = dp2px(mContext,115);
                // For a 1080x1920 screen at density 2.0, width is 70 and the paddings are 20 and
                // 230. That gives x = 1080 - 20 - 70 = 990 and y = 1920 - 230 - 70 = 1620 for the
                // button's top-left corner.
                layoutParams.x = metrics.widthPixels - paddingRight - width;
                layoutParams.y = metrics.heightPixels - paddingButton - width;
                break;
            case BTN_TYPE_CONFERENCE_EXIT:
                // 左上角
                int paddingLeftE = dp2px(mContext,15);
                int paddingTopE = dp2px(mContext,35);
                layoutParams.x = paddingLeftE;
                layoutParams.y = paddingTopE;
                break;
            default:
                // 还是需要在容易点击到的位置
                int paddingRightD = dp2px(mContext,10);
                int paddingButtonD = dp2px(mContext,115);
                layoutParams.x = metrics.widthPixels - paddingRightD - width;
                layoutParams.y = metrics.heightPixels - paddingButtonD - width;
                break;

        }



        // 设置悬浮窗口长宽数据，单位为px
        layoutParams.height = width;//height==width
        layoutParams.width = width;


        mView = (RelativeLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.layout_float_custom_btn,null);

        mBtn = mView.findViewById(R.id.imageView);


        if (this.alpha == -1){
            mBtn.setAlpha(0.2f);
        }

        switch (btnType){
            case BTN_TYPE_CONFERENCE_RESOLUTION:
                mBtn.setImageResource(R.drawable.float_btn_resolution);
                break;
            case BTN_TYPE_CONFERENCE_EXIT:
                mBtn.setImageResource(R.drawable.float_btn_exit);
                break;
        }


        // Taps on the image reach the listener; a null listener is ignored.
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                {
                    listener.onClick();
                }
            }
        });

        // 将悬浮窗控件添加到WindowManager
        windowManager.addView(mView, layoutParams);
        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Returns false for every action, so the container consumes no touch events.
        mView.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // 不消费触摸事件
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:

                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });
    }

    public void setMarginBottom(int bottomMargin){

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // With horizontal gravity set to centre, x becomes an offset from the centre. Only
        // layoutParams change here; the new position takes effect the next time setVisible calls
        // updateViewLayout.
        layoutParams.y = metrics.heightPixels - width
                - CommonUtils.dipToPixels(mContext, bottomMargin);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
    }

    /**
     * Applies immediately to the image only, not to the container window.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        mBtn.setAlpha(alpha);

    }




    // 重新加载
    public void onResume() {
        isBtnVisible = true;
        setVisible(true);
    }

    // 暂停
    public void onPause() {
        isBtnVisible = false;
        setVisible(false);
    }



    /**
     * Hiding shrinks the window to 1x1 instead of removing it, so it stays attached and can be
     * shown again. Both branches need the view still attached, that is, before destroy.
     */
    private void setVisible(boolean visible){

        if (visible) {
            layoutParams.width = width;
            layoutParams.height = width;

            windowManager.updateViewLayout(mView, layoutParams);
        } else {
            layoutParams.width = 1;
            layoutParams.height = 1;
            windowManager.updateViewLayout(mView, layoutParams);
        }

    }


    public void destroy() {

        isBtnVisible = false;

        // The fields are nulled after removal, so a second destroy does nothing.
        if (windowManager != null && mView != null){
            windowManager.removeView(mView);
            windowManager = null;
            layoutParams = null;
            mView = null;
        }

    }

    private static class MyHandler extends Handler {
        private final WeakReference<FloatCustomBtn> mBtn;

        public MyHandler(FloatCustomBtn capture) {
            mBtn = new WeakReference<>(capture);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FloatCustomBtn capture = mBtn.get();

            if (capture == null) {

            } else {
                switch (msg.what){

                }
            }
        }
    }

    // handle for ui interaction
    private  MyHandler mHandler = new MyHandler(this);
}
