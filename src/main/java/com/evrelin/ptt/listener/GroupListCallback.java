/*
 * Callback passing a list of groups together with one current group.
 */
package com.evrelin.ptt.listener;

import com.evrelin.core.entity.PTTGroup;

import java.util.List;

public interface GroupListCallback {
    void onGroupListChanged(List<PTTGroup> groups, PTTGroup cur);
}
