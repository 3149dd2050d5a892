/*
 * Callback that delivers one PTTGroup object to whoever implements it.
 */
package com.evrelin.ptt.listener;

import com.evrelin.core.entity.PTTGroup;

public interface OnGetPttGroupPersonListener {

    void OnGetPttGroupPerson(PTTGroup pttGroup);
}
