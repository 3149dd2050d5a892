package com.evrelin.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 文件类型与文件选择结果的路径
 */
public class AndroidFileSysHelper {

    private static final String[][] MIME_TABLE = {
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"pdf", "application/pdf"}, {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"},
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"}, {"bmp", "image/bmp"},
            {"mp3", "audio/mpeg"}, {"amr", "audio/amr"}, {"wav", "audio/x-wav"},
            {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"avi", "video/x-msvideo"},
            {"apk", "application/vnd.android.package-archive"}, {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"},
    };

    private static String getExtension(File file) {
        String name = file.getName();
        int pos = name.lastIndexOf('.');
        return pos < 0 ? "" : name.substring(pos + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * 按扩展名得到 MIME 类型，未知时返回 "*&#47;*"
     */
    public static String getMIMEType(File file) {
        String ext = getExtension(file);
        for (String[] item : MIME_TABLE) {
            if (item[0].equals(ext)) {
                return item[1];
            }
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return TextUtils.isEmpty(type) ? "*/*" : type;
    }

    /**
     * 是否为 Office 文件（Word、Excel、PowerPoint）
     */
    public static boolean isOfficeFile(File file) {
        String ext = getExtension(file);
        return ext.equals("doc") || ext.equals("docx") || ext.equals("xls") || ext.equals("xlsx") || ext.equals("ppt") || ext.equals("pptx");
    }

    /**
     * 将文件选择返回的 Uri 转为本地路径：file 直接取路径，content 先查 _data 列，
     * 查不到时把内容复制到 zhdd/imfile/choose 下再返回副本路径；失败返回 ""
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0 && !TextUtils.isEmpty(cursor.getString(index))) {
                        String path = cursor.getString(index);
                        cursor.close();
                        return path;
                    }
                    index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    name = index >= 0 ? cursor.getString(index) : null;
                }
                cursor.close();
            }
            if (TextUtils.isEmpty(name)) {
                name = uri.getLastPathSegment();
            }
            File dir = new File(Util.getMyFileSaveBasePath() + "/imfile/choose");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, new File(name).getName());
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            return file.getPath();
        } catch (Exception e) {
            LogHelper.writeException("AndroidFileSysHelper.getFilePath Error", e);
            return "";
        }
    }
}
