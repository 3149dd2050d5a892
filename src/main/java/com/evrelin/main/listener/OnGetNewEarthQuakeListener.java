/*
 * Callback that hands over a list of newly received earthquake entries.
 */
package com.evrelin.main.listener;

import com.evrelin.main.entity.EarthQuakeInfo;

import java.util.List;

public interface OnGetNewEarthQuakeListener {
	public void OnGetNewEarthQuake(List<EarthQuakeInfo> info);
}
