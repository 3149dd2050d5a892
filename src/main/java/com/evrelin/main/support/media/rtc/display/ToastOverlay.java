/*
 * Shows a short text message as a system-alert overlay window, centered horizontally and 150
 * pixels below the vertical center, and removes it after 1.5 seconds. A lazily created singleton
 * holds the window manager, the current view and a Handler whose message 0 triggers removal. Each
 * new message first cancels the pending removal and takes down any visible toast, so only one
 * toast is on screen at a time.
 */
package com.evrelin.main.support.media.rtc.display;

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

public class ToastOverlay {
    private static ToastOverlay instance;
    private Context context;
    private WindowManager windowManager;
    private View toastView;
    private boolean showing = false;
    private Handler handler;

    private ToastOverlay() {
        // messageCallback is a field initializer, which Java runs before this constructor body, so
        // the Handler gets a non-null callback; Handler(Callback) binds to the looper of the
        // thread making the first showToast call.
        this.handler = new Handler(this.messageCallback);
        this.context = AppContextHolder.getInstance().getAppContext();
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    private static ToastOverlay getInstance() {
        if (instance == null) {
            instance = new ToastOverlay();
        }
        return instance;
    }

    /**
     * removeViewImmediate takes the view down synchronously, before a replacement is added.
     */
    private void dismiss() {
        if (this.windowManager != null && this.toastView != null) {
            this.windowManager.removeViewImmediate(this.toastView);
            this.showing = false;
        }
    }

    private void showMessage(String msg) {
        // Cancels the previous toast's delayed dismissal; otherwise it would remove this new view
        // early.
        if (this.handler != null && this.handler.hasMessages(0)) {
            this.handler.removeMessages(0);
        }
        if (this.showing) {
            this.dismiss();
            this.showing = false;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGB_565;
        params.gravity = Gravity.START | Gravity.TOP;
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        LayoutInflater inflater = LayoutInflater.from(this.context);
        this.toastView = inflater.inflate(R.layout.dialog_toast, null);
        ((TextView) this.toastView.findViewById(R.id.textViewMessage)).setText(msg);
        // Measuring with UNSPECIFIED gives the view its natural size, which then sets the window
        // size and position.
        this.toastView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        params.width = this.toastView.getMeasuredWidth();
        params.height = this.toastView.getMeasuredHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(metrics);
        // Example: a 1080x1920 display and a 400x100 view give x = 340 and y = 910 + 150 = 1060.
        params.x = (metrics.widthPixels - this.toastView.getMeasuredWidth()) / 2;
        params.y = (metrics.heightPixels - this.toastView.getMeasuredHeight()) / 2 + 150;

        this.windowManager.addView(this.toastView, params);
        this.showing = true;
        this.handler.sendEmptyMessageDelayed(0, 1500);
    }

    public static void showToast(String msg) {
        getInstance().showMessage(msg);
    }

    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dismiss();
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage.
            return false;
        }
    };
}
