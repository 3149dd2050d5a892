package com.evrelin.main.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evrelin.util.LogHelper;

/**
 * 通话录音：监听电话状态，通话接通时开始录音，挂断时停止。
 * 录音由AudioRecordService保存到phonerecord目录和录音表中。
 */
public class PhoneRecordHelper {
    private TelephonyManager telephonyManager;
    /** 本类启动的录音才由本类停止，不打断用户手动录音 */
    private boolean recordingCall = false;

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            try {
                AudioRecordService recorder = AudioRecordService.getInstance();
                if (state == TelephonyManager.CALL_STATE_OFFHOOK && !recorder.getIsRecording()) {
                    recordingCall = recorder.startAudioRecorder();
                    LogHelper.write("通话录音开始：" + recordingCall);
                } else if (state == TelephonyManager.CALL_STATE_IDLE && recordingCall) {
                    recordingCall = false;
                    recorder.stopAudioRecorder();
                    LogHelper.write("通话录音结束");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.writeException("PhoneRecordHelper.onCallStateChanged Error", e);
            }
        }
    };

    public PhoneRecordHelper(PTTService service) {
        try {
            telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("PhoneRecordHelper Error", e);
        }
    }

    public void release() {
        try {
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (recordingCall) {
                recordingCall = false;
                AudioRecordService.getInstance().stopAudioRecorder();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("PhoneRecordHelper.release Error", e);
        }
    }
}
