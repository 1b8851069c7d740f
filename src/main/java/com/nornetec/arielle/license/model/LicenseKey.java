/*
 * Accessors for a licence key's codes, validity, string, hash and activation count.
 */
package com.nornetec.arielle.license.model;

public interface LicenseKey {
  boolean isValid();

  String getProductCode();

  String getTypeCode();

  String getKeyString();

  String getSha512Base64Hash();

  String getTypeCodeWithoutNumber();

  int getOriginalActivationCount();
}
