package com.vivo.enterprise.telecom;

import android.content.ComponentName;

import com.vivo.enterprise.utils.TelecomNumRestrictionInfo;
import com.vivo.enterprise.utils.TelecomPolicyInfo;

import java.util.List;

/**
 * Call restrictions set by the admin component passed as who in every method. The add and delete
 * methods take a list, so one call changes many TelecomNumRestrictionInfo entries, and the get
 * methods return the whole list. The black/white policy here and the one in DeviceSmsManager act
 * as one setting. An implementation must keep both in step, so switching calls to whitelist also
 * limits SMS. The SIM policy methods act only on dual-SIM devices. setPhoneCallLimit,
 * setCallRecordPolicy, setForwardCallPolicy and setMutliCallPolicy take enable as an int, not a
 * boolean, and their getters return that int back. setPhoneCallPolicy takes a TelecomPolicyInfo,
 * which bundles a SIM, a direction and a policy in one object.
 */
public interface DeviceCallManager {

    /**
     * 设置电话策略
     *
     * @param who admin组件
     * @param callpolicyinfo 电话策略
     * @return 执行是否成功
     */
    public boolean setPhoneCallPolicy(ComponentName who, TelecomPolicyInfo callpolicyinfo);

    /**
     * 获取电话策略
     *
     * @param who admin组件
     * @return 电话策略
     */
    public TelecomPolicyInfo getPhoneCallPolicy(ComponentName who);

    /**
     * 设置电话SIM卡策略。此接口仅在双卡设备上有效，在单卡设备上，为空方法体。
     *
     * @param who admin组件
     * @param simID 单双卡标识
     * @param policy 策略
     * @return 执行是否成功
     */
    public boolean setPhoneCallSimPolicy(ComponentName who, int simID, int policy);

    /**
     * 获取电话SIM卡策略。通过此接口查询拨打电话的策略。此接口仅在双卡设备上有效，在单卡设备上，为空方法体。
     *
     * @param who admin组件
     * @param simID 单双卡标识
     * @return 策略
     */
    public int getPhoneCallSimPolicy(ComponentName who, int simID);

    /**
     * 添加白名单。此接口为批量接口，可一次添加多条数据。
     *
     * @param who admin组件
     * @param callInfos 号码集合
     * @return boolean
     */
    public boolean addCallWhiteList(ComponentName who, List<TelecomNumRestrictionInfo> callInfos);

    /**
     * 删除白名单。此接口为批量接口，可一次删除多条数据。
     *
     * @param who admin组件
     * @param callInfos 号码集合
     * @return boolean
     */
    public boolean deleteCallWhiteList(ComponentName who, List<TelecomNumRestrictionInfo> callInfos);

    /**
     * 设置黑白名单策略。此策略设置成黑名单时，在“拨打电话”功能开启的情况下生效。 此策略设置成白名单时，对于拨出电话，则只能拨打白名单中的电话， 对于拨入电话，只能接受白名单中的号码。
     * 电话和短信的黑名单策略功能一样，修改黑白名单策略的生效影响电话和短信的同时生效。如，设置黑名单策略为白名单，则电话和短信的的都会生效。
     *
     * @param who admin组件
     * @param policy 策略
     * @return 执行是否成功
     */
    public boolean setCallBlackWhitePolicy(ComponentName who, int policy);

    /**
     * 获取黑白名单策略。通过此接口查询黑白名单策略设定，如黑名单策略，白名单策略，或未设定的默认策略。
     *
     * @param who admin组件
     * @return 黑白名单策略
     */
    public int getCallBlackWhitePolicy(ComponentName who);

    /**
     * 获取白名单。通过此接口获取白名单列表。
     *
     * @param who admin组件
     * @return 白名单列表
     */
    public List<TelecomNumRestrictionInfo> getCallWhiteList(ComponentName who);

    /**
     * 添加黑名单。此接口为批量接口，可一次添加多条数据。
     *
     * @param who admin组件
     * @param callInfos 号码集合
     * @return boolean
     */
    public boolean addCallBlackList(ComponentName who, List<TelecomNumRestrictionInfo> callInfos);

    /**
     * 删除黑名单。此接口为批量接口，可一次删除多条数据。
     *
     * @param who admin组件
     * @param callInfos 号码集合
     * @return boolean
     */
    public boolean deleteCallBlackList(ComponentName who, List<TelecomNumRestrictionInfo> callInfos);

    /**
     * 获取黑名单。通过此接口获取黑名单列表。
     *
     * @param who admin组件
     * @return 黑名单列表
     */
    public List<TelecomNumRestrictionInfo> getCallBlackList(ComponentName who);

    /**
     * 获取呼入呼出。
     *
     * @param who admin组件
     * @param limitType 呼入呼出限制
     * @return 呼入呼出设置
     */
    public int getPhoneCallLimit(ComponentName who, int limitType);

    /**
     * 设置呼入呼出
     *
     * @param who admin组件
     * @param limitType 呼入呼出限制
     * @param enable 是否开启
     */
    public boolean setPhoneCallLimit(ComponentName who, int limitType, int enable);

    /**
     * 设置录音
     *
     * @param who admin组件
     * @param enable 是否开启
     */
    public boolean setCallRecordPolicy(ComponentName who, int enable);

    /**
     * 获取通话录音
     *
     * @param who admin组件
     * @return 通话录音设置
     */
    public int getCallRecordPolicy(ComponentName who);

    /**
     * 设置呼叫转移
     *
     * @param who admin组件
     * @param enable 是否开启
     */
    public boolean setForwardCallPolicy(ComponentName who, int enable);

    /**
     * 获取呼叫转移
     *
     * @param who admin组件
     * @return 呼叫转移设置
     */
    public int getForwardCallPolicy(ComponentName who);

    /**
     * 支持多方通话
     *
     * @param who admin组件
     * @param enable 是否开启
     */
    public boolean setMutliCallPolicy(ComponentName who, int enable);

    /**
     * 获取多方通话
     *
     * @param who admin组件
     * @return 多方通话设置
     */
    public int getMutliCallPolicy(ComponentName who);
}
