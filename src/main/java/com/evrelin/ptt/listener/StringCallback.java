/*
 * Callback delivering a single string value through its onText method.
 */
package com.evrelin.ptt.listener;

public interface StringCallback {
    void onText(String value);
}
