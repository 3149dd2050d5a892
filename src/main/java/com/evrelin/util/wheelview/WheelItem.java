/*
 * Holds one wheel row's text, colour, scale and row rectangle, all set by Wheel, and draws the
 * text centred in its row.
 */
package com.evrelin.util.wheelview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

public class WheelItem {

    private static final String TAG = "Wheel";

    public String str;
    public int color;
    public float scale;
    public Rect rect;
    public int textSize;
    public Paint mPaint;
    public float deltaScale;

    public WheelItem(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public void draw(Canvas canvas, int w, int h){
        if(TextUtils.isEmpty(str)){
            return;
        }
        mPaint.setColor(color);
        // The text size is scaled by scale plus deltaScale; for example, a 54px size at 0.85 draws
        // at 45.9px.
        mPaint.setTextSize(textSize * (scale+deltaScale));
        Rect rectTmp = new Rect();
        mPaint.getTextBounds(str,0,str.length(),rectTmp);
        // Centres the text bounds horizontally within w and vertically within a row of height h.
        canvas.drawText(str,rect.left + (w-rectTmp.width())/2,
                rect.top +rectTmp.height()+(h-rectTmp.height())/2,
                mPaint);
    }
}
