package com.vivo.enterprise.telecom;

import android.content.ComponentName;

import com.vivo.enterprise.utils.TelecomNumRestrictionInfo;
import com.vivo.enterprise.utils.TelecomPolicyInfo;

import java.util.List;

/**
 * SMS and MMS restrictions set by the admin component passed as who. SMS and MMS are kept apart.
 * Each has a whole policy read and written as TelecomPolicyInfo, plus a separate per-SIM int
 * policy that acts only on dual-SIM devices. The SMS black/white policy is the same setting as the
 * call one in DeviceCallManager, so changing either changes both. An implementation that stores
 * them apart would break that rule. setPhoneSmsLimit stores a sending count per message type, and
 * getPhoneSmsLimit reads it back by the same type. The white and black lists are changed in
 * batches and read back whole. setNetworkSmsPolicy names its int parameter type, and
 * getNetworkSmsPolicy returns that int.
 */
public interface DeviceSmsManager {

    /**
     * 设置短信策略
     *
     * @param who admin组件
     * @param policyInfo 短信策略
     * @return 执行是否成功
     */
    public boolean setPhoneSmsPolicy(ComponentName who, TelecomPolicyInfo policyInfo);

    /**
     * 获取短信策略
     *
     * @param who admin组件
     * @return 短信策略
     */
    public TelecomPolicyInfo getPhoneSmsPolicy(ComponentName who);

    /**
     * 设置短信SIM卡策略。此接口仅在双卡设备上有效，在单卡设备上，为空方法体。
     *
     * @param who admin组件
     * @param simID 单双卡标识
     * @param policy 策略
     * @return 执行是否成功
     */
    public boolean setPhoneSmsSimPolicy(ComponentName who, int simID, int policy);

    /**
     * 获取短信SIM卡策略。此接口仅在双卡设备上有效，在单卡设备上，为空方法体。
     *
     * @param who admin组件
     * @param simID 单双卡标识
     * @return 策略
     */
    public int getPhoneSmsSimPolicy(ComponentName who, int simID);

    /**
     * 设置彩信策略
     *
     * @param who admin组件
     * @param policyInfo 彩信策略
     * @return 执行是否成功
     */
    public boolean setPhoneMmsPolicy(ComponentName who, TelecomPolicyInfo policyInfo);

    /**
     * 获取彩信策略
     *
     * @param who admin组件
     * @return 彩信策略
     */
    public TelecomPolicyInfo getPhoneMmsPolicy(ComponentName who);

    /**
     * 设置彩信SIM卡策略。此接口仅在双卡设备上有效，在单卡设备上，为空方法体。
     *
     * @param who admin组件
     * @param simID 单双卡标识
     * @param policy 策略
     * @return 执行是否成功
     */
    public boolean setPhoneMmsSimPolicy(ComponentName who, int simID, int policy);

    /**
     * 获取彩信SIM卡策略。此接口仅在双卡设备上有效，在单卡设备上，为空方法体。
     *
     * @param who admin组件
     * @param simID 单双卡标识
     * @return 彩信SIM卡策略
     */
    public int getPhoneMmsSimPolicy(ComponentName who, int simID);

    /**
     * 添加白名单。此接口为批量接口，可一次添加多条数据。
     *
     * @param who admin组件
     * @param infos 号码集合
     * @return boolean
     */
    public boolean addSmsWhiteList(ComponentName who, List<TelecomNumRestrictionInfo> infos);

    /**
     * 删除白名单。此接口为批量接口，可一次删除多条数据。
     *
     * @param who admin组件
     * @param infos 号码集合
     * @return boolean
     */
    public boolean deleteSmsWhiteList(ComponentName who, List<TelecomNumRestrictionInfo> infos);

    /**
     * 获取白名单。通过此接口获取白名单列表
     *
     * @param who admin组件
     * @return 白名单列表
     */
    public List<TelecomNumRestrictionInfo> getSmsWhiteList(ComponentName who);

    /**
     * 设置尝试接收策略。此策略设置成黑名单时，在”接收短信”功能开启的情况下生效。此策略设置成白名单时，接收短信，则只能接收白名单中的号码。
     * 电话和短信的黑名单策略功能一样，修改黑白名单策略的生效影响电话和短信的同时生效。如，设置黑名单策略为白名单，则电话和短信的的都会生效。
     *
     * @param who admin组件
     * @param policy 策略
     * @return 执行是否成功
     */
    public boolean setSmsBlackWhitePolicy(ComponentName who, int policy);

    /**
     * 获取尝试接收策略。通过此接口获取通信黑白名单策略设定。如白名单策略，黑名单策略，或未设定时的默认策略。
     *
     * @param who admin组件
     * @return 黑白名单策略
     */
    public int getSmsBlackWhitePolicy(ComponentName who);

    /**
     * 添加黑名单。此接口为批量接口，可一次添加多条数据。
     *
     * @param who admin组件
     * @param infos 号码集合
     * @return boolean
     */
    public boolean addSmsBlackList(ComponentName who, List<TelecomNumRestrictionInfo> infos);

    /**
     * 删除黑名单。此接口为批量接口，可一次删除多条数据。
     *
     * @param who admin组件
     * @param infos 号码集合
     * @return boolean
     */
    public boolean deleteSmsBlackList(ComponentName who, List<TelecomNumRestrictionInfo> infos);

    /**
     * 获取黑名单。通过此接口获取黑名单列表。
     *
     * @param who admin组件
     * @return 黑名单列表
     */
    public List<TelecomNumRestrictionInfo> getSmsBlackList(ComponentName who);

    /**
     * 设置发送短信限制
     *
     * @param who admin组件
     * @param type 短信类型
     * @param limit 短信发送数量
     * @return 执行是否成功
     */
    public boolean setPhoneSmsLimit(ComponentName who, int type, int limit);

    /**
     * 获取发送短信限制
     *
     * @param who admin组件
     * @param type 短信类型
     * @return 短信发送数量
     */
    public int getPhoneSmsLimit(ComponentName who, int type);

    /**
     * 设置网络短信
     *
     * @param who admin组件
     * @param type 网络短信
     * @return 执行是否成功
     */
    public boolean setNetworkSmsPolicy(ComponentName who, int type);

    /**
     * 获取网络短信
     *
     * @param who admin组件
     * @return 网络短信
     */
    public int getNetworkSmsPolicy(ComponentName who);

}
