/*
 * Callback handing over one group, through a method named OnActiveGroup.
 */
package com.evrelin.ptt.listener;

import com.evrelin.core.entity.PTTGroup;

public interface OnChangeMonitorGroupListenser {
    void OnActiveGroup(PTTGroup pttGroup);

}
