/*
 * Constant status codes, as strings rather than numbers, and Chinese status labels for connection
 * states and for upload, push and recording states.
 */
package com.evrelin.main.support.media.rtc.config;

/**
 * 状态
 */

public class StatusText {
    public static final String statusCode0 = "0";
    public static final String activatedText = "激活成功";
    public static final String connectingText = "连接中";
    public static final String reconnectText = "重新连接";
    public static final String emptyStatusText = "";
    public static final String connectFailedText = "连接失败";
    public static final String connectionInterruptedText = "连接中断";

    /**
     * Codes 1 to 3 sit beside the transfer and recording texts, but nothing here links any code to
     * a particular text.
     */
    public static final String statusCode1 = "1";
    public static final String statusCode2 = "2";
    public static final String statusCode3 = "3";
    public static final String uploadingText = "正在上传";
    public static final String pushingText = "推送中";
    public static final String recordingText = "正在录像";
    public static final String stoppedText = "停止";
    public static final String connectedText = "连接成功";
    public static final String disconnectText = "断开连接";
    public static final String networkInterruptedText = "网络中断";
    }
