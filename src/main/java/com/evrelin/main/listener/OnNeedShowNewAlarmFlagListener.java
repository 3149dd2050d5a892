/*
 * Single no-argument callback signalling that a new alarm flag should be shown.
 */
package com.evrelin.main.listener;

public interface OnNeedShowNewAlarmFlagListener {
	public void OnNeedShowNewAlarmFlag();
}
