/*
 * Single no-argument callback asking the implementer to bring the main activity to the front.
 */
package com.evrelin.main.listener;

public interface OnDoMoveMainActivity2FrontListener {
	public void OnDoMoveMainActivity2Front();
}
