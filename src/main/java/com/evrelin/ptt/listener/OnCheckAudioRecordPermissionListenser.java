/*
 * Callback receiving a single boolean result of an audio permission check.
 */
package com.evrelin.ptt.listener;

public interface OnCheckAudioRecordPermissionListenser {
    void OnCheckAudioRecordPermission(boolean b);
}
