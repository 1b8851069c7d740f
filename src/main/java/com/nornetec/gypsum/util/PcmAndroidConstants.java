/*
 * Holds shared string constants: the name of a JSON device list file and five view identifiers.
 */
package com.nornetec.gypsum.util;

public final class PcmAndroidConstants {

    public static final String DEVICE_LIST_FILE = "devicelist3.json";

    public static final String VIEW_FRONT = "view_pcma";
    public static final String VIEW_MYDEVICE = "view_mydevice";
    public static final String VIEW_PROGRESS = "view_pcma_progress";
    public static final String VIEW_BENCHMARKS = "view_benchmarks";
    public static final String VIEW_DEVICELIST = "view_devicelist";
}
