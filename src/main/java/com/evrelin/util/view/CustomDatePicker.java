package com.evrelin.util.view;

import android.app.Activity;
import android.content.Context;

import com.evrelin.util.LogHelper;
import com.evrelin.util.wheelview.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间选择：在界面底部弹出年月日（时分）滚轮，确定后以 "yyyy-MM-dd HH:mm" 回调，
 * 结果限制在起止时间之间。
 */
public class CustomDatePicker {

    public interface ResultHandler {
        void handle(String time);
    }

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private final Activity activity;
    private final ResultHandler handler;
    private final Date start;
    private final Date end;
    private boolean showTime = false;
    private DateTimePicker picker;

    public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate) {
        this.activity = (Activity) context;
        this.handler = handler;
        this.start = parse(startDate, new Date(0));
        this.end = parse(endDate, new Date());
    }

    public void showSpecificTime(boolean show) {
        showTime = show;
    }

    /**
     * 是否循环滚动：这里的滚轮（wheelview.Wheel）不支持首尾相接，到头即止，所以不起作用。
     */
    public void setIsLoop(boolean isLoop) {
    }

    public void show(String time) {
        try {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(start);
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(end);
            int startYear = startCal.get(Calendar.YEAR);
            int mask = showTime ? DateTimePicker.Mask.ALL : DateTimePicker.Mask.DATE;
            picker = new DateTimePicker(activity, activity.getWindow().getDecorView(), startYear,
                    endCal.get(Calendar.YEAR) - startYear, mask, parse(time, new Date()).getTime(),
                    new DateTimePicker.OnButtonClick() {
                        @Override
                        public void onConfirm(long date) {
                            long value = Math.max(start.getTime(), Math.min(end.getTime(), date));
                            picker.dismiss();
                            if (handler != null) {
                                handler.handle(format.format(new Date(value)));
                            }
                        }

                        @Override
                        public void onCancel() {
                            picker.dismiss();
                        }
                    });
        } catch (Exception e) {
            LogHelper.writeException("CustomDatePicker.show Error", e);
        }
    }

    private Date parse(String text, Date defaultValue) {
        try {
            return format.parse(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
