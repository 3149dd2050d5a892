/*
 * Shows alarm summaries as up to two stacked overlay windows at the top of the screen, and removes
 * all of them ten seconds after the latest one appears. The static show call creates the singleton
 * on first use, and showInfo posts the work to a Handler, so views are inflated, added and removed
 * on that Handler's thread. Each new window cancels the pending removal, goes beneath the newest
 * existing window, evicts the oldest when two are already up, and reschedules removal. Tapping a
 * window removes all of them and opens the alarm detail screen.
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

public class FloatInfoWindow {
    private static FloatInfoWindow instance = null;
    private Context context;
    private LayoutInflater inflater;
    private WindowManager windowManager;

    /**
     * Filled once in the constructor, and its width is used to center every window horizontally.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    private boolean showing = false;
    /**
     * Message 0 is the auto-dismiss signal. Returning false lets the Handler's own handleMessage
     * run as well.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0)
                removeAll();
            return false;
        }
    };
    /**
     * Lists the windows in the order they were added, oldest first, each paired with the layout
     * params it was added with so it can be moved later. At most two are kept.
     */
    private final ArrayList<Pair<View, WindowManager.LayoutParams>> viewPairs = new ArrayList();
    /**
     * Bound to the Looper of the thread that builds the instance, so the first show call must come
     * from a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler(callback);

    public static class FloatInfo {
        public int alarmId = -1;
        public String time = "";
        public String person = "";
        public String type = "";
        public String info = "";
    }

    private FloatInfoWindow() {
        context = AppContextHolder.getInstance().getAppContext();
        inflater = LayoutInflater.from(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Created lazily and kept private, so callers go through show.
     */
    private static FloatInfoWindow getInstance() {
        if(instance == null)
            instance = new FloatInfoWindow();

        return instance;
    }

    /**
     * Removes every overlay immediately and empties the list. It runs both on the ten-second
     * timeout and on a tap.
     */
    private void removeAll() {
        if(windowManager != null && viewPairs != null) {
            synchronized(this) {
                for (Pair<View, WindowManager.LayoutParams>pair : viewPairs)
                    windowManager.removeViewImmediate(pair.first);
                viewPairs.clear();
                showing = false;
            }
        }
    }

    private synchronized void showInfo(final FloatInfo info) {
        if (info != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        // Cancelling the pending timeout first keeps earlier windows from
                        // vanishing before the new window's ten seconds are up.
                        if(handler !=null) {
                            if(handler.hasMessages(0))
                                handler.removeMessages(0);
                        }
                        WindowManager.LayoutParams pararms = new WindowManager.LayoutParams();
                        // A system alert overlay that never takes focus and also appears over the
                        // lock screen. RGB_565 gives the window no alpha channel.
                        pararms.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        pararms.format = PixelFormat.RGB_565;
                        pararms.gravity = Gravity.TOP | Gravity.START;
                        pararms.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

                        View detailfoView = inflater.inflate(R.layout.layout_float_info, null);
                        LinearLayout contentContainer = detailfoView.findViewById(R.id.contentContainer);
                        TextView textTime = detailfoView.findViewById(R.id.textTime);
                        TextView textPerson = detailfoView.findViewById(R.id.textPerson);
                        TextView textType = detailfoView.findViewById(R.id.textType);
                        TextView textInfo = detailfoView.findViewById(R.id.textInfo);
                        if (info != null) {
                            textTime.setText(info.time);
                            textPerson.setText(info.person);
                            textType.setText(info.type);
                            textInfo.setText(info.info);
                            // removeAll runs before the detail activity opens with the alarm id
                            // under the "alarmid" extra.
                            contentContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removeAll();

                                    Intent intent = new Intent(context, WeiLanAlarmDetailActivity.class);
                                    intent.putExtra("alarmid", info.alarmId);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            });
                        }
                        // Measuring with unspecified specs gives the layout's natural size, which
                        // becomes the window size and drives the stacking below.
                        detailfoView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                        pararms.width = detailfoView.getMeasuredWidth();
                        pararms.height = detailfoView.getMeasuredHeight();

                        int listSize = viewPairs.size();
                        switch (listSize) {
                            // Example: with window A (120 px tall) and window B (100 px) showing,
                            // A is removed and B moves to y=20. The new window then goes to y=120
                            // below B, and A leaves the list.
                            case 2:
                                windowManager.removeViewImmediate(viewPairs.get(0).first);
                                Pair<View, WindowManager.LayoutParams> secondPair = viewPairs.get(1);
                                secondPair.second.y = 20;
                                windowManager.updateViewLayout(secondPair.first, secondPair.second);

                                pararms.x = (metrics.widthPixels - detailfoView.getMeasuredWidth()) / 2;
                                pararms.y = secondPair.first.getMeasuredHeight() + 20;
                                viewPairs.remove(0);
                                break;
                            case 1:
                                pararms.x = (metrics.widthPixels - detailfoView.getMeasuredWidth()) / 2;
                                // Placed below the first window at that window's height plus 20,
                                // which lines up because that window sits at y=20.
                                pararms.y = viewPairs.get(0).first.getMeasuredHeight() + 20;
                                break;
                            case 0:
                                pararms.x = (metrics.widthPixels - detailfoView.getMeasuredWidth()) / 2;
                                pararms.y = 20;
                                break;
                            default:
                                // Reached only if the list has grown past two, and the info is
                                // then dropped without a window.
                                LogHelper.write("FloatInfo", "unhandled mViewPairList.size() " + viewPairs.size());
                                return;
                        }
                        Pair<View, WindowManager.LayoutParams> pair = new Pair<>(detailfoView, pararms);
                        viewPairs.add(pair);
                        windowManager.addView(detailfoView, pararms);
                        showing = true;
                        // Every new window restarts the ten-second countdown, so all windows are
                        // removed together.
                        handler.sendEmptyMessageDelayed(0, 10 * 1000);
                    }
                }
            });
        }
    }

    public static void show(FloatInfo floatInfo) {
        if (floatInfo != null) {
            FloatInfoWindow.getInstance().showInfo(floatInfo);
        }
    }
}
