/*
 * Callback that delivers the boolean result of a GPS-enabled check.
 */
package com.evrelin.main.listener;

public interface OnCheckGPSEnableListener {
	public void OnCheckGPSEnable(boolean result);
}
