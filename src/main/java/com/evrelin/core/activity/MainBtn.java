/*
 * Abstract base for a main-screen button. The constructor inflates layout_mainbtn, keeps its image
 * button, title, count badge and flag views, and forwards clicks to the subclass's myOnClick.
 * Callers place the inflated view on screen through getMainBtnView. As an
 * OnMainBtnStatusChangeListener it accepts count and flag changes from any thread, stores them in
 * fields, and posts the view updates through a Handler bound to the thread that built the button.
 */
package com.evrelin.core.activity;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelin.core.listener.OnMainBtnStatusChangeListener;

import evrelin.talkback.R;

public abstract class MainBtn implements OnMainBtnStatusChangeListener{
    /**
     * Identifier strings for the kinds of main button; nothing in this class reads them.
     */
    public static final String MainBtnName_PhoneAddress = "MainBtn_PhoneAddress";

    public static final String MainBtnName_UploadPic = "MainBtn_UploadPic";

    public static final String MainBtnName_WarningInfo = "MainBtn_WarningInfo";

    public static final String MainBtnName_WorkPlan = "MainBtn_WorkPlan";

    public static final String MainBtnName_WeiXin = "MainBtn_WeiXin";

    public static final String MainBtnName_SMS = "MainBtn_SMS";

    public static final String MainBtnName_Dail = "MainBtn_Dail";

    public static final String MainBtnName_AudioRecord = "MainBtn_AudioRecord";

    public static final String MainBtnName_UploadVideo = "MainBtn_UploadVideo";

    public static final String MainBtnName_SafeMode = "MainBtn_SafeMode";

    //处理UI操作的Handler
    protected Handler mUIHandler = new Handler();

    //排序顺序
    public int Sortindex = 0;

    protected ImageButton imgBtnimage;

    protected TextView textViewtitle,textViewFlag;
    protected ImageView imageViewflag,imageViewbtnimage;

    private View mainbtnview;
    /**
     * Latest values from the listener callbacks; the posted runnables read these fields when they
     * run, not when they are posted.
     */
    private int mcount;
    protected boolean mshow;
    protected Context mContext;
    public MainBtn(Context context,int sortinex){
        mContext = context;
        this.Sortindex = sortinex;
        // Inflated with a null root, so the view stays unattached until a caller adds it using
        // getMainBtnView.
        mainbtnview = LayoutInflater.from(mContext).inflate(R.layout.layout_mainbtn, null);
        imgBtnimage = (ImageButton)mainbtnview.findViewById(R.id.imageButtonaction);
        textViewtitle = (TextView)mainbtnview.findViewById(R.id.textViewtitle);
        textViewFlag = (TextView)mainbtnview.findViewById(R.id.textViewflag);
        imageViewflag = (ImageView)mainbtnview.findViewById(R.id.imageViewflag);
        imageViewbtnimage = (ImageView)mainbtnview.findViewById(R.id.imageViewbtnimage);

        // Badge, flag image and secondary image start hidden; only the listener callbacks make the
        // badge and flag visible again, and nothing here shows the secondary image.
        textViewFlag.setVisibility(View.GONE);
        imageViewflag.setVisibility(View.GONE);
        imageViewbtnimage.setVisibility(View.GONE);

        imgBtnimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myOnClick(view);
            }
        });
    }

    protected abstract void myOnClick(View view);

    public View getMainBtnView(){
        return mainbtnview;
    }

    @Override
    public void OnCountChange(int count) {
        mcount = count;
        // The badge is hidden when count is 0 or negative; 7 shows "7" and 150 shows "99+". If
        // OnCountChange(5) and OnCountChange(0) both arrive before the first post runs, both
        // runnables read 0.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                textViewFlag.setVisibility(mcount>0?View.VISIBLE:View.GONE);
                textViewFlag.setText(mcount > 99 ?"99+":String.valueOf(mcount));
            }
        });
    }

    @Override
    public void OnImageShowChange(boolean show) {
        mshow = show;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                imageViewflag.setVisibility(mshow ? View.VISIBLE : View.GONE);
            }
        });
    }
}
