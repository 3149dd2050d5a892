/*
 * Static store on top of the base Util that keeps lists of weather, patrol plans, departments,
 * railway data and open-lock actions, along with the last data-collection choices. It also keeps a
 * registry of MachineToolTaskHandler listeners, which performMachineToolTaskHandler notifies.
 * Getters return the stored list itself, so a caller that changes a returned list changes what
 * every other caller sees.
 */
package com.evrelin.main.util;

import com.evrelin.core.entity.DepartInfo;
import com.evrelin.main.entity.Equipment;
import com.evrelin.main.entity.OpenLockActionInfo;
import com.evrelin.main.entity.PatrolPlan;
import com.evrelin.main.entity.RailwayChannel;
import com.evrelin.main.entity.RailwayDirection;
import com.evrelin.main.entity.RailwayGatherType;
import com.evrelin.main.entity.WeatherInfo;
import com.evrelin.main.listener.MachineToolTaskHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Util extends com.evrelin.util.Util {


    public static String DataCollect_Last_Kilometer_GongLi;
    public static RailwayDirection DataCollect_Last_RailwayDirection = null;
    public static RailwayGatherType DataCollect_Last_RailwayGatherType = null;


    public static List<WeatherInfo> getWeatherInfos() {
        return mweatherInfos;
    }

    public static void setWeatherInfos(List<WeatherInfo> weatherInfos) {
        mweatherInfos = weatherInfos;
    }

    /**
     * Null until setWeatherInfos is called; the other set-based lists follow the same pattern.
     */
    private static List<WeatherInfo> mweatherInfos;

    public static List<PatrolPlan> getPatrolPlans() {
        return mpatrolPlanList;
    }

    public static void setPatrolPlans(List<PatrolPlan> patrols) {
        mpatrolPlanList = patrols;
    }

    private static List<PatrolPlan> mpatrolPlanList;

    public static List<DepartInfo> getTXLDepartInfoList() {
        return mTxlDepartInfoList;
    }

    public static void setTXLDepartInfoList(List<DepartInfo> depts) {
        mTxlDepartInfoList = depts;
    }

    private static List<DepartInfo> mTxlDepartInfoList;

    /**
     * Listeners for machine tool task refreshes, kept in registration order.
     */
    private static List<MachineToolTaskHandler> machineToolTaskHandlers = new ArrayList<>();

    public static final String IntentExtra_Key_AutoLogin = "autologin";
    public static final String IntentExtra_Key_LoopLogin = "looplogin";

    /**
     * Created once and never reassigned here, so every getter call returns the same list to fill
     * or read.
     */
    private static List<OpenLockActionInfo> openLockActionInfoList = new ArrayList<>();

    public static List<OpenLockActionInfo> getOpenLockActionInfoList() {
        return openLockActionInfoList;
    }

    /**
     * These four lists are reachable only through their getters, so callers fill and clear them in
     * place.
     */
    private static   List<RailwayGatherType> allRailwayGatherType=new ArrayList<>();
    private static   List<RailwayDirection> allRailwayDirections=new ArrayList<>();
    private static   List<RailwayChannel> allrailwayChannel=new ArrayList<>();
    private static   List<Equipment> allequipment=new ArrayList<>();

    public static List<RailwayGatherType> getAllRailwayGatherType() {
        return allRailwayGatherType;
    }

    public static List<RailwayDirection> getAllRailwayDirection() {
        return allRailwayDirections;
    }

    public static List<RailwayChannel> getAllRailwayChannel() {
        return allrailwayChannel;
    }

    public static List<Equipment> getAllEquipment() {
        return allequipment;
    }



    /**
     * Adds a handler only if an equal one is not already present, so registering twice still gives
     * one callback per refresh.
     */
    public static void addMachineToolTaskHandler(MachineToolTaskHandler handler) {
        if (machineToolTaskHandlers.contains(handler) == false) {
            machineToolTaskHandlers.add(handler);
        }

    }

    /**
     * Removing a handler that was never added leaves the list unchanged.
     */
    public static void removeMachineToolTaskHandler(MachineToolTaskHandler handler) {
        machineToolTaskHandlers.remove(handler);
    }

    /**
     * Calls each handler in registration order; an exception from one handler is printed and the
     * remaining handlers still run.
     */
    public static void performMachineToolTaskHandler() {
        Iterator it = machineToolTaskHandlers.iterator();
        while (it.hasNext()) {
            MachineToolTaskHandler handler = (MachineToolTaskHandler) it.next();
            try {
                handler.onMachineToolTaskRefresh();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears only the department list; the other lists and the registered handlers stay as they
     * are.
     */
    public static void destroy() {
        mTxlDepartInfoList = null;
    }
}
