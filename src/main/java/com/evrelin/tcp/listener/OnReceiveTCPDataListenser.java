/*
 * Callback contract for receiving raw TCP data as a byte array.
 */
package com.evrelin.tcp.listener;

public interface OnReceiveTCPDataListenser {
	public void OnReceiveTCPData(byte[] tcpbuff);
}
