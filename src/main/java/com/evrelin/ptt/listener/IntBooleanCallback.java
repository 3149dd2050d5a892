/*
 * Callback reporting an integer id together with a boolean state.
 */
package com.evrelin.ptt.listener;

public interface IntBooleanCallback {
    void onIdFlagChanged(int id, boolean state);
}
