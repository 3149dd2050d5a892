/*
 * Holds process-wide shared data in static fields with no instances needed. The weather, patrol
 * plan and department lists start null and are swapped whole through their setters. The rail,
 * equipment and dictionary lists are created once and handed out by reference, so callers such as
 * MainServiceClient's load methods clear and refill them in place. Listeners register with
 * addListener and hear of changes only when some caller runs notifyListeners, which nothing in
 * this class does itself.
 */
package com.evrelin.main.util;

import com.evrelin.core.entity.DepartInfo;
import com.evrelin.main.listener.DataListener;
import com.evrelin.main.entity.ListItem;
import com.evrelin.main.entity.PairInfo;
import com.evrelin.main.entity.PatrolPlan;
import com.evrelin.main.entity.TokenInfo;
import com.evrelin.main.entity.WeatherInfo;
import com.evrelin.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AppDataStore extends Util {

    /**
     * Null until the matching setter runs, so their getters can return null to early callers.
     */
    private static List<WeatherInfo> weatherInfos;
    private static List<PatrolPlan> patrolPlans;
    private static List<DepartInfo> departs;
    private static List<DataListener> listeners = new ArrayList<DataListener>();
    private static List<TokenInfo> dictItems = new ArrayList<TokenInfo>();
    
    /**
     * Never reassigned, so a reference taken from a getter stays live and sees every later clear
     * and addAll done by the loaders.
     */
    private static List<Object> railGatherTypes=new ArrayList<Object>();
    private static List<Object> railDirections=new ArrayList<Object>();
    private static List<PairInfo> railChannels=new ArrayList<PairInfo>();
    private static List<ListItem> equipmentList=new ArrayList<ListItem>();
    
    public static List<WeatherInfo> getWeatherInfos() {
        return weatherInfos;
    }

    public static void setWeatherInfos(List<WeatherInfo> weatherInfos) {
        AppDataStore.weatherInfos = weatherInfos;
    }

    public static List<PatrolPlan> getPatrolPlans() {
        return patrolPlans;
    }

    public static void setPatrolPlans(List<PatrolPlan> patrolPlans) {
        AppDataStore.patrolPlans = patrolPlans;
    }

    public static List<DepartInfo> getDeparts() {
        return departs;
    }

    public static void setDeparts(List<DepartInfo> departs) {
        AppDataStore.departs = departs;
    }

    public static List<Object> getRailGatherTypes() {
        return railGatherTypes;
    }

    public static List<Object> getRailDirections() {
        return railDirections;
    }

    public static List<PairInfo> getRailChannels() {
        return railChannels;
    }

    public static List<ListItem> getEquipmentList() {
        return equipmentList;
    }

    public static void addListener(DataListener listener) {
        // List.contains compares with equals, so a listener already present is not added again and
        // is notified only once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(DataListener listener) {
        listeners.remove(listener);
    }

    public static void notifyListeners() {
        // Each call has its own try block, so one throwing listener does not stop the others; a
        // listener that adds or removes listeners during this loop alters the ArrayList
        // mid-iteration.
        for (DataListener listener : listeners) {
            try {
                listener.onDataChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static List<TokenInfo> getDictItems() {
        return dictItems;
    }

    /**
     * Sets null rather than an empty list, so getDeparts returns null again, as it did before the
     * first setDeparts.
     */
    public static void clearDeparts() {
        departs = null;
    }
}
