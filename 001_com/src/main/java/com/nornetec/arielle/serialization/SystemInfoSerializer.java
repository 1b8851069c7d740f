package com.nornetec.arielle.serialization;

import com.nornetec.arielle.model.device.MobileSystemInfo;

/**
 * Reads a mobile device's system information file.
 */
public interface SystemInfoSerializer {

    MobileSystemInfo deserialize(byte[] bytes);
}
