/*
 * Callback that receives an int secCount while audio is being recorded.
 */
package com.evrelin.main.listener;

public interface OnAudioRecordTimeCountListener {
	public void OnAudioRecordTimeCount(int secCount);
}
