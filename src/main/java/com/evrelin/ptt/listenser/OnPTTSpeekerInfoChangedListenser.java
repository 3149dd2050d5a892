/*
 * Callback delivering the current member name as a String.
 */
package com.evrelin.ptt.listenser;

/**
 *  当前群发言人变化回调接口
 */
public interface OnPTTSpeekerInfoChangedListenser {
    void OnPTTSpeekerInfoChanged(String MemberName);
}
