package com.nornetec.arielle.license.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * The contents of /productdb/<product>/license_data.json: the licences known by key hash, and the
 * template of each licence type.
 */
public class LicenseData {
  @JsonDeserialize(contentAs = LicenseInfoImpl.class)
  private List<LicenseInfo> licenseInfos;

  public List<LicenseInfo> getLicenseInfos() {
    return licenseInfos;
  }

  public void setLicenseInfos(List<LicenseInfo> licenseInfos) {
    this.licenseInfos = licenseInfos;
  }
}
