/*
 * One photo or recording attached to an incident report, with its type, file location, an optional
 * in-memory bitmap, an upload flag and upload progress.
 */
package com.evrelin.main.entity;

import android.graphics.Bitmap;

import com.evrelin.util.JSONConvert;

/**
 * 作用：事件上报图片或录音
 */
public class ReportCaseMedia extends JSONConvert {
    //巡更记录类型
    private int Type=0;
    public int getType() {
        return Type;
    }
    public void setType(int type) {
        Type = type;
    }

    //巡更记录文件路径或http://路径
    private String FileUri="";
    public String getFileUri() {
        return FileUri;
    }

    public void setFileUri(String fileUri) {
        FileUri = fileUri;
    }

    //巡检照片
    private Bitmap Image;
    public Bitmap GetImage() {
        return Image;
    }
    public void SetImage(Bitmap image) {
        Image = image;
    }

    //上传录音成功
    private boolean UploadSuccess=false;
    public boolean GetUploadSuccess() {
        return UploadSuccess;
    }
    public void SetUploadSuccess(boolean uploadSuccess) {
        UploadSuccess = uploadSuccess;
    }

    //照片上传进度
    private int UploadProgress=-1;
    public int GetUploadProgress() {
        return UploadProgress;
    }
    public void SetUploadProgress(int uploadProgress) {
        UploadProgress = uploadProgress;
    }
}
