/*
 * Same shape as its listener-package twin: group list plus active group.
 */
package com.evrelin.ptt.listenser;

import com.evrelin.core.entity.PTTGroup;

import java.util.List;

public interface OnActiveGroupListenser {
    void OnActiveGroup(List<PTTGroup> pttGroups, PTTGroup activePttGroup);
}
