package com.vivo.enterprise.telecom;

import android.content.ComponentName;

import java.util.List;

/**
 * SIM, PIN, airplane mode, mask and live call control for the admin component passed as who.
 * setPinLockPolicy needs the old PIN and a simID to set a new one. getPinLockPolicy takes no
 * simID, so it returns one value, not one per SIM. endCall and answerCall return whether the
 * interface call succeeded, not the state of the call. The mask permission whitelist holds String
 * entries, added and deleted in batches and read back whole.
 */
public interface DeviceTelecomManager {

    /**
     * 设置PIN码
     *
     * @param who admin组件
     * @param oldPin 旧PIN码
     * @param newPin 新PIN码
     * @param simID SIM卡标识
     * @return 执行是否成功
     */
    public boolean setPinLockPolicy(ComponentName who, String oldPin, String newPin, int simID);

    /**
     * 获取PIN码策略
     *
     * @param who admin组件
     * @return PIN码策略
     */
    public int getPinLockPolicy(ComponentName who);

    /**
     * 获取SIM卡锁定状态。通过此接口获取单双卡模式。此接口仅在双卡手机上有效，在单卡手机上，为空方法体
     *
     * @param who admin组件
     * @return 单双卡类型
     */
    public int getSimSlotPolicy(ComponentName who);

    /**
     * 设置SIM卡槽策略
     *
     * @param who admin组件
     * @param flag 策略
     * @return 执行是否成功
     */
    public boolean setSimSlotPolicy(ComponentName who, int flag);

    /**
     * 获取屏蔽策略状态
     *
     * @param who admin组件
     * @return 屏蔽策略状态
     */
    public int getMaskPolicy(ComponentName who);

    /**
     * 设置屏蔽策略
     *
     * @param who admin组件
     * @param flag 策略
     * @return 执行是否成功
     */
    public boolean setMaskPolicy(ComponentName who, int flag);

    /**
     * 挂断电话。通过此调用获取的返回值表示接口调用是否成功。
     *
     * @param who admin组件
     * @return 执行是否成功
     */
    public boolean endCall(ComponentName who);

    /**
     * 接听电话
     *
     * @param who admin组件
     * @return 执行是否成功
     */
    public boolean answerCall(ComponentName who);

    /**
     * 设置飞行模式
     *
     * @param who admin组件
     * @param flag 策略
     * @return 执行是否成功
     */
    public boolean setAirplaneModePolicy(ComponentName who, int flag);

    /**
     * 获取飞行模式
     *
     * @param who admin组件
     * @return 飞行模式策略
     */
    public int getAirplaneModePolicy(ComponentName who);

    /**
     * 添加执行掩码权限白名单
     *
     * @param who admin组件
     * @param whiteList 白名单
     * @return 执行是否成功
     */
    public boolean addAppMaskPermissionWhiteList(ComponentName who, List<String> whiteList);

    /**
     * 删除执行掩码权限白名单
     *
     * @param who admin组件
     * @param whiteList 白名单
     * @return 执行是否成功
     */
    public boolean deleteAppMaskPermissionWhiteList(ComponentName who, List<String> whiteList);

    /**
     * 获取执行掩码权限白名单
     *
     * @param who admin组件
     * @return 白名单
     */
    public List<String> getAppMaskPermissionWhiteList(ComponentName who);

    /**
     * 设置掩码权限
     *
     * @param who admin组件
     * @param policy 策略
     * @return 执行是否成功
     */
    public boolean setMaskPermissionPolicy(ComponentName who, int policy);

    /**
     * 获取掩码权限
     *
     * @param who admin组件
     * @return 掩码权限策略
     */
    public int getMaskPermissionPolicy(ComponentName who);

}
