package com.evrelin.main.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环温度计：270° 的圆环表示当天最低到最高温度，指示点标出当前温度，中间显示当前温度和温度范围。
 */
public class CircleThermometerView extends View {
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int maxTemperature;
    private int minTemperature;
    private int currTemperature;
    private boolean hasData = false;

    public CircleThermometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTemperature(int maxTemperature, int minTemperature, int currTemperature) {
        this.maxTemperature = maxTemperature;
        this.minTemperature = minTemperature;
        this.currTemperature = currTemperature;
        hasData = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2 - stroke;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);
        if (!hasData) {
            return;
        }

        int range = maxTemperature - minTemperature;
        float ratio = range <= 0 ? 1f : (currTemperature - minTemperature) / (float) range;
        ratio = Math.max(0f, Math.min(1f, ratio));
        paint.setColor(Color.rgb(255, 140, 0));
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * ratio, false, paint);

        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * ratio);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), stroke, paint);

        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 5);
        canvas.drawText(currTemperature + "℃", cx, cy, paint);
        paint.setTextSize(size / 10);
        canvas.drawText(minTemperature + "~" + maxTemperature + "℃", cx, cy + size / 5, paint);
    }
}
