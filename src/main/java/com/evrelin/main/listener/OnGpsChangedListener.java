/*
 * Callback that receives each new MyLocation; BDLocationManager and BDOnceNetLocationManager
 * invoke it on each SDK fix.
 */
package com.evrelin.main.listener;

import com.evrelin.main.location.MyLocation;

public interface OnGpsChangedListener {
	public void OnGpsChanged(MyLocation location);
}
