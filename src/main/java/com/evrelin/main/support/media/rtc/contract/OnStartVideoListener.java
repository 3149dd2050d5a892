/*
 * Reports the outcome of starting a video, with a message for success or failure.
 */
package com.evrelin.main.support.media.rtc.contract;

/**
 * 功能说明：视频启动响应
 */
public interface OnStartVideoListener {

    void onSuccess(String message);

    void onFailed(String message);
}
