/*
 * Single no-argument callback raised when an alarm clock fires.
 */
package com.evrelin.main.listener;

public interface OnAlarmClockFireListener {
	public void OnAlarmClockFire();
}
