/*
 * No-argument callback that signals the server connection was dropped.
 */
package com.evrelin.tcp.listener;

public interface OnServerDisConnectListener {
	public void onServerDisConnect();
}
