/*
 * Callback handing one PTTGroup to a listener through onGroup.
 */
package com.evrelin.ptt.listener;

import com.evrelin.core.entity.PTTGroup;

public interface GroupCallback {
    void onGroup(PTTGroup group);
}
