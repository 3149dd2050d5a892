/*
 * Shared integer and action-string constants for the policy interfaces; it has no state and no
 * methods.
 */
package com.vivo.enterprise.utils;

public class Utils {

    /**
     * Restriction codes 0 to 6 are distinct, so an int holding one of them names exactly one mode;
     * the USB transfer codes 10 and 11 lie outside that range.
     */
    public static final int RESTRICTION_POLICY_DEFAULT = 0;
    public static final int RESTRICTION_POLICY_FORBIDDEN = 1;
    public static final int RESTRICTION_POLICY_FORCE_TURN_ON = 2;
    public static final int RESTRICTION_POLICY_BLACKLIST = 3;
    public static final int RESTRICTION_POLICY_WHITELIST = 4;
    public static final int RESTRICTION_POLICY_ON = 5;
    public static final int RESTRICTION_POLICY_OFF = 6;
    /* USB连接电脑策略  */
    public static final int RESTRICTION_POLICY_USB_TRANSFER_MTP = 10;
    public static final int RESTRICTION_POLICY_USB_TRANSFER_PTP = 11;

    /**
     * The two SIM flags are single bits, so SIM_ALL is 0x1 | 0x2 = 0x3.
     */
    public static final int POLICY_TELECOM_FLAG_SIM1 = 0x1;
    public static final int POLICY_TELECOM_FLAG_SIM2 = 0x2;
    public static final int POLICY_TELECOM_FLAG_SIM_ALL = POLICY_TELECOM_FLAG_SIM1 |  POLICY_TELECOM_FLAG_SIM2;
    /**
     * The direction bits 0x10 and 0x20 do not overlap the SIM bits, and IN_OUT 0x30 equals IN |
     * OUT, so SIM2 combined with IN_OUT gives 0x32.
     */
    public static final int POLICY_TELECOM_FLAG_IN = 0x20;
    public static final int POLICY_TELECOM_FLAG_IN_OUT = 0x30;
    public static final int POLICY_TELECOM_FLAG_OUT = 0x10;

    /** normal Permission policy set: Prompt dialog */
    public static final int PERMISSION_POLICY_PROMPT = 0;
    /** normal Permission policy set: auto grant. */
    public static final int PERMISSION_POLICY_AUTO_GRANT = 1;
    /** normal Permission policy set: auto deny . */
    public static final int PERMISSION_POLICY_AUTO_DENY = 2;


    /**
     * 音量上长按的action
     */
    public static final String ACTION_VIVO_EMM_VOLUMEUP_LONGPRESS = "vivo.app.action.VIVO_EMM_VOLUMEUP_LONGPRESS";

    /**
     * Jovi键长按的action
     */
    public static final String ACTION_VIVO_EMM_JOVIKEY_LONGPRESS = "vivo.intent.action.JOVI_KEY_LONG_PRESS";
}
