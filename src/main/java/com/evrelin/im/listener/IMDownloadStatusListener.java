package com.evrelin.im.listener;

import com.evrelin.im.packet.IMMessage;

/**
 * 消息文件下载结束（GetDownloadStatus：0成功，-1失败）时回调，在下载线程上调用；progress 为 100
 */
public interface IMDownloadStatusListener {
    void onDownloadStatusChanged(IMMessage message, int progress);
}
