package com.nornetec.booga.util;

/**
 * System facts not held in SystemInfo.
 */
public final class SystemInfoUtil {

    private SystemInfoUtil() {
    }

    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }
}
