/*
 * Shows the image file whose path is in the imageurl extra, full screen; an empty or missing path
 * leaves the layout blank.
 */
package com.evrelin.media.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evrelin.util.LogHelper;

import evrelin.talkback.R;

public class ViewImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_view_image);
            String imageurl = getIntent().getStringExtra("imageurl");
            if (TextUtils.isEmpty(imageurl)) {
                return;
            }
            // decodeFile returns null for a file it cannot read, and an ImageView given null shows
            // nothing.
            Bitmap bitmap = BitmapFactory.decodeFile(imageurl);
            ImageView imageView = (ImageView) findViewById(R.id.imageView_virwimage_pic);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ViewImageActivity.onCreate Error", e);
        }

    }
}
