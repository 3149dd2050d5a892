package com.vivo.enterprise.application;

import android.content.ComponentName;

import java.util.List;

/**
 * Every method takes the administrator component as its first argument, and apps are always
 * identified by package name strings.
 */
public interface DevicePackageManager {
    /** *******************应用包管理功能******************************************* */
    /**
     * 卸载应用
     * 
     * @param who 设备管理器
     * @param packageName 应用的包名
     * @return 卸载应用成功返回为true，否则为false
     */
    boolean uninstallPackage(ComponentName who, String packageName);

    /**
     * 按指定标志卸载应用
     * 
     * @param who 设备管理器
     * @param packageName 应用的包名
     * @param flag 卸载标志
     * @return 卸载应用成功返回为true，否则为false
     */
    boolean uninstallPackageWithFlag(ComponentName who, String packageName, int flag);

    /**
     * 静默安装应用
     * 
     * @param who 设备管理器
     * @param packageName 应用的安装包名
     * @return 安装成功则返回为true，否则为false
     */
    boolean installPackage(ComponentName who, String packageName);

    /**
     * 添加应用到禁止清除数据的黑名单，黑名单的应用不能执行清除应用数据的操作。
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addDisabllowedClearDataApps(ComponentName who, List<String> packageNameList);

    /**
     * 从禁止清除数据的黑名单中删除应用。
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteDisabllowedClearDataApps(ComponentName who, List<String> packageNameList);

    /**
     * 获取禁止清除数据的黑名单中的应用。
     * 
     * @param who 设备管理员
     * @return 已保存在黑名单列表中的应用列表。
     */
    List<String> getDisabllowedClearDataApps(ComponentName who);

    /**
     * 清除应用相关的用户信息及资源。
     * 
     * @param who 设备管理员
     * @param packageName 应用的包名
     */
    void clearAppData(ComponentName who, String packageName);

    /** **************************************应用安装/卸载黑白名单************************************ */
    /**
     * 添加应用安装黑名单，黑名单中的应用禁止安装。
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addInstallBlackList(ComponentName who, List<String> packageNameList);

    /**
     * 删除应用安装黑名单
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteInstallBlackList(ComponentName who, List<String> packageNameList);

    /**
     * 获取应用安装黑名单
     * 
     * @param who 设备管理员
     * @return 已保存在安装黑名单列表中的应用列表
     */
    List<String> getInstallBlackList(ComponentName who);

    /**
     * 添加应用安装白名单
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addInstallWhiteList(ComponentName who, List<String> packageNameList);

    /**
     * 删除应用安装白名单
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteInstallWhiteList(ComponentName who, List<String> packageNameList);

    /**
     * 获取应用安装白名单
     * 
     * @param who 设备管理员
     * @return 已保存在安装白名单列表中的应用列表
     */
    List<String> getInstallWhiteList(ComponentName who);

    /**
     * 添加应用卸载黑名单，禁止应用卸载。
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean addUninstallBlackList(ComponentName who, List<String> packageNameList);
    
    /**
     * 删除应用卸载黑名单
     * 
     * @param who 设备管理员
     * @param packageNameList 应用包名列表
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean deleteUninstallBlackList(ComponentName who, List<String> packageNameList);
    
    /**
     * 获取应用卸载黑名单
     * 
     * @param who 设备管理员
     * @return 已保存在卸载黑名单列表中的应用列表(以包名为标识)，在列表中的应用被禁止卸载。
     */
    List<String> getUninstallBlackList(ComponentName who);

    /**
     * 设置应用安装黑白名单策略。
     * 
     * @param who 设备管理员
     * @param policy 策略值
     * @return 为true，设置成功；为false则失败。
     */
    boolean setInstallBlackWhitePolicy(ComponentName who, int policy);

    /**
     * 查询应用安装黑白名单策略。
     * 
     * @param who 设备管理员
     * @return 应用安装黑白名单策略值
     */
    int getInstallBlackWhitePolicy(ComponentName who);

    /**
     * 设置信任应用商店策略
     * 
     * @param who 设备管理员
     * @param policy 策略值
     * @return 为true 设置成功；为false则失败。
     */
    boolean setInstallTrustedSourcePolicy(ComponentName who, int policy);

    /**
     * 获取信任应用商店策略
     * 
     * @param who 设备管理员
     * @return 策略值
     */
    int getInstallTrustedSourcePolicy(ComponentName who);

    /**
     * 将应用添加到信任应用商店列表
     * 
     * @param who 设备管理员
     * @param packageNameList 包名列表
     * @return 为true 成功；为false 失败。
     */
    boolean addInstallTrustedSourcePackages(ComponentName who, List<String> packageNameList);

    /**
     * 将应用从受信任列表中删除
     * 
     * @param who 设备管理员
     * @param packageNameList 包名列表
     * @return 为true 成功；为false 失败。
     */
    boolean deleteInstallTrustedSourcePackages(ComponentName who, List<String> packageNameList);

    /**
     * 获取受信任商店
     * 
     * @param who 设备管理员
     * @return 返回应用列表
     */
    List<String> getInstallTrustedSourcePackages(ComponentName who);

    /**
     * 设置未知来源应用安装策略
     * 
     * @param who 设备管理员
     * @param policy 策略值
     * @return 为true 设置成功；为false则失败。
     */
    boolean setInstallUnknownSourcePolicy(ComponentName who,int policy);

    /**
     * 获取未知来源应用安装策略
     * 
     * @param who 设备管理员
     * @return 策略值
     */
    int getInstallUnknownSourcePolicy(ComponentName who);

    /** ****************************************应用安装/卸载权限**************************************** */

    /**
     * 设置应用安装权限策略。
     * 
     * @param who 设备管理员
     * @param policy 策略值
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean setInstallPolicy(ComponentName who, int policy);

    /**
     * 查询应用安装权限状态
     * 
     * @param who 设备管理员
     * @return 应用安装权限状态值
     */
    int getInstallPolicy(ComponentName who);

    /**
     * 设置应用卸载权限策略。
     * 
     * @param who 设备管理员
     * @param policy 策略值
     * @return 为true，设置成功；为false，设置失败。
     */
    boolean setUninstallPolicy(ComponentName who, int policy);

    /**
     * 查询应用卸载权限状态
     * 
     * @param who 设备管理员
     * @return 应用卸载权限状态值
     */
    int getUninstallPolicy(ComponentName who);

    /**
     * 设置应用卸载黑白名单策略
     * 
     * @param who 设备管理员
     * @param policy 策略值
     * @return 为true，应用卸载黑白名单功能设置成功；为false则失败。
     */
    boolean setUninstallBlackWhitePolicy(ComponentName who, int policy);

    /**
     * 查询应用卸载黑白名单策略。
     * 
     * @param who 设备管理员
     * @return 应用卸载黑白名单策略值
     */
    int getUninstallBlackWhitePolicy(ComponentName who);

    /**
     * 设置应用管控模式
     * 
     * @param who 设备管理员
     * @param mode 管理模式
     * @return 如果设置成功，返回为true，否则为false
     */
    boolean setAppControlPolicy(ComponentName who, int mode);

    /**
     * 查询应用管控模式
     * 
     * @param who 设备管理员
     * @return 应用管控模式
     */
    int getAppControlPolicy(ComponentName who);
}
