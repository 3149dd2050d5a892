package com.evrelin.im.listener;

import com.evrelin.im.packet.IMMessage;

/**
 * 消息发送状态（GetSendStatus：0成功，-1失败）改变时回调，在发送线程上调用
 */
public interface IMMessageSendStatusListener {
    void onSendStatusChanged(IMMessage message);
}
