/*
 * Shows alarm notices as overlay windows stacked near the top of the screen, at most two at once,
 * each one clickable to open the alarm detail screen. addToast is the only public entry; it
 * reaches a lazily created singleton that posts the work to its Handler, so windows are added and
 * moved on that Handler's thread. Every new notice restarts one shared 10-second timer, and when
 * it fires all shown notices are removed together. mViewPairList pairs each shown view with its
 * layout params, so a later notice can be placed below an earlier one or move it up.
 */
package com.evrelin.main.support.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelin.main.activity.WeiLanAlarmDetailActivity;
import com.evrelin.main.support.AppContextHolder;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;

import evrelin.talkback.R;

public class FloatInfo {
    private static final String TAG = "FloatInfo";
    private static final int MSG_DISMISS_DIALOG = 0;
    private static final long TIMER_DIALOG_SHOW_TIME = 10 * 1000;
    private static final int COUNT_LIMIT = 2;
    /**
     * Top offset in pixels of the first notice; a second notice sits one notice height below this.
     */
    private static final int FIRST_Y_COORDINATE = 20;
    private boolean isShowing = false;
    /**
     * Handles the delayed dismiss; returning false lets the Handler's own handleMessage run as
     * well.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    dismissMessage();
                    break;
            }
            return false;
        }
    };
    /**
     * Shown notices, oldest first, kept in the same order as the windows on screen.
     */
    private final ArrayList<Pair<View, WindowManager.LayoutParams>> mViewPairList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;
    private WindowManager mWindowManager;
    private DisplayMetrics mDisplayMetrics;
    private Handler mHandler;

    private static FloatInfo mInstance;

    private FloatInfo() {
        // A Handler built without a Looper binds to the constructing thread's Looper, so the first
        // addToast must come from a thread that has one.
        mHandler = new Handler(mCallback);
        mContext = AppContextHolder.getInstance().getAppContext();
        mInflater = LayoutInflater.from(mContext);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplayMetrics = new DisplayMetrics();
        // The screen width read once here is used to centre every notice horizontally.
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
    }

    private static FloatInfo getInstance() {
        if (mInstance == null) {
            mInstance = new FloatInfo();
        }
        return mInstance;
    }

    /**
     * Removes every shown notice and empties the list; the timer and a click on any notice both
     * call it.
     */
    private void dismissMessage() {
        if (mWindowManager != null && mViewPairList != null) {
// dismiss
            synchronized (this) {
                for (Pair<View, WindowManager.LayoutParams> pair :
                        mViewPairList) {
                    mWindowManager.removeViewImmediate(pair.first);
                }
                mViewPairList.clear();
                isShowing = false;
            }
        }

    }

    /**
     * Does the window work inside a posted Runnable, so view changes happen on the Handler's
     * thread whatever thread addToast was called from.
     */
    private synchronized void showMessage(final ToastInfo info) {
        if (info != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        if (mHandler != null) {
                            // Cancels the pending dismiss so the timer restarts with this notice.
                            if (mHandler.hasMessages(MSG_DISMISS_DIALOG)) {
                                mHandler.removeMessages(MSG_DISMISS_DIALOG);
                            }
                        }
                        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        // The overlay type lets the notice appear above other apps;
                        // FLAG_NOT_FOCUSABLE leaves key input with the window beneath, and
                        // FLAG_SHOW_WHEN_LOCKED shows it over the lock screen.
                        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        params.format = PixelFormat.RGB_565;
                        params.gravity = Gravity.START | Gravity.TOP;
                        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                        View layout = mInflater.inflate(R.layout.layout_float_info, null);
                        LinearLayout mContentContainer = (LinearLayout) layout.findViewById(R.id.contentContainer);
                        TextView mTextTime = (TextView) layout.findViewById(R.id.textTime);
                        TextView mTextPerson = (TextView) layout.findViewById(R.id.textPerson);
                        TextView mTextType = (TextView) layout.findViewById(R.id.textType);
                        TextView mTextInfo = (TextView) layout.findViewById(R.id.textInfo);

                        if (info != null) {
                            mTextTime.setText(info.textTime);
                            mTextPerson.setText(info.textPerson);
                            mTextType.setText(info.textType);
                            mTextInfo.setText(info.textInfo);
                            mContentContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clears all notices, not just this one; NEW_TASK is required
                                    // because the application context is not an activity.
                                    dismissMessage();
                                    Intent intent = new Intent(mContext, WeiLanAlarmDetailActivity.class);
                                    intent.putExtra("alarmid", info.id);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                }
                            });
                        }
                        // Unspecified measure specs give the layout its natural size, which
                        // becomes the window size and sets the offset for the next notice.
                        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        params.width = layout.getMeasuredWidth();
                        params.height = layout.getMeasuredHeight();

                        // The slot depends on how many notices are showing; e.g. with one notice
                        // 80 px tall, the new one goes at y = 80 + 20 = 100.
                        switch (mViewPairList.size()) {
                            case 0:
                                // Centres the notice; e.g. screen width 1080 and notice width 600
                                // give x = 240.
                                params.x = (mDisplayMetrics.widthPixels - layout.getMeasuredWidth()) / 2;
                                params.y = FIRST_Y_COORDINATE;
                                break;
                            case 1:
                                params.x = (mDisplayMetrics.widthPixels - layout.getMeasuredWidth()) / 2;
                                params.y = mViewPairList.get(0).first.getMeasuredHeight() + FIRST_Y_COORDINATE;
                                break;
                            case 2:
                                // With two shown, the oldest window is removed and the second
                                // moves up to the top slot, so the new one takes the lower slot.
                                mWindowManager.removeViewImmediate(mViewPairList.get(0).first);
                                Pair<View, WindowManager.LayoutParams> pair = mViewPairList.get(1);
                                pair.second.y = FIRST_Y_COORDINATE;
                                mWindowManager.updateViewLayout(pair.first, pair.second);
                                params.x = (mDisplayMetrics.widthPixels - layout.getMeasuredWidth()) / 2;
                                params.y = pair.first.getMeasuredHeight() + FIRST_Y_COORDINATE;
                                // Dropping index 0 after removing its window keeps the list
                                // matched to the windows on screen.
                                mViewPairList.remove(0);
                                break;
                            default:
                                // Any other count logs and drops the notice without showing it.
                                LogHelper.write(TAG, "unhandled mViewPairList.size() " + mViewPairList.size());
                                return;
                        }

                        Pair<View, WindowManager.LayoutParams> pair = new Pair<>(layout, params);
                        mViewPairList.add(pair);
                        mWindowManager.addView(layout, params);
                        isShowing = true;
                        // Schedules the shared dismiss 10000 ms after this notice was added.
                        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, TIMER_DIALOG_SHOW_TIME);
                    }
                }
            });
        }
    }

    /**
     * Null info is ignored; the first call also creates the singleton.
     */
    public static void addToast(final ToastInfo info) {
        if (info != null) {
            getInstance().showMessage(info);
        }
    }

    /**
     * Fields default to empty text and id -1; on click, id is sent to the detail screen as the
     * alarmid extra.
     */
    public static class ToastInfo {
        public int id = -1;
        public String textTime = "";
        public String textPerson = "";
        public String textType = "";
        public String textInfo = "";
    }
}
