/*
 * Shows custom-layout toasts through one shared instance, posting all work to the main looper so
 * it can be called from any thread. Each show builds a new Toast whose layout text view holds the
 * text, cancels the toast shown before unless told to keep it, and records the new one so cancel
 * can dismiss it later.
 */
package com.evrelin.main.support.device2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import evrelin.talkback.R;

public class ToastHelper {
    private Toast toast;
    /**
     * Bound to the main looper, so every posted Runnable runs on the UI thread, and the toast
     * field is only read and written there.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static ToastHelper instance;
    public static ToastHelper getInstance() {
        if (instance == null)
            instance = new ToastHelper();
        return instance;
    }


    private void showToast(final Context context, final String text,
                          final int duration, final boolean keepPrevious, final boolean isTop) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Using the application context keeps the posted work from holding the passed-in
                // activity.
                Context ctx = context.getApplicationContext();
                Toast toast = new Toast(ctx);
                View myToastView = LayoutInflater.from(ctx).inflate(R.layout.layout_my_toast, null);
                TextView tv = myToastView.findViewById(R.id.textViewMyToastContent);
                tv.setText(text);
                toast.setView(myToastView);
                toast.setDuration(duration);
                if (isTop) {
                    toast.setGravity(Gravity.TOP, 0, 0);
                }
                if (ToastHelper.this.toast != null && !keepPrevious) {
                    ToastHelper.this.toast.cancel();
                }
                ToastHelper.this.toast = toast;
                toast.show();
            }
        });

    }

    public static void show(Context context, String text,int duration) {
        // Public callers always replace the previous toast and keep the default position.
        getInstance().showToast(context, text, duration, false, false);
    }

    private void cancelToast() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the most recently shown toast is cancelled; this runs after any show posted
                // before it.
                if (toast != null)
                    toast.cancel();
            }
        });
    }

    public static void cancel() {
        getInstance().cancelToast();
    }

}
