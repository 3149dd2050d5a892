/*
 * Shows a text message in a small floating overlay window through the WindowManager and removes it
 * after 1.5 seconds. The window is centred horizontally and sits 150 pixels below the vertical
 * centre. A lazily created singleton holds the app context, the window manager, the current view
 * and a showing flag, and the static show methods reach it through getInstance. Each show cancels
 * any pending dismiss message and removes a still-attached view before adding a new one. It then
 * posts a delayed message to a Handler whose callback removes the view.
 */
package com.evrelin.main.support.media.rtc.video.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrelin.main.support.AppContextHolder;

import evrelin.talkback.R;

public class FloatToast {
    private static final String TAG = "FToast";

    /**
     * Milliseconds the overlay stays up before the delayed dismiss message removes it.
     */
    private static final long TIMER_DIALOG_SHOW_TIME = 1500;
    private static final int MSG_DISMISS_DIALOG = 0;

    private static FloatToast mInstance;

    private WindowManager mWindowManager;
    private View mView;
    private Context mAppContext;

    /**
     * Set after addView and cleared after removal, so showMessage knows whether an old view is
     * still attached.
     */
    private boolean isShowing = false;

    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    dismissMessage();
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing here.
            return false;
        }
    };
    /**
     * Built without an explicit Looper, so it binds to the Looper of the thread that first
     * constructs the singleton, and dismissals run there.
     */
    private Handler mHandler = new Handler(mCallback);
    private FloatToast() {
        mAppContext = AppContextHolder.getInstance().getAppContext();
        mWindowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
    }

    private static FloatToast getInstance() {
        if (mInstance == null) {
            mInstance = new FloatToast();
        }

        return mInstance;
    }

    private void dismissMessage() {
        // The view is removed only here, and each show leaves at most one pending dismiss, so an
        // attached view is not removed twice.
        if (mWindowManager != null && mView != null) {
            mWindowManager.removeViewImmediate(mView);
            isShowing = false;
        }
    }

    private void showMessage(int resid) {
        showMessage(mAppContext.getString(resid));
    }

    private void showMessage(String message) {
        if (mHandler != null) {
            // Cancelling the old timer keeps it from removing the new view before its own 1.5
            // seconds are up.
            if (mHandler.hasMessages(MSG_DISMISS_DIALOG)) {
                mHandler.removeMessages(MSG_DISMISS_DIALOG);
            }
        }
        if (isShowing) {
            dismissMessage();
            isShowing = false;
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGB_565;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Not focusable, so input still goes to the window underneath; also shown over the lock
        // screen.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        LayoutInflater inflater = LayoutInflater.from(mAppContext);
        mView = inflater.inflate(R.layout.dialog_toast, null);

        TextView internetSet = mView.findViewById(R.id.textViewMessage);
        internetSet.setText(message);

        // UNSPECIFIED specs give the layout's natural size, which then becomes the window size.
        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        layoutParams.width = mView.getMeasuredWidth();
        layoutParams.height = mView.getMeasuredHeight();
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        // With START|TOP gravity, x and y are offsets from the top-left corner; a 1080x1920 screen
        // and a 400x100 view give x = 340 and y = 910 + 150 = 1060.
        layoutParams.x = (dm.widthPixels - mView.getMeasuredWidth()) / 2;
        layoutParams.y = ((dm.heightPixels - mView.getMeasuredHeight()) / 2) + 150;

        mWindowManager.addView(mView, layoutParams);
        isShowing = true;

        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, TIMER_DIALOG_SHOW_TIME);
    }


    public static void show(String message) {
        FloatToast.getInstance().showMessage(message);
    }

    public static void show(int resid) {
        FloatToast.getInstance().showMessage(resid);
    }

}
