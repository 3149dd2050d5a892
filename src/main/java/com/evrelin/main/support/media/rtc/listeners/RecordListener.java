/*
 * Callback with a single no-argument notification that an event occurred.
 */
package com.evrelin.main.support.media.rtc.listeners;

public interface RecordListener {

    /**
     * 有事件发生
     */
    void onEvent();

}
