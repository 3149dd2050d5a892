package com.vivo.enterprise.admin;

import android.content.ComponentName;

/*
 * 设备所有者、配置文件所有者及管理员的设置接口
 */
public interface DeviceAdminManager {
    /**
     * 设置指定应用为vivo的Administrator
     * @param who
     * @return true/false
     */
    boolean setVivoAdmin(ComponentName who);

    /**
     * 查询当前vivo的Administrator
     *
     * @return ComponentName of the Administrator component.
     * @see #setVivoAdmin(ComponentName)
     */
    ComponentName getVivoAdmin();

    /**
     * 从vivo的Administrator列表中移除指定应用
     *
     * @param who
     * @return true/false
     */
    boolean removeVivoAdmin(ComponentName who);

    /**
     * 激活/禁用设备管理员
     * @param who
     * @param admin
     * @param enabled
     * @return
     * who：设备所有者，admin：设备管理员，enabled：true：激活；false：禁用
     */
    boolean setDeviceAdmin(ComponentName who, ComponentName admin, boolean enabled);
    
    /**
     * 获取设备拥有者名称
     * @return 设备拥有者名称
     */
    String getDeviceOwnerName();

    /**
     * 获取设备拥有者所在的用户id
     * @return 用户id
     */
    int getDeviceOwnerUserId();
    
    /**
     * 设置组织名称
     * @param who 设备所有者或配置文件的所有者
     * @param orgName 组织名称
     */
    void setOrganizationName(ComponentName who, CharSequence orgName);

    /**
     * 获取组织名称
     * @return 组织名称
     */
    CharSequence getOrganizationName();
    
    /**
     * 设置设备拥有者
     * who：超级设备管理员
     * packageName：需要设置成为设备管理员的应用包名
     * @return
     */
    boolean setDeviceOwner(ComponentName who, String packageName);

    /**
     * 设置设备拥有者
     * who：超级设备管理员
     * packageName：需要设置成为设备管理员的应用包名
     * userId: 需要设置的用户id
     * @return
     */
    boolean setDeviceOwner(ComponentName who, String packageName, int userId);
    
    /**
     * 获取设备拥有者
     * @return
     */
    ComponentName getDeviceOwner();
    
    /**
     * 设置设备管理员对其他应用的管理权限,可以同时设置多个
     * who：needDeviceMangeR, 设备管理员
     * subject：管理权限类别
     * @return
     */
    boolean setDeviceOwnerPolicy(ComponentName who, int subject);
    /**
     * 查询设备管理员对其他应用的管理权限
     * who：needDeviceMangeR, 设备管理员
     * @return
     */
    int getDeviceOwnerPolicy(ComponentName who);
    
    /**
     * This takes a package name, unlike clearProfileOwner, which takes a ComponentName. Neither
     * returns a value, so success cannot be read from the call.
     */
    void clearDeviceOwner(String packageName);
    
    /**
     * No result is returned. To confirm the change, call getProfileOwner afterwards, which
     * documents an empty result when no owner is set.
     */
    void clearProfileOwner(ComponentName who);
    /**
     *
     * 设置配置文件拥有者
     * who：访问权限的应用
     * packageName：指定的设备所有者配置文件应用
     * @param who
     * @param packageName
     * @return true/false
     */
    boolean setProfileOwner(ComponentName who, String packageName);

    /**
     *
     * 设置配置文件拥有者
     * who：访问权限的应用
     * packageName：指定的设备所有者配置文件应用
     * userId: 需要设置的用户id
     * @param who
     * @param packageName
     * @param userId
     * @return true/false
     */
    boolean setProfileOwner(ComponentName who, String packageName, int userId);

    /**
     * 获取配置文件拥有者的名称

     * @return 配置文件拥有者的名称在以String形式返回
     *         如果配置文件拥有者未设置则为空
     */
    String getProfileOwnerName();

    /**
     * 获取配置文件拥有者

     * @return 配置文件的所有者返回ComponentName，如果配置文件拥有者未设置，则为空
     */
    ComponentName getProfileOwner();
    /**
     * 设置配置文件拥有者对其它应用的管理权限
     *
     * who：配置文件拥有者
     * subject：管理权限类别，可同时设置多项权限
     * @return
     */
    boolean setProfileOwnerPolicy(ComponentName who, int subject);

    /**
     * 查询配置文件拥有者对其它应用的管理权限
     * who：配置文件拥有者
     * @return
     */
    int getProfileOwnerPolicy(ComponentName who);
}
