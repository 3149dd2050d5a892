/*
 * Callback contract for receiving one JSON packet, passed as a String.
 */
package com.evrelin.tcp.listener;

public interface OnReceiveJsonPacketListenser {
	public void OnReceiveJsonPacket(String jsonpacket);
}
