/*
 * Shows a bottom popup of up to five number wheels for year, month, day, hour and minute, picked
 * by a bit mask, and reports the confirmed choice as epoch milliseconds. The constructor dims the
 * activity window, fills each shown wheel from a Calendar set to the given or current time, and
 * shows the popup at once; onDismiss restores the window. Year, month and day changes reach
 * onChanged, which rebuilds the day wheel for the month's length and leap years while remembering
 * the day the user last picked. On confirm the wheel positions are written back into that
 * Calendar.
 */
package com.evrelin.util.wheelview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.Calendar;

import evrelin.talkback.R;

public class DateTimePicker extends PopupWindow implements View
        .OnClickListener, PopupWindow.OnDismissListener, Wheel.OnWheelChangedListener{

    private static final String TAG = "DateTimePicker";
    private Wheel yearWheel;
    private Wheel monthWheel;
    private Wheel dayWheel;
    private Wheel hourWheel;
    private Wheel minuteWheel;
    private OnButtonClick onButtonClick;
    private Calendar calendar;
    /**
     * Days per month in a common year, indexed by the month wheel's zero-based position; onChanged
     * replaces February's count with 29 or 28.
     */
    private static final int[] monthDay = { 31, 28, 31, 30, 31, 30, 31, 31,
            30, 31, 30, 31 };
    private Activity activity;
    private boolean isLeapYear;
    /**
     * The day last picked by the user, or the initial day; a shorter month shows a clamped day but
     * keeps this value, so moving on to a longer month restores it.
     */
    private int userSelectDay;

    /**
     * Bit flags for the mask argument: MINUTE 1, HOUR 2, DAY 4, MONTH 8, YEAR 16, so TIME is 3,
     * DATE 28 and ALL 31; a wheel is shown only when its bit is set.
     */
    public class Mask{
        public static final int MINUTE = 1;
        public static final int HOUR = MINUTE<<1;
        public static final int TIME = MINUTE|HOUR;
        public static final int DAY = HOUR<<1;
        public static final int MONTH = DAY<<1;
        public static final int YEAR = MONTH<<1;
        public static final int DATE = DAY|MONTH|YEAR;
        public static final int ALL = MINUTE|HOUR|DAY|MONTH|YEAR;
    }

    // year:起始年份; yearSpan:年份偏移; mask:显示时间种类; time:初始时间,0表示系统时间
    public DateTimePicker(Activity context, View rootView, int year, int yearSpan,
                          int mask, long time, OnButtonClick onButtonClick){
        this.activity = context;
        // Lowers the activity window's alpha to 0.5 while the popup shows; onDismiss sets it back
        // to 1.0.
        WindowManager.LayoutParams params = context.getWindow().getAttributes();
        params.alpha = 0.5f;
        context.getWindow().setAttributes(params);

        this.onButtonClick = onButtonClick;
        setOnDismissListener(this);

        setAnimationStyle(R.style.pop_bottom_anim_style);

        View pop = View.inflate(context,R.layout.date_time_picker_pop,null);
        yearWheel = (Wheel)pop.findViewById(R.id.year_wheel);
        monthWheel = (Wheel)pop.findViewById(R.id.month_wheel);
        dayWheel = (Wheel)pop.findViewById(R.id.day_wheel);
        hourWheel = (Wheel)pop.findViewById(R.id.hour_wheel);
        minuteWheel = (Wheel)pop.findViewById(R.id.minute_wheel);

        pop.findViewById(R.id.cancel_button).setOnClickListener(this);
        pop.findViewById(R.id.confirm_button).setOnClickListener(this);

        calendar = Calendar.getInstance();
        if(time != 0)
            calendar.setTimeInMillis(time);
        int thisYear = calendar.get(Calendar.YEAR);
        isLeapYear = isLeapYear(thisYear);
        userSelectDay = calendar.get(Calendar.DAY_OF_MONTH);

        if((mask & Mask.YEAR) == 0) {
            yearWheel.setVisibility(View.GONE);
        }else{
            // Years run from year to year+yearSpan inclusive, e.g. 2000 and 30 give 31 items, and
            // getIndex clamps a current year outside that range to the nearest end. The listener
            // is attached after the first selection, so that selection triggers no rebuild.
            yearWheel.setAdapter(new NumberWheelAdapter(year,year+yearSpan,"%04d年"));
            yearWheel.setCurrentItem(yearWheel.getAdapter().getIndex(thisYear));
            yearWheel.setOnWheelChangedListener(this);
        }

        if((mask & Mask.MONTH) == 0) {
            monthWheel.setVisibility(View.GONE);
        }else {
            monthWheel.setAdapter(new NumberWheelAdapter(1, 12, "%02d月"));
            // The listener is attached before the initial selection, so a month other than January
            // rebuilds the day wheel; the position equals Calendar's zero-based month.
            monthWheel.setOnWheelChangedListener(this);
            monthWheel.setCurrentItem(monthWheel.getAdapter().getIndex(calendar.get(Calendar.MONTH)+1));
        }

        if((mask & Mask.DAY) == 0) {
            dayWheel.setVisibility(View.GONE);
        }else {
            // Called directly because setCurrentItem fires only on a change: for January the month
            // position stays 0, no event fires, and the day wheel would get no adapter.
            onChanged(monthWheel,0,monthWheel.getCurrentItem(),false);
            dayWheel.setOnWheelChangedListener(this);
        }

        if((mask & Mask.HOUR) == 0) {
            hourWheel.setVisibility(View.GONE);
        }else {
            hourWheel.setAdapter(new NumberWheelAdapter(0, 23, "%02d时"));
            hourWheel.setCurrentItem(hourWheel.getAdapter().getIndex(calendar.get(Calendar.HOUR_OF_DAY)));
        }

        if((mask & Mask.MINUTE) == 0) {
            minuteWheel.setVisibility(View.GONE);
        }else {
            minuteWheel.setAdapter(new NumberWheelAdapter(0, 59, "%02d分"));
            minuteWheel.setCurrentItem(minuteWheel.getAdapter().getIndex(calendar.get(Calendar.MINUTE)));
        }

        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(pop);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Shown from the constructor, across the bottom of rootView's window; with the background
        // and outside touches set above, a touch outside dismisses it and runs onDismiss.
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        update();
    }

    //判断是否为润年
    private boolean isLeapYear(int year){
        // Gregorian rule: divisible by 400, or by 4 but not by 100; 2000 and 2024 are leap years,
        // 1900 is not.
        return (year % 400 == 0 || (year % 100 != 0 && year % 4 == 0)) ? true : false;
    }

    @Override
    public void onChanged(Wheel wheel, int oldValue, int newValue, boolean byUser) {
        if (wheel == yearWheel) {
            // 判断是否为闰年，若是，2月为29天，否则为28天
            isLeapYear = isLeapYear(yearWheel.getAdapter().getValue(newValue));
            // Only February depends on the year, and position 1 is February; other months keep
            // their day wheel.
            if (monthWheel.getCurrentItem() == 1) {
                int max = isLeapYear ? 29 : 28;
                dayWheel.setAdapter(new NumberWheelAdapter(1, max,"%02d日"));
                int temp = userSelectDay;
                if (temp > max) {
                    temp = max;
                }
                dayWheel.setCurrentItem(dayWheel.getAdapter().getIndex(temp));
            }

        }else if (wheel == monthWheel) {
            int max = monthDay[newValue];
            if (newValue == 1) {
                max = isLeapYear ? 29 : 28;
            }
            // Replacing the adapter makes Wheel clamp the day position and report it with fromUser
            // false, so userSelectDay survives. Example: pick 31 in January, switch to February in
            // a common year and 28 shows, switch to March and 31 shows again.
            dayWheel.setAdapter(new NumberWheelAdapter(1, max,"%02d日"));
            int temp = userSelectDay;
            if (temp > max) {
                temp = max;
            }
            dayWheel.setCurrentItem(dayWheel.getAdapter().getIndex(temp));

        }else if (wheel == dayWheel && byUser) {
            // 用户选择了date的值，调整后临时保存下来。
            userSelectDay = dayWheel.getAdapter().getValue(newValue);
        }
    }

    public interface OnButtonClick{

        /**
         * Receives the chosen time in milliseconds since the epoch, from Calendar.getTimeInMillis.
         */
        void onConfirm(long date);
        void onCancel();
    }

    @Override
    public void onDismiss() {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        activity.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancel_button){
            if(onButtonClick != null)
                onButtonClick.onCancel();
        }
        else if(v.getId() == R.id.confirm_button){
            if(onButtonClick  != null){
                // 年份控件隐藏时没有adapter，保留原来的年份
                int selectedYear = yearWheel.getAdapter() != null
                        ? yearWheel.getAdapter().getValue(yearWheel.getCurrentItem())
                        : calendar.get(Calendar.YEAR);
                // The month position is already zero-based as Calendar expects, and the day
                // position is one less than the day. A hidden month or day wheel keeps the initial
                // value, and a hidden hour or minute wheel stays at position 0. Seconds and
                // milliseconds keep their initial values.
                int selectedMonth = monthWheel.getVisibility() != View.GONE
                        ? monthWheel.getCurrentItem() : calendar.get(Calendar.MONTH);
                int selectedDay = dayWheel.getVisibility() != View.GONE
                        ? dayWheel.getCurrentItem() + 1 : calendar.get(Calendar.DAY_OF_MONTH);
                // The same Calendar is overwritten on each confirm, so the fallbacks of a later
                // confirm read the year, month and day confirmed before.
                calendar.set(selectedYear,selectedMonth, selectedDay,
                        hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
                onButtonClick.onConfirm((calendar.getTimeInMillis()));
            }
        }
    }

}
