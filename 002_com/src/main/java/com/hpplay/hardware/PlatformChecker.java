/*
 * Decides whether the device firmware is supported and builds a one-letter CPU core code. The
 * instance check picks the first init marker file that exists, named by chip family. For two of
 * those families it also compares version strings returned by the shared JDNS instance. The static
 * core code comes from counting filtered entries under the kernel's CPU sysfs directory.
 */
package com.hpplay.hardware;

import android.os.Build;

import com.hpplay.happyplay.CpuDirFilter;
import com.hpplay.happyplay.JDNS;

import java.io.File;

public class PlatformChecker {
    /**
     * Obtained once in the constructor and used only by checkPlatformSupport.
     */
    private JDNS jdns;

    public PlatformChecker() {
        this.jdns = JDNS.getInstance();
    }

    /**
     * Looks for the /init.sunXi.rc marker files and checks the firmware version.
     * Returns 0 when the platform is supported, -1 otherwise.
     */
    public final int checkPlatformSupport() {
        // Stays -1 on API level 21 and above, when no marker file exists, for sun5i and sun4i, and
        // when an exception is thrown before any assignment. Markers are tried in the order sun5i,
        // sun6i, sun7i, sun8i, sun9i, sun4i, and the first one found decides the result.
        int ret = -1;
        if (Build.VERSION.SDK_INT < 21) {
            try {
                File rcFile = new File("/init.sun5i.rc");
                if (rcFile.exists()) {
                    ret = -1;
                } else {
                    rcFile = new File("/init.sun6i.rc");
                    if (rcFile.exists()) {
                        String firmware = jdns.GetFun50("ro.product.firmware");
                        String swVersion = jdns.GetFun50("ro.sw.version");
                        // Rejected only when both conditions hold: the firmware starts with a
                        // listed prefix and the software version is the literal "NULL". For
                        // example, "v0.45" with "NULL" gives -1, but "v0.45" with "2.0" gives 0.
                        if ((firmware.startsWith("v0.1") || firmware.startsWith("v0.2") || firmware.startsWith("v0.42") || firmware.startsWith("v0.4") || firmware.startsWith("v0.8")) && swVersion.equals("NULL")) {
                            ret = -1;
                        } else {
                            ret = 0;
                        }
                    } else {
                        rcFile = new File("/init.sun7i.rc");
                        if (rcFile.exists()) {
                            String firmware = jdns.GetFun50("ro.product.firmware");
                            String swVersion = jdns.GetFun50("ro.sw.version");
                            if ((firmware.startsWith("v1.2") || firmware.startsWith("v1.1") || firmware.startsWith("v1.0") || firmware.startsWith("v0.9") || firmware.startsWith("v0.8") || firmware.startsWith("v0.82") || firmware.startsWith("v0.6") || firmware.startsWith("v0.4") || firmware.startsWith("v0.2")) && swVersion.equals("NULL")) {
                                ret = -1;
                            } else if (firmware.startsWith("v4.4")) {
                                ret = -1;
                            } else {
                                ret = 0;
                            }
                        } else {
                            rcFile = new File("/init.sun8i.rc");
                            if (rcFile.exists()) {
                                ret = 0;
                            } else {
                                rcFile = new File("/init.sun9i.rc");
                                if (rcFile.exists()) {
                                    ret = 0;
                                } else {
                                    rcFile = new File("/init.sun4i.rc");
                                    if (rcFile.exists()) {
                                        ret = -1;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    private static int countCpuCores() {
        int coreCount = 1;
        try {
            // Counts the entries accepted by CpuDirFilter. A null listing or any exception falls
            // back to one core.
            File[] files = new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter());
            if (files != null) {
                return files.length;
            }
            return coreCount;
        } catch (Exception e) {
            return coreCount;
        }
    }

    public static String getCpuCoreCode() {
        String code = "N";
        // Each comparison rescans the directory. Counts other than 1, 2, 4 or 8, such as 6, leave
        // the code "N".
        if (countCpuCores() == 1) {
            code = "A";
        } else if (countCpuCores() == 2) {
            code = "D";
        } else if (countCpuCores() == 4) {
            code = "Q";
        } else if (countCpuCores() == 8) {
            code = "O";
        }
        return code;
    }
}
