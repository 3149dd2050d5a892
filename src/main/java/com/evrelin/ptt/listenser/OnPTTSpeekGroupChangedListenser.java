/*
 * Callback delivering the changed group ID as an int.
 */
package com.evrelin.ptt.listenser;

/**
 *  发言群组变化回调接口
 */
public interface OnPTTSpeekGroupChangedListenser {
    void OnPTTSpeekGroupChanged(int groupID);
}
