package com.cydelor.common.util;

/**
 * Device classes from the heap the system gives the app (Runtime.maxMemory).
 */
public class DeviceUtil {
    private static final long MB = 1024L * 1024L;

    /**
     * Enough memory to open the editor at all.
     */
    public static boolean isAvailable() {
        return Runtime.getRuntime().maxMemory() >= 32 * MB;
    }

    public static boolean aboveLowEnd() {
        return Runtime.getRuntime().maxMemory() > 64 * MB;
    }

    public static boolean isHighEnd() {
        return Runtime.getRuntime().maxMemory() >= 256 * MB;
    }
}
