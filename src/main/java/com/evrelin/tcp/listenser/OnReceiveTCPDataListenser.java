package com.evrelin.tcp.listenser;

/**
 * This is a separate type from com.evrelin.tcp.listener.OnReceiveTCPDataListenser, and the two are
 * not interchangeable.
 */
public interface OnReceiveTCPDataListenser {
	public void OnReceiveTCPData(byte[] tcpbuff);
}
