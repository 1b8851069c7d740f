/*
 * String names that identify DLC data sets, gathered as constants so that every user spells each
 * name the same way.
 */
package com.nornetec.chops.uimodel;

import com.nornetec.chops.values.ChopsDlcToProductBindingKey;

public class ChopsUiConstants {
    public static final String DLC_DATA_NAME_ICESTORM = "is-android-data";
    public static final String DLC_DATA_NAME_HUMPPA = "humppa-android-data";
    public static final String DLC_DATA_NAME_ARKAN = "arkan-android-data";
    public static final String DLC_DATA_NAME_WORK = "pcma-work-data";
    public static final String DLC_DATA_NAME_DIBBS_DEVICELIST = "dibbs-devicelist";
    /**
     * A separate name from DLC_DATA_NAME_DIBBS_DEVICELIST, differing from it only by the "-data"
     * suffix.
     */
    public static final String DLC_DATA_NAME_DIBBS_DEVICELIST_DATA = "dibbs-devicelist-data";
    public static final String DLC_DATA_NAME_DIBBS_DEVICEIMAGES = "dibbs-deviceimages";
    /**
     * Built once from the devicelist name at class load and then shared as a single instance.
     */
    public static final ChopsDlcToProductBindingKey DLC_DATA_KEY_DIBBS_DEVICELIST =
            new ChopsDlcToProductBindingKey(DLC_DATA_NAME_DIBBS_DEVICELIST);
}
