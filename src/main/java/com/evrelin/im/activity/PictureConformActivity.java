/*
 * Shows the picture whose file path arrives in the "picurl" extra and, when the send button is
 * pressed, returns RESULT_OK with a boolean "sendsourcepic" taken from the checkbox. Leaving by
 * back sets no result, so the caller gets RESULT_CANCELED.
 */
package com.evrelin.im.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.util.LogHelper;
import com.evrelin.util.view.MyZoomImageView;

import evrelin.talkback.R;

/**
 * 图片发送确认界面
 */
public class PictureConformActivity extends BaseSubActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_picture_conform);
            setActivityTitle("图片发送");
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void initView(){
        try {
            String _PicUrl =getIntent().getStringExtra("picurl");
            MyZoomImageView _MyZoomImageView = (MyZoomImageView)findViewById(R.id.imageView_picture);
            // An empty or missing path leaves the zoom view without an image, but the send button
            // still works.
            if(!TextUtils.isEmpty(_PicUrl)){
                _MyZoomImageView.setImageBitmap(BitmapFactory.decodeFile(_PicUrl));
            }
            findViewById(R.id.button_sendpic).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent _Intent = new Intent();
                    // The checkbox state is read at click time, not when the screen opens.
                    _Intent.putExtra("sendsourcepic", ((CheckBox)findViewById(R.id.checkBox_sendsourcepic)).isChecked());
                    setResult(RESULT_OK,_Intent);
                    finish();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            LogHelper.writeException("PictureConformActivity.initView Error", e);
        }
    }
}
