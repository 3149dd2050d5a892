package com.evrelin.main.support.device2;

// 全局功能开关
public class FeatureFlags {
    public static boolean enabledFirst = false;

    public static boolean enabledSecond = false;
}
