/*
 * Same two-boolean callback as the listener package's version, declared separately in this
 * package.
 */
package com.evrelin.core.listenser;

public interface OnPTTSpeekStatusChangedListenser {
    void OnPTTSpeekStatusChanged(boolean speek,boolean isSelf);
}
