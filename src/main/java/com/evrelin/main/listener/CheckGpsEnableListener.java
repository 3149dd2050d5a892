package com.evrelin.main.listener;

/**
 * Result of the periodic check whether GPS is on.
 */
public interface CheckGpsEnableListener {
    void onCheckGpsEnable(boolean isGpsEnabled);
}
