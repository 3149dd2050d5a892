/*
 * Callback that is handed the received IMMessage.
 */
package com.evrelin.im.listener;

import com.evrelin.im.packet.IMMessage;

public interface OnReceiveIMMessageListener {
    void OnReceiveIMMessage(IMMessage message);
}
