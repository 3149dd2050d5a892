/*
 * Wraps AudioRecordService behind a lazily created singleton, adapting the caller's status
 * listener to the service's listener type and tearing both down on release.
 */
package com.evrelin.main.service;

import com.evrelin.main.listener.AudioRecordStatusListener;
import com.evrelin.main.listener.OnAudioRecordStatusChangeListener;

/**
 * 主界面使用的录音入口：录音状态（开始/停止）转给主界面的录音按钮，录音本身由AudioRecordService完成
 */
public class AudioRecorder {
    private static AudioRecorder instance;

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void setOnAudioRecordStatusChangeListener(final AudioRecordStatusListener listener) {
        // A null listener is passed through as null to clear the service's listener; otherwise an
        // adapter forwards each recording-state change unchanged.
        AudioRecordService.getInstance().setOnAudioRecordStatusChangeListener(listener == null ? null : new OnAudioRecordStatusChangeListener() {
            @Override
            public void OnAudioRecordStatusChange(boolean isAudioRecording) {
                listener.onRecordStatusChanged(isAudioRecording);
            }
        });
    }

    /**
     * 停止正在进行的录音并移除状态监听
     */
    public void release() {
        AudioRecordService.getInstance().destroy();
        AudioRecordService.getInstance().setOnAudioRecordStatusChangeListener(null);
    }
}
