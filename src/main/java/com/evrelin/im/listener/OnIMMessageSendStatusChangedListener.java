/*
 * Callback receiving the IMMessage whose send status changed; no separate status value is passed.
 */
package com.evrelin.im.listener;

import com.evrelin.im.packet.IMMessage;

public interface OnIMMessageSendStatusChangedListener {
    void OnIMMessageSendStatusChanged(IMMessage message);
}
