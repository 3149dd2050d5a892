package com.evrelin.main.listener;

/**
 * The audio recorder started or stopped.
 */
public interface AudioRecordStatusListener {
    void onRecordStatusChanged(boolean isRecording);
}
