package com.vivo.enterprise.application;

import android.app.ActivityManager;
import android.content.ComponentName;

import java.util.List;

/**
 * APP运行相关的接口
 */
public interface DeviceAppRunningManager {

    /*************************** 应用启用/禁用接口 *****************************/
    /**
     * 添加应用到禁用列表，禁用代表此软件不可用，无法打开。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addDisabledAppList(ComponentName who, List<String> list);

    /**
     * 从黑名单中删除应用，黑名单中的应用禁用。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteDisabledAppList(ComponentName who, List<String> list);

    /**
     * 获取黑名单列表。
     * 
     * @param who 设备管理员
     * @return 已保存在黑名单列表中的应用列表。
     */
    List<String> getDisabledAppList(ComponentName who);

    /**
     * 启用/禁用系统导航栏状态栏的扩展功能
     * 
     * @param who 设备管理员
     * @param features 需要使能的扩展功能标记
     */
    void setLockTaskFeatures(ComponentName who, int features);

    /**
     * 查看状态栏/导航栏/系统基础信息使能情况
     * 
     * @param who 设备管理员
     * @return 已使能的扩展功能标记
     */
    int getLockTaskFeatures(ComponentName who);
    
    /**
     * 添加应用至持久化应用列表。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addPersistentAppList(ComponentName who, List<String> list);

    /**
     * 从持久化应用列表中删除应用。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deletePersistentAppList(ComponentName who, List<String> list);

    /**
     * 获取持久化应用列表。
     * 
     * @param who 设备管理员
     * @return 已保存在持久化列表中的应用列表。
     */
    List<String> getPersistentAppList(ComponentName who);
    
    /**
     * 设置指定组件的启用状态
     */
    boolean setComponentEnabledSetting(ComponentName who, List<ComponentName> componentNames,int newState);
    
    /***********************应用禁止启动接口*************************************/


    /**
     * 添加黑名单，禁止黑名单中的应用启动。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，添加成功；为false，失败。
     */
    boolean addDisallowedLaunchAppList(ComponentName who, List<String> list);

    /**
     * 从禁止启动黑名单中删除应用。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteDisallowedLaunchAppList(ComponentName who, List<String> list);

    /**
     * 获取禁止启动列表。
     * 
     * @param who 设备管理员
     * @return 已保存在禁止启动列表中的应用列表。
     */
    List<String> getDisallowedLaunchAppList(ComponentName who);
    
    /**
     * 设置自定义设置菜单
     * 
     * @param who 设备管理员
     * @param tsCustomSettings 自定义的设置菜单列表
     * @return 设置成功则返回true
     */
    boolean setCustomSettingsMenu(ComponentName who, List<String> tsCustomSettings);

    /************************** 应用安全框架 *****************************/

    /**
     * 获取已经在运行的后台应用列表
     * 
     * @return 已经在运行的后台应用列表
     */
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ComponentName who);

    /**
     * 杀掉指定程序进程
     * 
     * @param who 设备管理员
     * @param processNameList 程序进程列表
     * @return 为true，成功；为false，失败。
     */
    boolean killProcess(ComponentName who, List<String> processNameList);
    
    /**
     * 启用/禁用应用锁定
     * 
     * @param who 设备管理员
     * @param enabled true，启用 false,禁用
     */
    boolean startLockApp(ComponentName who, boolean enabled);
    
    /**
     * 清理后台
     * 
     * @param who 设备管理员
     * @param whetherClearAll true,清理全部后台应用 false保留最新后台
     * @return 返回值true，成功；false，失败。
     */
    boolean clearBackgroundApps(ComponentName who, boolean whetherClearAll);

    /**
     * 强制使指定包名的应用停止运行，该操作会杀死指定应用的所有进程。
     * 
     * @param who 设备管理员
     * @param packageNameList 包名列表
     * @return 应用成功退出，返回true。否则返回false
     */
    boolean forceStopPackage(ComponentName who, List<String> packageNameList); 
    
    /**
     * 获取当前运行在栈顶的app包名。
     * 
     * @param who 设备管理员
     * @return 前台运行的包名
     */
    String getTopAppPackage(ComponentName who);
    
    /**
     * 获取允许锁定任务的应用包名
     * 
     * @param who 设备管理员
     * @return 允许锁定任务的包名
     */
    String[] getLockTaskPackages(ComponentName who);

    /**
     * 设置允许锁定任务的应用包名
     * 
     * @param who 设备管理员
     * @param packages 允许锁定任务的包名
     */
    void setLockTaskPackages(ComponentName who, String[] packages);

    /**
     * 检查指定应用是否允许锁定任务
     * 
     * @param pkg 应用包名
     * @return 允许返回为true，否则返回为false
     */
    boolean isLockTaskPermitted(String pkg);
}
