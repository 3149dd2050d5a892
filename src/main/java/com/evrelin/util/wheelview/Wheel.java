/*
 * Draws a cyclic vertical picker of five rows of adapter labels with the middle row highlighted,
 * scrolled by drag and fling. Drags and fling steps add to deltaY, and handleMove turns that into
 * moveY. justify then moves currentItem by whole rows, wraps it modulo the item count, notifies
 * the listener and refills seven WheelItems, one spare above and one below the view. The leftover
 * moveY offsets the drawing, and handleUp snaps it to a row when the touch or fling ends.
 */
package com.evrelin.util.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class Wheel extends View {
    private static final String TAG = "Wheel";

    private WheelAdapter adapter;
    private List<WheelItem> wheelItems;
    private int currentItem = 0;
    private int itemHeight;
    /**
     * deltaY is scroll not yet applied; moveY is the drawn offset within one row, positive when
     * the content moves up.
     */
    private int deltaY = 0;
    private int moveY;
    /**
     * Each row away from the centre shrinks its text by 0.15, giving scales 1.0, 0.85, 0.7 and
     * 0.55.
     */
    private float decScale = 0.15f;
    private float scaleDelta;
    private int visibleItemCount = 5;
    /**
     * (5+2)/2 = 3, and item 3 spans 2h to 3h, the middle of the five visible rows.
     */
    private int centerIndex;
    private Paint mBgPaint;
    private int colorSelectBg = Color.rgb(238, 245, 248);
    private GestureDetector gestureDetector;
    private OnWheelChangedListener mOnWheelChangedListener;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Adds distanceY, which is positive when the finger moves up, so an upward drag raises
            // deltaY and brings later items to the centre.
            deltaY -= -(int)distanceY;
            handleMove();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling starts at the scroller's current Y with half the vertical speed and no Y
            // bound; computeScroll turns its movement into deltaY.
            lastScrollY = scroller.getCurrY();
            scroller.fling(scroller.getCurrX(), scroller.getCurrY(),
                    (int)velocityX, (int)velocityY/2, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            invalidate();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops a running fling so the wheel can be grabbed.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
            return true;
        }
    };
    private int lastScrollY = 0;
    private Scroller scroller;

    public Wheel(Context context) {
        this(context,null);
    }

    public Wheel(Context context, AttributeSet attributeSet){
        this(context,attributeSet,0);
    }

    public Wheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemHeight = dip2px(40);
        centerIndex = (visibleItemCount+2)/2;
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(colorSelectBg);
        gestureDetector = new GestureDetector(context,gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);

        initItems();
    }

    public interface OnWheelChangedListener {
        void onChanged(Wheel wheel,int oldValue, int newValue, boolean fromUser);
    }

    public void setOnWheelChangedListener(OnWheelChangedListener listener) {
        mOnWheelChangedListener = listener;
    }

    public void setCurrentItem(int currentItem) {
        if(this.currentItem != currentItem){
            deltaY = 0;
            this.currentItem = currentItem;

            justify();
            invalidate();

            // Both value arguments are the new position, because the parameter shadows the field;
            // fromUser is false.
            if (null != mOnWheelChangedListener){
                mOnWheelChangedListener.onChanged(this,currentItem,currentItem,false);
            }
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        int count = 0;
        if(adapter != null){
            count = adapter.getItemsCount();
        }

        // Clamps the position to the new count minus one, e.g. position 30 with 28 items becomes
        // 27 and is reported through setCurrentItem; with no items, -1 becomes 0 and no call is
        // made.
        int item = this.currentItem;
        if (item >= count) {
            item = count - 1;
        }
        if (item < 0) {
            item = item+1;
        }
        if (item != count) {
            setCurrentItem(item);
        }
        deltaY = 0;
        justify();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    private void initItems() {
        wheelItems = new ArrayList<WheelItem>();
        int colorCenter = Color.rgb(17, 104, 178);
        int colorDefault = Color.rgb(171, 171, 171);
        for(int i=0; i<visibleItemCount+2; i++){
            WheelItem item = new WheelItem();
            if( i == centerIndex){
                item.color = colorCenter;
            }else{
                item.color = colorDefault;
            }
            item.textSize = sp2px(18);
            item.scale = 1-Math.abs(i-centerIndex)*decScale;
            item.deltaScale = 0;
            // Item i spans (i-1)h to ih, so item 0 sits above the view and item 6 below it.
            item.rect = new Rect(0,(i-1)*itemHeight,0,i*itemHeight);
            wheelItems.add(item);
        }

        justify();
    }

    private void handleMove() {
        // Whole rows stay in moveY for justify, and deltaY keeps only the remainder. With 120px
        // rows, deltaY 250 gives moveY 250 and deltaY 10; justify then advances two items and
        // leaves moveY at 10.
        moveY = deltaY;
        deltaY %= itemHeight;
        justify();
        invalidate();
    }

    private void handleUp(){

        if(deltaY == 0)
            return;

        // Snaps the leftover to a full row when it passes half a row, else to zero; with 120px
        // rows, 70 becomes 120 and handleMove advances one item.
        if (deltaY < -(itemHeight/2)) {
            deltaY = -itemHeight;
        }else if(deltaY > (itemHeight/2)){
            deltaY = itemHeight;
        }else{
            deltaY = 0;
        }

        handleMove();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = gestureDetector.onTouchEvent(event);
        // handleUp runs on an up event the detector did not consume, as after a drag without a
        // fling, and on any cancel; a fling snaps later, in computeScroll.
        if (!eventConsumed &&
                (event.getAction() == MotionEvent.ACTION_UP) ||
                (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            handleUp();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthSize, visibleItemCount * itemHeight);
    }

    private void justify() {
        if (adapter == null) {
            return;
        }

        int count = adapter.getItemsCount();
        if (count <= 0) {
            return;
        }

        // Counts the whole rows moved, negative when stepping back; positions wrap modulo count,
        // which makes the wheel cyclic.
        int beginIndex = moveY/itemHeight;
        if(beginIndex!=0){
            int oldValue = currentItem;
            currentItem += beginIndex;
            while (currentItem<0){
                currentItem += count;
            }
            while (currentItem >= count){
                currentItem -= count;
            }

            if (null != mOnWheelChangedListener){
                mOnWheelChangedListener.onChanged(this,oldValue,currentItem,true);
            }
        }

        moveY %= itemHeight;
        // Items at and below the centre grow by scaleDelta and those above shrink, so an upward
        // move enlarges the row entering the centre.
        scaleDelta = (float)moveY/itemHeight * decScale;

        for(int i=0; i< wheelItems.size(); i++){
            WheelItem item = wheelItems.get(i);
            int index = i - centerIndex + currentItem;
            while (index<0){
                index += count;
            }
            while (index >= count){
                index -= count;
            }
            item.str = adapter.getItem(index);
            if(i>=centerIndex){
                item.deltaScale = scaleDelta;
            }else{
                item.deltaScale = -scaleDelta;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawSelectedBg(canvas);
        canvas.save();
        // The highlight is drawn before the translation, so it stays fixed while the text shifts
        // up by moveY.
        canvas.translate(0,-moveY);
        for(WheelItem item : wheelItems){
            item.draw(canvas,getWidth(),itemHeight);
        }
        canvas.restore();
    }

    private void drawSelectedBg(Canvas canvas){
        Rect rect = new Rect(0,(centerIndex-1)*itemHeight,getWidth(),centerIndex*itemHeight);
        mBgPaint.setColor(colorSelectBg);
        canvas.drawRect(rect,mBgPaint);
        mBgPaint.setColor(Color.WHITE);
        // Two 1dp white bars mark the left and right edges over the middle half of the highlighted
        // row.
        canvas.drawRect(rect.left,rect.top+rect.height()/4,dip2px(1),rect.bottom-rect
                .height()/4,mBgPaint);
        canvas.drawRect(rect.right-dip2px(1),rect.top+rect.height()/4,rect.right,rect.bottom-rect
                .height()/4,mBgPaint);
    }

    public int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public int sp2px(float spValue) {
        final float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    @Override
    public void computeScroll() {
        boolean rs = scroller.computeScrollOffset();
        if(!rs)
            return;
        // Scroller Y grows as the finger moves down, so its change is subtracted to match the drag
        // direction. handleMove invalidates, which calls computeScroll again until the fling ends
        // and handleUp snaps.
        deltaY += -(scroller.getCurrY()-lastScrollY);
        lastScrollY = scroller.getCurrY();
        if (scroller.isFinished()) {
            handleUp();
        }else{
            handleMove();
        }
    }
}
