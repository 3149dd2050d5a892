/*
 * Holds two mutable static switches that code can change at runtime, and four compile-time
 * constants the compiler inlines into callers.
 */
package com.evrelin.main.support.common;

public class AppConfig {

    public static boolean sUseExtSdCard = false;
    public static boolean sAdaptCtChat = false;

    public static final boolean DEBUG_DUMP_AUDIO_RECORDER = false;
    public static final boolean ENABLE_SERVER_CONFIG_WITH_FLAVOR = true;
    public static final boolean ENABLE_GPS_FILE_REPORT = true;
    public static final boolean ENABLE_QUERY_ONLINE_CONSOLE = true;

}
