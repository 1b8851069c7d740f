package com.nornetec.arielle.license.model;

public enum LicenseType {
  BASIC("basic"),
  DEV("dev"),
  PRO("pro");

  private final String licenseName;

  LicenseType(String licenseName) {
    this.licenseName = licenseName;
  }

  /**
   * The edition name handed to the workloads.
   */
  public String getLicenseName() {
    return licenseName;
  }
}
