package com.nornetec.arielle.license;

import com.nornetec.arielle.license.model.ParsedLicenseKey;

public interface LicenseKeyService {
  boolean isValidKey(String keyString);

  /**
   * Null when the key does not parse or its checksum does not match the secret.
   */
  ParsedLicenseKey getLicenseKey(String keyString, String secret);

  String getPlainKey(String keyString);
}
