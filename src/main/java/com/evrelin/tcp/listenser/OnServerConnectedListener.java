package com.evrelin.tcp.listenser;

/**
 * This is a separate type from com.evrelin.tcp.listener.OnServerConnectedListener, despite the
 * identical method.
 */
public interface OnServerConnectedListener {
	public void onServerConnected();
}
