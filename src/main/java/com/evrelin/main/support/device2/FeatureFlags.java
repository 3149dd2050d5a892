/*
 * Mutable global switches, both off until some code assigns them.
 */
package com.evrelin.main.support.device2;

// 全局功能开关
public class FeatureFlags {
    public static boolean adaptCtChat = false;

    public static boolean useExtSdCard = false;
}
