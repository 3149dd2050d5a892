/*
 * Stamps semi-transparent yellow text onto images with an Android Canvas. The public file overload
 * decodes an image file into a mutable bitmap, draws a time line and an optional second line, and
 * rewrites the same path as JPEG. The byte overload round-trips an NV21 frame through JPEG into a
 * bitmap, draws on it with the private bitmap overload, and packs the pixels back into a new NV21
 * array.
 */
package com.evrelin.main.support.media.rtc.video.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;

import com.evrelin.main.support.media.rtc.video.hw.NV21Converter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureWaterMark {
    /**
     * Small layout puts baselines at (10,30) and (10,50), both 15 px; big puts them at (70,100) at
     * 60 px and (70,170) at 50 px. The returned File always names srcFile's path, whether or not
     * it was rewritten.
     */
    public static File addWaterMarkToBmp(File srcFile, String strFormatTime, String strVersion,boolean isBig) {
        float timeX = 10f;
        float timeY = 30f;
        float videoConferenceX = 10f;
        float videoConferenceY = 50f;

        float fontSize = 15f;
        float fontSize2 = 15f;
        if (isBig) {
            timeX = 70f;
            timeY = 100f;

            videoConferenceX = 70f;
            videoConferenceY = 170f;

            fontSize = 60f;
            fontSize2 = 50f;
        }

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Canvas only draws into a mutable bitmap; RGB_565 stores no alpha and uses two bytes
            // per pixel.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap src = BitmapFactory.decodeFile(srcFile.getPath(), options);
            // Null means the file could not be decoded, and the original is returned untouched.
            if(null == src) {
                return srcFile;
            }

            Canvas canvas = new Canvas(src);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_FLAG);// 抗锯齿
            p.setTextSize(fontSize);
            p.setAlpha(130);
            p.setTypeface(Typeface.DEFAULT);
            p.setColor(Color.YELLOW);// 设置颜色
            // setColor replaces alpha as well, so the 130 alpha is set again after it.
            p.setAlpha(130);

            canvas.drawText(strFormatTime, timeX, timeY, p);

            if (strVersion != null && !strVersion.equals("")) {
                p.setTextSize(fontSize2);
                canvas.drawText(strVersion, videoConferenceX, videoConferenceY, p);
            }

            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();

            // Writes to the source path, so the original image is replaced by a JPEG at quality 80
            // whatever its earlier format.
            File out = new File(srcFile.getPath());
            FileOutputStream outStream = new FileOutputStream(out);
            src.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            src.recycle();
            outStream.close();

            return out;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return srcFile;
    }

    /**
     * Input must be NV21 of srcWidth*srcHeight*3/2 bytes; srcData is not changed and a new frame
     * is returned. For 640x480 both buffers hold 460800 bytes.
     */
    public static byte[] addWaterMarker(byte[] srcData, int srcWidth, int srcHeight) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        YuvImage image = new YuvImage(srcData, ImageFormat.NV21, srcWidth, srcHeight, null);
        image.compressToJpeg(new Rect(0, 0, srcWidth, srcHeight), 100, baos);

        byte[] data = baos.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        addWaterMarkToBmp(bmp, "123", "456");

        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int[] argb = new int[bmpWidth * bmpHeight];
        bmp.getPixels(argb, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
        // NV21 keeps a full-size luma plane plus interleaved chroma at quarter resolution, so it
        // needs 1.5 bytes per pixel.
        byte[] rotated = new byte[bmpWidth * bmpHeight * 3 / 2];
        NV21Converter.encodeYUV420SP(rotated, argb, bmp.getWidth(), bmp.getHeight());

        return rotated;
    }

    /**
     * Draws only strFormatTime, at 60 px on baseline (100,200); strVersion is not drawn. Mutates
     * and returns the same bitmap.
     */
    private static Bitmap addWaterMarkToBmp(Bitmap src, String strFormatTime, String strVersion) {

        Canvas canvas = new Canvas(src);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_FLAG);// 抗锯齿
        p.setTextSize(60);
        p.setAlpha(130);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(Color.YELLOW);// 设置颜色
        p.setAlpha(130);
        canvas.drawText(strFormatTime, 100, 200, p);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return src;
    }

}
