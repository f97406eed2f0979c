/*
 * Reports two platform facts. One is a level of 0 or -1, chosen from the SDK version, which init
 * script exists at the filesystem root, and firmware strings read through a JDNS instance. The
 * other is a one-letter code for how many entries under /sys/devices/system/cpu/ pass
 * CpuDirFilter. The level check needs the JDNS instance from the constructor; the CPU code is
 * static and needs none.
 */
package com.hpplay.platform;

import android.os.Build;

import com.hpplay.happyplay.CpuDirFilter;
import com.hpplay.happyplay.JDNS;

import java.io.File;

public class PlatformInfo {
    private JDNS jdns = null;

    public PlatformInfo() {
        // The JDNS singleton is fetched once here, and only getPlatformLevel uses it.
        this.jdns = JDNS.getInstance();
    }


    /**
     * Returns 0 or -1 depending on the SDK level, the board's init script
     * and its firmware version properties.
     */
    public final int getPlatformLevel() {
        // API level 21 or higher returns -1 before any file is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }

        // The files are checked in a fixed order, and the first one that exists decides the
        // result. A board with both init.sun6i.rc and init.sun4i.rc therefore gets the sun6i
        // answer.
        try {
            File sun5i = new File("/init.sun5i.rc");
            if (sun5i.exists()) {
                return -1;
            }

            File sun6i = new File("/init.sun6i.rc");
            if (sun6i.exists()) {
                // If GetFun50 returned null, startsWith would throw inside the try, the catch
                // would run, and the method would return -1.
                String IMG_Ver = this.jdns.GetFun50("ro.product.firmware");
                String RES_Ver = this.jdns.GetFun50("ro.sw.version");
                if ((IMG_Ver.startsWith("v0.1")) || (IMG_Ver.startsWith("v0.2")) || (IMG_Ver.startsWith("v0.42"))
                        || (IMG_Ver.startsWith("v0.4")) || (IMG_Ver.startsWith("v0.8"))) {

                    if (RES_Ver.equals("NULL")) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }

            File sun7i = new File("/init.sun7i.rc");
            if (sun7i.exists()) {
                String IMG_Ver = this.jdns.GetFun50("ro.product.firmware");
                String RES_Ver = this.jdns.GetFun50("ro.sw.version");
                // For example, "v1.23" matches "v1.2", so it gives -1 when RES_Ver equals "NULL"
                // and 0 otherwise. "v4.4.2" gives -1, and "v2.0" gives 0.
                if ((IMG_Ver.startsWith("v1.2")) || (IMG_Ver.startsWith("v1.1")) || (IMG_Ver.startsWith("v1.0"))
                        || (IMG_Ver.startsWith("v0.9")) || (IMG_Ver.startsWith("v0.8")) || (IMG_Ver.startsWith("v0.82")) || (IMG_Ver.startsWith("v0.6"))
                        || (IMG_Ver.startsWith("v0.4")) || (IMG_Ver.startsWith("v0.2"))) {

                    if (RES_Ver.equals("NULL")) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else if (IMG_Ver.startsWith("v4.4")) {
                    return -1;
                } else {
                    return 0;
                }
            }

            File sun8i = new File("/init.sun8i.rc");
            if (sun8i.exists()) {
                return 0;
            }

            File sun9i = new File("/init.sun9i.rc");
            if (sun9i.exists()) {
                return 0;
            }
            File sun4i = new File("/init.sun4i.rc");
            if (sun4i.exists()) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }

        // Reached when none of the listed init scripts exists.
        return -1;
    }

    /**
     * Get CPU core count
     */
    private static int countCpuCores() {
        // listFiles returns null if the path is not a directory or cannot be read; that case and
        // any exception both give 1, so the count is never 0.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuDirFilter());

            // Return the number of cores (virtual CPU devices)
            return files == null ? 1 : files.length;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Get CPU core Code
     */
    public static String getCpuCoreCode() {
        String coreCode = "";
        // Each branch calls countCpuCores again, rescanning the directory each time. For example,
        // 6 entries fall through to "N", and 8 give "O".
        if (countCpuCores() == 1) {
            coreCode = "A";
        } else if (countCpuCores() == 2) {
            coreCode = "D";
        } else if (countCpuCores() == 4) {
            coreCode = "Q";
        } else if (countCpuCores() == 8) {
            coreCode = "O";
        } else {
            coreCode = "N";
        }
        return coreCode;
    }

}
