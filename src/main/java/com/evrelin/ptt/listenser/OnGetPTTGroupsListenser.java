/*
 * Callback with no arguments, used purely as an event notification.
 */
package com.evrelin.ptt.listenser;

/**
 * PTT Group变化接口
 */
public interface OnGetPTTGroupsListenser {
    void OnGetPTTGroups();
}
