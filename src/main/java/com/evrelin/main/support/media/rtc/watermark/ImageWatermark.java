package com.evrelin.main.support.media.rtc.watermark;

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

    /**
     * Draws the texts in yellow over the image and writes it back to the same path as JPEG.
     * Returns the input file unchanged when decoding fails, or after a caught I/O error.
     */
    public static File drawWatermark(File inputFile, String primaryText, String secondaryText, boolean isEntireAreaFill) {
        //set the offset
        float primaryFontSize = 15, startX = 10, startY = 30;
        float secondaryFontSize = 15, secondaryX = 10, secondaryY = 50;
        if (isEntireAreaFill) {
            primaryFontSize = 60;
            startX = 70;
            startY = 100;
            secondaryFontSize = 50;
            secondaryX = 70;
            secondaryY = 170;
        }
        try {
            //Get a mutable-bitmap by setting the options below
            BitmapFactory.Options myOptions = new BitmapFactory.Options();
            myOptions.inMutable = true;
            // Canvas needs a mutable bitmap. RGB_565 drops any transparency from the source.
            myOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bitmap = BitmapFactory.decodeFile(inputFile.getPath(), myOptions);

            if (bitmap != null) {
                //set up a canvas to work on the bitmap
                Canvas canvas = new Canvas(bitmap);

                //set up a paint to draw with
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                paint.setTextSize(primaryFontSize);
                paint.setAlpha(130);
                paint.setTypeface(Typeface.DEFAULT);

                //Draw the primary text on the image.
                paint.setColor(Color.YELLOW);
                paint.setAlpha(130);
                canvas.drawText(primaryText, startX, startY, paint);

                //Second, draw the secondary text on the image.
                if (secondaryText != null && !secondaryText.equals("")) {
                    paint.setTextSize(secondaryFontSize);
                    canvas.drawText(secondaryText, secondaryX, secondaryY, paint);
                }

                //Now commit the changes to the canvas so they are reflected in the bitmap.
                canvas.save(Canvas.ALL_SAVE_FLAG);
                canvas.restore();
                //Overwrite the original file
                File outputFile = new File(inputFile.getPath());
                // Opening the stream truncates the original file, so from here the image exists
                // only in the bitmap.
                FileOutputStream fos = new FileOutputStream(outputFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                bitmap.recycle();
                fos.close();
                return outputFile;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputFile;
    }
}
