/*
 * Callback that passes a PTTGroup to the implementer.
 */
package com.evrelin.main.listener;

import com.evrelin.core.entity.PTTGroup;

public interface OnNeedActivityGroupListener {
	public void OnNeedActivityGroup(PTTGroup group);
}
