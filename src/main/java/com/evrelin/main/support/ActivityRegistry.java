/*
 * Holds Activity objects under string keys in one shared map, reached through a lazily created
 * single instance; entries stay until a caller removes them.
 */
package com.evrelin.main.support;

import android.app.Activity;
import android.util.ArrayMap;

//记录系统Activity
public class ActivityRegistry {
    private ArrayMap<String, Activity> activities = new ArrayMap<>();

    private static ActivityRegistry instance;
    public static ActivityRegistry getInstance() {
        if (instance == null)
            instance = new ActivityRegistry();
        return instance;
    }

    public void putActivity(String key, Activity activity) {
        // A second put under the same key replaces the earlier activity.
        activities.put(key, activity);
    }

    public void removeActivity(String key) {
        activities.remove(key);
    }

    public Activity getActivity(String key) {
        return activities.get(key);
    }
}
