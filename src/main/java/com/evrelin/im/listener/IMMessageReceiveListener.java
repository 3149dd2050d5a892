package com.evrelin.im.listener;

import com.evrelin.im.packet.IMMessage;

/**
 * 收到新的即时消息时回调（IMService 在接收线程上调用）
 */
public interface IMMessageReceiveListener {
    void onReceiveIMMessage(IMMessage message);
}
