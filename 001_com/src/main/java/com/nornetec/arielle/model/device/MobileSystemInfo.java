package com.nornetec.arielle.model.device;

/**
 * A mobile device's system information as stored in a result.
 */
public interface MobileSystemInfo {
}
