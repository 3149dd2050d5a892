/*
 * Callback delivering a single success or failure flag to its listener.
 */
package com.evrelin.ptt.listener;

public interface BooleanCallback {
    void onResult(boolean ok);
}
