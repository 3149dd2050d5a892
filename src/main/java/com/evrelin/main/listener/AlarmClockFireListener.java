package com.evrelin.main.listener;

/**
 * PTTService's heartbeat alarm fired.
 */
public interface AlarmClockFireListener {
    void onAlarmClockFire();
}
