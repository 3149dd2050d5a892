/*
 * Callback reporting the chosen PTTGroup through its single method onGroupPicked.
 */
package com.evrelin.ptt.listener;

import com.evrelin.core.entity.PTTGroup;

public interface GroupSelectCallback {
    void onGroupPicked(PTTGroup group);
}
