/*
 * Callback contract with a single no-argument completion hook.
 */
package com.evrelin.tcp.callback;

public interface SimpleCallback {
    void onDone();
}
