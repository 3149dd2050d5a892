package com.evrelin.main.listener;

/**
 * A new alarm arrived: show the alarm flag.
 */
public interface NewAlarmFlagListener {
    void onNeedShowNewAlarmFlag();
}
