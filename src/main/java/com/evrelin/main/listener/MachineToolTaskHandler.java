/*
 * Single no-argument callback, onMachineToolTaskRefresh, for implementers to react to a task
 * refresh.
 */
package com.evrelin.main.listener;

public interface MachineToolTaskHandler {
	public void onMachineToolTaskRefresh();
}
