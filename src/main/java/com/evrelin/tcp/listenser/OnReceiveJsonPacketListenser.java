/*
 * The same JSON packet callback shape as the listener package's, but a distinct type.
 */
package com.evrelin.tcp.listenser;

public interface OnReceiveJsonPacketListenser {
	public void OnReceiveJsonPacket(String jsonpacket);
}
