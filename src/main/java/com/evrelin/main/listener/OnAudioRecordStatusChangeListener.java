/*
 * Callback reporting, as a boolean, whether audio recording is now active.
 */
package com.evrelin.main.listener;

public interface OnAudioRecordStatusChangeListener {
	public void OnAudioRecordStatusChange(boolean isAudioRecording);
}
