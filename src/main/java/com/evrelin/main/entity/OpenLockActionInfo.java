/*
 * Bean carrying the time, lock name and action type of one lock action. Strings start empty and
 * ActionType starts at zero, and no setter checks its input.
 */
package com.evrelin.main.entity;

public class OpenLockActionInfo {

	private String Time = "";
	private String LockName = "";
	private int ActionType = 0;

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}

	public String getLockName() {
		return LockName;
	}

	public void setLockName(String lockName) {
		LockName = lockName;
	}

	public int getActionType() {
		return ActionType;
	}

	public void setActionType(int actionType) {
		ActionType = actionType;
	}

}
