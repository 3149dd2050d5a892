/*
 * One photo or recording attached to a patrol log, with its type, file location, an optional
 * in-memory bitmap and an upload flag. PatrolLogID and ServerLogID are separate links, each set
 * through its own methods.
 */
package com.evrelin.main.entity;

import android.graphics.Bitmap;

import com.evrelin.util.JSONConvert;

/**
 * 作用：巡更记录图片或录音
 */
public class PatrolLogMedia extends JSONConvert {
    //设置获取巡更记录图片或录音的记录ID
    private int ID;
    public int GetID() {
        return ID;
    }
    public void SetID(int iD) {
        ID = iD;
    }

    private int ServerLogID;
    public int getServerLogID() {
        return ServerLogID;
    }

    public void setServerLogID(int serverLogID) {
        ServerLogID = serverLogID;
    }

    //所属巡更记录ID
    private int PatrolLogID;
    public int GetPatrolLogID() {
        return PatrolLogID;
    }
    public void SetPatrolLogID(int patrolLogID) {
        PatrolLogID = patrolLogID;
    }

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
}
