package com.nornetec.arielle.license;

/**
 * Keeps the registered key between runs.
 */
public interface LicenseKeyFileHandler {
  boolean storeKey(String key);

  String restoreKey();
}
