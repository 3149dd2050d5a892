/*
 * Draws one or two lines of yellow, semi-transparent text onto an image file and writes the result
 * back to the same path as JPEG. Text sizes and positions are small by default, and larger and
 * shifted right and down when hasLogo is set. A second line with the time is drawn only when time
 * is non-empty. Every path returns a File for imgPath, so the result does not show whether the
 * mark was applied.
 */
package com.evrelin.main.support.device2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageWatermark {
    public static File addWatermark(String imgPath, String text, String time, boolean hasLogo) {
        float txtSize = 15, txtX = 10, txtY = 30, txtSize1 = 15, txtX1 = 10, txtY1 = 50;
        if (hasLogo) {
            txtSize = 60;
            txtX = 70;
            txtY = 100;
            txtSize1 = 50;
            txtX1 = 70;
            txtY1 = 170;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Canvas can only draw into a mutable bitmap.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bm = BitmapFactory.decodeFile(imgPath,options);
            if (bm != null) {
                Canvas canvas = new Canvas(bm);
                Paint paintImage = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                paintImage.setTextSize(txtSize);
                paintImage.setAlpha(130);
                paintImage.setTypeface(Typeface.DEFAULT);
                paintImage.setColor(Color.YELLOW);
                paintImage.setAlpha(130);
                canvas.drawText(text, txtX, txtY, paintImage);
                if (time != null && !time.equals("")) {
                    paintImage.setTextSize(txtSize1);
                    canvas.drawText(time, txtX1, txtY1, paintImage);
                }
                canvas.save(Canvas.ALL_SAVE_FLAG);
                canvas.restore();
                File file = new File(imgPath);
                FileOutputStream out = new FileOutputStream(file);
                // Quality 80 overwrites the original file; recycle frees the pixels once
                // compression is done.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                bm.recycle();
                out.close();
                return file;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Also reached when decodeFile returns null for an unreadable or non-image path.
        return new File(imgPath);
    }
}
