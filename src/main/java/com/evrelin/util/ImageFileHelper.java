package com.evrelin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evrelin.core.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片、缩略图工具
 */
public class ImageFileHelper {

    /**
     * 读取图片并等比缩小到不超过 w×h（图片横竖与目标框不同时交换宽高），小图原样返回；读取失败返回 null
     */
    public static Bitmap readBitmapAutoSize(Context context, String path, int w, int h) {
        Bitmap src = decodeFile(path, w, h);
        Bitmap out = readBitmapAutoSize(context, src, w, h);
        if (src != null && out != src) {
            src.recycle();
        }
        return out;
    }

    /**
     * 将位图等比缩小到不超过 w×h，返回新位图（无需缩小时返回原位图）
     */
    public static Bitmap readBitmapAutoSize(Context context, Bitmap bitmap, int w, int h) {
        if (bitmap == null) {
            return null;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if ((bw > bh) != (w > h)) {
            int t = w;
            w = h;
            h = t;
        }
        float scale = Math.min((float) w / bw, (float) h / bh);
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bw * scale)), Math.max(1, Math.round(bh * scale)), true);
    }

    public static Bitmap createVideoThumbnail(String path) {
        try {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            LogHelper.writeException("ImageFileHelper.createVideoThumbnail Error", e);
            return null;
        }
    }

    /**
     * 视频截图，居中裁剪为 w×h
     */
    public static Bitmap createVideoThumbnail(String path, int w, int h) {
        Bitmap b = createVideoThumbnail(path);
        return b == null ? null : ThumbnailUtils.extractThumbnail(b, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * 图片缩略图，居中裁剪为 w×h
     */
    public static Bitmap createImageThumbnail(Context context, String path, int w, int h) {
        Bitmap b = decodeFile(path, w, h);
        return b == null ? null : ThumbnailUtils.extractThumbnail(b, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * 照片拍摄时间 "yyyy-MM-dd HH:mm:ss"：取 EXIF 的 DateTime，没有时取文件修改时间
     */
    public static String getPhotoTakeTime(String path) {
        try {
            String t = new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME);
            if (!TextUtils.isEmpty(t)) {
                return Util.DateFormat_yyyyMMddHHmmss.format(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.CHINA).parse(t));
            }
        } catch (Exception e) {
            LogHelper.write("ImageFileHelper.getPhotoTakeTime:" + e.toString());
        }
        return Util.DateFormat_yyyyMMddHHmmss.format(new Date(new File(path).lastModified()));
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 按上传尺寸和压缩率生成图片的缩小副本（zhdd/temp 下），返回其路径；失败返回 ""
     */
    public static String getSmallBitmapFile(String fileName) {
        try {
            Bitmap b = readBitmapAutoSize(null, fileName, AppConfig.getPicWidth(), AppConfig.getPicHeight());
            if (b == null) {
                return "";
            }
            File dir = new File(Util.getMyFileSaveBasePath() + "/temp");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File out = new File(dir, "small_" + new File(fileName).getName());
            FileOutputStream os = new FileOutputStream(out);
            b.compress(fileName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, AppConfig.getPicCompressRate(), os);
            os.close();
            b.recycle();
            return out.getPath();
        } catch (Exception e) {
            LogHelper.writeException("ImageFileHelper.getSmallBitmapFile Error", e);
            return "";
        }
    }

    /**
     * 下载网络图片，失败返回 null
     */
    public static Bitmap getHttpBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream is = conn.getInputStream();
            Bitmap b = BitmapFactory.decodeStream(is);
            is.close();
            return b;
        } catch (Exception e) {
            LogHelper.writeException("ImageFileHelper.getHttpBitmap Error", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 按采样率解码，使解码后的宽高都不小于目标框
     */
    private static Bitmap decodeFile(String path, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int bw = opts.outWidth;
        int bh = opts.outHeight;
        if ((bw > bh) != (w > h)) {
            int t = w;
            w = h;
            h = t;
        }
        int sample = 1;
        while (w > 0 && h > 0 && bw / (sample * 2) >= w && bh / (sample * 2) >= h) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
