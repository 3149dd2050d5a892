/*
 * Callback receiving an int count together with a boolean flag.
 */
package com.evrelin.ptt.listener;

public interface OnPTTSpeekTimeCountListenser {
    void OnPTTSpeekTimeCount(int Days, boolean ptt);
}
