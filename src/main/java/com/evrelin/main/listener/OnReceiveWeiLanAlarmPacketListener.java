/*
 * Callback that delivers each received WeiLanAlarmPacket to the implementer.
 */
package com.evrelin.main.listener;

import com.evrelin.main.packet.WeiLanAlarmPacket;

public interface OnReceiveWeiLanAlarmPacketListener {
	public void onReceiveWeiLanAlarmPacket(WeiLanAlarmPacket packet);
}
