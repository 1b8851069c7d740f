package com.nornetec.arielle.model.device;

<<<<<<< HEAD
/**
 * A mobile device's system information as stored in a result.
 */
public interface MobileSystemInfo {
=======
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nornetec.arielle.model.systeminfo.SystemInfo;

/**
 * The device a result was run on (Systeminfo.json of a result zip).
 */
@JsonDeserialize(as = MobileSystemInfoImpl.class)
public interface MobileSystemInfo {
  DeviceClassifier getDeviceClassifier();

  DeviceIdentifier getDeviceIdentifier();

  DeviceOs getDeviceOs();

  SystemInfo getSystemInfo();
>>>>>>> core
}
