/*
 * The two operating system kinds a DeviceOs can carry.
 */
package com.nornetec.arielle.model.device;

public enum DeviceOsType {
  UNKNOWN, ANDROID
}
