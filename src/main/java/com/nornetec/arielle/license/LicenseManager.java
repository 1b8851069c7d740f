/*
 * Contract for registering a license key, reading the current license, and being told when the key
 * changes.
 */
package com.nornetec.arielle.license;

import com.nornetec.arielle.license.model.LicenseInfo;

public interface LicenseManager {
  boolean registerLicenseKey(LicenseKeyFileHandler fileHandler, String keyString);

  boolean registerLicenseKey(String keyString);

  LicenseInfo getLicenseInfo();

  void addKeyChangeListener(LicenseKeyChangeListener keyChangeListener);
}
