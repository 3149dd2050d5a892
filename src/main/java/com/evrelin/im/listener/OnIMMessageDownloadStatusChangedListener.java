/*
 * Callback receiving an IMMessage together with an int process value.
 */
package com.evrelin.im.listener;

import com.evrelin.im.packet.IMMessage;

public interface OnIMMessageDownloadStatusChangedListener {
    void OnIMMessageDownloadStatusChanged(IMMessage message, int process);
}
