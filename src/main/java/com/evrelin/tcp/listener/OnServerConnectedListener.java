/*
 * No-argument callback that signals a connection to the server was made.
 */
package com.evrelin.tcp.listener;

public interface OnServerConnectedListener {
	public void onServerConnected();
}
