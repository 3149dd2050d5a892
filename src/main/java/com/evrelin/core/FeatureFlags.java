/*
 * Keeps an in-memory set of enabled feature names, replaced wholesale by loadFlags, and reports
 * whether the person camera monitor feature is in it.
 */
package com.evrelin.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureFlags {
    private static Map<String, Boolean> flagMap = new HashMap<>();

    public FeatureFlags(){

    }

    /**
     * A null list leaves the current flags untouched; otherwise the map is cleared first, so any
     * name missing from the new list becomes disabled.
     */
    public static void loadFlags(List<String> flagList){
        if(flagList == null)
            return;
        if(flagMap == null)
            flagMap = new HashMap<>();
        flagMap.clear();
        for(String key : flagList){
            if(!flagMap.containsKey(key)){
                flagMap.put(key, true);
            }
        }
    }

    public static boolean isPersonCameraMonitorEnabled(){
        return  flagMap.containsKey("PersonCameraMonitor") && flagMap.get("PersonCameraMonitor");
    }

}
