package com.evrelin.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal wait dialog: a spinner and a message. With a cancel listener it can be cancelled, and the listener is
 * called with BUTTON_NEGATIVE.
 */
public class LoadingAnimDialog extends Dialog {

    public LoadingAnimDialog(Context context, String message, final DialogInterface.OnClickListener cancelListener) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(30, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        setCancelable(cancelListener != null);
        if (cancelListener != null) {
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
    }
}
