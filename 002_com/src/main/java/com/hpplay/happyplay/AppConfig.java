/*
 * Mutable process-wide settings in public static fields that any code may change at run time.
 * Constants.OEM_LETV copies channel once, when Constants is first loaded, so later changes to
 * channel never reach it.
 */
package com.hpplay.happyplay;

/**
 * Build and OEM configuration of the SDK, read by the whole program.
 * platformType: 0 for the plain SDK build, 1 for an OEM ("mini") build.
 * channel: the OEM name that the OEM branches test ("mi", "letv", "tcl", ...), empty for none.
 * channelType: 0 when shipped as an APK, 1 when embedded as an SDK.
 * version: the SDK version, as the default channel name of StatReporter gives it.
 */
public final class AppConfig {
    public static int platformType = 0;
    public static String channel = "";
    public static int channelType = 1;
    public static String version = "3.0.0.0";
}
