/*
 * Single callback carrying two booleans, speek and isSelf, on each change.
 */
package com.evrelin.core.listener;

public interface OnPTTSpeekStatusChangedListenser {
    void OnPTTSpeekStatusChanged(boolean speek,boolean isSelf);
}
