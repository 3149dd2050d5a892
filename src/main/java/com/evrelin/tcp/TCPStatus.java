/*
 * Three connection states that TcpHelper moves through as its socket connects and closes.
 */
package com.evrelin.tcp;

public enum TCPStatus {
	DisConnected,
	Conneting,
	Connected
}
