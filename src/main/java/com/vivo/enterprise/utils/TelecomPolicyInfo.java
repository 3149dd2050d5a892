/*
 * Mutable holder for a SIM flag, a direction flag and a policy value.
 */
package com.vivo.enterprise.utils;

public class TelecomPolicyInfo {
    public int simID; // SIM卡标识
    public int inAndOut; // 呼入呼出标识
    public int policy;//获取电话拨打短信拨打策略时，表示禁止拨打/允许拨打，在获取电话接收短信接收策略时，表示接收状态
}
