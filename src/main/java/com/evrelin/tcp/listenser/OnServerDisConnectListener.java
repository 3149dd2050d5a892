package com.evrelin.tcp.listenser;

/**
 * This is a separate type from com.evrelin.tcp.listener.OnServerDisConnectListener, despite the
 * identical method.
 */
public interface OnServerDisConnectListener {
	public void onServerDisConnect();
}
