/*
 * Counts the entries under the sysfs CPU directory that CpuDirFilter accepts and maps that count
 * to a one-letter code.
 */
package com.hpplay.happyplay;

import java.io.File;

public class CpuCoreInfo {
    public short shortValue;
    public byte[] rawBytes;
    public String primaryName;
    public String secondaryName;
    public String tertiaryName;

    /**
     * Returns 1 when listFiles gives null, as for a missing or unreadable directory, or when any
     * exception is thrown; an empty listing still returns 0.
     */
    private static int countCpuCores() {
        try {
            File cpuDir = new File("/sys/devices/system/cpu/");
            File[] cpuEntries = cpuDir.listFiles(new CpuDirFilter());

            if (cpuEntries == null) {
                return 1;
            }
            return cpuEntries.length;
        } catch (Exception e) {
            return 1;
        }
    }

    public static String getCpuCoreCode() {
        String coreCode;
        // The directory is rescanned for each test. For example, 4 entries give "Q", and counts
        // such as 0, 3 or 6 fall through to "N".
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
