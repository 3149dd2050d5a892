/*
 * Keeps the current user's granted authority names in a static lookup so permission checks answer
 * from memory; setMyAuthority must run first, and each call replaces the previous set.
 */
package com.evrelin.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorityHelper {

	// 个人布控相机管理
	public static final String Authority_PersonCameraMonitor = "PersonCameraMonitor";

	private static Map<String, Boolean> mMyAuthority = new HashMap<String, Boolean>();

	public static void setMyAuthority(List<String> authoritys) {
		if (authoritys == null) return;
		if (mMyAuthority == null) mMyAuthority = new HashMap<String, Boolean>();
		mMyAuthority.clear();
		for (String authority : authoritys) {
			if (!mMyAuthority.containsKey(authority)) {
				mMyAuthority.put(authority, true);
			}
		}
	}

	//个人布控相机管理
	public static boolean getAuthority_CameraMonitor(){
		// True only when the name was in the last list given; the containsKey check keeps get from
		// returning null.
		return mMyAuthority.containsKey(Authority_PersonCameraMonitor) && mMyAuthority.get(Authority_PersonCameraMonitor);
	}
}
