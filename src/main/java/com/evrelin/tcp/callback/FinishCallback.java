/*
 * Callback contract invoked to signal that an operation has finished.
 */
package com.evrelin.tcp.callback;

public interface FinishCallback {
    void onFinish();
}
