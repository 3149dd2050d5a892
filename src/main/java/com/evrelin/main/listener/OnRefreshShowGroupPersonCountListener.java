/*
 * Single no-argument callback asking for the group person count display to refresh.
 */
package com.evrelin.main.listener;

public interface OnRefreshShowGroupPersonCountListener {
	public void OnRefreshShowGroupPersonCount();
}
