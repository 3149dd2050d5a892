/*
 * Draws one or two lines of yellow, partly transparent text onto a picture. The public method
 * decodes the file into a mutable RGB_565 bitmap, picks font sizes and baselines from markScale,
 * draws, and writes the result back over the same path as JPEG. A private variant draws one line
 * at fixed coordinates onto a bitmap the caller supplies and returns that bitmap.
 */
package com.evrelin.main.support.common;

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

/**
 * 给图片上加上文字水印帮助类
 */
public class PictureWaterMark {
	
	/***
	 * 给图片加上文字水印
	 * 
	 * @param localPath
	 *            原图片路径
	 * @param firstWater
	 *            文字水印
	 * @param secondWater
	 *            第二行文字水印
	 * @param markScale
	 *            true 时使用较大的字号和位置
	 * @return 原图片路径对应的文件
	 */
	public static File addWaterMarkToBmp(String localPath, String firstWater,
			String secondWater, boolean markScale) {
		float textSize = 15;
		float X = 10;
		float textSize_2 = 50;
		float X_2 = 70;
		float Y;
		float Y_2;
		// With markScale true, line one is size 60 at (70,100) and line two is size 50 at
		// (70,170). With false, both are size 15, at (10,30) and (10,50). The Y values are text
		// baselines.
		if (markScale) {
			Y = 100;
			textSize = 60;
			X = 70;
			Y_2 = 170;
		} else {
			Y = 30;
			textSize_2 = 15;
			X_2 = 10;
			Y_2 = 50;
		}
		File ff = new File(localPath);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inMutable lets the Canvas draw directly on the decoded bitmap.
			options.inMutable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bm = BitmapFactory.decodeFile(localPath, options);
			// If decoding fails, nothing is drawn or written, and the unchanged file is returned.
			if (bm != null) {
				Canvas canvas = new Canvas(bm);
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG
						| Paint.DEV_KERN_TEXT_FLAG);
				p.setTextSize(textSize);
				p.setAlpha(130);
				p.setTypeface(Typeface.DEFAULT);
				p.setColor(Color.YELLOW);
				p.setAlpha(130);
				canvas.drawText(firstWater, X, Y, p);
				// The second line is drawn only when it is non-null and non-empty.
				if (secondWater != null && !secondWater.equals("")) {
					p.setTextSize(textSize_2);
					canvas.drawText(secondWater, X_2, Y_2, p);
				}
				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
				ff = new File(localPath);
				FileOutputStream fos = new FileOutputStream(ff);
				// Overwrites the source file as JPEG at quality 80 whatever its original format.
				// The bitmap is recycled afterwards.
				bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				bm.recycle();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ff;
	}

	/**
	 * 通过Bitmap来加水印
	 * 
	 * @param bitmap
	 * @param firstWater
	 * @param secondWater
	 * @return 加水印的Bitmap
	 */
	private static Bitmap addWaterMarkToBmp(Bitmap bitmap, String firstWater,
			String secondWater) {
		float t = 60f;
		float x = 100;
		float y = 200;
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.DEV_KERN_TEXT_FLAG);
		p.setTextSize(t);
		p.setAlpha(130);
		p.setTypeface(Typeface.DEFAULT);
		p.setColor(Color.YELLOW);
		p.setAlpha(130);
		canvas.drawText(firstWater, x, y, p);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bitmap;
	}
}
