/*
 * Callback with no arguments, signalling completion through onDone.
 */
package com.evrelin.ptt.listener;

public interface VoidCallback {
    void onDone();
}
