package com.evrelin.im.packet;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.evrelin.tcp.packet.Packet;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.util.Date;

/**
 * 即时消息。小写 get 开头的访问器是发往服务器的字段（JSON 键为去掉 get 的名称）；
 * 大写 Get 开头的是本地状态（ID、发送时间、本地文件、已读、发送/下载状态、缩略图缓存），不写入 JSON，
 * 但解析 JSON 时同名键（如 SendTimeMillis）仍会被读入。
 * IMType：1普通 2指挥中心 3广播通知；DesType：1人员 2对讲组 3部门 4群组；
 * MessageType：1文字 2图片 3语音 4视频 5文件 100GPS文件。媒体消息的 Message 为服务器文件路径。
 */
public class IMMessage extends Packet {
    private int mID;
    private int mIMType = 1;
    private int mSenderID;
    private String mSenderName = "";
    private int mDesID;
    private int mDesType = 1;
    private String mDesName = "";
    private long mSendTimeMillis = System.currentTimeMillis();
    private String mMessage = "";
    private int mMessageType = 1;
    private String mFileUrl = "";//本地文件
    private String mPicThumbnailUrl = "";//缩略图（文件消息为文件名）
    private int mVoiceTimes;//语音秒数（文件消息为文件大小）
    private boolean mVoiceIsRead;
    private boolean mIsRead;
    private int mSendStatus;//1发送中 0成功 -1失败
    private int mDownloadStatus;//1下载中 0完成 -1失败
    private boolean mIsVoicePlaying;
    private Bitmap mPicBitMap;

    public IMMessage() {
    }

    public IMMessage(String json) {
        FromJson(json);
    }

    /**
     * GetIMMessage.aspx 返回的 Message 为协议的 Base64（UTF-8，'+' 写作 '@'），这里还原为原文。
     */
    public void decryptMessage() {
        try {
            if (!TextUtils.isEmpty(mMessage)) {
                mMessage = new String(Base64.decode(mMessage.replace("@", "+"), Base64.DEFAULT), "utf-8");
            }
        } catch (Exception e) {
            LogHelper.writeException("IMMessage.decryptMessage Error", e);
        }
    }

    public int GetID() { return mID; }
    public void SetID(int id) { mID = id; }
    public int getIMType() { return mIMType; }
    public void setIMType(int imType) { mIMType = imType; }
    public int getSenderID() { return mSenderID; }
    public void setSenderID(int senderID) { mSenderID = senderID; }
    public String getSenderName() { return mSenderName; }
    public void setSenderName(String senderName) { mSenderName = senderName; }
    public int getDesID() { return mDesID; }
    public void setDesID(int desID) { mDesID = desID; }
    public int getDesType() { return mDesType; }
    public void setDesType(int desType) { mDesType = desType; }
    public String getDesName() { return mDesName; }
    public void setDesName(String desName) { mDesName = desName; }
    public long GetSendTimeMillis() { return mSendTimeMillis; }
    public void SetSendTimeMillis(long sendTimeMillis) { mSendTimeMillis = sendTimeMillis; }
    public String getMessage() { return mMessage; }
    public void setMessage(String message) { mMessage = message; }
    public int getMessageType() { return mMessageType; }
    public void setMessageType(int messageType) { mMessageType = messageType; }
    public String GetFileUrl() { return mFileUrl; }
    public void SetFileUrl(String fileUrl) { mFileUrl = fileUrl; }
    public String getPicThumbnailUrl() { return mPicThumbnailUrl; }
    public void setPicThumbnailUrl(String picThumbnailUrl) { mPicThumbnailUrl = picThumbnailUrl; }
    public int getVoiceTimes() { return mVoiceTimes; }
    public void setVoiceTimes(int voiceTimes) { mVoiceTimes = voiceTimes; }
    public boolean GetVoiceIsRead() { return mVoiceIsRead; }
    public void SetVoiceIsRead(boolean voiceIsRead) { mVoiceIsRead = voiceIsRead; }
    public boolean GetIsRead() { return mIsRead; }
    public void SetIsRead(boolean isRead) { mIsRead = isRead; }
    public int GetSendStatus() { return mSendStatus; }
    public void SetSendStatus(int sendStatus) { mSendStatus = sendStatus; }
    public int GetDownloadStatus() { return mDownloadStatus; }
    public void SetDownloadStatus(int downloadStatus) { mDownloadStatus = downloadStatus; }
    public boolean GetIsVoicePlaying() { return mIsVoicePlaying; }
    public void SetIsVoicePlaying(boolean isVoicePlaying) { mIsVoicePlaying = isVoicePlaying; }
    public Bitmap GetPicBitMap() { return mPicBitMap; }
    public void SetPicBitMap(Bitmap picBitMap) { mPicBitMap = picBitMap; }

    /**
     * 聊天列表的时间标题，精确到分钟，相同的只显示一次
     */
    public String GetSendTimeDes() {
        return Util.DateFormat_yyyyMMddHHmm.format(new Date(mSendTimeMillis));
    }

    /**
     * 会话列表里显示的消息摘要
     */
    public String GetMessgeDesc() {
        switch (mMessageType) {
            case 2: return "[图片]";
            case 3: return "[语音]";
            case 4: return "[视频]";
            case 5: return "[文件]" + mPicThumbnailUrl;
            default: return mMessage;
        }
    }
}
