package com.nornetec.booga.services;

import com.nornetec.arielle.model.systeminfo.SystemInfo;

/**
 * The device's system information (CPU, battery, memory), refreshed on request.
 */
public interface SystemInfoService {

    void resume();

    void pause();

    SystemInfo getSystemInfo();

    SystemInfo refresh();
}
