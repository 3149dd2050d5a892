package com.evrelin.core.callback;

/**
 * Callback for setting a badge count and toggling a flag marker.
 */
public interface StateListener {
	public void setBadgeCount(int count);
	public void setFlagVisible(boolean visible);
}
