package com.nornetec.sereia.service;

import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.sereia.model.DeviceJson;
import com.nornetec.sereia.model.ResultJson;

import java.util.List;

/**
 * The device list: loading it, finding this device in it, and searching, filtering and sorting it
 * for the pages (results as JSON strings).
 */
public interface DeviceListService {
    String getMyDevice();

    String getDeviceById(int deviceId);

    DeviceJson getDeviceObjectById(int deviceId);

    boolean isDeviceListLoaded();

    int refreshDeviceList();

    boolean isResultCapped(ResultJson rs);

    String filterDeviceList(int sortType);

    String filterDeviceList(TestAndPresetType presetType, int sortType, String maker, String model, Boolean includeEmpty, String[] osList,
            String deviceIdStr);

    List<String> getOsVersionList(TestAndPresetType presetType);

    String filterDeviceListScoreDetails(int sortType, String maker, String model);
}
