package com.vivo.enterprise.application;

import android.content.ComponentName;

import java.util.List;

/**
 * APP权限管理接口
 */
public interface DeviceAppPermissionManager {
    // ************************* 流量管控接口 *************************
    /**
     * 设置应用在使用WLAN网络传送数据管理策略。
     * 策略：<br/>
     * 0：允许应用在WLAN网络下传送数据。<br/>
     * 1：禁止应用在WLAN网络下传送数据。
     * 
     * @param who 设备管理员
     * @param policy 0，允许应用在WLAN网络下传送数据；<br/>
     *        1，禁止应用在WLAN网络下传送数据。
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean setAppWlanDataPolicy(ComponentName who, int policy);
    
    /**
     * 查询应用在使用WLAN网络传送数据当前策略。
     * 
     * @param who 设备管理员
     * @return 0，允许应用在WLAN网络下传送数据。
     *         1，禁止应用在WLAN网络下传送数据。
     */
    int getAppWlanDataPolicy(ComponentName who);
    
    /**
     * 添加应用在WLAN网络下传送数据白名单，白名单应用不受禁用策略的影响。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addAppWlanDataWhiteList(ComponentName who, List<String> list);

    /**
     * 从应用在WLAN网络下传送数据的白名单中删除应用。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteAppWlanDataWhiteList(ComponentName who, List<String> list);

    /**
     * 获取应用在WLAN网络下传送数据的白名单应用列表。
     * 
     * @param who 设备管理员
     * @return 已保存在白名单列表中的应用列表(以包名为标识)。
     */
    List<String> getAppWlanDataWhiteList(ComponentName who);

    /**
     * 添加应用在WLAN网络下传送数据黑名单，禁用黑名单应用数据传送的权限。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addAppWlanDataBlackList(ComponentName who, List<String> list);

    /**
     * 从应用在WLAN网络下传送数据黑名单中删除应用。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteAppWlanDataBlackList(ComponentName who, List<String> list);

    /**
     * 获取应用在WLAN网络下传送数据黑名单应用列表。
     * 
     * @param who 设备管理员
     * @return 已保存在黑名单列表中的应用列表。
     */
    List<String> getAppWlanDataBlackList(ComponentName who);

    /**
     * 设置应用在使用计费网络传送数据管理策略。
     * 策略：<br/>
     * 0：允许应用在计费网络下传送数据。<br/>
     * 1：禁止应用在计费网络下传送数据。<br/>
     * 
     * @param who 设备管理员
     * @param policy 0，允许应用在计费网络下传送数据；<br/>
     *        1，禁止应用在计费网络下传送数据。
     * 
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean setAppMeteredDataPolicy(ComponentName who, int policy);
    
    /**
     * 查询应用在使用计费网络传送数据当前策略。
     * 
     * @param who 设备管理员
     * @return 0，允许应用在计费网络下传送数据。<br/>
     *         1，禁止应用在计费网络下传送数据。
     */
    int getAppMeteredDataPolicy(ComponentName who);

    /**
     * 添加应用在计费网络下传送数据白名单，白名单应用不受禁用策略的影响。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addAppMeteredDataWhiteList(ComponentName who, List<String> list);

    /**
     * 从应用在计费网络下传送数据的白名单中删除应用。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteAppMeteredDataWhiteList(ComponentName who, List<String> list);

    /**
     * 获取应用在计费网络下传送数据的白名单应用列表。
     * @param who 设备管理员
     * @return 已保存在白名单列表中的应用列表(以包名为标识)。
     */
    List<String> getAppMeteredDataWhiteList(ComponentName who);

    /**
     * 添加应用在计费网络下传送数据黑名单，禁用黑名单应用数据传送的权限。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addAppMeteredDataBlackList(ComponentName who, List<String> list);

    /**
     * 从应用在计费网络下传送数据黑名单中删除应用。
     * 
     * @param who 设备管理员
     * @param list 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteAppMeteredDataBlackList(ComponentName who, List<String> list);

    /**
     * 获取应用在计费网络下传送数据黑名单应用列表。
     * 
     * @param who 设备管理员
     * @return 已保存在黑名单列表中的应用列表。
     */
    List<String> getAppMeteredDataBlackList(ComponentName who);  

    // ************************* APP权限管控 *************************
    /**
     * 设置应用权限默认策略
     * 
     * 策略取值： 
     * 0，关闭应用权限默认禁止策略        
     * 1，开启应用权限默认禁止策略
     * 
     * @param who 设备管理员
     * @param policy 策略值，为0或1。
     *        0，关闭应用权限默认禁止策略;
     *        1，开启应用权限默认禁止策略。
     */
    void setPermissionPolicy(ComponentName who, int policy);
    
    /**
     * 查询应用权限默认禁止策略状态
     * 
     * 策略取值： 
     * 0，应用权限默认禁止策略已经被关闭；      
     * 1，应用权限默认禁止策略已经被开启。
     * 
     * @param who 设备管理员
     * @return 0，应用权限默认禁止策略已被关闭；
     *         1，应用权限默认禁止策略已经被开启。
     */
    int getPermissionPolicy(ComponentName who);

    /**
     * 添加应用权限白名单
     * 被加入权限白名单的应用的权限不受权限默认禁止策略限制。
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，添加应用权限白名单列表成功；为false，失败。
     */
    boolean addAppPermissionWhiteList(ComponentName who, List<String> packageNameList);

    /**
     * 获取应用权限白名单。
     * 
     * @param who 设备管理员
     * @return 已保存在权限白名单列表中的应用列表(以包名为标识)。
     */
    List<String> getAppPermissionWhiteList(ComponentName who);

    /**
     * 从应用权限白名单列表中删除应用。
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，删除应用权限白名单列表成功；为false，失败。
     */
    boolean deleteAppPermissionWhiteList(ComponentName who, List<String> packageNameList);

    /** *************************闹钟管控 ********************************************* */
    /**
     * 添加时钟白名单，包含在时钟白名单中的应用可以使用时钟(新建/修改时钟)。
     * 
     * @param who 设备管理员
     * @param packageName 需要加入时钟白名单的应用包名
     * @return 为true，添加时钟白名单应用成功；为false，失败。
     */
    boolean addAppAlarmWhiteList(ComponentName who, List<String> packageName);

    /**
     * 从时钟白名单中移除应用。
     * 
     * @param who 设备管理员
     * @param packageName 需要删除时钟白名单的应用包名
     * @return 为true，删除时钟白名单应用成功；为false，失败。
     */
    boolean deleteAppAlarmWhiteList(ComponentName who, List<String> packageName);

    /**
     * 获取时钟白名单中的应用列表。
     * 
     * @param who 设备管理员
     * @return 已保存在闹钟白名单中的应用列表。
     */
    List<String> getAppAlarmWhiteList(ComponentName who);
}
