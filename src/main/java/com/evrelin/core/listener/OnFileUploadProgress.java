/*
 * Receives two long counts per call: progress so far and the total.
 */
package com.evrelin.core.listener;

/**
 * 文件上传进度变更监听事件接口
 */
public interface OnFileUploadProgress {
    void progress(long progress, long total);
}
